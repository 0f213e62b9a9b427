/*
 * Declares an empty final class with no fields or methods.
 */
package com.belbelio.android;

public final class PlaceholderF {
}
