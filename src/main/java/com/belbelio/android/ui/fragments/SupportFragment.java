/*
 * Builds the support screen: each of the seven rows gets a click listener tagged with an ITEM
 * value, and the logs row with its divider is hidden. On a click, the web-page items build a URL
 * from a base string resource plus a per-item path and open it with a title in GeneralWebview.
 * Email sends a support mail, while app details and logs start their own activities; these cases
 * set the URL to null so no web view is opened.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.belbelio.android.R;
import com.belbelio.android.ui.activity.AppDetailWebview;
import com.belbelio.android.ui.activity.GeneralWebview;
import com.belbelio.android.ui.logs.LogListActivity;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZalteriaUIUtil;

import timber.log.Timber;

public class SupportFragment extends BaseFragment {

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_support, null);

        LinearLayout faqView = (LinearLayout) v.findViewById(R.id.support_faq);
        LinearLayout emailView = (LinearLayout) v.findViewById(R.id.support_email_support);
        LinearLayout androidAboutView = (LinearLayout) v.findViewById(R.id.support_about_voca);
        LinearLayout androidTermsView = (LinearLayout) v.findViewById(R.id.support_tac);
        LinearLayout androidPrivacyView = (LinearLayout) v.findViewById(R.id.support_privacy);
        LinearLayout androidSuppportLogs = (LinearLayout) v.findViewById(R.id.support_logs);
        LinearLayout androidAppDeatils = (LinearLayout) v.findViewById(R.id.support_app_details);

        faqView.setOnClickListener(new OnItemClickListener(ITEM.FAQ));
        emailView.setOnClickListener(new OnItemClickListener(ITEM.EMAIL));
        androidAboutView.setOnClickListener(new OnItemClickListener(ITEM.ABOUT));
        androidTermsView.setOnClickListener(new OnItemClickListener(ITEM.TERMS));
        androidPrivacyView.setOnClickListener(new OnItemClickListener(ITEM.PRIVACY));
        androidAppDeatils.setOnClickListener(new OnItemClickListener(ITEM.APP_DETAILS));
        androidSuppportLogs.setOnClickListener(new OnItemClickListener(ITEM.LOGS));
        // The logs row keeps its listener but is hidden along with its divider, so the LOGS case
        // can only run if this visibility changes.
        androidSuppportLogs.setVisibility(View.GONE);
        v.findViewById(R.id.support_logs_divider).setVisibility(View.GONE);
        return v;
    }

    private enum ITEM {
        FAQ, EMAIL, ABOUT, TERMS, PRIVACY, APP_DETAILS, LOGS
    }

    /**
     * One instance per row, each fixed to its ITEM; an inner class so it can use mActivity and
     * startActivity.
     */
    private class OnItemClickListener implements View.OnClickListener {

        private @NonNull ITEM mItem;

        public OnItemClickListener(final @NonNull ITEM item) {
            this.mItem = item;
        }

        @Override
        public void onClick(View v) {
            // Every web case appends its own path resource to this base string, e.g. base "B" plus
            // path "p" gives "Bp".
            String URL =  Utility.getStringResource(R.string.SUPPORT_URL_base);
            String title = null ;
            switch (mItem) {
            case FAQ:
                title = Utility.getStringResource( R.string.SUPPORT_FAQ);
                URL = URL + Utility.getStringResource(R.string.SUPPORT_about_faq);
                break;

            case EMAIL:
                ZalteriaUIUtil.sendSupportMail(mActivity);
                // Cases that don't open a page null the URL, which skips the web view block below.
                URL = null;
                break;

            case ABOUT:
                title = Utility.getStringResource( R.string.SUPPORT_about);
                URL = URL + Utility.getStringResource(R.string.SUPPORT_about_page);
                break;

            case TERMS:
                title = Utility.getStringResource( R.string.SUPPORT_terms_and_conditions);
                URL = URL + Utility.getStringResource(R.string.SUPPORT_URL_terms_conditions);
                break;

            case PRIVACY:
                title = Utility.getStringResource( R.string.SUPPORT_privacy);
                URL = URL + Utility.getStringResource(R.string.SUPPORT_URL_privacy_policy);
                break;

            case APP_DETAILS:
                Intent appDetailIntent = new Intent(mActivity, AppDetailWebview.class);
                startActivity(appDetailIntent);
                URL = null;
                title=null;
                break;

            case LOGS:
                Intent intent = new Intent(mActivity, LogListActivity.class);
                startActivity(intent);
                URL = null;
                title=null;
                break;
            }
            // isEmpty covers both the nulled URL of the email, app details and logs cases and an
            // empty resource string.
            if (!TextUtils.isEmpty(URL)) {
                Timber.d( "Url %s",URL);
                Timber.d("title %s",title);
                Intent mIntent = GeneralWebview.getIntent(URL, title, false, mActivity);
                String purchaseUrl = null;
                if (!TextUtils.isEmpty(purchaseUrl)){
                    mIntent = GeneralWebview.getIntent(URL, title, false, mActivity,false,null);
                }
                startActivity(mIntent);
            }
        }

    }

}
