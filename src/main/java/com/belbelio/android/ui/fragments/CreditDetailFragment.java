/*
 * Shows a searchable list of call rates for all countries, priced in a currency and against an
 * available amount taken from the fragment arguments. The adapter is built in the constructor,
 * configured in onAttach and attached to the RecyclerView with sticky-header and separator
 * decorations in onCreateView. Each onResume starts a background thread that loads locally stored
 * prices, then asks the network. Every result is kept in mPrices and handed, with the top-country
 * list, to the adapter on the UI thread. The search field filters the adapter as text changes, and
 * a cancel button slides out, clears the search and hides the keyboard.
 */
package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.content.Context;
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
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belbelio.android.R;
import com.belbelio.android.controller.Session;
import com.belbelio.android.stickylist.ZalteriaHeadersListView;
import com.belbelio.android.ui.activity.BaseActivity;
import com.belbelio.android.ui.globalrate.GlobalRateAdapter;
import com.belbelio.android.ui.helper.SeparatorDecoration;
import com.belbelio.android.ui.helper.StickyItemDecoration;
import com.zalteria.sdk.android.internal.innerapi.IAVykeModuleManager;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;
import com.zalteria.sdk.android.internal.innerapi.vyke.VykeRates;

import java.util.List;

public class CreditDetailFragment extends BaseFragment {
    private RecyclerView recyclerView;
    public static final String INTENT_DATA_TITLE = "INTENT_DATA_TITLE";
    public static final String INTENT_DATA_CURRENCY_CODE = "INTENT_DATA_CURRENCY_CODE";
    public static final String INTENT_DATA_AVAILABLE_AMOUNT = "INTENT_DATA_AVAILABLE_AMOUNT";
    /**
     * Latest price set; written from the loader thread or network callback and read on the UI
     * thread, and still null until the first load succeeds, which decides whether an error shows
     * the empty text.
     */
    private VykeRates mPrices;
    private TextView mViewStubProgress;
    private TextView mViewStubText;
    private GlobalRateAdapter adapter;
    private float mAvailableAmount;
    private String mCurrencyCode;
    private EditText searchText;
    private ZalteriaHeadersListView mZalteriaHeadersListView;

