package com.zalteria.sdk.android.internal.main.telephony.controller;

import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.KeyEvent;

import com.zalteria.sdk.android.ZKSupportAudioState;
import com.zalteria.sdk.android.internal.main.ZKConfigHelper;

/**
 * Drives the local audio of VoIP calls: the ringtone, vibration and headset button while an
 * incoming call rings, the audio mode and route (earpiece, speaker or Bluetooth) during a call,
 * the busy tone of a call that could not be set up, and the reset when the call ends.
 * <p>
 * The ringtone is the raw resource set with ZKSDKConfiguration.Call.setRingtoneResourceId, or
 * the device's default ringtone. It plays only in normal ringer mode; vibration follows the
 * system setting for ringing calls. Every resource is created when needed, so the object can be
 * reused after releaseAll.
 */
public class RingerController {

    private static final long[] VIBRATE_PATTERN = new long[]{0, 1000, 1000};
    private static final int BUSY_TONE_DURATION_MS = 3000;
    private static final int BUSY_TONE_VOLUME = 80;

    private final Context mContext;
    private final SupportAudioStateListener mListener;
    private final AudioManager mAudioManager;
    private final Vibrator mVibrator;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private MediaPlayer mRingtonePlayer;
    private MediaSession mHeadsetSession;
    private ToneGenerator mBusyToneGenerator;
    private boolean mIsRinging;
    private boolean mIsVibrating;
    private ZKSupportAudioState mAudioState = ZKSupportAudioState.PHONE;

    public RingerController(Context context, SupportAudioStateListener listener) {
        mContext = context.getApplicationContext();
        mListener = listener;
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * An incoming call arrived: ring, vibrate as the ringer mode asks, and let the headset button
     * accept the call.
     */
    public synchronized void handleIncomingCall() {
        stopRinging();
        mIsRinging = true;

        int ringerMode = mAudioManager.getRingerMode();
        if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
            startRingtone();
        }
        if (ringerMode == AudioManager.RINGER_MODE_VIBRATE
                || (ringerMode == AudioManager.RINGER_MODE_NORMAL && isVibrateWhenRinging())) {
            startVibration();
        }
        startHeadsetButtonSession();
    }

    /**
     * The call was answered: ringing stops and the call audio goes to the current route.
     */
    public synchronized void updateInCall() {
        stopRinging();
        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        applyAudioState(mAudioState);
    }

    /**
     * An outgoing call starts: call audio mode on the current route.
     */
    public synchronized void handleInitOutGoingCallAudio() {
        stopRinging();
        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        applyAudioState(mAudioState);
    }

    /**
     * Moves the call audio to the speaker, the earpiece (PHONE) or a Bluetooth headset and tells
     * the listener.
     */
    public synchronized void handleAudioState(ZKSupportAudioState audioState) {
        if (audioState == null) {
            return;
        }
        applyAudioState(audioState);
    }

    /**
     * A ringing incoming call was declined, or an outgoing call got a busy answer. Ringing stops;
     * when nothing was ringing (the outgoing case) the busy tone plays for a few seconds.
     */
    public synchronized void handleDeclineOrBusyCall() {
        boolean wasRinging = mIsRinging;
        stopRinging();
        if (!wasRinging) {
            playBusyTone();
        }
    }

    /**
     * The call is over: ringing stops and the audio goes back to normal mode on the earpiece
     * route. A busy tone that is playing is left to finish.
     */
    public synchronized void handleEndCall() {
        stopRinging();
        stopBluetoothSco();
        mAudioManager.setSpeakerphoneOn(false);
        mAudioManager.setMode(AudioManager.MODE_NORMAL);
        mAudioState = ZKSupportAudioState.PHONE;
    }

    /**
     * Frees the player, the tone generator and the media session. The controller stays usable.
     */
    public synchronized void releaseAll() {
        stopRinging();
        mMainHandler.removeCallbacksAndMessages(null);
        releaseBusyTone();
    }

    private void applyAudioState(ZKSupportAudioState audioState) {
        switch (audioState) {
            case SPEAKER:
                stopBluetoothSco();
                mAudioManager.setSpeakerphoneOn(true);
                break;
            case BLUETOOTH:
                mAudioManager.setSpeakerphoneOn(false);
                mAudioManager.startBluetoothSco();
                mAudioManager.setBluetoothScoOn(true);
                break;
            case PHONE:
            default:
                stopBluetoothSco();
                mAudioManager.setSpeakerphoneOn(false);
                break;
        }
        mAudioState = audioState;
        if (mListener != null) {
            mListener.onCurrentAudioStateUpdated(audioState);
        }
    }

