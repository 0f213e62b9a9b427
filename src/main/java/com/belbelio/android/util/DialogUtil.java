package com.belbelio.android.util;

import android.content.Context;
import android.view.View;

import com.belbelio.android.R;
import com.belbelio.android.widget.ZalteriaDialog;

/**
 * Every dialog built here is non-cancelable. The String-message overloads return null and show
 * nothing when the message is null. Int overloads without a second button pass -1 as the negative
 * text id, together with a null negative listener.
 */
public class DialogUtil {

    /**
     * Utility method to show a alert dialog with the provided message
     * @param context Context to be used for creating the dialog.
     * @param message  message to be displayed on the AlertDialog
     */
    public static ZalteriaDialog showAlert(Context context, String message) {
        // An empty message is still shown; only null is rejected. Callers must handle a null
        // return.
        if(message != null) {
            return showAlert(context, Utility.getStringResource(R.string.APP_name), message, Utility.getStringResource(R.string.COMMON_ok), null, null, null);
        }
        return null;
    }

    /**
     * Resource ids cannot be null, so the int overloads skip the message check.
     */
    public static ZalteriaDialog showAlert(Context context, int msg) {
        return showAlert(context, R.string.APP_name, msg, R.string.COMMON_ok, null, -1, null);
    }

    /**
     * Utility method to show a alert dialog with the provided message
     * and also a listener for receiving click event on the dialog button.
     * @param context Context to be used for creating the dialog.
     * @param message  message to be displayed on the AlertDialog
     * @param listener ZalteriaDialog.OnPositiveButtonClickListener instance to
     *  receive event on positive button click
     */
    public static ZalteriaDialog showAlert(Context context, String message, ZalteriaDialog.OnPositiveButtonClickListener listener) {
        if(message != null) {
            return showAlert(context, Utility.getStringResource(R.string.APP_name), message, Utility.getStringResource(R.string.COMMON_ok), listener, null, null);
        }
        return null;
    }

    public static ZalteriaDialog showAlert(Context context, int message, ZalteriaDialog.OnPositiveButtonClickListener listener) {
        return showAlert(context, R.string.APP_name, message, R.string.COMMON_ok, listener, -1, null);
    }

    /**
     * Utility method to show a alert dialog with the provided message and title
     * and also a listener for receiving click event on the dialog button.
     * @param context Context to be used for creating the dialog.
     * @param title String to be displayed as the title of the AlertDialog
     * @param message  message to be displayed on the AlertDialog
     * @param listener ZalteriaDialog.OnPositiveButtonClickListener instance to
     *  receive event on positive button click
     */
    public static ZalteriaDialog showAlert(Context context, String title, String message, ZalteriaDialog.OnPositiveButtonClickListener listener) {
        if(message != null) {
            return showAlert(context, title, message, Utility.getStringResource(R.string.COMMON_ok), listener, null, null);
        }
        return null;
    }

    public static ZalteriaDialog showAlert(Context context, int title, int message, ZalteriaDialog.OnPositiveButtonClickListener listener) {
        return showAlert(context, title, message, R.string.COMMON_ok, listener, -1, null);
    }

    public static ZalteriaDialog showAlert(Context context, String title, String message) {
        if(message != null) {
            return showAlert(context, title, message, Utility.getStringResource(R.string.COMMON_ok), null, null, null);
        }
        return null;
    }

    public static ZalteriaDialog showAlert(Context context, int title, int message) {
        return showAlert(context, title, message, R.string.COMMON_ok, null, -1, null);
    }

    /**
     * The title defaults to the app name. Both button texts come from the caller as given.
     */
    public static ZalteriaDialog showAlert(Context context, String message, String positiveText, ZalteriaDialog.OnPositiveButtonClickListener positiveButtonListener, String negativeText, ZalteriaDialog.OnNegativeButtonClickListener negativeButtonListener) {
        return showAlert(context, Utility.getStringResource(R.string.APP_name), message, positiveText, positiveButtonListener, negativeText, negativeButtonListener);
    }

