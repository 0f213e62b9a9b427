/*
 * Builds the new-message screen: a recipient chip field above a two-page pager of
 * CreateNewSmsFragment pages, with all contacts at index 0 and free contacts at index 1, switched
 * only through the page indicator. The field's callbacks go two ways: entered numbers go to the
 * host activity through OnBaseActionListener, while refresh, search and contact removal go out as
 * local broadcasts. In the other direction, add and remove broadcasts from the pages become chips
 * in the field, and these are received only between onStart and onStop. The share-my-number flag
 * is read from the arguments in onAttach and copied into both page bundles.
 */
package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MultiAutoCompleteTextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belbelio.android.R;
import com.belbelio.android.util.Utility;
import com.belbelio.android.widget.ZalteriaContactPageIndicator;
import com.belbelio.android.widget.ZalteriaViewPager;
import com.belbelio.android.widget.google.chips.RecipientEditTextView;

import java.util.ArrayList;

public class CreateNewSmsBaseFragment extends BaseFragment  implements ZalteriaContactPageIndicator.TabChangeListener{

	private ZalteriaViewPager mViewPager;
	/**
	 * Read in onAttach from the bundle that getCreateNewSMSBundle builds, which happens before
	 * onCreateView passes it to each page.
	 */
	private boolean mIsShareMyNumber = false;
	private ArrayList<Fragment> contactsFragments = new ArrayList<Fragment>();
	private RecipientEditTextView mReciEditTextView;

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

			return contactsFragments.get(position).getArguments().getString("title");
		}
	}

	private Fragment createShareContactFragment(String title, CreateNewSmsFragment.SCREEN type){
		Fragment contactFragment = new CreateNewSmsFragment();
		contactFragment.setArguments(CreateNewSmsFragment.getCreateNewSMSBundle(title, mIsShareMyNumber,type));

		return contactFragment;
	}
	/**
	 * Set from the host activity in onAttach; the recipient field callbacks use it to report typed
	 * numbers.
	 */
	private OnBaseActionListener mOnBaseActionListener;

	public interface OnBaseActionListener{
		public void addEnterNumberList(String mNumber);
		public void removeEnterNumberList(String mNumber);
		public void removeAllEnterNumberList();
	}

	/**
	 * Writes the same key that onAttach reads; if the bundle or the key is missing, the flag stays
	 * false.
	 */
	public static Bundle getCreateNewSMSBundle(boolean isShareMyNumber){
		Bundle bundle = new Bundle();
		bundle.putBoolean("intent_data_is_share_my_number", isShareMyNumber);
		return bundle;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement OnBaseActionListener, or this cast throws
		// ClassCastException.
		mOnBaseActionListener = (OnBaseActionListener)activity;
		Bundle bundle = getArguments();
		if(bundle != null){
			mIsShareMyNumber = bundle.getBoolean("intent_data_is_share_my_number",false);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.create_new_msg_base_screen, null);
		mLayoutInflater = inflater;
		mReciEditTextView = (RecipientEditTextView) v
				.findViewById(R.id.phone_retv);
		// Splits the typed text into separate recipient entries at each comma.
		mReciEditTextView.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
		mReciEditTextView.createSMSScreen();
		mReciEditTextView.setOnHideListener(new MsgContactSelectionFragment.KeyPadHideListener(){

			@Override
			public void addedEnteredNumber(String mNumber) {
				mOnBaseActionListener.addEnterNumberList(mNumber);

			}

			@Override
			public void removeEnteredNumber(String mNumber) {	
				mOnBaseActionListener.removeEnterNumberList(mNumber);
			}

			@Override
			public void updateList() {
				// Carries only the action and no extras.
				Intent intent = new Intent();
				intent.setAction("INTENT_ACTION_REFRESH_LIST");
				LocalBroadcastManager.getInstance(getActivity())
				.sendBroadcast(intent);

			}

			@Override
			public void searchText(String mSearchString) {
				Intent intent = new Intent();
				// Listeners read the search text from the "mSearchString" extra.
				intent.putExtra("mSearchString", mSearchString);
				intent.setAction("intent_action_search_string");
				LocalBroadcastManager.getInstance(getActivity())
				.sendBroadcast(intent);


			}

			@Override
			public void removeSelectedContact(long  pContactId) {
				Intent intent = new Intent();
				// The contact id travels as a long under "contactId".
				intent.putExtra("contactId",pContactId);
				intent.setAction("intent_action_remove_contact");
				LocalBroadcastManager.getInstance(getActivity())
				.sendBroadcast(intent);

			}

			@Override
			public void removeAll() {
				mOnBaseActionListener.removeAllEnterNumberList();

			}
		});

		// Unlike the contacts screen, the free page always gets the upper-cased app name as its
		// title, whatever the profile.
		String title = Utility.getStringResource(R.string.APP_name).toUpperCase();
		String allTitle = Utility.getStringResource(R.string.CONTACTS_section_all_button);

		Fragment freeContactsList = createShareContactFragment(title,CreateNewSmsFragment.SCREEN.FREE);
		Fragment allContactsList = createShareContactFragment(allTitle,CreateNewSmsFragment.SCREEN.ALL);

		// Cleared before adding, so a re-created view starts with exactly two pages, all at index
		// 0 and free at index 1, which matches the indicator's start position.
		contactsFragments.clear();
		contactsFragments.add(allContactsList);
		contactsFragments.add(freeContactsList);


		mViewPager = (ZalteriaViewPager) v.findViewById(R.id.pager);
		FragmentManager fragmentManager = getChildFragmentManager();
		FragmentAdapter adapter = new FragmentAdapter(fragmentManager);
		// Swiping is disabled; the indicator switches pages and reports to this fragment as its
		// TabChangeListener.
		mViewPager.setPagingEnabled(false);

		mViewPager.setAdapter(adapter);
		ZalteriaContactPageIndicator zpi = (ZalteriaContactPageIndicator) v.findViewById(R.id.indicator);
		zpi.setViewPager(this, mViewPager, 0);


		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
		// A new receiver is created on every start and kept in mOnActionItemReceiver so that
		// onStop unregisters the same instance.
		mOnActionItemReceiver = new OnActionItemReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("intent_action_add_list_item");
		filter.addAction("intent_action_remove_list_item");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mOnActionItemReceiver, filter);
	}

	public class OnActionItemReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Senders must use these exact keys: an add reads "diaplayName", "number" and
			// "contactId", while a remove reads "mobileNumber" and "contactId"; a missing id
			// becomes -1.
			if(action.equalsIgnoreCase("intent_action_add_list_item")){
				String diaplayName = intent.getStringExtra("diaplayName");
				String mobileNumber = intent.getStringExtra("number");
				long contactId = intent.getLongExtra("contactId",-1);
				mReciEditTextView.addZalteriaListItem(diaplayName, mobileNumber, contactId);

			}else if(action.equalsIgnoreCase("intent_action_remove_list_item")){
				String mobileNumber = intent.getStringExtra("mobileNumber");
				long contactId = intent.getLongExtra("contactId",-1);
				mReciEditTextView.removeZalteriaListItem(mobileNumber, contactId);
			}

		}

	}

	private OnActionItemReceiver mOnActionItemReceiver;

	@Override
	public void onStop() {
		super.onStop();
		// The field is null only if onStop runs with no earlier onStart.
		if(mOnActionItemReceiver != null){
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mOnActionItemReceiver);
		}

	}

	@Override
	public void onTabChange(int selectedPosition) {

	}

	public void stopEdit(){

		// Moving focus to the pager takes it away from the recipient field, which ends text entry
		// there.
		mViewPager.requestFocus();
	}

}
