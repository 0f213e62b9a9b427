/*
 * Declares an empty final class with no fields or methods.
 */
package com.belbelio.android.ui.view;

public final class ViewPlaceholder {
}
