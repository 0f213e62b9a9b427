/*
 * Declares an empty final class with no fields, methods or behaviour.
 */
package com.belbelio.android.ui.fragments;

public final class EmptyMarkerL {
}
