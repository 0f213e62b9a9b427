/*
 * Shows a list of country codes as rows with a localized country name and a flag, and reports the
 * tapped row's code to a listener. setValues replaces the list and refreshes the view, and getView
 * reuses row views through a ViewHolder tag.
 */
package com.belbelio.android.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.belbelio.android.R;
import com.belbelio.android.util.Utility;
import com.belbelio.android.widget.ZalteriaTextView;

import java.util.ArrayList;
import java.util.Locale;

public class CreditBundleCountryAdapter extends BaseAdapter {
    private LayoutInflater mLayoutInflater;
    /**
     * The adapter's own copy; setValues copies into it, so later changes to the caller's list are
     * not seen.
     */
    private ArrayList<String> mCreditBundles = new ArrayList<String>();
    private OnCreditCountryClickListener mClickListener;

    public CreditBundleCountryAdapter(Context context, OnCreditCountryClickListener onCreditCountryClickListener) {
        mLayoutInflater = LayoutInflater.from(context);
        mClickListener = onCreditCountryClickListener;
    }

    @Override
    public int getCount() {
        return mCreditBundles.size();
    }

    @Override
    public Object getItem(int position) {
        return mCreditBundles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class OnAdapterItemClickListener implements View.OnClickListener {
        private String mArea;

        public OnAdapterItemClickListener(String d_code) {
            mArea = d_code;
        }

        @Override
        public void onClick(View v) {
            mClickListener.onItemClick(mArea);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        String countryCode = mCreditBundles.get(position);
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.row_bundle_country, null);
            holder = new ViewHolder();
            holder.countryName = (ZalteriaTextView) convertView.findViewById(R.id.country_name);
            holder.countryFlag = (ImageView) convertView.findViewById(R.id.img_country_flag);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // A Locale with an empty language and only a country makes getDisplayCountry return the
        // country name in the default locale, e.g. "DE" gives "Germany" under an English default.
        Locale local = new Locale("", countryCode);
        holder.countryName.setText(local.getDisplayCountry());
        // Lowercasing with Locale.ROOT keeps the key the same under any default locale before the
        // flag lookup.
        int resource = Utility.getFlagResource(countryCode.toLowerCase(Locale.ROOT));
        holder.countryFlag.setImageResource(resource);
        // Replaced on every bind because a reused view would otherwise report the code of its
        // previous row.
        convertView.setOnClickListener(new OnAdapterItemClickListener(countryCode));
        return convertView;
    }

    public void setValues(ArrayList<String> values) {
        mCreditBundles.clear();
        // A null list leaves the adapter empty.
        if (values != null) {
            mCreditBundles.addAll(values);
        }
        notifyDataSetChanged();

    }

    static class ViewHolder {
        ZalteriaTextView countryName;
        ImageView countryFlag;
    }

    public interface OnCreditCountryClickListener {
        void onItemClick(String countryCode);
    }

}