    /**
     * The adapter exists from construction so onAttach can configure it and onCreateView can hand
     * it to the decorations and the list.
     */
    public CreditDetailFragment() {
        super();
        adapter = new GlobalRateAdapter();
        mAvailableAmount = 0;
        mCurrencyCode = "";
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Bundle bundle = getArguments();
        if (null != bundle) {
            // A missing key gives 0, the same value the constructor set.
            mAvailableAmount = bundle.getFloat(INTENT_DATA_AVAILABLE_AMOUNT, 0);
            // If the arguments exist but lack this key, getString returns null and replaces the
            // "" default.
            mCurrencyCode = bundle.getString(INTENT_DATA_CURRENCY_CODE);
        }

        // Runs whether or not arguments were present, so with no arguments the adapter gets 0.
        adapter.setAvailableAmount(mAvailableAmount);
        adapter.setForGlobalRate(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.credit_detail_view, null);
        Session.getInstance().setUserCreditChanged(true);
        recyclerView = view.findViewById(R.id.recyclerView);

        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        StickyItemDecoration headersDecor = new StickyItemDecoration(adapter);
        recyclerView.addItemDecoration(headersDecor);
        recyclerView.addItemDecoration(new SeparatorDecoration(ContextCompat.getColor(mActivity, R.color.list_item_header_color)));
        recyclerView.setAdapter(adapter);

        // Must run before any data arrives, since both load callbacks toggle the stub's progress
        // and text views; onResume follows onCreateView, so they are set by then.
        initViewStub(view);
        final Button btnCancel=view.findViewById(R.id.btn_cancel);
        searchText = view.findViewById(R.id.search_edittext);
        // Loaded once and reused on every cancel tap; its listener below does the cleanup.
        final Animation animFadeOut =
                AnimationUtils.loadAnimation(mActivity, R.anim.slide_right);

        searchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Only gaining focus animates; losing focus does nothing, so the cancel button
                // stays until it is tapped.
                if(hasFocus) {
                    Animation animFadeIn =
                            AnimationUtils.loadAnimation(mActivity, R.anim.slide_left);
                    animFadeIn.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The button becomes visible only when the slide-in has finished, not
                            // when it starts.
                            btnCancel.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    btnCancel.startAnimation(animFadeIn);
                }
            }
        });
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit refilters with the trimmed text, so "  fr " filters the same as "fr".
                String keyword = s.toString().trim();
                adapter.getFilter().filter(keyword);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        animFadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            // Clearing the text fires onTextChanged again and refilters with "", and moving focus
            // to the list lets the next tap on the search field replay the slide-in.
            @Override
            public void onAnimationEnd(Animation animation) {
                btnCancel.setVisibility(View.GONE);
                searchText.setText("");
                hideKeyBoard();
                recyclerView.requestFocus();

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                btnCancel.startAnimation(animFadeOut);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new thread per resume keeps the local read and the network call off the UI thread;
        // each resume starts another one.
        new Thread(new Runnable() {
            @Override
            public void run() {
                getData();
            }
        }).start();
    }

    private void getData() {
        // Local prices first, so the list can fill before the network answers.
        VykeRates prices = InnerAPI.getVykeManager().getCallPricesForAllCountriesLocally(mCurrencyCode);
        if (null != prices) {
            mPrices = prices;
            getTopCountries();
        }

        // The network request is made even when local prices were found; a success replaces
        // mPrices and repopulates the list.
        InnerAPI.getVykeManager().getCallPricesForAllCountriesFromNetwork(mCurrencyCode, new IAVykeModuleManager.GetCallPricesCallback() {
            @Override
            public void onError(int code, String message) {
                // mActivity is copied once so the null check and the use see the same value; null
                // means the fragment is detached and the result is dropped.
                Activity activity = mActivity;
                if (null == activity) {
                    return;
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mViewStubProgress.setVisibility(View.GONE);
                        // The empty text appears only if no prices were ever loaded; when local
                        // prices exist the error just hides the progress.
                        if (null == mPrices) {
                            mViewStubText.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }

            @Override
            public void onSuccess(VykeRates prices) {
                mPrices = prices;
                getTopCountries();
            }
        });
    }

    private void getTopCountries() {
        // Queried on the calling thread, off the UI; a null result skips the adapter update and
        // leaves the progress shown.
        final List topCountries = InnerAPI.getContactsManager().queryTopCountries();
        if(topCountries != null){
            Activity activity = mActivity;
            if (null == activity) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // mPrices is read when this runs on the UI thread, so it uses the latest
                    // stored set.
                    if (null == mPrices) {
                        return;
                    }

                    adapter.update(mPrices, topCountries);
                    mViewStubProgress.setVisibility(View.GONE);
                    mViewStubText.setVisibility(View.GONE);
                }
            });

        }

    }
    private void hideKeyBoard()
    {
        Activity activity = mActivity;
        if (null == activity) {
            return;
        }
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the search field's window token, which is why searchText must already be set from
        // onCreateView.
        inputMethodManager.hideSoftInputFromWindow(searchText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void initViewStub(View view) {
        // Runs once per created view; after inflate the stub is replaced in the hierarchy by its
        // layout.
        ViewStub viewStub = view.findViewById(android.R.id.empty);
        View emptyPage = viewStub.inflate();
        mViewStubProgress = emptyPage.findViewById(R.id.listview_viewstub_progress);
        mViewStubText = emptyPage.findViewById(R.id.listview_viewstub_text);
        // Progress stays visible and the text hidden until data or an error arrives.
        mViewStubText.setVisibility(View.GONE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Assumes the host is a BaseActivity with a support action bar, to show the up arrow.
        super.onViewCreated(view, savedInstanceState);
        ((BaseActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }


}
