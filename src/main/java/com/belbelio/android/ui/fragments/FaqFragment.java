/*
 * Shows a list of FAQ topics for one of two screens, chosen by an argument. onAttach reads the
 * screen's ordinal from the arguments, onCreateView builds the item list for that screen, and
 * updateScreen inflates one clickable row per item. Tapping the first item on the main screen
 * opens an activity showing the HowItWorks screen; every other tap does nothing.
 */
package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belbelio.android.R;
import com.belbelio.android.ui.DefaultScreenResolver;
import com.belbelio.android.ui.activity.SimpleDefaultActivity;
import com.belbelio.android.util.Utility;

import java.util.ArrayList;

public class FaqFragment extends BaseFragment {

    /**
     * Argument key that holds the ordinal of the FAQScreen to show.
     */
    public static final String INTENT_DATA_SCREEN = "screen";

    public enum FAQScreen {
        Main,
        HowItWorks
    }

    private LinearLayout mCustomList;
    private FAQScreen mCurrentScreen = FAQScreen.Main;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing key gives 0, which is Main. The value must be a valid index into values(),
            // which getFaqBundle ensures by storing an ordinal.
            int screenIndex = bundle.getInt(INTENT_DATA_SCREEN, 0);
            mCurrentScreen = FAQScreen.values()[screenIndex];
        }
    }


    /**
     * Stores the screen's ordinal, which onAttach maps back through values().
     */
    public static Bundle getFaqBundle(FAQScreen screen) {
        Bundle bundle = new Bundle();
        bundle.putInt(INTENT_DATA_SCREEN, screen.ordinal());
        return bundle;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ArrayList<Item> list = null;
        View v = inflater.inflate(R.layout.fragment_custom_list, null);
        mCustomList = (LinearLayout) v.findViewById(R.id.custom_list);
        if (mCurrentScreen == FAQScreen.Main) {
            list = getFAQHomeScreenItems();
        } else if (mCurrentScreen == FAQScreen.HowItWorks) {
            list = getHowItWorks();
        }
        updateScreen(list);
        return v;
    }

    /**
     * Items get ids 0 to 4 in display order; the click listener acts only on id 0.
     */
    private ArrayList<Item> getFAQHomeScreenItems() {
        ArrayList<Item> list = new ArrayList<>();

        Item item = new Item();
        item.name = Utility.getStringResource(R.string.FAQ_how_it_works);
        item.id = 0;
        list.add(item);

        item = new Item();
        item.name = Utility.getStringResource(R.string.FAQ_calling);
        item.id = 1;
        list.add(item);

        item = new Item();
        item.name = Utility.getStringResource(R.string.FAQ_messages);
        item.id = 2;
        list.add(item);

        item = new Item();
        // The credits label is a format string filled in with the app name.
        item.name = String.format(Utility.getStringResource(R.string.FAQ_app_credits), Utility.getAppName());
        item.id = 3;
        list.add(item);

        item = new Item();
        item.name = Utility.getStringResource(R.string.FAQ_hints_tips);
        item.id = 4;
        list.add(item);

        return list;
    }

    private ArrayList<Item> getHowItWorks() {
        ArrayList<Item> list = new ArrayList<>();

        Item item = new Item();
        item.name = String.format(Utility.getStringResource(R.string.FAQ_htw_About_app), Utility.getAppName());
        item.id = 0;
        list.add(item);

        item = new Item();
        item.name = Utility.getStringResource(R.string.FAQ_htw_technical_requirements);
        item.id = 1;
        list.add(item);

        return list;
    }


    /**
     * Clears the previous rows first. A null or empty list leaves the list empty, and null items
     * are skipped.
     */
    private void updateScreen(ArrayList<Item> listItem) {
        mCustomList.removeAllViews();
        if (listItem != null && listItem.size() > 0) {
            for (int i = 0; i < listItem.size(); i += 1) {
                Item item = listItem.get(i);
                if (item != null) {
                    View v = LayoutInflater.from(getActivity()).inflate(R.layout.row_name_with_right_arrow, null);
                    TextView appName = (TextView) v.findViewById(R.id.name);
                    appName.setText(item.name);
                    v.setOnClickListener(new OnFaqItemClickListener(item));
                    mCustomList.addView(v);
                }
            }
        }
    }

    class Item {
        int id;
        String name;
    }

    class OnFaqItemClickListener implements View.OnClickListener {
        private Item mItem;

        public OnFaqItemClickListener(Item item) {
            mItem = item;
        }

        @Override
        public void onClick(View v) {
            // Only id 0 on the Main screen navigates. It opens SimpleDefaultActivity with the FAQ
            // screen id and arguments that select HowItWorks.
            if (mCurrentScreen == FAQScreen.Main && mItem.id == 0) {
                Intent intent = SimpleDefaultActivity.getIntent(getActivity(), DefaultScreenResolver.ID_SUPPORT_FAQ);
                intent.putExtras(getFaqBundle(FAQScreen.HowItWorks));
                startActivity(intent);
            }
        }
    }
}