    /**
     * This is the only overload that takes a custom view. The title and button texts are resource
     * ids, while the message is a String and is not null-checked.
     */
    public static ZalteriaDialog showAlert(Context context, int title, String message, View customView, int positiveText, ZalteriaDialog.OnPositiveButtonClickListener positiveButtonListener, int negativeText, ZalteriaDialog.OnNegativeButtonClickListener negativeButtonListener) {
        ZalteriaDialog.Builder dialogBuilder = new ZalteriaDialog.Builder(context);
        // setCancelable(false) matches every other overload. A dialog should close only through
        // its buttons, not through back or an outside tap.
        return dialogBuilder.setTitle(title)
                .setMessage(message)
                .setPositiveText(positiveText)
                .setNegativeText(negativeText)
                .setCustomView(customView)
                .setOnPositiveButtonClickListener(positiveButtonListener)
                .setOnNegativeButtonClickListener(negativeButtonListener)
                .setCancelable(false)
                .show();
    }

    public static ZalteriaDialog showAlert(Context context, int message, int positiveText, ZalteriaDialog.OnPositiveButtonClickListener positiveButtonListener, int negativeText, ZalteriaDialog.OnNegativeButtonClickListener negativeButtonListener) {
        return showAlert(context, R.string.APP_name, message, positiveText, positiveButtonListener, negativeText, negativeButtonListener);
    }

    /**
     * All overloads that take String text end here. A null negativeText or listener is passed
     * through unchanged.
     */
    public static ZalteriaDialog showAlert(Context context, String title, String message, String positiveText, ZalteriaDialog.OnPositiveButtonClickListener positiveButtonListener, String negativeText, ZalteriaDialog.OnNegativeButtonClickListener negativeButtonListener) {
        ZalteriaDialog.Builder dialogBuilder = new ZalteriaDialog.Builder(context);
        return dialogBuilder.setTitle(title)
                .setMessage(message)
                .setPositiveText(positiveText)
                .setNegativeText(negativeText)
                .setOnPositiveButtonClickListener(positiveButtonListener)
                .setOnNegativeButtonClickListener(negativeButtonListener)
                .setCancelable(false)
                .show();
    }

    /**
     * All overloads that take int text and no custom view end here, including those passing -1 for
     * the negative text.
     */
    public static ZalteriaDialog showAlert(Context context, int title, int message, int positiveText, ZalteriaDialog.OnPositiveButtonClickListener positiveButtonListener, int negativeText, ZalteriaDialog.OnNegativeButtonClickListener negativeButtonListener) {
        ZalteriaDialog.Builder dialogBuilder = new ZalteriaDialog.Builder(context);
        return dialogBuilder.setTitle(title)
                .setMessage(message)
                .setPositiveText(positiveText)
                .setNegativeText(negativeText)
                .setOnPositiveButtonClickListener(positiveButtonListener)
                .setOnNegativeButtonClickListener(negativeButtonListener)
                .setCancelable(false)
                .show();
    }

    /**
     * This variant never calls the negative setters, unlike the -1 overloads that still set a
     * negative text id.
     */
    public static ZalteriaDialog showAlert(Context context, int title, int message, int positiveText, ZalteriaDialog.OnPositiveButtonClickListener positiveButtonListener) {
        ZalteriaDialog.Builder dialogBuilder = new ZalteriaDialog.Builder(context);
        return dialogBuilder.setTitle(title)
                .setMessage(message)
                .setPositiveText(positiveText)
                .setOnPositiveButtonClickListener(positiveButtonListener)
                .setCancelable(false)
                .show();
    }

    /**
     * Like the one above, but with a String message, and unlike the String overloads above it does
     * not reject a null message.
     */
    public static ZalteriaDialog showAlert(Context context, int title, String message, int positiveText, ZalteriaDialog.OnPositiveButtonClickListener positiveButtonListener) {
        ZalteriaDialog.Builder dialogBuilder = new ZalteriaDialog.Builder(context);
        return dialogBuilder.setTitle(title)
                .setMessage(message)
                .setPositiveText(positiveText)
                .setOnPositiveButtonClickListener(positiveButtonListener)
                .setCancelable(false)
                .show();
    }

    /**
     * One listener type for either button of the dialogs above.
     */
    public interface OnClickListener extends ZalteriaDialog.OnPositiveButtonClickListener,
            ZalteriaDialog.OnNegativeButtonClickListener {
        void onClick();
    }
}
