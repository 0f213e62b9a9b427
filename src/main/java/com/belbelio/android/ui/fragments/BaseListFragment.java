/*
 * ListFragment base that records the host activity in mActivity on attach; unlike BaseFragment, it
 * never clears it on detach.
 */
package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;

import androidx.fragment.app.ListFragment;

public class BaseListFragment extends ListFragment {
    protected LayoutInflater mLayoutInflater;
    protected Activity mActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = getActivity();
    }
}
