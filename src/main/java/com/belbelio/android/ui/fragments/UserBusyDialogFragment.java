/*
 * A dialog that takes a phone number, finds matching contacts in the background, asks for a call
 * price for each of that contact's identifiers, and then lists one tappable row per identifier.
 * onAttach reads the number, onCreateView starts the contact lookup, onGotContacts moves to the UI
 * thread and keeps the identifiers, and queryPricesForIdentifiers sends one price query per
 * identifier through a shared callback. That callback fills mCachedPrices and counts answers in
 * updatedCount, and populateContactRow then rebuilds the row list through getRowlayout. Tapping a
 * row's right side opens the call screen and closes the dialog.
 */
package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.belbelio.android.R;
import com.belbelio.android.util.PriceUtils;
import com.belbelio.android.util.Utility;
import com.belbelio.android.widget.ZalteriaTextView;
import com.zalteria.sdk.android.ZKAccountManager;
import com.zalteria.sdk.android.ZKCallbacks;
import com.zalteria.sdk.android.ZKContact;
import com.zalteria.sdk.android.ZKIdentifier;
import com.zalteria.sdk.android.ZKTelephony;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.util.HashMap;
import java.util.List;

public class UserBusyDialogFragment extends DialogFragment {


  private Button btnCancel;
  private String calledNumber;
  private LinearLayout mDynamicLayout;
  private LayoutInflater mLayoutInflater;
  private String mContactName;
  List<ZKIdentifier> mIdentifiers;
  private Activity mActivity;
  /**
   * Keyed by the phone number string returned with each price answer, while getRowlayout looks
   * entries up by identifier value, so a row gets a price only when these two strings match.
   */
  private HashMap<String, ZalteriaPhoneNumberDetails> mCachedPrices = new HashMap<>();

  /**
   * Stores the number under the same key that onAttach reads back from getArguments, so the bundle
   * is meant to become this fragment's arguments before it is shown.
   */
  public static Bundle getBundle(String phoneNumber) {
    Bundle bundle = new Bundle();
    bundle.putString("PARAM_PHONE_NUMBER", phoneNumber);
    return bundle;
  }

  /**
   * Counts answered price queries, successes and errors alike; the row list is built when it
   * equals mIdentifiers.size().
   */
  private int updatedCount = 0;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    mActivity = activity;
    // The number is read here, before onCreateView, so it is set when the lookup starts; a missing
    // or empty number means no lookup runs and only the cancel button is shown.
    Bundle bundle = getArguments();
    if (bundle != null) {
      calledNumber = bundle.getString("PARAM_PHONE_NUMBER");
    }
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setShowsDialog(true);
    // Theme 0 keeps the default dialog theme and only drops the title area.
    setStyle(DialogFragment.STYLE_NO_TITLE, 0);
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    mLayoutInflater = inflater;
    final View view = inflater.inflate(R.layout.userbusy_dialogfragment, null);

    mDynamicLayout = (LinearLayout) view.findViewById(R.id.userbusy_dynamic_layout);
    // Lookup errors are ignored, so on failure the row list simply stays empty.
    if (!TextUtils.isEmpty(calledNumber)) {
      ZalteriaSDK.getContactsManager().getContactsMatchingPhoneNumberInBackground(calledNumber, new ZKCallbacks.ZKListCallback<ZKContact>() {
        @Override
        public void onSuccess(List<ZKContact> list) {
          onGotContacts(list);
        }

        @Override
        public void onError(int code, String error) {
        }
      });
    }


