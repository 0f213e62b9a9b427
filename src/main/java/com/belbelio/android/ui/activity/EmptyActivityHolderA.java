/*
 * Declares an empty final class with no fields or methods.
 */
package com.belbelio.android.ui.activity;

public final class EmptyActivityHolderA {

}
