/*
 * Declares an empty final class with no fields, methods or behavior.
 */
package com.belbelio.android.ui.adapter;

public final class ReservedAdapterMarkerA {
}
