/*
 * Runs a full-screen media picker around ZalteriaGalleryFragment. onCreate creates the fragment,
 * or on recreation finds the restored one, keeps a reference to it, and wires a close button and a
 * send button. The send button calls the fragment's sendAttachments, and both the close button and
 * the back key close the screen with a slide-down exit.
 */
package com.belbelio.android.ui.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import com.belbelio.android.R;
import com.belbelio.android.ui.fragments.ZalteriaGalleryFragment;
import com.belbelio.android.util.ThemeUtil;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZalteriaFont;
import com.belbelio.android.util.ZalteriaUIUtil;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaTextView;

import java.util.ArrayList;

/**
 * Media picker around ZalteriaGalleryFragment. It has its own close button and title because the
 * action bar is hidden.
 */
public class ZalteriaGalleryActivity extends BaseActivity {

    private ImageButton mCloseButton;
    /**
     * Set in both branches of onCreate so the send button's listener reaches the fragment that is
     * actually shown.
     */
    private ZalteriaGalleryFragment mGalleryFragment;
    private ZalteriaTextView mTitleTextView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.zalteria_gallery_activity);
        if(!ZalteriaUIUtil.isTablet(this)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        getSupportActionBar().hide();
        // After a recreation the restored fragment is found by its container id; a new one is
        // created and added only on first creation, which avoids a duplicate.
        if (savedInstanceState != null) {
            mGalleryFragment = (ZalteriaGalleryFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        } else {
            mGalleryFragment = new ZalteriaGalleryFragment();
            mGalleryFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, mGalleryFragment).commit();

        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mCloseButton = (ImageButton) findViewById(R.id.close_btn);
        // The close icon is tinted with the menu icon color before it is set on the button.
        mCloseButton.setImageDrawable(ThemeUtil.convertThemeDrawable(R.drawable.ic_close, Utility.getColorResource(R.color.menu_icon_color)));
        mTitleTextView = (ZalteriaTextView) findViewById(R.id.title);
        mTitleTextView.setTypeface(ZalteriaFont.getZalteriaTitelFont());
        mTitleTextView.setText(Utility.getStringResource(R.string.MEDIASELECTION_title));

        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                forceFinish();
            }
        });

        Bundle b = getIntent().getExtras();
        // Stays null when there are no extras or no such entry, and the send button then stays
        // visible.
        ArrayList imageFolders = null;
        if (b != null) {
            imageFolders = (ArrayList) b.getSerializable("selected_image_bundle_id");
        }

        ZalteriaButton sendbutton = (ZalteriaButton) findViewById(R.id.sendButton);
        // A list with entries, say 3, makes the button INVISIBLE, which keeps its layout space; a
        // null or empty list shows it.
        if (imageFolders != null && imageFolders.size() != 0) {
            sendbutton.setVisibility(View.INVISIBLE);
        } else {
            sendbutton.setVisibility(View.VISIBLE);
        }


        sendbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes through the static accessor to the fragment field, which onCreate has set
                // by the time a click can occur.
                getGalleryFragment(ZalteriaGalleryActivity.this).sendAttachments();
            }
        });
    }


    static ZalteriaGalleryFragment getGalleryFragment(ZalteriaGalleryActivity activity) {
        return activity.mGalleryFragment;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item; only home also closes the screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return true;
        }
    }

    /**
     * Calls overridePendingTransition right after finish so the stay_in/bottom_out pair replaces
     * the default exit animation.
     */
    public void forceFinish() {
        finish();
        overridePendingTransition(R.anim.stay_in, R.anim.bottom_out);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed through forceFinish and returns false without calling super; home and
        // all other keys get the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
                return super.onKeyDown(keyCode, event);
            case KeyEvent.KEYCODE_BACK:
                forceFinish();
                return false;
            default:

        }
        return super.onKeyDown(keyCode, event);
    }
}
