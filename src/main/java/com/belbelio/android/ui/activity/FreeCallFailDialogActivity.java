/*
 * Shows a FreeCallFailDialogFragment built from the intent extras, and finishes the activity when
 * that dialog reports through onFinishDialog.
 */
package com.belbelio.android.ui.activity;

import android.os.Bundle;

import com.belbelio.android.R;
import com.belbelio.android.ui.fragments.FreeCallFailDialogFragment;

public class FreeCallFailDialogActivity extends BaseActivity implements FreeCallFailDialogFragment.ZalteriaDialogCancelListener
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_fragment_container);

        FreeCallFailDialogFragment freeCallFailDialogFragment = new FreeCallFailDialogFragment();

        // Pass the intent extras on to the dialog fragment
        Bundle arguments = getIntent().getExtras();
        freeCallFailDialogFragment.setArguments(arguments);

        // The dialog is shown only on the first creation. After the activity is recreated, the
        // FragmentManager restores the dialog that is already showing.
        if (savedInstanceState == null)
        {
            freeCallFailDialogFragment.show(getSupportFragmentManager(), "free_call_failed_dialog");
        }
    }


    @Override
    public void onFinishDialog()
    {
        finish();
    }

}
