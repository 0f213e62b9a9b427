/*
 * Runs phone-number verification as a started Android service built on the Play services SMS
 * Retriever. startActionVerify sends ACTION_VERIFY, onStartCommand calls startVerify, and
 * startVerify starts the retriever; once it has started, a 30-minute timeout is armed. The inner
 * SmsBrReceiver waits for the retrieved-SMS broadcast and passes the message, or a failure, to
 * ZKAccountManagerImpl. Progress is tracked in the static isVerifying and isRunning flags:
 * notifyStatus sets them, onDestroy clears them, and static callers read them. Failure, timeout
 * and cancel all end in stopSelf, and onDestroy then unregisters the receiver and drops any
 * pending timeout.
 */
package com.zalteria.sdk.android.internal.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BaseBundle;
import android.os.Handler;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.zalteria.sdk.android.internal.main.ZKAccountManagerImpl;

public class PhoneNumberVerifier extends Service {
    private static final boolean DBG = false;
    protected final static String TAG = "[SDK] -" + PhoneNumberVerifier.class.getSimpleName();

    /**
     * 30 min × 60 s × 1000 ms = 1,800,000 ms, the delay handed to Handler.postDelayed.
     */
    public final static int MAX_TIMEOUT = 1800000; // 30 mns
    /**
     * Static, so they outlive a single service instance and can be read by callers that hold no
     * reference to it.
     */
    private static boolean isVerifying = false;
    private static boolean isRunning = false;

    public static boolean isVerifying() {
        return isVerifying;
    }


    private static final String ACTION_VERIFY = "com.zalteria.ms_verify.action.verify";
    private static final String ACTION_CANCEL = "com.zalteria.sms_verify.action.cancel";


    private SmsBrReceiver smsReceiver;
    private SmsRetrieverClient smsRetrieverClient;


    public PhoneNumberVerifier() {

    }

    public static void startActionVerify(Context context) {
        Intent intent = new Intent(context, PhoneNumberVerifier.class);
        intent.setAction(ACTION_VERIFY);
        context.startService(intent);
    }

    /**
     * The values are spaced, not consecutive, and FAILED (95) sits above VERIFIED (90);
     * notifyStatus relies on these numeric ranges.
     */
    public static final int STATUS_STARTED = 10;
    public static final int STATUS_REQUESTING = 20;
    public static final int STATUS_REQUEST_SENT = 30;
    public static final int STATUS_RESPONSE_RECEIVED = 50;
    public static final int STATUS_RESPONSE_FAILED = 95;
    public static final int STATUS_RESPONSE_VERIFYING = 70;
    public static final int STATUS_RESPONSE_VERIFIED = 90;
    public static final int STATUS_MAX = 100;



    private void startVerify() {
        notifyStatus(STATUS_STARTED);

        // Start the SMS retriever; the timeout is armed once it has started successfully
        Task<Void> task = smsRetrieverClient.startSmsRetriever();

        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                smsReceiver.setTimeout();
                notifyStatus(STATUS_REQUEST_SENT);

            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // If the retriever cannot start, no timeout is armed; the account manager is told
                // of the failure and the service stops, which resets both flags in onDestroy.
                ZKAccountManagerImpl.getInstance().notifyFailedSMSReceived();
                stopSelf();
            }
        });

        // Set as startVerify returns, while the retriever's start result is still pending.
        notifyStatus(STATUS_REQUESTING);
    }

    public static void stopActionVerify(Context context) {
        // Only sends the cancel intent while an instance has reported a status, so a cancel does
        // not create a new service just to stop it.
        if (isRunning) {
            Intent intent = new Intent(context, PhoneNumberVerifier.class);
            intent.setAction(ACTION_CANCEL);
            context.startService(intent);
        }
    }

    public void notifyStatus(int status) {
        // Half-open range [10, 90): STARTED, REQUESTING, REQUEST_SENT, RESPONSE_RECEIVED and
        // RESPONSE_VERIFYING mark verification in progress, while VERIFIED (90), FAILED (95) and
        // MAX (100) clear it.
        if (status >= STATUS_STARTED && status < STATUS_RESPONSE_VERIFIED) {
            isVerifying = true;
        } else {
            isVerifying = false;
        }

        // Any status, including a final one, marks the service as running; only onDestroy clears
        // it.
        isRunning = true;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not a bindable service");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (smsReceiver == null) {
            smsReceiver = new SmsBrReceiver();
        }

        smsRetrieverClient = SmsRetriever.getClient(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION);
        // Registered on the application context with SmsRetriever.SEND_PERMISSION, so only
        // broadcasters holding that permission reach the receiver.
        getApplicationContext().registerReceiver(smsReceiver, filter, SmsRetriever.SEND_PERMISSION, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Both flags are cleared before cleanup, so isVerifying() reads false once the service is
        // gone, whatever status was last reported.
        isRunning = false;
        isVerifying = false;

        if (smsReceiver != null) {
            // Unregisters the receiver and removes any pending timeout, so doTimeout cannot fire
            // against a destroyed service.
            getApplicationContext().unregisterReceiver(smsReceiver);
            smsReceiver.cancelTimeout();
            smsReceiver = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        String action = intent.getAction();

        if (ACTION_VERIFY.equals(action)) {
            startVerify();
        } else if (ACTION_CANCEL.equals(action)) {
            stopSelf();
        }

        // If the process is killed, the system restarts the service and delivers the last intent
        // again, so a verify or cancel request is carried out again.
        return Service.START_REDELIVER_INTENT;
    }

    class SmsBrReceiver extends BroadcastReceiver {
        /**
         * Created with the field initializer during onCreate, which Android runs on the main
         * thread, so the timeout runs on the main looper.
         */
        Handler handler = new Handler();
        Runnable timeoutTask = new Runnable() {
            @Override
            public void run() {
                doTimeout();
            }
        };

        /**
         * Shared by the 30-minute Handler timeout and the retriever's own TIMEOUT status: both
         * report a failed SMS and stop the service.
         */
        private void doTimeout() {
            ZKAccountManagerImpl.getInstance().notifyFailedSMSReceived();
            stopSelf();
        }

        public void cancelTimeout() {
            handler.removeCallbacks(timeoutTask);
        }


        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                // The timeout is cancelled as soon as any retrieved-SMS broadcast arrives, before
                // its status is looked at.
                cancelTimeout();
                notifyStatus(STATUS_RESPONSE_RECEIVED);

                BaseBundle extras = intent.getExtras();
                Status smsRetrieverStatus = (Status) extras.get(SmsRetriever.EXTRA_STATUS);

                // Only SUCCESS and TIMEOUT are handled; any other status code falls through with
                // no call to the account manager.
                switch (smsRetrieverStatus.getStatusCode()) {
                    case CommonStatusCodes.SUCCESS:
                        // Hand the received message to the account manager for verification
                        String message = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);

                        if (message != null) {
                            ZKAccountManagerImpl.getInstance().notifySuccessSMSReceived(message);
                        }
                        break;
                    case CommonStatusCodes.TIMEOUT:
                        doTimeout();
                        break;
                }
            }
        }

        /**
         * Armed from startVerify's success listener, once the retriever has started.
         */
        public void setTimeout() {
            handler.postDelayed(timeoutTask, PhoneNumberVerifier.MAX_TIMEOUT);
        }
    }
}
