package com.belbelio.android.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belbelio.android.R;
import com.belbelio.android.ui.DefaultScreenResolver;
import com.belbelio.android.ui.activity.MainMenuItemsActivity;
import com.belbelio.android.ui.activity.SimpleDefaultActivity;
import com.belbelio.android.ui.fragments.ProfileRenewItemFragment;
import com.belbelio.android.util.Utility;
import com.belbelio.android.widget.drawable.ZalteriaColorButton;
import com.zalteria.sdk.android.internal.innerapi.vyke.VNDuration;

import java.util.ArrayList;
import java.util.List;

/**
 * ListView adapter for renewal durations; each row shows length, unit and price with a purchase
 * button.
 */
public class ProfileRenewAdapter extends BaseAdapter {

    private Activity mActivity;
    private ArrayList<VNDuration> mDurations = new ArrayList<VNDuration>();

    public ProfileRenewAdapter(Activity activity) {

        mActivity = activity;
    }

    @Override
    public int getCount() {
        return mDurations.size();
    }

    @Override
    public Object getItem(int position) {
        return mDurations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class ViewHolder {
        public TextView item;
        public View purchaseView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder = null;
        if (view == null) {
            // Inflated with a null root, so the row root's layout_* attributes are not applied.
            view = LayoutInflater.from(mActivity).inflate(R.layout.profile_renew_list_row, null);

            holder = new ViewHolder();
            holder.item = (TextView) view.findViewById(R.id.item);
            holder.purchaseView = view.findViewById(R.id.purchase_view);
            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();
        }

        VNDuration duration = mDurations.get(position);
        // Only a unit of "M", ignoring case and surrounding spaces, means months; null, empty or
        // any other unit means days. A duration of 1 takes the singular, so unit " m" with
        // duration 3 reads "3 Months - " followed by the price.
        String strMonths = (!TextUtils.isEmpty(duration.getUnit()) && ("M"
                .equalsIgnoreCase(duration.getUnit().trim()))) ?
                duration.getDuration() == 1 ?
                        Utility.getStringResource(R.string.COMMON_Month) :
                        Utility.getStringResource(R.string.COMMON_Months)
                : duration.getDuration() == 1 ? Utility.getStringResource(R.string.COMMON_Day)
                        : Utility.getStringResource(R.string.COMMON_Days);

        holder.item.setText(duration.getDuration() + " " + strMonths + " - " + duration.getPrice());
        // A fresh green flat drawable is built on every bind.
        ZalteriaColorButton btn = new ZalteriaColorButton(mActivity,
                mActivity.getResources().getColor(R.color.green_button_color));
        Utility.setBackground(holder.purchaseView, btn.getFlatDrawable());
        // A new listener on every bind captures this row's duration, so a recycled row never buys
        // the duration it showed before.
        holder.purchaseView.setOnClickListener(new OnItemClickListener(duration));
        return view;
    }

    class OnItemClickListener implements View.OnClickListener {

        private VNDuration mDuration;

        public OnItemClickListener(VNDuration duration) {
            mDuration = duration;
        }

        @Override
        public void onClick(View v) {
            // In dual pane the renew item opens in place; otherwise it opens in its own activity.
            // Both paths pass the same five fields.
            if ((mActivity instanceof MainMenuItemsActivity)
                    && ((MainMenuItemsActivity) mActivity).isDualPane()) {
                Bundle bundle = ProfileRenewItemFragment.getBundle(mDuration.getDuration(),
                        mDuration.getPrice(), mDuration.getId(), mDuration.getUnit(),
                        mDuration.getGooglePurchaseId());
                ((MainMenuItemsActivity) mActivity).showRenewProfileItemInDualPane(bundle);
            }
            else {
                Intent i = SimpleDefaultActivity.getIntent(mActivity, DefaultScreenResolver.ID_PROFILE_RENEW_ITEM);
                i.putExtras(ProfileRenewItemFragment.getBundle(mDuration.getDuration(),
                        mDuration.getPrice(), mDuration.getId(), mDuration.getUnit(),
                        mDuration.getGooglePurchaseId()));
                mActivity.startActivity(i);
            }
        }
    }

    /**
     * Sets the list of items to the adapter
     *
     * @param durations list of VNDurations
     */
    public void setDetails(List<VNDuration> durations) {
        // The adapter keeps its own copy; a null list leaves it empty.
        mDurations.clear();
        if (durations != null) {
            mDurations.addAll(durations);
        }
        notifyDataSetChanged();
    }
}
