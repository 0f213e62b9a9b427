/*
 * Single-method callback that takes no arguments and returns nothing.
 */
package com.belbelio.android.ui.logs;

public interface LogItemClickListener {
    void onItemClicked();
}
