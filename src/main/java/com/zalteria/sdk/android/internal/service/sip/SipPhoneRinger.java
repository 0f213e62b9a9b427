/*
 * Reaches Android ringer services through a context. The constructor fetches the vibrator service
 * once, and shouldVibrate asks the audio service on every call whether the ringer vibrate setting
 * applies.
 */
package com.zalteria.sdk.android.internal.service.sip;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.os.Vibrator;

public class SipPhoneRinger {

    Context mContext;
    Ringtone mRingtone;
    Vibrator mVibrator;

    public SipPhoneRinger(Context context){
        mContext = context;
        mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
    }


    boolean shouldVibrate() {
        AudioManager audioManager =
                (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        return audioManager.shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER);

    }


    public void startRing(){

    }
    public void stopRing(){

    }

}
