/*
 * Runnable that, when run, moves the fragment's contact list selection to the stored index through
 * the fragment's static accessor.
 */
package com.belbelio.android.ui.fragments;

final class ListSelectionRunnable implements Runnable {

    final int index;
    final SubContactFragment fragment ;

    ListSelectionRunnable(SubContactFragment fragment,int index) {
        this.index = index;
        this.fragment = fragment;
    }

    @Override
    public void run() {
        SubContactFragment.getZalteriaListView(fragment).setSelection(index);

    }
}
