/*
 * Lists top-up packages; each row offers an add button and a link that opens the credit detail
 * screen. setPackages swaps in the list and redraws. getView binds each row to its package by
 * attaching fresh click listeners that capture that package. Tapping the row's top area hands the
 * package to the listener given at construction and flags the session's credit as changed. Tapping
 * the minutes link starts CreditDetailActivity with the package's description, its price and a
 * currency code.
 */
package com.belbelio.android.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.belbelio.android.R;
import com.belbelio.android.controller.Session;
import com.belbelio.android.ui.activity.CreditDetailActivity;
import com.belbelio.android.util.CurrencyUtils;
import com.belbelio.android.util.StringUtil;
import com.belbelio.android.util.Utility;
import com.belbelio.android.widget.ZalteriaTextView;
import com.belbelio.android.widget.drawable.ZalteriaColorButton;
import com.zalteria.sdk.android.internal.innerapi.model.TopUpPackage;

import java.util.ArrayList;
import java.util.List;

public class CreditHomeListAdapter extends BaseAdapter {

    /**
     * Receives the package whose top area was tapped. The listener may be null, in which case
     * those taps do nothing.
     */
    public interface OnCreditAdapterActionListener {
        public void onSelected(TopUpPackage topUpPackage);
    }

    private Context mContext;
    private List<TopUpPackage> mPackages = new ArrayList<TopUpPackage>();
    private LayoutInflater mLayoutInflater;
    private OnCreditAdapterActionListener mActionListener;

    private static class ViewHolder {
        ZalteriaTextView amountButton;
        ZalteriaTextView viewCredit;
        RelativeLayout viewAsMinutesView;
        LinearLayout topLayout;
        ZalteriaTextView getFreeTextView;
    }

    public CreditHomeListAdapter(Context context, OnCreditAdapterActionListener listener) {
        mContext = context;
        mActionListener = listener;
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mPackages.size();
    }

    @Override
    public Object getItem(int position) {
        return mPackages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view = convertView;
        if (convertView == null) {
            // Inflated without a parent, hence the InflateParams suppression. The colored
            // background is built once here and stays with the view through recycling.
            view = mLayoutInflater.inflate(R.layout.credit_home_list_row, null);

            holder = new ViewHolder();
            holder.amountButton = (ZalteriaTextView) view.findViewById(R.id.btn_amount);
            holder.viewCredit = (ZalteriaTextView) view.findViewById(R.id.view_credit);
            holder.viewAsMinutesView = (RelativeLayout) view.findViewById(R.id.view_as_minutes_layout);
            holder.topLayout = (LinearLayout) view.findViewById(R.id.top_layout);
            ZalteriaColorButton colorButton = new ZalteriaColorButton(mContext, mContext.getResources().getColor(R.color.color_button_color));
            Utility.setBackground(holder.topLayout, colorButton.getDrawable());
            holder.getFreeTextView = (ZalteriaTextView) view.findViewById(R.id.tv_getfree_amount);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Read from a boolean resource on every bind, so the link's visibility follows the
        // resource and not the package.
        if (Utility.getResource().getBoolean(R.bool.SHOW_VIEW_AS_MIN_IN_CREDIT_LIST_ITEM)) {
            holder.viewAsMinutesView.setVisibility(View.VISIBLE);
        } else {
            holder.viewAsMinutesView.setVisibility(View.GONE);
        }

        final TopUpPackage topUpPackage = mPackages.get(position);

        String buttonText = StringUtil.formatString(R.string.CREDITS_add, topUpPackage.getDescription());
        holder.amountButton.setText(buttonText);
        // Listeners are created on each bind, so a recycled row always acts on the package it
        // currently shows.
        holder.viewAsMinutesView.setOnClickListener(new MinutesViewClickListener(topUpPackage));

        String buttonText2 = StringUtil.formatString(R.string.CREDITS_view_minutes, topUpPackage.getDescription());
        holder.viewCredit.setText(buttonText2);

        holder.topLayout.setOnClickListener(new CreditButtonClickListener(topUpPackage));

        return view;
    }

    /**
     * Copies the price and description when the row is bound, not at click time.
     */
    private class MinutesViewClickListener implements View.OnClickListener {
        private String mAvailableAmount;
        private String mDescription;

        public MinutesViewClickListener(TopUpPackage topUpPackage) {
            mAvailableAmount = topUpPackage.getPriceFromFES();
            mDescription = topUpPackage.getDescription();
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(mContext, CreditDetailActivity.class);
            intent.putExtra("INTENT_DATA_TITLE", mDescription);
            // The price string is parsed only on click; a non-numeric value makes parseFloat throw
            // NumberFormatException.
            intent.putExtra("INTENT_DATA_AVAILABLE_AMOUNT", Float.parseFloat(mAvailableAmount));
            intent.putExtra("INTENT_DATA_CURRENCY_CODE", CurrencyUtils.getDefaultCurrencyIfProvidedNotSupported(Utility.getDefaultCurrencyCode()));
            mContext.startActivity(intent);
        }

    }

    private class CreditButtonClickListener implements View.OnClickListener {

        private TopUpPackage mTopUpPackage;

        public CreditButtonClickListener(TopUpPackage topUpPackage) {
            mTopUpPackage = topUpPackage;
        }

        @Override
        public void onClick(View v) {
            // The session flag is set only when a listener exists, and only after the listener has
            // handled the selection.
            if (mActionListener != null) {
                mActionListener.onSelected(mTopUpPackage);
                Session.getInstance().setUserCreditChanged(true);
            }
        }
    }

    /**
     * Keeps the given list itself rather than a copy. It must not be null, since getCount calls
     * size on it.
     */
    public void setPackages(List<TopUpPackage> packages) {
        mPackages = packages;
        notifyDataSetChanged();
    }
}
