/*
 * Shows the terms acceptance screen. Accepting stores accepted_terms as true, then opens either
 * the permission setup screen or the home screen, chosen by a bool resource, and finishes the host
 * activity. The terms text joins three string resources, and the middle one, the link title, is
 * colored and underlined. Tapping anywhere on the text opens the terms URL in GeneralWebview
 * titled with the app name.
 */
package com.belbelio.android.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belbelio.android.R;
import com.belbelio.android.controller.Session;
import com.belbelio.android.ui.DefaultScreenResolver;
import com.belbelio.android.ui.activity.GeneralWebview;
import com.belbelio.android.ui.activity.InitPermissionActivity;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZalteriaPreferenceUtil;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaTextView;
import com.belbelio.android.widget.drawable.ZalteriaColorButton;

public class TermsFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_terms_service,null);

        ZalteriaButton acceptButton  = (ZalteriaButton) view.findViewById(R.id.accept);
        Utility.setBackground( acceptButton, new ZalteriaColorButton(mActivity, mActivity.getResources().
                getColor(R.color.green_button_color) ).getFlatDrawable() );
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is written before navigating, so the accepted state is saved even if
                // the next screen fails to start.
                ZalteriaPreferenceUtil.getInstance().setBooleanValue("accepted_terms", true);
                // When SUPPORT_CONNECT_AND_SHARE_SCREEN is true the user goes to permission setup
                // first; otherwise straight to the screen the session's resolver maps to the home
                // id.
                Intent intent = Utility.getResource().getBoolean(R.bool.SUPPORT_CONNECT_AND_SHARE_SCREEN) ? new Intent(mActivity, InitPermissionActivity.class) : new Intent(mActivity, Session.getInstance().getScreenResolver().getScreen(DefaultScreenResolver.ID_HOME_SCREEN));
                startActivity(intent);
                // Finishing removes the terms screen from the back stack, so Back from the next
                // screen does not return here.
                mActivity.finish();
            }
        });

        ZalteriaTextView termsText = (ZalteriaTextView) view.findViewById( R.id.terms);
        String topLine = Utility.getStringResource(R.string.TERMS_Accept_topline);
        String termsLink = Utility.getStringResource(R.string.SUPPORT_terms_and_conditions);

        // Each separator is a space plus a newline, two characters, which the span offsets below
        // count on.
        String termsAndCondtions = topLine + " \n" + termsLink + " \n"
                + Utility.getStringResource(R.string.TERMS_Accept_bottomline);
        Spannable span = new SpannableString(termsAndCondtions);
        // With a top line of length 10 and a link of length 5, the link occupies indices 12 to 16;
        // the span runs from 11 up to 17 exclusive, covering the preceding newline and the whole
        // link.
        span.setSpan(new ForegroundColorSpan(getResources()
                .getColor(R.color.LINK_text_color)),  topLine.length() +1,   (topLine.length() + termsLink.length() + 2),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Same range as the color span, so the underline matches the colored text.
        span.setSpan(new UnderlineSpan(), (topLine.length() +1),   (topLine.length() + termsLink.length() + 2), 0);
        termsText.setText(span);
        // The listener is on the whole text view, so a tap anywhere in it opens the terms page,
        // not only on the link.
        termsText.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = GeneralWebview.getIntent(Utility.getStringResource(R.string.TERMS_AND_CONDITION_url),
                                Utility.getStringResource(R.string.APP_name), false, getActivity());
                       mActivity.startActivity(intent);
                    }
                });
        return view;
    }
}
