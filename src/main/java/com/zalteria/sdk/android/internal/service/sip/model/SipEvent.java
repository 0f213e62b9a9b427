package com.zalteria.sdk.android.internal.service.sip.model;

/**
 * Smaller set than SipEventAgent.SipEventType, with no video, mode or app start and stop events.
 */
public enum SipEvent {

    /**
     * List of events SIP engine can trigger
     */
    CALL_STATE,
    ACCOUNT_STATE,
    CALL_DTMF,
    CONF_EVENT,
    MESSAGE_RECEIVED,
    ERR_EXCEPTION,
    CALL_STATISTICS,
    CODEC_PRIO,
    AUDIO_MUTE,
    AUDIO_LEVEL,
    ERR_COMMAND_FAILED,
    ERR_BAD_COMMAND;
}
