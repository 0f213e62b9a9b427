/*
 * Hosts the busy dialog fragment in an otherwise empty container, passing the launching intent's
 * extras on as the fragment's arguments, and finishes the activity once the fragment reports that
 * the dialog is done.
 */
package com.belbelio.android.ui.activity;

import android.os.Bundle;

import com.belbelio.android.R;
import com.belbelio.android.ui.fragments.BusyDialogFragment;

/**
 * This activity just displays the busy dialog.
 * 
 */
public class BusyDialogActivity extends BaseActivity implements BusyDialogFragment.ZalteriaBusyDialogCancelListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_fragment_container);
        // Only on first creation; after a recreation the fragment manager restores the dialog, so
        // a second copy is not shown.
        if (savedInstanceState == null) {
            BusyDialogFragment busyDialogFragment = new BusyDialogFragment();
            busyDialogFragment.setArguments(getIntent().getExtras());
            busyDialogFragment.show(getSupportFragmentManager(), "busy_dialog");
        }
    }

    @Override
    public void onFinishDialog() {
        // Finishing here keeps an empty activity from staying on screen once the dialog closes.
        finish();
    }

}
