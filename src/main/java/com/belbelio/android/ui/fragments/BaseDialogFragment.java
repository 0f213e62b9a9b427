/*
 * Base for the app's dialogs, keeping the attached activity and an inflater for subclasses and
 * applying a frameless Holo dialog style without an action bar.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.fragment.app.DialogFragment;

public class BaseDialogFragment extends DialogFragment
{
    protected Activity mActivity;

    /**
     * Assigned by subclasses in onCreateView, not here.
     */
    protected LayoutInflater mLayoutInflator;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        mActivity = activity;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Dialog_NoActionBar);
    }
}
