package com.belbelio.android.util;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.belbelio.android.R;
import com.jaltebex.VykeApplication;

/**
 * Short tones for messages sent and received while a conversation is open. The app's message
 * tone (the one its notifications use) plays only when the ringer is in normal mode.
 */
public class ZalteriaRingtoneManager {

    private static ZalteriaRingtoneManager sInstance;

    private final Context mContext;
    private final AudioManager mAudioManager;

    private ZalteriaRingtoneManager(Context context) {
        mContext = context;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static synchronized ZalteriaRingtoneManager getInstance() {
        if (sInstance == null) {
            sInstance = new ZalteriaRingtoneManager(VykeApplication.getApplication());
        }
        return sInstance;
    }

    public void playIncomingMsgRingtone() {
        playMessageTone();
    }

    public void playOutGoingMsgRingtone() {
        playMessageTone();
    }

    /**
     * Each tone gets its own player, released when it completes.
     */
    private void playMessageTone() {
        if (mAudioManager == null || mAudioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            return;
        }
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        MediaPlayer player = MediaPlayer.create(mContext, R.raw.appshine, attributes,
                mAudioManager.generateAudioSessionId());
        if (player == null) {
            return;
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        player.start();
    }
}
