/*
 * Hosts an EditContactFragment in the content_frame container under the tag "FRAGMENT_TAG",
 * passing the activity's intent extras to it as arguments. Permission results that reach this
 * activity are forwarded to that fragment.
 */
package com.belbelio.android.ui.activity;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.belbelio.android.R;
import com.belbelio.android.ui.fragments.BaseFragment;
import com.belbelio.android.ui.fragments.EditContactFragment;
import com.belbelio.android.util.Utility;
import com.belbelio.android.widget.ZalteriaTextView;

/**
 * EditContactActivity, Activity for managing edit contact options
 *
 */
public class EditContactActivity extends BaseActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState, R.style.AppBaseThemeOverlay, true);
        setContentView(R.layout.activity_simple_default_screen);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setUpCallTopView();
        ZalteriaTextView title = findViewById(R.id.title);
        title.setVisibility(View.VISIBLE);
        title.setText(Utility.getStringResource(R.string.CONTACTDETAILS_edit_contact));
        getSupportActionBar().setTitle("");
        updateBackArrowColor();
        // Create new fragment and transaction
        Fragment newFragment = new EditContactFragment();
        Bundle arguments = getIntent().getExtras();
        newFragment.setArguments(arguments);

        // Add the fragment to the 'content_frame' container
        if (null == getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG"))
        {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, newFragment, "FRAGMENT_TAG").commit();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The fragment is found again by tag, so the forwarding also reaches a fragment restored
        // after recreation. It happens only if that fragment is a BaseFragment.
        Fragment frag = getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG");
        if ((null != frag) && (frag instanceof BaseFragment))
        {
            ((BaseFragment) frag).onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
