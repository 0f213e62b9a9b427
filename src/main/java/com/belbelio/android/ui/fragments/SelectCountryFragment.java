/*
 * Shows a searchable list of supported countries and returns the tapped one to the calling
 * activity. When the view is created, the fragment wires up the search box and cancel button,
 * attaches the adapter, and asks the SDK for the country list behind a progress dialog. The
 * fetched list is sorted by locale display name and kept in mCountries as the full set. Each text
 * change filters that set into a fresh list and hands it to the adapter, which copies it. Tapping
 * a row puts the Country in the result intent under "country" and finishes the activity.
 */
package com.belbelio.android.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belbelio.android.R;
import com.belbelio.android.ui.activity.BaseActivity;
import com.belbelio.android.util.ProgressBarUtil;
import com.belbelio.android.util.Utility;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaEditText;
import com.zalteria.sdk.android.ZKAccountManager;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.model.Country;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * show country names list
 * 
 */
public class SelectCountryFragment extends BaseListFragment
{

    /**
     * Assigned in onCreateView and read by the listeners added in onViewCreated, which the
     * framework calls afterwards.
     */
    private ZalteriaEditText mSearchView;



    private LinearLayout mSearchLayout;

    /**
     * Visible only while the search box holds text, so the user can clear it in one tap.
     */
    private ZalteriaButton mCancelButton;



    /**
     * Full sorted list from the last successful fetch. It stays empty until then, so searching
     * before the fetch returns finds nothing. Filtering reads it but never changes it.
     */
    private ArrayList<Country> mCountries = new ArrayList<Country>();

    private CountryAdapter mAdapter;

