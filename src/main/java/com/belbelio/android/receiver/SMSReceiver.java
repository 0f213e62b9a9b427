/*
 * Reads incoming SMS PDUs and pulls a four-character code out of messages containing one of three
 * fixed verification phrases. It then rebroadcasts the code inside the app through
 * LocalBroadcastManager. In onReceive, each PDU becomes an SmsMessage and getCode extracts a
 * candidate code. Only a non-empty, all-digit result reaches sendVykeVerificationCode.
 */
package com.belbelio.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class SMSReceiver extends BroadcastReceiver {

    /**
     * Action and extra key of the local broadcast; a listener must register for this action and
     * read this extra to get the code.
     */
    public static final String VYKE_VERIFICATION = "vyke_verification";
    public static final String VYKE_VERIFICATION_CODE = "vyke_verification_code";

    final SmsManager sms = SmsManager.getDefault();

    @Override
    public void onReceive(Context context, Intent intent) {
        final BaseBundle bundle = intent.getExtras();
        // Any exception is swallowed by the empty catch, for example a missing "pdus" extra making
        // pdusObj null.
        try {
            if (bundle != null) {
                final Object[] pdusObj = (Object[]) bundle.get("pdus");
                // Each PDU is checked on its own, so the phrase and code of a multi-part SMS must
                // arrive in the same part.
                for (int i = 0; i < pdusObj.length; i++) {
                    SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
                    currentMessage.getDisplayOriginatingAddress();
                    String message = currentMessage.getDisplayMessageBody();
                    String code = getCode(message);
                    if (!TextUtils.isEmpty(code) && TextUtils.isDigitsOnly(code))
                        sendVykeVerificationCode(context, code);
                }
            }
        } catch (Exception e) {
        }
    }

    private String getCode(String message) {
        String code = "";
        if (TextUtils.isEmpty(message)) return code;

        if (message.contains("Vyke for verification") ||
                message.contains("Cloud Sim for verification") ||
                message.contains("RWG Mobile for verification")) {
            // Takes the last four characters as the code. A body ending "verification 1234" yields
            // "1234". A body ending "1234." yields "234.", which the digit check in onReceive
            // rejects.
            code = message.substring(message.length() - 4, message.length());
            TextUtils.isDigitsOnly(code);
        }
        return code;
    }

    /**
     * Sends the verification code as a local broadcast.
     *
     * @param context
     * @param code
     */
    private void sendVykeVerificationCode(Context context, String code) {
        Intent intent = new Intent(VYKE_VERIFICATION);
        intent.putExtra(VYKE_VERIFICATION_CODE, code);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
