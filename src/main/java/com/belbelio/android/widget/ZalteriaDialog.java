/*
 * Builds and shows a modal dialog from code, with no layout resources: a vertical column with an
 * optional title, optional message, optional custom view and a right-aligned button row. The
 * Builder only stores values until show() creates the views, wires the buttons, applies the
 * cancelable flag and shows the dialog. The negative button appears only when its text is set. The
 * positive button is always added.
 */
package com.belbelio.android.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * The app's alert dialog: an optional title, a message, an optional custom view and up to two
 * buttons. Built with ZalteriaDialog.Builder; either button closes the dialog before its listener
 * runs.
 */
public class ZalteriaDialog extends Dialog {

    /**
     * Called after the positive button has closed the dialog.
     */
    public interface OnPositiveButtonClickListener {
        void onClick();
    }

    /**
     * Called after the negative button has closed the dialog.
     */
    public interface OnNegativeButtonClickListener {
        void onClick();
    }

    /**
     * Private, so dialogs are only made through Builder.show().
     */
    private ZalteriaDialog(Context context) {
        super(context);
        // Must run before setContentView, which Builder.show() calls afterwards.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Collects the dialog's texts, view and listeners. Text given as a resource id of -1 or 0, or
     * as a null or empty String, leaves that part out; a dialog without positive text still shows
     * a positive button labelled with the platform's "OK".
     */
    public static class Builder {

        private final Context mContext;
        private CharSequence mTitle;
        private CharSequence mMessage;
        private CharSequence mPositiveText;
        private CharSequence mNegativeText;
        private View mCustomView;
        private OnPositiveButtonClickListener mPositiveListener;
        private OnNegativeButtonClickListener mNegativeListener;
        /**
         * Dialogs can be cancelled by back or by tapping outside unless this is set to false.
         */
        private boolean mCancelable = true;

        public Builder(Context context) {
            mContext = context;
        }

        /**
         * Ids of zero or less give null. Because each int setter overwrites the field, calling
         * setTitle(0) after setTitle("x") clears the title.
         */
        private CharSequence text(int resId) {
            return resId > 0 ? mContext.getText(resId) : null;
        }

        public Builder setTitle(int title) {
            mTitle = text(title);
            return this;
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setMessage(int message) {
            mMessage = text(message);
            return this;
        }

        public Builder setMessage(String message) {
            mMessage = message;
            return this;
        }

        public Builder setPositiveText(int positiveText) {
            mPositiveText = text(positiveText);
            return this;
        }

        public Builder setPositiveText(String positiveText) {
            mPositiveText = positiveText;
            return this;
        }

        public Builder setNegativeText(int negativeText) {
            mNegativeText = text(negativeText);
            return this;
        }

        public Builder setNegativeText(String negativeText) {
            mNegativeText = negativeText;
            return this;
        }

        /**
         * Shown between the message and the buttons.
         */
        public Builder setCustomView(View customView) {
            mCustomView = customView;
            return this;
        }

        public Builder setOnPositiveButtonClickListener(OnPositiveButtonClickListener listener) {
            mPositiveListener = listener;
            return this;
        }

        public Builder setOnNegativeButtonClickListener(OnNegativeButtonClickListener listener) {
            mNegativeListener = listener;
            return this;
        }

        /**
         * False keeps the dialog open on back and on a tap outside it.
         */
        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        /**
         * Builds the dialog, shows it and returns it.
         */
        public ZalteriaDialog show() {
            final ZalteriaDialog dialog = new ZalteriaDialog(mContext);
            // At density 2 this is 40 px. The bottom padding is smaller (8 dp) because the button
            // row adds its own 16 dp gap above.
            int padding = dp(20);

            LinearLayout root = new LinearLayout(mContext);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(padding, padding, padding, dp(8));

            // TextUtils.isEmpty treats null and "" alike, so both leave the title view out.
            if (!TextUtils.isEmpty(mTitle)) {
                ZalteriaTextView title = new ZalteriaTextView(mContext);
                title.setText(mTitle);
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                // Keeps the text view's current typeface and only adds bold.
                title.setTypeface(title.getTypeface(), Typeface.BOLD);
                title.setPadding(0, 0, 0, dp(12));
                root.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            if (!TextUtils.isEmpty(mMessage)) {
                ZalteriaTextView message = new ZalteriaTextView(mContext);
                message.setText(mMessage);
                message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                root.addView(message, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            if (mCustomView != null) {
                // A view can have only one parent, and addView throws if it already has one. This
                // matters when the same view is passed to a second dialog.
                if (mCustomView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) mCustomView.getParent()).removeView(mCustomView);
                }
                // The frame adds a 12 dp gap above the custom view.
                FrameLayout customFrame = new FrameLayout(mContext);
                customFrame.setPadding(0, dp(12), 0, 0);
                customFrame.addView(mCustomView);
                root.addView(customFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            LinearLayout buttons = new LinearLayout(mContext);
            buttons.setOrientation(LinearLayout.HORIZONTAL);
            // END right-aligns the buttons in left-to-right layouts.
            buttons.setGravity(Gravity.END);
            buttons.setPadding(0, dp(16), 0, 0);

            // Added before the positive button, so it sits to its left.
            if (!TextUtils.isEmpty(mNegativeText)) {
                ZalteriaButton negative = new ZalteriaButton(mContext, null, android.R.attr.buttonBarButtonStyle);
                negative.setText(mNegativeText);
                negative.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog is dismissed before the listener runs.
                        dialog.dismiss();
                        if (mNegativeListener != null) {
                            mNegativeListener.onClick();
                        }
                    }
                });
                buttons.addView(negative);
            }

            ZalteriaButton positive = new ZalteriaButton(mContext, null, android.R.attr.buttonBarButtonStyle);
            // Falls back to the platform's "OK" text when no positive text is set.
            positive.setText(!TextUtils.isEmpty(mPositiveText) ? mPositiveText : mContext.getText(android.R.string.ok));
            positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (mPositiveListener != null) {
                        mPositiveListener.onClick();
                    }
                }
            });
            buttons.addView(positive);
            root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            dialog.setContentView(root);
            // The same flag governs both back and outside taps.
            dialog.setCancelable(mCancelable);
            dialog.setCanceledOnTouchOutside(mCancelable);
            dialog.show();
            return dialog;
        }

        private int dp(int value) {
            // Truncates toward zero. At density 1.5, dp(20) gives 30 px and dp(8) gives 12 px.
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, mContext.getResources().getDisplayMetrics());
        }
    }
}
