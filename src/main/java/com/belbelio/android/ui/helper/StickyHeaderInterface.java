/*
 * Callbacks that map an item position to its header position, test for headers, and supply and
 * fill a header view.
 */
package com.belbelio.android.ui.helper;

import android.view.View;

import org.jetbrains.annotations.Nullable;

public interface StickyHeaderInterface {

    int getHeaderPositionForItem(int itemPosition);

    boolean isHeader(int itemPosition);

    void bindHeaderData(@Nullable View header, int headerPosition);

    int getHeaderLayout(int headerPosition);

}
