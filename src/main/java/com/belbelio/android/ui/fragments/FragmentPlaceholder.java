package com.belbelio.android.ui.fragments;

/**
 * The type Fragment placeholder.
 */
public final class FragmentPlaceholder {
}
