package com.belbelio.android.ui.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.belbelio.android.R;
import com.belbelio.android.widget.ZalteriaTextView;
import com.zalteria.sdk.android.internal.innerapi.vyke.CreditBundle;

import java.util.ArrayList;

/**
 * The bundles the user already holds, one row each: the bundle's name and what is left of it.
 * Minutes come before SMS and SMS before data, as on the home screen; the expiry follows when
 * the server sent one.
 */
public class BuyBundleBalanceAdapter extends BaseAdapter {

    private final Activity mActivity;
    private ArrayList<CreditBundle> mBundles = new ArrayList<CreditBundle>();

    public BuyBundleBalanceAdapter(Activity activity) {
        mActivity = activity;
    }

    /**
     * Shows these bundles; the list is used as given, not copied.
     */
    public void setValues(ArrayList<CreditBundle> bundles) {
        mBundles = bundles != null ? bundles : new ArrayList<CreditBundle>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mBundles.size();
    }

    @Override
    public CreditBundle getItem(int position) {
        return mBundles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, mActivity.getResources().getDisplayMetrics());
            LinearLayout row = new LinearLayout(mActivity);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(padding, padding, padding, padding);
            holder = new ViewHolder();
            holder.name = new ZalteriaTextView(mActivity);
            holder.name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            holder.remaining = new ZalteriaTextView(mActivity);
            holder.remaining.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            holder.expiry = new ZalteriaTextView(mActivity);
            holder.expiry.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            row.addView(holder.name);
            row.addView(holder.remaining);
            row.addView(holder.expiry);
            row.setTag(holder);
            convertView = row;
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        CreditBundle bundle = getItem(position);
        holder.name.setText(bundle.getName());
        holder.name.setVisibility(TextUtils.isEmpty(bundle.getName()) ? View.GONE : View.VISIBLE);

        String remaining = null;
        if (bundle.getMinutes() > 0) {
            remaining = mActivity.getString(R.string.COMMON_Minutes_remaining, bundle.getMinutes() + "");
        } else if (bundle.getSms() > 0) {
            remaining = mActivity.getString(R.string.COMMON_SMS_remaining, bundle.getSms() + "");
        } else if (!TextUtils.isEmpty(bundle.getData())) {
            remaining = bundle.getData();
        }
        holder.remaining.setText(remaining);
        holder.remaining.setVisibility(remaining == null ? View.GONE : View.VISIBLE);

        holder.expiry.setText(bundle.getExpiry());
        holder.expiry.setVisibility(TextUtils.isEmpty(bundle.getExpiry()) ? View.GONE : View.VISIBLE);
        return convertView;
    }

    private static class ViewHolder {
        ZalteriaTextView name;
        ZalteriaTextView remaining;
        ZalteriaTextView expiry;
    }
}
