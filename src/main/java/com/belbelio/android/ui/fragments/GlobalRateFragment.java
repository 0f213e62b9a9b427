/*
 * Shows per-minute call rates for the user's top countries in a searchable list with sticky
 * headers, priced in the device's default currency when the view is created. onViewCreated calls
 * updateList, which loads rates on a worker thread from a local store or, failing that, from the
 * network. getTopCountries then posts those rates and a sorted country list to the adapter on the
 * UI thread. A progress view inside the list's empty view stays up until data or an error arrives.
 * A search field filters the adapter, and a cancel button animates out to clear it.
 */
package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belbelio.android.R;
import com.belbelio.android.stickylist.ZalteriaHeadersListView;
import com.belbelio.android.ui.activity.CurrencySelectionActivity;
import com.belbelio.android.ui.adapter.CreditDetailListAdapter;
import com.belbelio.android.util.CurrencyUtils;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZVLog;
import com.belbelio.android.util.ZalteriaUIUtil;
import com.belbelio.android.widget.ZalteriaTextView;
import com.zalteria.sdk.android.internal.innerapi.IAVykeModuleManager;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;
import com.zalteria.sdk.android.internal.innerapi.vyke.VykeRates;

import java.util.ArrayList;

public class GlobalRateFragment extends BaseFragment {

  private ZalteriaHeadersListView mZalteriaHeadersListView;

  private CreditDetailListAdapter mCreditDetailListAdapter;
  /**
   * Rates from the most recent load; written on a worker thread or network callback and read on
   * the UI thread when the adapter is filled.
   */
  private VykeRates mPrices;

  /**
   * Never changed in this class, so the adapter is always built with an amount of 0.
   */
  private float mAvailableAmount = 0.0f;
  private EditText searchText;

  private String mSelectedCurrency;

  private RelativeLayout mCurrencyLayout;

  private ZalteriaTextView mCurrencyTV;

  private TextView mViewStubProgress;
  private TextView mViewStubText;

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Matches on the result code, not the request code, and reads data without a null check, so a
    // matching result must carry an Intent.
    if (resultCode == SelectCurrencyFragment.INTENT_CURRENCY_SELECT) {
      // The extra key is spelled "currecny" and has to match the key the sender uses.
      String currency = (String) data.getSerializableExtra("currecny");

      mSelectedCurrency = currency;
      // Unlike onViewCreated, the value is passed on without lowercasing.
      updateList(currency);
    }
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // The adapter is created here, before onCreateView attaches it to the list, so it already
    // exists when the list and the search watcher use it.
    mCreditDetailListAdapter = new CreditDetailListAdapter(activity, mAvailableAmount, true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.credit_detail_view, null);

    mZalteriaHeadersListView =  view.findViewById(R.id.list);

    // Must run after the list is looked up, because it sets the list's empty view.
    initViewStub(view);

    mCurrencyLayout = view.findViewById(R.id.currency_main_layout);

    mCurrencyLayout.setVisibility(View.VISIBLE);

    mCurrencyTV = view.findViewById(R.id.currency);

