/*
 * Shows a title-less dialog with the text stored under received_rewards and two buttons: one opens
 * InviteFriendActivity and dismisses, the other only dismisses. Touching outside or pausing also
 * dismisses it. On detach it calls back to the host through RewardsDialogCancelListener, so the
 * host activity must implement that interface.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belbelio.android.R;
import com.belbelio.android.ui.activity.InviteFriendActivity;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZalteriaPreferenceUtil;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaTextView;
import com.belbelio.android.widget.drawable.ZalteriaColorButton;

public class RewardsDialogFragment extends BaseDialogFragment {

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_TITLE with theme 0 removes the dialog title and keeps the default dialog theme.
        setShowsDialog(true);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_rewards, null);

        ZalteriaButton sendButton = (ZalteriaButton) view.findViewById(R.id.btn_invite_friends);
        ZalteriaButton cancelButton = (ZalteriaButton) view.findViewById(R.id.btn_cancel);
        ZalteriaTextView descriptionTextView = (ZalteriaTextView) view.findViewById(R.id.description);
        // Empty when nothing has been stored, which leaves the description blank.
        String description = ZalteriaPreferenceUtil.getInstance().getStringValue("received_rewards", "");
        descriptionTextView.setText(description);

        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                Intent intent = new Intent(mActivity, InviteFriendActivity.class);
                startActivity(intent);
                dismiss();
            }
        });

        ZalteriaColorButton colorButton = new ZalteriaColorButton(mActivity);
        Utility.setBackground(sendButton, colorButton.getDrawable());

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                dismiss();
            }
        });
        // getDialog() is usable here because, with showsDialog true, the dialog is created before
        // onCreateView runs.
        getDialog().setCanceledOnTouchOutside(true);
        return view;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // A non-null host that doesn't implement the interface makes this cast throw
        // ClassCastException. onFinishDialog fires on every detach, whatever closed the dialog.
        RewardsDialogCancelListener activity = (RewardsDialogCancelListener) mActivity;
        if (activity != null) {
            activity.onFinishDialog();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing on pause means the dialog does not outlive the host leaving the foreground,
        // for example when InviteFriendActivity opens or on rotation.
        dismiss();
    }
    public interface RewardsDialogCancelListener {

        void onFinishDialog();
    }
}