    btnCancel = (Button) view.findViewById(R.id.btnCancel);
    btnCancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dismiss();
      }
    });
    return view;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  public void onGotContacts(final List<ZKContact> contactsList) {

    // The result may arrive off the UI thread, so the work is posted to it; an empty or null list
    // changes nothing and starts no queries.
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (contactsList != null && contactsList.size() > 0) {
          // Each pass overwrites the name and identifiers, so with several matching contacts only
          // the last one's values remain, e.g. two matches leave the second contact's identifiers.
          for (int i = 0; i < contactsList.size(); i++) {
            ZKContact contact = contactsList.get(i);
            mContactName = contact.getDisplayName();
            mIdentifiers = ZalteriaSDK.getContactsManager().readIdentifiersOfContact(contact);
          }
          queryPricesForIdentifiers();
        }
      }
    });
  }

  private void queryPricesForIdentifiers() {
    // Reset so each round of queries is counted from zero against the current identifier list.
    updatedCount = 0;
    ZKAccountManager accountManager = ZalteriaSDK.getAccountManager();
    // Rows are built once every identifier's price query has answered
    final ZKAccountManager.QueryCallPriceForPhoneNumberCallback callback = new ZKAccountManager.QueryCallPriceForPhoneNumberCallback() {
      @Override
      public void onError(final int code, final String error) {
        updatedCount++;
        // An error still counts as an answer so the rows get built; that identifier's row then
        // shows no price.
        if (updatedCount == mIdentifiers.size()) {
          mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              populateContactRow();
            }
          });
        }
      }

      @Override
      public void onSuccess(List<Float> list, String country, boolean isUserCountry, ZKTelephony.ZKPhoneNumberType zkPhoneNumberType, String currency, String phoneNumber) {
        if (list.size() > 0) {
          ZalteriaPhoneNumberDetails details = new ZalteriaPhoneNumberDetails();
          details.country = country;
          details.currency = currency;
          details.isUserCountry = isUserCountry;
          details.phoneNumber = phoneNumber;
          details.phoneType = zkPhoneNumberType;
          // The last value in the list is taken as the price, e.g. a list of 0.02 and 0.05 gives
          // 0.05; an empty list stores nothing but is still counted below.
          details.price = list.get(list.size() - 1);
          mCachedPrices.put(phoneNumber, details);
        }
        updatedCount++;
        if (updatedCount == mIdentifiers.size()) {
          mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              populateContactRow();
            }
          });
        }
      }
    };
    if (mIdentifiers != null) {
      for (final ZKIdentifier identifier : mIdentifiers) {
        if (identifier != null) {
          accountManager.queryCallPriceForPhoneNumber(identifier.getValue(), Utility.getDefaultCurrencyCode(), callback);
        }
      }
    }
  }

  private void populateContactRow() {
    if (mDynamicLayout != null) {
      // Cleared first so building the rows again does not add duplicates.
      mDynamicLayout.removeAllViews();
    }
    int i = 0;
    while (mIdentifiers != null && i < mIdentifiers.size()) {
      final ZKIdentifier identifier = mIdentifiers.get(i);
      View view = null;
      // A single row gets both rounded ends and no divider; with several rows, the first is
      // top-rounded with a divider, the last bottom-rounded without one, and middle rows pass 0 so
      // they keep the layout's own backgrounds; e.g. three identifiers give top, middle, bottom.
      if (mIdentifiers.size() == 1) {
        view = getRowlayout(identifier, R.drawable.left_round_gray,
          R.drawable.right_round_white_bg, false);

      } else {
        if (i == 0) {
          view = getRowlayout(identifier, R.drawable.left_top_round_gray,
            R.drawable.right_top_round_white_bg, true);
        } else if (i == mIdentifiers.size() - 1) {
          view = getRowlayout(identifier, R.drawable.left_bottom_round_gray,
            R.drawable.right_bottom_round_white_bg, false);
        } else {
          view = getRowlayout(identifier, 0,
            0, true);
        }
      }
      i++;
      mDynamicLayout.addView(view);
    }
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

  }


  private View getRowlayout(final ZKIdentifier identifier,
                            final int leftBackground,
                            final int rightBackground,
                            boolean isLower) {
    // Inflated without a parent; populateContactRow adds the returned row to mDynamicLayout.
    View mDetailRow = mLayoutInflater.inflate(R.layout.user_busy_dialog_row, null);
    final ZalteriaTextView mNumberText = (ZalteriaTextView) mDetailRow.findViewById(R.id.contact_detail_row_number_textview);
    final ZalteriaTextView mNameText = (ZalteriaTextView) mDetailRow.findViewById(R.id.contact_detail_row_name_textview);

    String price = "";
    ZalteriaPhoneNumberDetails details = mCachedPrices.get(identifier.getValue());
    // A price is shown only for isZalteria identifiers with a cached answer; every other row shows an
    // empty price.
    if (details != null) {

      if (identifier.isZalteria()) {
        if (details != null) {
          price = PriceUtils.getLocalizedValue(details.price,
            3, true, true,
            details.currency, false);
        }
      }
    }
    mNameText.setVisibility(View.VISIBLE);
    mNumberText.setVisibility(View.VISIBLE);
    // The name view shows the identifier's value and the number view shows the price text, which
    // stays empty when no price applies.
    mNameText.setText(identifier.getValue());
    mNumberText.setText(price);

    // A resource of 0 means keep the background from the row layout.
    if (leftBackground != 0) {
      LinearLayout linearLayout = ((LinearLayout) mDetailRow.findViewById(R.id.contact_detail_row_left_layout));
      linearLayout.setBackgroundResource(leftBackground);
    }
    if (rightBackground != 0) {

      LinearLayout linearLayout = ((LinearLayout) mDetailRow.findViewById(R.id.contact_detail_row_right_layout));
      linearLayout.setBackgroundResource(rightBackground);
    }
    // isLower false hides the divider, which is how the last row and a lone row end without a line
    // below them.
    if (!isLower) {
      View divider = mDetailRow.findViewById(R.id.contact_detail_row_divider_view);
      divider.setVisibility(View.GONE);
    }

    LinearLayout rightLayout = (LinearLayout) mDetailRow.findViewById(R.id.contact_detail_row_right_layout);
    // Only the right part of the row reacts to taps; it passes this row's identifier value and the
    // kept contact name to the call screen, then dismisses the dialog.
    rightLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Utility.moveToCallScreen(getActivity(), identifier.getValue(), mContactName, true, null);
        dismiss();
      }
    });
    return mDetailRow;
  }


  /**
   * Holds one successful price answer; getRowlayout reads only price and currency from it.
   */
  class ZalteriaPhoneNumberDetails {
    String phoneNumber;
    ZKTelephony.ZKPhoneNumberType phoneType;
    String country;
    boolean isUserCountry;
    String currency;
    float price;
  }
}
