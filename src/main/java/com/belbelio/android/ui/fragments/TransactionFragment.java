/*
 * Shows the account's transaction history in a list, with an up button that closes the host
 * activity. Once the view exists, it shows a progress dialog, sets up the action bar, binds the
 * adapter and asks the account manager for the history. A non-empty list returned directly is
 * shown at once, and the success callback swaps in its own list on the UI thread. The adapter
 * reads mTransactionList on every call, so replacing that reference and calling
 * notifyDataSetChanged is all a refresh needs.
 */
package com.belbelio.android.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belbelio.android.R;
import com.belbelio.android.ui.activity.BaseActivity;
import com.belbelio.android.util.ProgressBarUtil;
import com.belbelio.android.util.TimeUtils;
import com.belbelio.android.util.Utility;
import com.belbelio.android.widget.ZalteriaTextView;
import com.zalteria.sdk.android.ZKCallbacks;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;
import com.zalteria.sdk.android.internal.innerapi.model.TransactionHistory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TransactionFragment extends BaseListFragment {

    /**
     * Backing data for the adapter. It starts empty, so getCount is 0 until a list arrives. It is
     * replaced by reference rather than filled, and each swap here is done on the UI thread, where
     * the adapter reads it.
     */
    private ArrayList<TransactionHistory> mTransactionList = new ArrayList<>();
    private HistoryTransactionAdapter mAdapter;

    /**
     * Turns a UTC timestamp in the form yyyy-MM-dd HH:mm:ss into the relative text built by
     * TimeUtils. Null or empty input gives an empty string. Text that does not fit the pattern
     * throws ParseException, which getView turns into an empty label.
     */
    private CharSequence getRelativeTime(String inputTime) throws ParseException {
        if (inputTime != null && !"".equalsIgnoreCase(inputTime)) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            // The stored time is read as UTC, so the millisecond value passed on does not depend
            // on the device's own time zone.
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date parsedDate = formatter.parse(inputTime);
            return TimeUtils.formatTimeStampString(mActivity, parsedDate.getTime());
        }
        return "";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Requests menu callbacks so that onOptionsItemSelected receives the up button.
        setHasOptionsMenu(true);

        super.onCreate(savedInstanceState);

        // Built here, before onViewCreated binds it to the list; its constructor needs mActivity
        // to be set for the inflater.
        mAdapter = new HistoryTransactionAdapter();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.transaction_fragment_layout, null);
    }

    /**
     * Every item is reported as handled, but only the home (up) item has an effect, which is to
     * finish the host activity.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return true;
        } else {
            mActivity.finish();
            return true;
        }
    }

    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // The dialog opened here is closed by the non-empty direct return below or by either
        // callback.
        ProgressBarUtil.showProgressDialog(mActivity);
        BaseActivity parentActivity = (BaseActivity) getActivity();
        parentActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        parentActivity.setCustomTitle(Utility.getStringResource(R.string.PROFILE_transactions));
        parentActivity.getSupportActionBar().setIcon(Utility.getResource().getDrawable(R.drawable.statusbar_icon));

        View loadingView = v.findViewById(R.id.contact_screen_viewstub_progress);
        loadingView.setVisibility(View.GONE);
        TextView statusMessage = (TextView) v.findViewById(R.id.contact_screen_viewstub_text);
        statusMessage.setText(Utility.getStringResource(R.string.TRANSACTIONS_no_results));
        getListView().setAdapter(mAdapter);

        // The call both returns a list and reports through the callback. The two results are
        // applied independently, and whichever is applied last is what the list shows.
        ArrayList<TransactionHistory> list = InnerAPI.getAccountManager().getTransactionHistory(new ZKCallbacks.ZKGenericCallback<ArrayList<TransactionHistory>>() {
            @Override
            public void onSuccess(final ArrayList<TransactionHistory> transactionHistories) {
                // The list reference is swapped and the adapter is notified, both on the UI
                // thread.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TransactionFragment.this.mTransactionList = transactionHistories;
                        ProgressBarUtil.dismissProgressDialog();
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onError(int code, String reason) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ProgressBarUtil.dismissProgressDialog();
                    }
                });
            }
        });

        // A null or empty direct result leaves the dialog up and the list unchanged, so the
        // callback decides what appears.
        if (list != null && list.size() > 0) {
            ProgressBarUtil.dismissProgressDialog();
            mTransactionList = list;
            mAdapter.notifyDataSetChanged();
        }
    }

    public class HistoryTransactionAdapter extends BaseAdapter {
        public HistoryTransactionAdapter() {
            mLayoutInflater = LayoutInflater.from(mActivity);
        }

        @Override
        public int getCount() {
            return mTransactionList.size();
        }

        @Override
        public Object getItem(int position) {
            return mTransactionList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View contentView, ViewGroup parent) {
            // Rows are inflated once, and their three text views are cached in the tag. A recycled
            // row reuses its cached holder, so the holder built here is then dropped.
            ViewHolder viewHolder = new ViewHolder();
            TransactionHistory historyObj = mTransactionList.get(position);

            if (contentView == null) {
                contentView = mLayoutInflater.inflate(R.layout.transaction_list_row, null);
                viewHolder.amountTv = (ZalteriaTextView) contentView.findViewById(R.id.transaction_amount);
                viewHolder.timeTv = (ZalteriaTextView) contentView.findViewById(R.id.transaction_time);
                viewHolder.priceTv = (ZalteriaTextView) contentView.findViewById(R.id.transaction_price);
                contentView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) contentView.getTag();
            }

            // Both values are cast to long, so any fractional part is dropped. Example: amount 10,
            // bonus 2 and currency EUR give "10 + 2 EUR" in the amount field and "10 EUR" in the
            // price field. A bonus of 0 or less gives "10 EUR" in both.
            long amount = (long) historyObj.getLocalAmount();
            long bonus = (long) historyObj.getBonus();
            String amountText = amount + "";
            if (bonus > 0) {
                amountText += " + " + bonus;
            }
            viewHolder.amountTv.setText(amountText + " " + historyObj.getLocalCurrency());
            viewHolder.priceTv.setText(amount + " " + historyObj.getLocalCurrency());
            try {
                viewHolder.timeTv.setText(getRelativeTime(historyObj.getTopupTime()));
            } catch (ParseException ignored) {
                viewHolder.timeTv.setText("");
            }
            return contentView;
        }

        public class ViewHolder {
            ZalteriaTextView amountTv, timeTv, priceTv;
        }
    }
}
