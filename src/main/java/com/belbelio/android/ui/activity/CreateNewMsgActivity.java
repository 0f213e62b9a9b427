/*
 * Screen for writing a new message. It hosts a CreateNewSmsBaseFragment tagged with its class name
 * and keeps the list of entered numbers that the fragments add and remove through the listener
 * callbacks. The adapter's static list is cleared on both create and destroy, so selections do not
 * carry over between openings. It finishes itself when a gallery, camera or contact pick returns
 * RESULT_OK.
 */
package com.belbelio.android.ui.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.belbelio.android.R;
import com.belbelio.android.ui.adapter.CreateNewMsgListAdapter;
import com.belbelio.android.ui.fragments.CreateNewSmsBaseFragment;
import com.belbelio.android.ui.fragments.CreateNewSmsFragment;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZalteriaUIUtil;
import com.belbelio.android.widget.ZalteriaTextView;

import java.util.ArrayList;

public class CreateNewMsgActivity extends BaseActivity
        implements CreateNewSmsFragment.OnActionListener, CreateNewSmsBaseFragment.OnBaseActionListener {

    private ZalteriaTextView mTitleTV;
    /**
     * Duplicates are allowed and remove() deletes only the first match; for example, adding "123"
     * twice and removing it once leaves one "123".
     */
    private ArrayList<String> mSelectedEnteredNumber = new ArrayList<>();
    // Request codes for gallery, camera and contact picking
    public static final int INTENT_REQUEST_CODE_GALLERY = 201;
    public static final int INTENT_REQUEST_CODE_CAMERA = 202;
    public static final int INTENT_REQUEST_CODE_CONTACT = 203;
    CreateNewSmsBaseFragment newSmsBaseFragment = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.style.AppBaseThemeOverlay, true);
        setContentView(R.layout.activity_simple_default_screen);
        // Phones are locked to portrait while tablets keep free rotation.
        if (!ZalteriaUIUtil.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        CreateNewMsgListAdapter.clearList();
        setUpCallTopView();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mTitleTV = (ZalteriaTextView) findViewById(R.id.title);
        mTitleTV.setVisibility(View.VISIBLE);
        if (savedInstanceState == null) {
            Fragment createNewMsgFragment = new CreateNewSmsBaseFragment();
            createNewMsgFragment.setArguments(getIntent().getExtras());
            // getSelectedEnteredNumber finds the fragment by this class-name tag, so both places
            // must use the same tag.
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, createNewMsgFragment, CreateNewSmsBaseFragment.class.getSimpleName()).commit();
        }
        getSupportActionBar().setTitle("");

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // The launching intent must carry extras, since bundle is used without a null check. A
        // missing flag reads as false and gives the new-message title.
        if (bundle.getBoolean("intent_data_is_share_my_number", false)) {
            mTitleTV.setText(Utility.getStringResource(R.string.COMMON_ShareMy_Number));
        } else {
            mTitleTV.setText(Utility.getStringResource(R.string.SMS_create_new_sms));
        }
        updateBackArrowColor();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CreateNewMsgListAdapter.clearList();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any of the three pick codes with RESULT_OK closes the screen. Other codes or results,
        // such as a cancelled pick, leave it open and nothing else happens.
        if (((requestCode == INTENT_REQUEST_CODE_GALLERY) || (requestCode == INTENT_REQUEST_CODE_CAMERA) || (requestCode == INTENT_REQUEST_CODE_CONTACT)) && resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    public void addEnterNumberList(String number) {
        mSelectedEnteredNumber.add(number);
    }

    @Override
    public void removeEnterNumberList(String number) {
        mSelectedEnteredNumber.remove(number);
    }

    @Override
    public void removeAllEnterNumberList() {
        mSelectedEnteredNumber.clear();
    }

    /**
     * Stops editing in the base fragment before returning, so text still being typed is settled
     * first. The live list itself is returned, so changes made by the caller affect this
     * activity's list.
     */
    @Override
    public ArrayList<String> getSelectedEnteredNumber() {
        Fragment fragmentCreateNewSmsBase = getSupportFragmentManager().findFragmentByTag(CreateNewSmsBaseFragment.class.getSimpleName());
        if (fragmentCreateNewSmsBase != null && fragmentCreateNewSmsBase instanceof CreateNewSmsBaseFragment) {
            ((CreateNewSmsBaseFragment) fragmentCreateNewSmsBase).stopEdit();
        }
        return mSelectedEnteredNumber;
    }

}
