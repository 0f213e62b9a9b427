/*
 * Runs as a sticky Android service that keeps a SIP calling stack and an XMPP messaging connection
 * alive for a logged-in user. Intents reach onStartCommand, and executeCommand routes them by a
 * string extra to small helpers that start or stop SIP, XMPP, the watchdog and foreground mode.
 * Most of these helpers do nothing when no user is logged in. onCreate registers network,
 * device-idle, telephony, IM and SIP account listeners, and onDestroy removes them. During a call
 * the service goes to the foreground and holds CPU and proximity wake locks; in the background,
 * with no call, IM down and SIP unregistered or unset, it stops itself.
 */
package com.zalteria.sdk.android.internal.service;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import com.zalteria.sdk.android.ZKIMManager;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.call.ZKSipProcessHandler;
import com.zalteria.sdk.android.internal.common.NetworkUtility;
import com.zalteria.sdk.android.internal.common.PermissionHelper;
import com.zalteria.sdk.android.internal.common.ServiceCommander;
import com.zalteria.sdk.android.internal.common.SettingsManager;
import com.zalteria.sdk.android.internal.common.ZKLog;
import com.zalteria.sdk.android.internal.im.IMConnectionChangesNotifier;
import com.zalteria.sdk.android.internal.im.ZKIMProcessHandler;
import com.zalteria.sdk.android.internal.main.InnerZalteriaSDK;
import com.zalteria.sdk.android.internal.main.JNIBridge;
import com.zalteria.sdk.android.internal.main.WatchDogUtility;
import com.zalteria.sdk.android.internal.main.ZKConfigHelper;
import com.zalteria.sdk.android.internal.main.ZKIMManagerImpl;
import com.zalteria.sdk.android.internal.main.ZKProfileManagerImpl;
import com.zalteria.sdk.android.internal.main.contacts.ContactImageUtils;
import com.zalteria.sdk.android.internal.service.sip.SipConnectionChangeNotifier;
import com.zalteria.sdk.android.internal.service.sip.SipPhoneController;
import com.zalteria.sdk.android.internal.service.sip.ZKSipManager;
import com.zalteria.sdk.android.internal.service.sip.model.SipAccountState;

/**
 * Besides being the service, it receives audio focus changes, sensor readings and call start, end
 * and active-state callbacks from the SIP process handler, which it registers with in onCreate.
 */
