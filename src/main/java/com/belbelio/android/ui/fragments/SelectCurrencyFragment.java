/*
 * Lists the currency codes the SDK reports as available and returns the tapped code to the calling
 * activity. Each onResume reloads the codes from the SDK into mCurrencies and notifies the
 * adapter, which reads that field directly rather than keeping a copy. Rows show each code's
 * display name and symbol in the default locale, with the row image hidden. Tapping a row puts the
 * code in the result intent under "currecny", sets result code 102 and finishes the activity.
 */
package com.belbelio.android.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbelio.android.R;
import com.belbelio.android.ui.activity.BaseActivity;
import com.belbelio.android.util.Utility;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;

/**
 * Select Currency select from the list available in device
 *
 */
public class SelectCurrencyFragment extends BaseListFragment
{

    private CurrencyAdapter mAdapter;
    /**
     * Holds currency codes. The adapter reads this field directly, so after
     * replacing it the adapter must be notified.
     */
    private ArrayList<String> mCurrencies = new ArrayList<String>();

    /**
     * Used as the result code instead of RESULT_OK, so the caller has to match on 102.
     */
    public static final int INTENT_CURRENCY_SELECT = 102;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        mAdapter = new CurrencyAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Reuses the country picker's layout. Its search box and cancel button are not wired up
        // here.
        return inflater.inflate(R.layout.activity_select_country, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Every item returns true, so the event is always consumed. The home item also finishes
        // the activity.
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
        // Reloads on every resume, so the list reflects what the SDK reports each time the screen
        // returns.
        updateList();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        BaseActivity activity = (BaseActivity) getActivity();
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String title = Utility.getStringResource(R.string.CURRENCYPICKER_title);

        activity.setCustomTitle(title);
        activity.getSupportActionBar().setIcon(Utility.getResource().getDrawable(R.drawable.statusbar_icon));

        // onViewCreated runs before onResume, so the adapter is attached before the first
        // updateList notifies it.
        getListView().setAdapter(mAdapter);
    }
    
    public class CurrencyAdapter extends BaseAdapter
    {
        private LayoutInflater mLayoutInflator;        

        public CurrencyAdapter()
        {
            mLayoutInflator = LayoutInflater.from(mActivity);
        }

        @Override
        public int getCount()
        {
            // Reads the field on each call, so a replaced list shows up once the adapter is
            // notified.
            return mCurrencies.size();
        }

        @Override
        public Object getItem(int position)
        {
            return mCurrencies.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent)
        {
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

            String currency = mCurrencies.get(position);
            // Currency.getInstance throws IllegalArgumentException for a code that is not an ISO
            // 4217 code, so every entry must be a valid one.
            Currency curencyData = Currency.getInstance(currency);
            // Shows the display name and then the symbol in brackets, both in the default locale.
            // For example, "USD" on a US English device shows "US Dollar ($)".
            holder.nameTv.setText(curencyData.getDisplayName(Locale.getDefault())+" ("+curencyData.getSymbol(Locale.getDefault())+")");
            // The row layout is shared with the country list, so its flag image is hidden here.
            holder.rightImv.setVisibility(View.GONE);       
            view.setOnClickListener(new OnCurrencyItemClickListener(currency));
            return view;
        }

        public class ViewHolder
        {
            TextView     nameTv;
            ImageView    rightImv;
        }

        public class OnCurrencyItemClickListener implements View.OnClickListener
        {

            private String mCurrecny;
            
            public OnCurrencyItemClickListener(String currecny){
                mCurrecny = currecny;
            }

            @Override
            public void onClick(View v)
            {
                Intent currencytIntent = new Intent();
                // The key is spelled "currecny" as written, and the caller must read the same
                // string.
                currencytIntent.putExtra("currecny", mCurrecny);
                mActivity.setResult(INTENT_CURRENCY_SELECT, currencytIntent);
                mActivity.finish();
            }
        }
    }
    
    private void updateList()
    {
        // Replaces the field's reference instead of copying the list. The notify after it makes
        // the adapter reread the new list.
        mCurrencies = ZalteriaSDK.getAccountManager().getAvailableCurrencies();
        mAdapter.notifyDataSetChanged();
    }
}
