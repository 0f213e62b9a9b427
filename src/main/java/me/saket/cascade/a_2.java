/*
 * Declares an empty final class with no fields or methods.
 */
package me.saket.cascade;

public final class a_2 {
}
