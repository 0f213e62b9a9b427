/*
 * Declares an empty final class with no members or behavior.
 */
package com.belbelio.android.ui.fragments;

public final class ReservedFragmentTokenB {}
