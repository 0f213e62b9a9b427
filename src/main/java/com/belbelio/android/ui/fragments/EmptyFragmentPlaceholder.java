/*
 * An empty final class that carries no state or behavior of its own.
 */
package com.belbelio.android.ui.fragments;

public final class EmptyFragmentPlaceholder {}
