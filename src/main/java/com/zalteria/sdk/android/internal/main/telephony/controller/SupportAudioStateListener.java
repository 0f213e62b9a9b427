package com.zalteria.sdk.android.internal.main.telephony.controller;

import com.zalteria.sdk.android.ZKSupportAudioState;

/**
 * Told by RingerController about what happens on the audio side of a call.
 */
public interface SupportAudioStateListener {

    /**
     * The user accepted the ringing call from the audio side (the headset button).
     */
    void onAcceptCall();

    /**
     * The call audio now goes to the given route.
     */
    void onCurrentAudioStateUpdated(ZKSupportAudioState audioState);
}