    mCurrencyLayout.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        Intent intent = new Intent(mActivity, CurrencySelectionActivity.class);
        startActivityForResult(intent, 10);
      }
    });

    // The layout is hidden once setup finishes, so the picker listener above fires only if
    // something later makes it visible again.
    mCurrencyLayout.setVisibility(View.GONE);

    mZalteriaHeadersListView.setDivider(Utility.getResource().getDrawable(R.color.list_item_header_color));

    mZalteriaHeadersListView.setAdapter(mCreditDetailListAdapter);
    mZalteriaHeadersListView.setTextFilterEnabled(true);

    final Button button = view.findViewById(R.id.btn_cancel);
    searchText = view.findViewById(R.id.search_edittext);

    // Loaded once and reused for every cancel tap; its listener, set further down, clears the
    // search.
    final Animation animFadeOut = AnimationUtils.loadAnimation(mActivity, R.anim.slide_right);

    searchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

      @Override
      public void onFocusChange(View v, boolean hasFocus) {

        // Only gaining focus animates the cancel button in, and the button becomes visible when
        // the slide ends; losing focus changes nothing here.
        if (hasFocus) {

          Animation animFadeIn = AnimationUtils.loadAnimation(mActivity, R.anim.slide_left);
          animFadeIn.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
              button.setVisibility(View.VISIBLE);
            }
          });
          button.startAnimation(animFadeIn);
        }
      }
    });

    searchText.addTextChangedListener(new TextWatcher() {

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

        // The trimmed text drives the filter; empty or whitespace-only input such as "  " trims to
        // length 0 and calls update instead, which shows the full list.
        if (s.toString().trim().length() >0)
          mCreditDetailListAdapter.getFilter().filter(s.toString().trim());
        else
          mCreditDetailListAdapter.update();


      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }

    });

    animFadeOut.setAnimationListener(new Animation.AnimationListener() {

      @Override
      public void onAnimationStart(Animation animation) {
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        button.setVisibility(View.GONE);
        // Clearing the text fires onTextChanged with empty input, which restores the unfiltered
        // list.
        searchText.setText("");
        hideKeyBoard();
        // Moving focus to the list takes it off the search field, so the next tap into the field
        // gains focus again and replays the slide-in.
        mZalteriaHeadersListView.requestFocus();
      }
    });
    button.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        button.startAnimation(animFadeOut);
      }
    });

    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {

    super.onViewCreated(view, savedInstanceState);

    String defaultCurrency = CurrencyUtils.getDefaultCurrencyIfProvidedNotSupported(Utility.getDefaultCurrencyCode());
    ZVLog.d("xxxx", "Show currency in: " + defaultCurrency);
    // Runs after onCreateView, so the currency label that updateList writes already exists; the
    // code is lowercased before the rate lookup.
    updateList(defaultCurrency.toLowerCase());
  }

  private void hideKeyBoard() {

    InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
    // Uses the search field's window token; HIDE_NOT_ALWAYS leaves the keyboard up if it was shown
    // with SHOW_FORCED.
    imm.hideSoftInputFromWindow(searchText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
  }

  private void initViewStub(View view) {

    ViewStub viewStub = view.findViewById(android.R.id.empty);
    // Inflating the stub puts its layout into the hierarchy, and the progress and message views
    // are looked up in that inflated layout.
    View emptyPage  = viewStub.inflate();

    mViewStubProgress = emptyPage.findViewById(R.id.listview_viewstub_progress);
    mViewStubText = emptyPage.findViewById(R.id.listview_viewstub_text);
    mZalteriaHeadersListView.setEmptyView(viewStub);
    // With the message hidden, only the progress indicator shows until rates load or fail.
    mViewStubText.setVisibility(View.GONE);
  }

  private void updateList(final String currency) {

    // Example: "eur" gives a label of "EUR " followed by the per-minute string resource.
    mCurrencyTV.setText(currency.toUpperCase() + " " + Utility.getStringResource(R.string.RATES_per_minute));

    // Use locally cached prices if present, otherwise fetch them from the network
    Thread thread = new Thread() {
      public void run() {
        // Executes on the worker thread; a null return sends control to the network request below.
        VykeRates prices = InnerAPI.getVykeManager().getCallPricesForAllCountriesLocally(currency);

        if (prices != null) {
          mPrices = prices;
          getTopCountries(false);
        } else {

          IAVykeModuleManager.GetCallPricesCallback getCallPricesCallback = new IAVykeModuleManager.GetCallPricesCallback() {

            @Override
            public void onSuccess(VykeRates rates) {
              // getTopCountries switches to the UI thread itself, so this callback can call it
              // from whatever thread delivers it.
              mPrices = rates;
              getTopCountries(false);
            }

            @Override
            public void onError(int errorCode, String errorDesc) {

              // Copied to a local so the null check and runOnUiThread use the same reference; with
              // no activity the error is dropped.
              Activity activity = mActivity;
              if (activity == null) {
                return;
              }
              activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                  mViewStubProgress.setVisibility(View.GONE);
                  // Swaps the progress indicator for the message text.
                  mViewStubText.setVisibility(View.VISIBLE);
                }
              });
            }
          };

          InnerAPI.getVykeManager().getCallPricesForAllCountriesFromNetwork(currency, getCallPricesCallback);
        }
      }
    };
    thread.start();
  }

  /**
   * Builds the country list on the calling thread and hands it to the adapter on the UI thread;
   * the flag goes straight to setDetails and is false in every call here.
   */
  private void getTopCountries(boolean lowerDenomination) {

    if (mActivity == null) {
      return;
    }
    // A null list returns early, which leaves the progress indicator showing.
    final ArrayList list = InnerAPI.getContactsManager().queryTopCountries();
    if (list == null) {
      return;
    }
    // Sorted in place before the Runnable below captures it.
    ZalteriaUIUtil.sortAccordingToCount(list);

    // mActivity is read again after the query and copied to a local, so the check and the posted
    // Runnable use the same reference.
    Activity activity = mActivity;
    if (activity == null) {
      return;
    }
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {

        // mPrices is read here on the UI thread, after the worker thread stored it.
        mCreditDetailListAdapter.setDetails(mPrices, list, lowerDenomination);

        mViewStubProgress.setVisibility(View.GONE);
        mViewStubText.setVisibility(View.VISIBLE);
      }
    });
  }

}