    private void stopBluetoothSco() {
        if (mAudioManager.isBluetoothScoOn()) {
            mAudioManager.setBluetoothScoOn(false);
            mAudioManager.stopBluetoothSco();
        }
    }

    private void startRingtone() {
        Uri ringtoneUri = getRingtoneUri();
        if (ringtoneUri == null) {
            return;
        }
        MediaPlayer player = new MediaPlayer();
        try {
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            player.setDataSource(mContext, ringtoneUri);
            player.setLooping(true);
            player.prepare();
            player.start();
            mRingtonePlayer = player;
        } catch (Exception e) {
            // A ringtone that cannot be played leaves the call silent; vibration still runs.
            player.release();
        }
    }

    private Uri getRingtoneUri() {
        int resId = ZKConfigHelper.getInstance().getRingtoneResourceId();
        if (resId != -1) {
            return Uri.parse("android.resource://" + mContext.getPackageName() + "/" + resId);
        }
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_RINGTONE);
        return uri != null ? uri : Settings.System.DEFAULT_RINGTONE_URI;
    }

    @SuppressWarnings("deprecation")
    private boolean isVibrateWhenRinging() {
        return mAudioManager.shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER);
    }

    @SuppressWarnings("deprecation")
    private void startVibration() {
        if (mVibrator == null || !mVibrator.hasVibrator()) {
            return;
        }
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mVibrator.vibrate(VibrationEffect.createWaveform(VIBRATE_PATTERN, 0), attributes);
        } else {
            mVibrator.vibrate(VIBRATE_PATTERN, 0, attributes);
        }
        mIsVibrating = true;
    }

    /**
     * While the call rings, a press of the headset (or media play) button accepts it.
     */
    private void startHeadsetButtonSession() {
        MediaSession session = new MediaSession(mContext, "RingerController");
        session.setCallback(new MediaSession.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                KeyEvent event = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (event == null) {
                    return false;
                }
                int keyCode = event.getKeyCode();
                if (keyCode != KeyEvent.KEYCODE_HEADSETHOOK
                        && keyCode != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                        && keyCode != KeyEvent.KEYCODE_MEDIA_PLAY) {
                    return false;
                }
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    boolean ringing;
                    synchronized (RingerController.this) {
                        ringing = mIsRinging;
                    }
                    if (ringing && mListener != null) {
                        mListener.onAcceptCall();
                    }
                }
                return true;
            }
        }, mMainHandler);
        session.setPlaybackState(new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PLAY_PAUSE)
                .setState(PlaybackState.STATE_PLAYING, 0, 1f)
                .build());
        session.setActive(true);
        mHeadsetSession = session;
    }

    private void stopRinging() {
        mIsRinging = false;
        if (mRingtonePlayer != null) {
            try {
                mRingtonePlayer.stop();
            } catch (IllegalStateException ignored) {
            }
            mRingtonePlayer.release();
            mRingtonePlayer = null;
        }
        if (mIsVibrating) {
            mVibrator.cancel();
            mIsVibrating = false;
        }
        if (mHeadsetSession != null) {
            mHeadsetSession.setActive(false);
            mHeadsetSession.release();
            mHeadsetSession = null;
        }
    }

    private void playBusyTone() {
        releaseBusyTone();
        try {
            mBusyToneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, BUSY_TONE_VOLUME);
        } catch (RuntimeException e) {
            // The tone generator could not be created: no busy tone.
            return;
        }
        mBusyToneGenerator.startTone(ToneGenerator.TONE_SUP_BUSY, BUSY_TONE_DURATION_MS);
        final ToneGenerator generator = mBusyToneGenerator;
        mMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (RingerController.this) {
                    if (mBusyToneGenerator == generator) {
                        releaseBusyTone();
                    }
                }
            }
        }, BUSY_TONE_DURATION_MS);
    }

    private void releaseBusyTone() {
        if (mBusyToneGenerator != null) {
            mBusyToneGenerator.stopTone();
            mBusyToneGenerator.release();
            mBusyToneGenerator = null;
        }
    }
}
