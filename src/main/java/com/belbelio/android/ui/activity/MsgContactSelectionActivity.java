/*
 * Hosts the message contact-selection fragment under a toolbar, with a separate title view that
 * setTitle updates. When a gallery, camera or contact request returns RESULT_OK the screen closes;
 * other result codes and unknown request codes leave it open.
 */
package com.belbelio.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belbelio.android.R;
import com.belbelio.android.ui.fragments.MsgContactSelectionFragment;
import com.belbelio.android.widget.ZalteriaTextView;

public class MsgContactSelectionActivity extends BaseActivity implements MsgContactSelectionFragment.MsgContactSelectionListener{
    /**
     * Request codes matched in onActivityResult; each one closes the screen only on RESULT_OK.
     */
    public static final int INTENT_REQUEST_CODE_GALLERY = 201;
    public static final int INTENT_REQUEST_CODE_CAMERA = 202;
    public static final int INTENT_REQUEST_CODE_CONTACT = 203;

    private ZalteriaTextView mTitleTV;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance, R.style.AppBaseThemeOverlay, true);
        setContentView(R.layout.activity_simple_default_screen);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The title view is kept in a field so setTitle can update it later.
        mTitleTV = (ZalteriaTextView) findViewById(R.id.title);
        mTitleTV.setVisibility(View.VISIBLE);
        setUpCallTopView();

        // Added only on first creation, since the FragmentManager restores the fragment after
        // recreation; the intent's extras become its arguments.
        if (savedInstance == null) {
            Fragment inviteFriendFragment = new MsgContactSelectionFragment();
            inviteFriendFragment.setArguments(getIntent().getExtras());
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .add(R.id.content_frame, inviteFriendFragment)
                    .commit();
        }
        // The action-bar title is blanked because mTitleTV shows the title.
        getSupportActionBar().setTitle("");
        updateBackArrowColor();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;

        }
        // true is returned for every item, so none reach super.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case INTENT_REQUEST_CODE_CAMERA: {
                if (resultCode == RESULT_OK) {
                    finish();
                }
                break;

            }
            case INTENT_REQUEST_CODE_GALLERY: {
                if (resultCode == RESULT_OK) {
                    finish();
                }
                break;

            }
            case INTENT_REQUEST_CODE_CONTACT :
            {
                if (resultCode == RESULT_OK) {
                    finish();
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void setTitle(String title) {
        if(mTitleTV != null){
            mTitleTV.setText(title);
        }
    }
}
