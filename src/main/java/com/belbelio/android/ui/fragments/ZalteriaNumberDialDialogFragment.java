/*
 * Shows a title-less dialog that offers two ways to call a number passed in through its arguments.
 * getBundle packs the number, the amount and the name, and onAttach reads them back along with the
 * activity. The view shows a formatted call line for the number and, when an amount is given, the
 * amount. Each of the two tappable layouts gets an OnButtonClickListener with a different isPSTN
 * flag: it opens the call screen with that flag and dismisses the dialog.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.belbelio.android.R;
import com.belbelio.android.util.StringUtil;
import com.belbelio.android.util.Utility;
import com.belbelio.android.widget.ZalteriaTextView;
import com.belbelio.android.widget.drawable.ZalteriaColorButton;

public class ZalteriaNumberDialDialogFragment extends BaseDialogFragment {

    private String calledNumber;

    private Activity mActivity;

    private static final String INTENT_PHONE_NUMBER = "phone_number";
    private static final String INTENT_NAME = "name";
    private static final String INTENT_AMOUNT = "amount";

    private ZalteriaTextView mNameTV;

    private ZalteriaTextView mAmountTV;

    private String name;

    private String amount;

    public static Bundle getBundle(String phoneNumber, String amount, String name) {
        Bundle bundle = new Bundle();
        bundle.putString(INTENT_PHONE_NUMBER, phoneNumber);
        bundle.putString(INTENT_AMOUNT, amount);
        bundle.putString(INTENT_NAME, name);
        return bundle;
    }

    /**
     * Stores the activity for the drawable and the call screen and reads the arguments; any key
     * missing from them leaves its field null.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mActivity = activity;

        Bundle data = getArguments();

        if (null != data) {
            calledNumber = data.getString(INTENT_PHONE_NUMBER);
            name = data.getString(INTENT_NAME);
            amount = data.getString(INTENT_AMOUNT);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Forces display as a dialog, and STYLE_NO_TITLE removes the dialog's title area.
        setShowsDialog(true);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayoutInflator = inflater;
        View view = mLayoutInflator.inflate(R.layout.zalteria_user_dialpad_popup, null);

        mNameTV = view.findViewById(R.id.contact_detail_row_name_textview);

        mAmountTV = view.findViewById(R.id.contact_detail_row_number_textview);

        LinearLayout zalteriaToZalteriaButton = view.findViewById(R.id.contact_detail_row_right_layout);

        LinearLayout pstnToZalteria = view.findViewById(R.id.contact_detail_freecall_layout);

        ZalteriaColorButton callDrawable = new ZalteriaColorButton(mActivity);
        Utility.setBackground(pstnToZalteria, callDrawable.getDrawable());

        // The layout with id contact_detail_row_right_layout passes true as isPSTN, and the
        // free-call layout passes false.
        zalteriaToZalteriaButton.setOnClickListener(new OnButtonClickListener(true));
        pstnToZalteria.setOnClickListener(new OnButtonClickListener(false));

        mNameTV.setText(StringUtil.formatString(R.string.COMMON_call_number, calledNumber));
        // An empty or null amount leaves the amount view in the visibility the layout gives it.
        if (!TextUtils.isEmpty(amount)) {
            mAmountTV.setText(amount);
            mAmountTV.setVisibility(View.VISIBLE);
        }

        return view;
    }

    /**
     * Carries the flag that decides which kind of call moveToCallScreen starts for the same number
     * and name.
     */
    private class OnButtonClickListener implements View.OnClickListener {

        private boolean isPSTN;

        OnButtonClickListener(boolean isPSTN) {
            this.isPSTN = isPSTN;
        }

        @Override
        public void onClick(View v) {
            Utility.moveToCallScreen(mActivity, calledNumber, name, isPSTN, null);
            dismiss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
