/*
 * Empty final class with no members; it declares only its name.
 */
package com.belbelio.android.ui.fragments;

public final class FragmentMarkerTwo {
}
