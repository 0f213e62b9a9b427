/*
 * Empty final class that declares no fields, constructors or methods.
 */
package com.belbelio.android.ui.fragments;

public final class FragmentWidgetsTwo {
}
