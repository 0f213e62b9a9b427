/*
 * Builds the credits menu screen and turns each row tap into navigation to a top-up, bundle,
 * contact-based transfer, voucher or number-purchase screen. onCreateView inflates the menu, hides
 * rows switched off by boolean resources and gives each visible row an OnItemClickListener tagged
 * with its ITEM value. Most taps start an activity directly. Credit transfer first asks for
 * contact permissions, and vouchers first fetch a URL over the network. The inflated root is kept
 * in mView so onResume can refresh the credit balance bar inside it.
 */
package com.belbelio.android.ui.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.fennevan.permission.MPermission;
import com.fennevan.permission.MPermissionListener;
import com.belbelio.android.R;
import com.belbelio.android.ui.DefaultScreenResolver;
import com.belbelio.android.ui.activity.GeneralWebview;
import com.belbelio.android.ui.activity.PurchaseProfileActivity;
import com.belbelio.android.ui.activity.SimpleDefaultActivity;
import com.belbelio.android.util.ProgressBarUtil;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZalteriaUIUtil;
import com.zalteria.sdk.android.internal.innerapi.IAAccountManager;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class NewCreditsFragment extends BaseFragment {
  /**
   * One constant per menu row; the listener switches on it to pick the destination.
   */
  private enum ITEM {TopUp,CreditsBundle,CreditsTransfer,Vouchers,BuyVN}

  /**
   * Root view from onCreateView, kept so onResume can reach the balance bar after the view is
   * built.
   */
  private View mView;
  private class OnItemClickListener implements View.OnClickListener {

    private ITEM mItem;
    public OnItemClickListener(ITEM item) {
      mItem = item;
    }
    @Override
    public void onClick(View v) {

      // Stays null for the transfer and voucher cases, which start their screens from asynchronous
      // callbacks, so the shared start at the end is skipped for them.
      Intent intent = null;
      switch (mItem) {
        case TopUp:
          intent = SimpleDefaultActivity.getIntent(getActivity(), DefaultScreenResolver.ID_CREDIT_PAYMENT_TYPE);
          break;
        case CreditsBundle:
          intent = SimpleDefaultActivity.getIntent(getActivity(), DefaultScreenResolver.ID_CREDIT_BUNDLE_TRANSFER_MAIN);
          break;
        case CreditsTransfer:
          // The contact selection screen opens only once both contact permissions are granted; the
          // denied and never-ask-again callbacks do nothing, so the tap then has no visible
          // effect.
          MPermission.askPermissions(requireActivity(), new String[]{ Manifest.permission.READ_CONTACTS,Manifest.permission.WRITE_CONTACTS }, new MPermissionListener() {
            @Override
            public void granted() {
              Intent intent = SimpleDefaultActivity.getIntent(getActivity(), DefaultScreenResolver.ID_CREDIT_TRANS_CONTACT_SELECTION);
              startActivity(intent);
            }

            @Override
            public void denied(@NotNull List<String> list) {

            }

            @Override
            public void neverAskAgain(@NotNull List<String> list) {

            }
          });
          break;
        case Vouchers:
          openRedeemVouchers();
          break;
        case BuyVN:
          intent = new Intent(NewCreditsFragment.this.getActivity(), PurchaseProfileActivity.class);
          break;
      }
      if (intent != null) {
        startActivity(intent);
      }
    }
  }

  private void openRedeemVouchers(){
    // The progress dialog is dismissed in both callbacks, so it closes whether the request
    // succeeds or fails.
    ProgressBarUtil.showProgressDialog(getActivity());

    InnerAPI.getAccountManager().getBuyProductDetailFromNetwork("0", new IAAccountManager.GetBuyProductDetailCallback() {
      @Override
      public void onError(int errorCode, String errorText) {
        ProgressBarUtil.dismissProgressDialog();
      }

      @Override
      public void onSuccess(String url) {
        ProgressBarUtil.dismissProgressDialog();
        // An empty or null URL dismisses the dialog and opens nothing; otherwise fixed query
        // parameters are appended before the web view screen is opened with the redeem-voucher
        // title.
        if (!TextUtils.isEmpty(url)) {
          url = url + "&pt=VR&ua=android";
          Intent intent = GeneralWebview.getIntent(url, Utility.getStringResource(R.string.CREDITS_Redeem_voucher_text), false, mActivity);
          startActivity(intent);

        }
      }
    });

  }

  @Override
  @SuppressLint("InflateParams")
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // Inflated without a parent, which the lint suppression covers, so the root's layout params
    // are not taken from the container.
    View view = inflater.inflate(R.layout.fragment_new_credits, null);
    mView = view;
    LinearLayout topup = (LinearLayout) view.findViewById(R.id.credits_top_up);
    LinearLayout bundle = (LinearLayout) view.findViewById(R.id.credits_bundle);
    LinearLayout vouchers = (LinearLayout) view.findViewById(R.id.vouchers);
    LinearLayout vn = (LinearLayout) view.findViewById(R.id.buy_vn);

    View vouchersDivider = view.findViewById(R.id.vouchers_divider);
    View bundleDivider = view.findViewById(R.id.bundle_divider);
    View creditsTransferDivider = view.findViewById(R.id.credits_transfer_divider);
    LinearLayout creditsTransfer = (LinearLayout) view.findViewById(R.id.credits_transfer);

    topup.setOnClickListener(new OnItemClickListener(ITEM.TopUp));
    vn.setOnClickListener(new OnItemClickListener(ITEM.BuyVN));
    // The voucher row and its divider are hidden unconditionally, so this code never attaches a
    // listener to that row.
    vouchers.setVisibility(View.GONE);
    vouchersDivider.setVisibility(View.GONE);

    boolean enablePurchaseBundle = Utility.getResource().getBoolean(R.bool.enable_purchase_bundle);
    // The bundle row stays visible only when enable_purchase_bundle is true and feature_toggle is
    // false; otherwise the row and its divider are both hidden. Example: enable true, toggle true
    // gives a hidden row.
    if (!enablePurchaseBundle || (getResources().getBoolean(R.bool.feature_toggle))) {

      bundle.setVisibility(View.GONE);
      bundleDivider.setVisibility(View.GONE);
    } else {

      bundle.setOnClickListener(new OnItemClickListener(ITEM.CreditsBundle));
    }


    boolean enableCreditTransfer = Utility.getResource().getBoolean(R.bool.enable_credit_transfer);

    // Credit transfer is shown and clickable only when enable_credit_transfer is true; when
    // hidden, its divider goes too.
    if(!enableCreditTransfer){
      creditsTransfer.setVisibility(View.GONE);
      creditsTransferDivider.setVisibility(View.GONE);
    }else {
      creditsTransfer.setOnClickListener(new OnItemClickListener(ITEM.CreditsTransfer));
    }
    return view;
  }

  @Override
  public void onResume() {
    super.onResume();

    // Runs on every resume, not just once, so the balance shown is refreshed each time the screen
    // returns to the foreground.
    ZalteriaUIUtil.showCreditBalanceBar(mView);

  }

}