    /**
     * Used as the result code instead of RESULT_OK when a country is picked, so the caller has to
     * match on 101.
     */
    public static final int INTENT_COUNTRY_SELECT = 101;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        // The adapter constructor reads mActivity for its inflater, so the fragment must already
        // have its activity when this runs.
        mAdapter = new CountryAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.activity_select_country, null);

        mSearchView = (ZalteriaEditText) view.findViewById(R.id.search_edittext);

        // DONE and SEND only hide the keyboard and consume the action. Any other action returns
        // false, so the field's default handling still runs.
        mSearchView.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {

            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
            {

                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEND)
                {

                    Utility.hideKeyboard(mActivity, mSearchView);

                    return true;
                }
                return false;
            }
        });

        mCancelButton = (ZalteriaButton) view.findViewById(R.id.btn_cancel);
        // Starts hidden because the search box starts empty.
        mCancelButton.setVisibility(View.GONE);
        mSearchLayout = (LinearLayout) view.findViewById(R.id.searchView);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Every item returns true, so the menu event is always consumed here. The home item also
        // finishes the activity first.
        switch (item.getItemId())
        {
        case android.R.id.home:
            mActivity.finish();
            //$FALL-THROUGH$
            default:
                return true;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        BaseActivity activity = (BaseActivity) getActivity();
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String title = Utility.getStringResource(R.string.COUNTRYPICKER_title);

        activity.setCustomTitle(title);
        activity.getSupportActionBar().setIcon(Utility.getResource().getDrawable(R.drawable.statusbar_icon));

        // The adapter shows nothing until the fetch started by updateList succeeds.
        getListView().setAdapter(mAdapter);

        mSearchView.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void afterTextChanged(Editable s)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Both counts zero means no characters were removed or added, so the button and
                // the list are left as they are.
                if (count == 0 && before == 0)
                {
                    return;
                }

                // An empty box hides the cancel button and any text shows it. The visibility
                // checks skip calls that would change nothing.
                if (TextUtils.isEmpty(s))
                {
                    if (mCancelButton.getVisibility() == View.VISIBLE)
                    {
                        mCancelButton.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (mCancelButton.getVisibility() == View.GONE)
                    {
                        mCancelButton.setVisibility(View.VISIBLE);
                    }
                }

                // Empty text restores the full list, which is already sorted from the fetch.
                if (TextUtils.isEmpty(s))
                {
                    mAdapter.setList(mCountries);

                }
                else
                {
                    // The text and each candidate are both lowercased with the default locale, so
                    // matching ignores case. For example, "ger" matches a name "Germany" through
                    // "germany".
                    String filterText = s.toString().toLowerCase();

                    ArrayList<Country> list = new ArrayList<Country>();

                    for (int i = 0; i < mCountries.size(); ++i)
                    {
                        Country c = mCountries.get(i);
                        // Matches run against the name, ISD code and country code joined by
                        // spaces, so a search can hit the dialling code or the code as well as the
                        // name.
                        String countryStr = getCountryString(c);

                        if (countryStr.toLowerCase().contains(filterText))
                        {
                            list.add(c);
                        }
                    }

                    // Puts the matches in the same display-name order as the full list.
                    sortAccordingToCountry(list);

                    mAdapter.setList(list);

                }
            }
        });

        mCancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                // Clearing the text fires onTextChanged with a nonzero before count, and that call
                // restores the full list.
                mSearchView.setText("");
                mCancelButton.setVisibility(View.GONE);
                hideKeyBoard();
                
                // Makes sure the list is shown and gives it focus once the keyboard is dismissed.
                getListView().setVisibility(View.VISIBLE);
                getListView().requestFocus();
            }
        });
        
        // Starts the asynchronous fetch. The list is filled only in its success callback.
        updateList();
    }


    private String getCountryString(Country country)
    {
        StringBuilder sbuf = new StringBuilder(100);

        return sbuf.append(country.getName()).append(" ").append(country.getIsdCode()).append(" ")
                .append(country.getCountryCode()).toString();
    }

    /**
     * Holds its own copy of the rows to show. setList swaps in new contents and redraws.
     */
    public class CountryAdapter extends BaseAdapter
    {
        private LayoutInflater mLayoutInflator;
        private ArrayList<Country> mCountryList = new ArrayList<Country>();        

        public CountryAdapter()
        {
            mLayoutInflator = LayoutInflater.from(mActivity);
        }        

        @Override
        public int getCount()
        {
            return mCountryList.size();
        }

        @Override
        public Object getItem(int position)
        {
            return mCountryList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent)
        {
            // On a recycled row, this holder is replaced by the one stored in the view's tag, so
            // the two child views are looked up only once per row.
            ViewHolder holder = new ViewHolder();

            if (view == null)
            {
                view = mLayoutInflator.inflate(R.layout.country_list_row, null);
                holder.nameTv    = (TextView) view.findViewById(R.id.tv_country_name);
                holder.rightImv    = (ImageView) view.findViewById(R.id.img_country_image);

                view.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) view.getTag();
            }

            Country countryObj = mCountryList.get(position);

            holder.nameTv.setText(countryObj.getName());
            // The flag drawable is chosen from the country code through Utility.getFlagResource.
            holder.rightImv.setImageResource(Utility.getFlagResource(countryObj.getCountryCode()));               
            // The listener is rebuilt on every bind, so a recycled row reports the country it now
            // shows rather than the one it first showed.
            view.setOnClickListener(new OnCountryItemClickListener(countryObj));

            return view;
        }

        public class ViewHolder
        {
            TextView     nameTv;
            ImageView    rightImv;
        }
        
        /**
         * Clears and copies rather than keeping the caller's reference, so later changes to that
         * list do not reach the adapter until setList runs again.
         */
        public void setList(ArrayList<Country> list){
            mCountryList.clear();
            mCountryList.addAll(list);
            notifyDataSetChanged();
        }

        public class OnCountryItemClickListener implements View.OnClickListener
        {

            private Country country;
            
            public OnCountryItemClickListener(Country countryObj){
                this.country = countryObj;
            }

            @Override
            public void onClick(View v)
            {
                Intent countryIntent = new Intent();
                // The Country goes into the intent under the key "country", alongside result code
                // 101.
                countryIntent.putExtra("country", country);
                mActivity.setResult(INTENT_COUNTRY_SELECT, countryIntent);
                mActivity.finish();
            }
        }
    }
   
    private void sortAccordingToCountry(ArrayList<Country> countryList){
        Collections.sort(countryList, new CountryComparator());
    }

    /**
     * Orders countries by the region name Locale gives for their codes in the device language, not
     * by getName, so the order follows the display language.
     */
    private class CountryComparator implements Comparator<Country> {
        public CountryComparator() {
        }

        @Override
        public int compare(Country first, Country second) {
            // A country with an empty code sorts after every country that has one.
            boolean firstEmpty = TextUtils.isEmpty(first.getCountryCode());
            boolean secondEmpty = TextUtils.isEmpty(second.getCountryCode());
            if (firstEmpty || secondEmpty)
                return firstEmpty == secondEmpty ? 0 : (firstEmpty ? 1 : -1);
            // Builds a Locale with an empty language and the code as its region, so
            // getDisplayCountry gives that region's name in the default locale. For example, "FR"
            // gives "France" on an English device.
            Locale loc1 = new Locale("", first.getCountryCode());
            Locale loc2 = new Locale("", second.getCountryCode());
            return loc1.getDisplayCountry().compareTo(loc2.getDisplayCountry());
        }
    }
    
    private void updateList() {
        
        // Both callbacks dismiss this dialog on the UI thread.
        ProgressBarUtil.showProgressDialog(getActivity());
        
       
        ZalteriaSDK.getAccountManager().getSupportedCountries(new ZKAccountManager.GetCountriesCallback() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                // An error only dismisses the dialog. The list stays as it was, which is empty on
                // the first load.
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        ProgressBarUtil.dismissProgressDialog();
                    }
                });
            }

            @Override
            public void onSuccess(final ArrayList<Country> countries) {
                // The view and adapter updates are posted to the UI thread through runOnUiThread.
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        ProgressBarUtil.dismissProgressDialog();
                        
                        // Sorted in place before being stored, so mCountries is already the sorted
                        // full list that filtering and clearing rely on.
                        sortAccordingToCountry(countries);
                        mCountries = countries;
                        mAdapter.setList(countries);
                    }
                });
            }
        });
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Hides the soft keyboard using the search box's window token. With HIDE_NOT_ALWAYS, a
     * keyboard the user forced open stays open.
     */
    private void hideKeyBoard()
    {
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

}
