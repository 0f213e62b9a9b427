/*
 * Shows a two-page pager of contact-sharing lists, one for "free" contacts and one for all
 * contacts. onAttach reads back the chat id, new-message flag and participant list that getBundle
 * packed. onCreateView then builds the two ShareContactFragment pages with those same values and
 * keeps them in contactsFragments. The inner adapter serves those pages to the pager. Swiping is
 * turned off, so pages change only through the indicator, which calls onTabChange to reset the
 * search of the page being shown.
 */
package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.belbelio.android.R;
import com.belbelio.android.util.Utility;
import com.belbelio.android.widget.ZalteriaContactPageIndicator;
import com.belbelio.android.widget.ZalteriaViewPager;
import com.zalteria.sdk.android.ZKParticipant;

import java.util.ArrayList;

public class ShareContactBaseFragment extends BaseFragment implements ZalteriaContactPageIndicator.TabChangeListener {

    /**
     * Read by the adapter and by onTabChange; index 0 holds the free-contacts page and index 1 the
     * all-contacts page.
     */
    private ArrayList<Fragment> contactsFragments = new ArrayList<Fragment>();
    private ArrayList<ZKParticipant> participants;

    private static final String INTENT_CHAT_ID = "intent_chat_id";
    private static final String INTENT_FOR_NEW_MSG = "intent_for_new_msg";
    private static final String INTENT_FOR_PARTICIPANTS = "intent_for_participants";

    private boolean mForNewMsg;
    private long mChatId;

    private ZalteriaViewPager mViewPager;

    /**
     * Packs the three values that onAttach reads back under the same keys.
     */
    public static Bundle getBundle(long chatId, boolean forNewMsg, ArrayList<ZKParticipant> participants) {
        Bundle bundle = new Bundle();
        bundle.putLong(INTENT_CHAT_ID, chatId);
        bundle.putBoolean(INTENT_FOR_NEW_MSG, forNewMsg);
        bundle.putSerializable(INTENT_FOR_PARTICIPANTS, participants);
        return bundle;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // With no stored value the chat id becomes -1 and the flag false, and participants
            // stays null; these are passed as they are to both child pages.
            mChatId = bundle.getLong(INTENT_CHAT_ID, -1L);
            mForNewMsg = bundle.getBoolean(INTENT_FOR_NEW_MSG, false);
            mForNewMsg = bundle.getBoolean(INTENT_FOR_NEW_MSG, false);
            participants = (ArrayList<ZKParticipant>) bundle.getSerializable(INTENT_FOR_PARTICIPANTS);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.msg_contacts_share_base_screen, null);
        mLayoutInflater = inflater;

        String freeTitle = Utility.getStringResource(R.string.CONTACTS_section_free_button);
        String allTitle = Utility.getStringResource(R.string.CONTACTS_section_all_button);

        // Both pages are built on every view creation, using the values onAttach set earlier,
        // which is why onAttach must run first.
        Fragment freeContactsFragment = createShareContactFragment(freeTitle, ShareContactFragment.SHARE_CONTACT_SCREEN.FREE);
        Fragment allContactsFragment = createShareContactFragment(allTitle, ShareContactFragment.SHARE_CONTACT_SCREEN.ALL);

        // The list is filled only once, so when the view is created again the earlier page
        // instances are kept and the two just built are dropped; this keeps the adapter and
        // onTabChange pointing at the same fragments.
        if (contactsFragments.isEmpty()) {
            contactsFragments.add(freeContactsFragment);
            contactsFragments.add(allContactsFragment);
        }

        mViewPager = (ZalteriaViewPager) v.findViewById(R.id.pager);
        // The child manager ties the pages to this fragment's lifecycle rather than the
        // activity's.
        FragmentManager fragmentManager = getChildFragmentManager();
        ShareContactBaseFragment.FragmentAdapter adapter = new ShareContactBaseFragment.FragmentAdapter(fragmentManager);
        mViewPager.setPagingEnabled(false);
        mViewPager.setAdapter(adapter);
        ZalteriaContactPageIndicator zalteriaContactPageIndicator = (ZalteriaContactPageIndicator) v.findViewById(R.id.indicator);
        // Passing this registers the fragment as the indicator's TabChangeListener, so tab taps
        // arrive in onTabChange.
        zalteriaContactPageIndicator.setViewPager(this, mViewPager, 1);
        return v;
    }

    private Fragment createShareContactFragment(String title, ShareContactFragment.SHARE_CONTACT_SCREEN shareContactScreen) {
        ShareContactFragment fragment = new ShareContactFragment();
        fragment.setArguments(ShareContactFragment.getBundle(title, shareContactScreen, mChatId, mForNewMsg, participants));
        return fragment;
    }

    @Override
    public void onTabChange(int position) {
        // The position indexes contactsFragments directly; only ShareContactFragment pages have a
        // search to reset.
        if (contactsFragments.get(position) instanceof ShareContactFragment) {
            ((ShareContactFragment) contactsFragments.get(position)).resetSearch();
        }

    }

    /**
     * Being an inner class, it reads the enclosing fragment's contactsFragments, so page count and
     * order follow that list.
     */
    public class FragmentAdapter extends FragmentPagerAdapter {

        public FragmentAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The tab label is read from each page's arguments under the key "title".
            return contactsFragments.get(position).getArguments().getString("title");
        }

        @Override
        public int getCount() {
            return contactsFragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return contactsFragments.get(position);
        }

    }
}
