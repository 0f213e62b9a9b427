/*
 * Hosts a single image-sharing fragment and forwards OK activity results to it. The fragment is
 * added only when the fragment manager has none, and any result that is not OK closes the screen.
 */
package com.belbelio.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.belbelio.android.R;
import com.belbelio.android.ui.fragments.ImageShareFragment;

/**
 * {@link BaseActivity} subclass that hosts {@link ImageShareFragment} for sharing an image.
 */
public class ImageShareActivity extends BaseActivity {

    private ImageShareFragment mImageShareFragment;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every OK result, whatever its request code, goes to the fragment's onImageCapture along
        // with that code; onCreate has already set the fragment by then.
        if (resultCode == RESULT_OK) {
            mImageShareFragment.onImageCapture(data, requestCode);
        } else {
           finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.style.AppBaseThemeOverlay, true);
        setContentView(R.layout.base_activty_transparent_toolbar);
        mImageShareFragment = (ImageShareFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // After recreation the fragment manager restores the fragment itself, so a new one is
        // created with the launch extras as arguments only when none is found.
        if (mImageShareFragment == null) {
            mImageShareFragment = new ImageShareFragment();
            Bundle baseBundle = getIntent().getExtras();
            mImageShareFragment.setArguments(baseBundle);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, mImageShareFragment).commit();
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("");
        }
        updateBackArrowColor();
    }
}
