/*
 * Callback that receives the non-null product item the user clicked.
 */
package com.belbelio.android.ui.adapter;

import org.jetbrains.annotations.NotNull;

public interface GoogleProductClickListener {

    void onItemClicked(@NotNull GoogleProductItem item);
}