public class ZalteriaService extends Service
        implements AudioManager.OnAudioFocusChangeListener, SensorEventListener,
        SipPhoneController.CallActiveStateListener {


    /**
     * Log tag, for example "[SIP] -ZalteriaService".
     */
    protected static final String TAG = "[SIP] -" + ZalteriaService.class.getSimpleName();

    private static final boolean DBG = false;

    public static final String ACTION_WATCH_DOG = "com.zalteria.sdk.android.service.WATCHDOG";
    /**
     * Static, so it reflects the current instance: set at the start of onCreate and cleared near
     * the end of onDestroy.
     */
    private static boolean isServiceRunning = false;

    /**
     * One-shot request read by onCreate; startForegroundService resets it to false before doing
     * anything else, so it never triggers a second time.
     */
    public static boolean canStartForegroundService = false;

    /**
     * Becomes true only after startForeground returns without throwing; the stop-foreground
     * command and onCallEnded clear it.
     */
    public static boolean isForegroundServiceStarted = false;
    private static final int PROXIMITY_SCREEN_OFF_WAKE_LOCK = PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK;
    /**
     * The package name is appended, giving a tag such as "zalteria:" plus the app id.
     */
    private final static String CPU_WAKELOCK_TAG = "zalteria:";

    /**
     * At most one of these two listeners is set, chosen by API level; null means nothing is
     * registered, which makes repeated start and stop calls harmless.
     */
    private PhoneStateListener mGsmPhoneStateListener;
    private CustomTelephonyCallback mAndroidSGsmPhoneStateListener;

    private BatteryPowerListener mBatteryPowerListener;
    /**
     * Last reported IM and SIP states, starting as disconnected and none; checkAndShutDown reads
     * both.
     */
    private boolean isIMConnected = false;
    private SipAccountState sipAccountState = SipAccountState.REG_STATE_NONE;
    private boolean hasAudioFocus;
    /**
     * Pairs onCallInitiated with onCallEnded so duplicate callbacks neither set up the call twice
     * nor tear it down twice.
     */
    private boolean isConfigured;
    /**
     * Created lazily on the first call and reused for later calls.
     */
    private PowerManager.WakeLock cpuWakelock;
    private IMConnectionListener imConnectionListener;
    private SipAccountStateListener sipAccountStateListener;
    private ServiceNetworkMonitor mNetworkMonitor;
    /**
     * Bound to the main looper; onDestroy removes xmppReconnectRunnable from it.
     */
    private Handler xmppStartHandler;
    private boolean isXmppStartWaiting = false;
    /**
     * Both callbacks ignore changes while no user is logged in. On connect the native layer is
     * told first, then failed contact-image, profile and group-chat uploads are retried.
     */
    private final ServiceNetworkMonitor.NetworkConnectivityListener mNetworkStateListener = new ServiceNetworkMonitor.NetworkConnectivityListener() {
        @Override
        public void onNetworkConnected(NetworkInfo aiNetworkInfo) {
            if (!SettingsManager.getInstance().hasUserLoggedIn()) {
                return;
            }

            JNIBridge.getBridge().changeNetworkState(true);

            ContactImageUtils.getInstance().retryAllFailedOperation();
            ZKProfileManagerImpl.getInstance().retryAllFailedProfileUpload();
            ZKIMManagerImpl.retryAllFailedGroupChatUpload();
        }

        @Override
        public void onNetworkDisconnected() {
            if (!SettingsManager.getInstance().hasUserLoggedIn()) {
                return;
            }

            JNIBridge.getBridge().changeNetworkState(false);
        }
    };

    /**
     * Registered in onCreate and unregistered in onDestroy; stores the new IM state and then
     * re-evaluates shutdown.
     */
    private class IMConnectionListener implements ZKIMManager.OnIMConnectionChangedListener {

        @Override
        public void onIMConnectionChanged(boolean isConnected) {
            isIMConnected = isConnected;
            ZalteriaService.this.checkAndShutDown();
        }
    }

    /**
     * Same pattern as the IM listener, for the SIP account registration state.
     */
    private class SipAccountStateListener implements ZKSipManager.AccountStateListener {

        @Override
        public void onAccountStateChanged(SipAccountState state) {
            sipAccountState = state;
            ZalteriaService.this.checkAndShutDown();
        }
    }

    /**
     * Stops the service only in the background with no call, IM disconnected, and SIP in
     * REG_STATE_UNREGISTERED or REG_STATE_NONE. Example: app backgrounded, IM drops, SIP
     * unregistered gives stopSelf; any other SIP state keeps the service running.
     */
    private void checkAndShutDown() {
        if (InnerZalteriaSDK.isAppInForeground()) {
            return;
        }
        if (ZKSipProcessHandler.getInstance().isInCall()) {
            return;
        }

        if (!isIMConnected
                && (sipAccountState == SipAccountState.REG_STATE_UNREGISTERED || sipAccountState == SipAccountState.REG_STATE_NONE)) {
            stopSelf();
        }
    }


    /**
     * Called on a worker thread by the xmppPing command; starts the IM service when there is no
     * connection and otherwise wakes the existing one.
     */
    private void connectXMPPServer() {
        if (!SettingsManager.getInstance().hasUserLoggedIn()) {
            return;
        }

        if (!ZKIMManagerImpl.getInstance().hasIMConnection()) {
            ZKIMProcessHandler.getInstance().startIMService();
        } else {
            ZKIMProcessHandler.getInstance().wakeup();
        }
    }

    /**
     * Used by the start-work-foreground command and onCallInitiated; XMPP is initialized and fired
     * before foreground mode is entered.
     */
    private void doForeGroundService() {
        if (!SettingsManager.getInstance().hasUserLoggedIn()) {
            return;
        }

        ZKIMProcessHandler.getInstance().initXMPP();
        ZKIMProcessHandler.getInstance().fireIfNeeded();
        startForegroundService();
    }

    /**
     * Does not enter the foreground itself; it only fires IM and starts the SIP stack.
     */
    private void doWhenShouldInFG() {
        if (!SettingsManager.getInstance().hasUserLoggedIn()) {
            return;
        }

        ZKIMProcessHandler.getInstance().fireIfNeeded();
        ZKSipProcessHandler.getInstance().startSipStack();
    }

    /**
     * With a user logged in it pings both stacks; otherwise it stops the watchdog and then kills
     * the service, so a logged-out user is not kept running.
     */
    private void doWhenWatchDogTrigger() {
        if (SettingsManager.getInstance().hasUserLoggedIn()) {
            ZKIMProcessHandler.getInstance().sendPing();
            ZKSipProcessHandler.getInstance().sendPing();
        } else {
            WatchDogUtility.stopWatchDogForPlingmService(this);
            ServiceCommander.killService(this);
        }
    }

    private void doStartSip() {
        if (!SettingsManager.getInstance().hasUserLoggedIn()) {
            return;
        }

        // Clears the logout-in-progress flag before starting SIP.
        ZKIMManagerImpl.getInstance().updateLogOutProcessing(false);
        ZKSipProcessHandler.getInstance().startSipStack();
    }

    /**
     * The watchdog action is matched by intent action before the paramCommand extra is read; a
     * missing or unknown command does nothing.
     */
    private void executeCommand(Intent intent, int flags, int startId) {

        if (ACTION_WATCH_DOG.equals(intent.getAction())) {
            doWhenWatchDogTrigger();
            return;
        }

        boolean isLoggedIn = SettingsManager.getInstance().hasUserLoggedIn();
        String command = intent.getStringExtra("paramCommand");

        // Only for a logged-in user: starts GSM call monitoring (a no-op when already registered),
        // fires IM and passes the whole intent to the SIP handler.
        if ("cmdTelephonyOp".equals(command)) {
            if (isLoggedIn) {
                startMonitoringGSMPhoneState();
                ZKIMProcessHandler.getInstance().fireIfNeeded();
                ZKSipProcessHandler.getInstance().handleSipCommand(intent);
            }

        } else if ("cmdStartSip".equals(command)) {
            doStartSip();
            WatchDogUtility.startWatchDogForService(this);
        } else if ("cmdLogin".equals(command)) {
            doStartSip();
            WatchDogUtility.startWatchDogForService(this);
            startXMPP();
        } else if ("cmdStopSip".equals(command)) {

            // Stopping SIP is refused while the app is in the foreground.
            if (InnerZalteriaSDK.isAppInForeground()) {
                return;
            }

            ZKSipProcessHandler.getInstance().stopSip();

            WatchDogUtility.stopWatchDogForPlingmService(this);
        } else if ("cmdStartService".equals(command)) {
            startXMPPConnection();
        } else if ("cmdStartForeGroundService".equals(command)) {
            doWhenShouldInFG();
        } else if ("cmdStartWorkForeGroundService".equals(command)) {
            doForeGroundService();
        } else if ("cmdStopWorkForeGroundService".equals(command)) {

            // With foreground active it removes the notification and clears the flag even if
            // stopping throws; otherwise it checks whether the service can stop itself.
            if (isForegroundServiceStarted) {
                try {
                    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                isForegroundServiceStarted = false;
            } else {
                checkAndShutDown();
            }

        } else if ("xmppPing".equals(command)) {
            // Connection work runs on a new thread because onStartCommand is called on the main
            // thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    connectXMPPServer();
                }
            }).start();
        } else if ("cmdStopService".equals(command)) {

            // Refused during a call; it stops both stacks but does not stop the service.
            if (ZKSipProcessHandler.getInstance().isInCall()) {
                return;
            }

            ZKIMProcessHandler.getInstance().stopXMPP();
            ZKSipProcessHandler.getInstance().stopSip();
        } else if ("cmdStartSimplyOp".equals(command)) {
        }
    }

    public static boolean isServiceRunning() {
        return isServiceRunning;
    }

    /**
     * API 31 and later use TelephonyCallback, older versions PhoneStateListener with LISTEN_NONE;
     * clearing the field lets a later start register again.
     */
    private void stopMonitoringGSMPhoneState() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (mAndroidSGsmPhoneStateListener == null) {
                return;
            }

            telephonyManager.unregisterTelephonyCallback(mAndroidSGsmPhoneStateListener);
            mAndroidSGsmPhoneStateListener = null;
        } else {
            if (mGsmPhoneStateListener == null) {
                return;
            }

            telephonyManager.listen(mGsmPhoneStateListener, PhoneStateListener.LISTEN_NONE);
            mGsmPhoneStateListener = null;
        }
    }

    /**
     * Returns early when a listener is already registered. On API 31 and later it also requires
     * the read-phone-state permission, and callbacks run on the main executor. Exceptions are
     * swallowed, and the field is set only after registration succeeds.
     */
    private void startMonitoringGSMPhoneState() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return;
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (mAndroidSGsmPhoneStateListener != null) {
                    return;
                }

                if (!PermissionHelper.hasReadPhoneStatePermission(ZalteriaSDK.getApplicationContext())) {
                    return;
                }
                CustomTelephonyCallback phoneStateListener = new CustomTelephonyCallback();
                telephonyManager.registerTelephonyCallback(ZalteriaSDK.getApplicationContext().getMainExecutor(), phoneStateListener);
                mAndroidSGsmPhoneStateListener = phoneStateListener;

            } else {
                if (mGsmPhoneStateListener != null) {
                    return;
                }

                PhoneStateListener phoneStateListener = new PhoneStateListener() {
                    @Override
                    public void onCallStateChanged(int state, String incomingNumber) {
                        ZKSipProcessHandler.getInstance().handleGSMPhoneStateChange(state);
                    }
                };

                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                mGsmPhoneStateListener = phoneStateListener;
            }
        } catch (Exception ex) {

        }
    }

    private void startForegroundService() {
        // Cleared first, so below API 26 or on failure onCreate will not retry.
        canStartForegroundService = false;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) ZalteriaSDK.getApplicationContext().getSystemService(NOTIFICATION_SERVICE);

        // The configured value is used as the notification channel id.
        String channelName = ZKConfigHelper.getInstance().getBackgroundSyncChannelId();

        NotificationChannelHelper.createForegroundChannel(notificationManager, channelName);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelName)
                .setContentTitle(ZKConfigHelper.getInstance().getBackgroundSyncNotificationTitle())
                .setContentText("Ongoing call...")
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setOnlyAlertOnce(true)
                .setAutoCancel(false)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setOngoing(true);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Fixed id 100000, so repeated calls replace one notification. API 29 declares the
                // phone-call type, and API 30 and later add the microphone type.
                startForeground(100000, builder.build(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE | ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL : ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
            } else {
                startForeground(100000, builder.build());
            }

            // Reached only when startForeground did not throw.
            isForegroundServiceStarted = true;
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Puts audio into communication mode when a call becomes active; the mode is left unchanged
     * when the call becomes inactive.
     */
    @Override
    public void onActiveCallUpdated(boolean isInCall) {
        ZKLog.d(TAG, "onActiveCallUpdated() called with: isInCall = [" + isInCall + "]");

        if (isInCall) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Only a full AUDIOFOCUS_GAIN counts; transient gains and every loss set it to false.
        hasAudioFocus = focusChange == AudioManager.AUDIOFOCUS_GAIN;
    }


    /**
     * Undoes onCallInitiated: sensor listener, proximity lock and CPU lock, then swaps the call
     * watchdog for the regular one, then leaves the foreground.
     */
    @Override
    public void onCallEnded() {
        if (!isConfigured) {
            return;
        }

        isConfigured = false;
        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null) {
            sensorManager.unregisterListener(this);
        }
        if (proximityWakelock != null && proximityWakelock.isHeld()) {
            proximityWakelock.release();
        }

        if (cpuWakelock != null && cpuWakelock.isHeld()) {
            cpuWakelock.release();
        }
        WatchDogUtility.stopWatchDogForPlingmService(this);
        WatchDogUtility.startWatchDogForService(this);

        if (isForegroundServiceStarted) {
            stopForeground(true);
            isForegroundServiceStarted = false;
        }
    }

    /**
     * Enters the foreground before marking the call configured and taking wake locks, so the
     * service is promoted before proximity handling starts.
     */
    @Override
    public void onCallInitiated() {
        if (isConfigured) {
            return;
        }

        doForeGroundService();

        isConfigured = true;

        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        try {
            if (cpuWakelock == null) {
                cpuWakelock =
                        ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                                CPU_WAKELOCK_TAG + getPackageName());

            }
            if (!cpuWakelock.isHeld()) {
                cpuWakelock.acquire();
            }
            // The proximity lock is taken only on devices with a proximity sensor. It is acquired
            // at once, and the listener then drives acquire and release.
            if (proximitySensor != null) {
                proximityWakelock = ((PowerManager) getSystemService(POWER_SERVICE))
                        .newWakeLock(PROXIMITY_SCREEN_OFF_WAKE_LOCK, CPU_WAKELOCK_TAG + getPackageName());

                proximityWakelock.acquire();
                sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Throwable e) {
            ZKLog.e(TAG, "Error initializing proximity sensor", e);
        }

        // Replaces the regular watchdog with the call watchdog for the call's duration.
        WatchDogUtility.stopWatchDogForPlingmService(this);
        WatchDogUtility.startWatchDogForCallService(this);
    }

    /**
     * Order: network monitoring, SIP and XMPP init, telephony monitoring, a device-idle receiver
     * on API 23 and later, IM and SIP state listeners, the call-state listener, then foreground
     * mode if requested.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        isServiceRunning = true;
        xmppStartHandler = new Handler(Looper.getMainLooper());
        mNetworkMonitor = ServiceNetworkMonitor.getInstance(this);
        mNetworkMonitor.startMonitoring();
        mNetworkMonitor.registerNetworkListener(mNetworkStateListener);

        ZKSipProcessHandler.getInstance().initSip();
        ZKIMProcessHandler.getInstance().initXMPP();

        startMonitoringGSMPhoneState();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mBatteryPowerListener =  new BatteryPowerListener();
            registerReceiver(mBatteryPowerListener ,
                    new IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
        }

        imConnectionListener = new IMConnectionListener();
        IMConnectionChangesNotifier.getInstance().register(imConnectionListener);

        sipAccountStateListener = new SipAccountStateListener();
        SipConnectionChangeNotifier.getInstance().register(sipAccountStateListener);

        ZKSipProcessHandler.getInstance().registerCallActiveStateListener(this);
        if (canStartForegroundService) {
            startForegroundService();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Both stacks are stopped before the listeners that observe them are removed.
        ZKIMProcessHandler.getInstance().stopXMPP();
        ZKSipProcessHandler.getInstance().stopSip();
        stopMonitoringGSMPhoneState();

        WatchDogUtility.stopWatchDogForPlingmService(this);
        WatchDogUtility.stopAlarmToDisconnectXMPP(this);

        if (mNetworkMonitor != null) {
            mNetworkMonitor.stopMonitoring();
            mNetworkMonitor = null;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (mBatteryPowerListener != null) {
                unregisterReceiver(mBatteryPowerListener);
            }
        }

        if (imConnectionListener != null) {
            IMConnectionChangesNotifier.getInstance().unregister(imConnectionListener);
        }

        if (sipAccountStateListener != null) {
            SipConnectionChangeNotifier.getInstance().unregister(sipAccountStateListener);
        }

        isServiceRunning = false;
        // Drops any pending reconnect run so it cannot fire after destruction.
        xmppStartHandler.removeCallbacks(xmppReconnectRunnable);
        ZKSipProcessHandler.getInstance().unRegisterCallActiveStateListener(this);
    }

    /**
     * Last proximity state; only a change triggers wake-lock work.
     */
    private boolean isProximityNear;
    private PowerManager.WakeLock proximityWakelock;

    @SuppressLint("NewApi")
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Ignored while the speakerphone is on, so the screen stays on for hands-free calls.
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (am.isSpeakerphoneOn()) {
                return;
            }
            // Near means a reading below the smaller of the sensor's maximum range and 3. Example:
            // with range 5 the threshold is 3, so 0 is near and 5 is far; with range 1 the
            // threshold is 1, so 0 is near and 1 is far.
            boolean newIsNear = event.values[0] < Math.min(event.sensor.getMaximumRange(), 3);
            if (newIsNear != isProximityNear) {
                isProximityNear = newIsNear;
                try {
                    if (isProximityNear) {
                        if (!proximityWakelock.isHeld()) {
                            proximityWakelock.acquire();
                        }
                    } else {
                        // The release waits until the object moves away before the screen turns
                        // back on; failures are ignored.
                        proximityWakelock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);
                    }
                } catch (Throwable ignored) {
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // When the system restarts a sticky service it may pass a null intent, which is skipped
        // here.
        if (intent != null) {
            executeCommand(intent, flags, startId);
        }

        return START_STICKY;
    }

    /**
     * Binding is not supported; clients drive the service only through start intents.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Initializes XMPP without firing a connection.
     */
    private void startXMPP() {
        if (!SettingsManager.getInstance().hasUserLoggedIn()) {
            return;
        }
        ZKIMProcessHandler.getInstance().initXMPP();

    }

    /**
     * Fires the XMPP connection without initializing it first.
     */
    private void startXMPPConnection() {

        if (!SettingsManager.getInstance().hasUserLoggedIn()) {
            return;
        }
        ZKIMProcessHandler.getInstance().fireIfNeeded();
    }

    private void configureDeviceForCall() {
    }

    /**
     * Clears the waiting flag, then initializes and fires XMPP only when a user is logged in and
     * the network is connected.
     */
    private final Runnable xmppReconnectRunnable = new Runnable() {
        @Override
        public void run() {
            isXmppStartWaiting = false;
            if (SettingsManager.getInstance().hasUserLoggedIn() && NetworkUtility.isNetworkConnected()) {
                ZKIMProcessHandler.getInstance().initXMPP();
                ZKIMProcessHandler.getInstance().fireIfNeeded();
            }
        }
    };


    /**
     * Static, so it holds no service reference; when the device enters idle mode it stops the IM
     * service, and leaving idle does nothing here.
     */
    private static class BatteryPowerListener extends BroadcastReceiver {
        @RequiresApi(api = Build.VERSION_CODES.M)
        @Override
        public void onReceive(Context context, Intent intent) {
            PowerManager powerManager = ((PowerManager) context.getSystemService(POWER_SERVICE));
            if (powerManager != null && powerManager.isDeviceIdleMode()) {
                ZKIMManagerImpl.getInstance().stopIMService(true);
            }
        }
    }

    /**
     * The API 31 and later counterpart of the legacy listener; it forwards each call state to the
     * same SIP handler method.
     */
    @RequiresApi(api = Build.VERSION_CODES.S)
    class CustomTelephonyCallback extends TelephonyCallback implements TelephonyCallback.CallStateListener {
        @Override
        public void onCallStateChanged(int state) {
            ZKSipProcessHandler.getInstance().handleGSMPhoneStateChange(state);
        }
    }
}
