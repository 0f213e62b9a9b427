/*
 * Shows the contacts screen as a two-page pager: an all-contacts page at index 0 and a
 * free-contacts page at index 1. Both pages come from DefaultScreenResolver, and the user switches
 * between them with a page indicator instead of by swiping. The is_from_call argument is read in
 * onAttach, copied into each page's bundle while onCreateView builds the pages, and cleared in
 * onPause. Between onResume and onPause a local broadcast receiver listens for the contact view
 * count action, and a tab change resets the search of the selected page.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belbelio.android.R;
import com.belbelio.android.ui.DefaultScreenResolver;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZVLog;
import com.belbelio.android.widget.ZalteriaContactPageIndicator;
import com.belbelio.android.widget.ZalteriaViewPager;
import com.zalteria.sdk.android.ZKProfile;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.util.ArrayList;

public class ContactsFragment extends BaseFragment implements ZalteriaContactPageIndicator.TabChangeListener {

	/**
	 * Page list behind FragmentAdapter; a list position is the pager position and the index
	 * onTabChange receives. It outlives view re-creation, so it is filled only once.
	 */
	private ArrayList<Fragment> contactsFragments = new ArrayList<Fragment>();
	private ZalteriaViewPager mViewPager;
	private boolean mIsFromCall;

    private boolean mIsResumed = false;

    private boolean mIsOnPause = false;

    /**
     * Registered in onResume and unregistered in onPause, so view count broadcasts reach
     * updateBanner only while the fragment is resumed.
     */
    private BroadcastReceiver mViewCountIncrementListener = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            updateBanner();
        }
    };

    private void updateBanner() {
    }

	public class FragmentAdapter extends FragmentPagerAdapter {

		public FragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return contactsFragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return contactsFragments.get(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Every page must carry an arguments bundle, because the tab label is its "title"
			// string; a page without arguments would throw a NullPointerException here.
			return contactsFragments.get(position).getArguments().getString("title");
		}
	}


	private Fragment createSubContactFragment(String title, SubContactFragment.CONTACT_SCREEN type, boolean isDummyProfile){
		Fragment contactFragment = new DefaultScreenResolver().getFragment(DefaultScreenResolver.ID_SUB_CONTACTS_FRAGMENT);
		Bundle bundle = SubContactFragment.getBundle(title, type, -1l, isDummyProfile);
        // onAttach has already read mIsFromCall before onCreateView calls this, so each page gets
        // the flag that is current when it is created.
        bundle.putBoolean("is_from_call", mIsFromCall);
		contactFragment.setArguments(bundle);
		return contactFragment;
	}

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ZVLog.d("M", "requestCode :: " + requestCode + " resultCode : " + resultCode);
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Bundle bundle = getArguments();
		if(bundle != null) {
			mIsFromCall = bundle.getBoolean("is_from_call", false);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
	}

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.contacts_base_screen, null);
        mLayoutInflater = inflater;

        String title = Utility.getStringResource(R.string.APP_name);
        String allTitle = Utility.getStringResource(R.string.CONTACTS_section_all_button);

        ZKProfile activeProfile = ZalteriaSDK.getProfileManager().getActiveProfile();

        boolean isSimProfile = false;

        // Use the active profile's name unless there is none, it is empty or it is the SIM profile
        if(activeProfile == null || TextUtils.isEmpty(title = activeProfile.getProfileName()) || activeProfile.isSimProfile()){
            // The flag is set when there is no profile or its name is empty, not only for the SIM
            // profile, and it reaches both pages as isDummyProfile. The condition assigned the
            // profile name to title, so the app name is put back here.
            isSimProfile = true;
            title = Utility.getStringResource(R.string.APP_name);
        }
        Fragment freeContactsList = createSubContactFragment(title, SubContactFragment.CONTACT_SCREEN.FREE, isSimProfile);
        Fragment allContactsList = createSubContactFragment(allTitle, SubContactFragment.CONTACT_SCREEN.ALL, isSimProfile);

        // On a later onCreateView the existing pages are kept and the two just built are dropped,
        // so a changed profile name or call flag does not reach the pages.
        if(contactsFragments.isEmpty()) {
            contactsFragments.add(allContactsList);
            contactsFragments.add(freeContactsList);
        }

        mViewPager = (ZalteriaViewPager) v.findViewById(R.id.pager);
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentAdapter adapter = new FragmentAdapter(fragmentManager);
        // Swiping is off, so pages change only through the indicator, which takes this fragment as
        // its TabChangeListener and starts at position 0.
        mViewPager.setPagingEnabled(false);

        mViewPager.setAdapter(adapter);

        ZalteriaContactPageIndicator zpi = (ZalteriaContactPageIndicator) v.findViewById(R.id.indicator);
        zpi.setViewPager(this, mViewPager, 0);

        // With two pages, a limit of 2 keeps both pages alive while the other one is shown.
        mViewPager.setOffscreenPageLimit(2);

        return v;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared here so that pages built by a later onCreateView get is_from_call false.
        mIsFromCall = false;
        mIsOnPause = true;
        mIsResumed = false;
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mViewCountIncrementListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // True only after a pause, so the banner is refreshed on a return but not on the first
        // resume.
        if(mIsOnPause){
            updateBanner();
        }
        mIsOnPause = false;
        mIsResumed = true;
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(mViewCountIncrementListener, new IntentFilter("intent_contact_view_count"));
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        return true;
    }

    @Override
    public void onTabChange(int selectedPosition) {
        // Only SubContactFragment pages have their search reset; the banner refresh is skipped
        // while the fragment is not resumed.
        if(contactsFragments.get(selectedPosition) instanceof SubContactFragment){
            if(mIsResumed) {
                updateBanner();
            }
            ((SubContactFragment) contactsFragments.get(selectedPosition)).resetSearch();
        }
    }

}
