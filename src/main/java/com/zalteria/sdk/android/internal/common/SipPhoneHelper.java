/*
 * Shared constants for SIP call control, grouped as string keys for the parameters carried with
 * call events and operations, integer operation codes, and call statistics keys.
 * getOperationNameByCode turns an operation code into a readable label. isValidLineId checks a
 * line id against MAX_SIP_LINES. The class holds no state, so all members are used statically.
 */
package com.zalteria.sdk.android.internal.common;

public class SipPhoneHelper {
    /**
     * Each PARAM constant is a key name; code that puts a value and code that reads it must use
     * the same constant for the value to be found.
     */
    public static final String PARAM_CALL_ID = "callId";

    public static final String PARAM_LINE_ID = "lineId";

    public static final String PARAM_EVENT_TYPE = "eventType";

    public static final String PARAM_PHONE_NUMBER = "phoneNumber";

    public static final String PARAM_TELEPHONY_OPERATION = "telephonyOp";

    public static final String PARAM_MUTE_STATE = "muteState";

    public static final String PARAM_KEY_CHAR = "pressedKeyChar";

    public static final String PARAM_SPEAKER_STATE = "speakerState";

    public static final String PARAM_HOLD_STATE = "holdState";

    public static final String PARAM_ORIENTATION = "orientation";

    // Inner operations
    public static final int OPERATION_MAKE_CALL = 0;

    /**
     * Operation codes cover 0 to 17 with no gaps but are declared out of order. A new code must
     * not reuse an existing number and must also be added to getOperationNameByCode, or it will be
     * reported as Unknown.
     */
    public static final int OPERATION_ANSWER_CALL = 1;

    public static final int OPERATION_DECLINE_CALL = 2;

    public static final int OPERATION_END_CALL = 3;

    public static final int OPERATION_KEY_PRESSED = 4;

    public static final int OPERATION_SET_HOLD = 5;

    public static final int OPERATION_SET_MUTE = 6;

    public static final int OPERATION_SET_SPEAKER = 7;

    public static final String PARAM_VIDEO_ORIENTATION = "videoOrientation";

    /**
     * Video surface and orientation use 11 and 12, while codes 8 to 10 are declared further down,
     * so check the whole list before picking a number.
     */
    public static final int OPERATION_SET_VIDEO_CALL_SURFACE = 11;

    public static final int OPERATION_SET_VIDEO_ORIENTATION = 12;

    public static final String PARAM_CALL_IDENTIFIER = "identifier";

    public static final String PARAM_MODE = "mode";

    public static final String PARAM_WANTED_MODE = "wantedMode";

    public static final String PARAM_PREVIOUS_MODE = "previousMode";

    public static final int OPERATION_SET_MODE = 8;

    public static final String PARAM_MEDIA_STATE = "mediaState";

    public static final String PARAM_IS_VIDEO_CALL_VIDEO_ENABLE = "isVideoCallVideoEnable";

    public static final String PARAM_IS_VIDEO_CALL = "isVideoCall";

    public static final int OPERATION_SET_VIDEO_CALL_PREVIEW_SURFACE = 13;

    public static final int OPERATION_HANDLE_VIDEO_CALL = 15;

    public static final int OPERATION_HANDLE_VIDEO_SWITCH = 16;

    public static final int OPERATION_HANDLE_VIDEO_REFRESH = 17;

    public static final String PARAM_HANDLE_VIDEO_CALL = "enable_video_call";

    public static final String PARAM_HANDLE_VIDEO_SWITCH = "enable_video_switch";

    public static final String PARAM_HANDLE_PREVIEW = "enable_preview";

    public static final String PARAM_IS_VIDEO_ENABLE = "is_video_enable";

    public static final String PARAM_VIDEO_SIZE_H = "video_size_height";

    public static final String PARAM_VIDEO_SIZE_W = "video_size_width";

    /**
     * -1 lies outside the 0 to 17 range, so getOperationNameByCode maps it to Unknown through the
     * default branch.
     */
    public static final int OPERATION_UNKNOWN = -1;

    public static final int OPERATION_HANDLE_VIDEO_PREVIEW = 14;

    public static final int OPERATION_START_CALL_REC = 9;

    public static final int OPERATION_STOP_CALL_REC = 10;

    /**
     * Has one case for each of the 18 operation codes and returns a fixed label for it; any other
     * int, including OPERATION_UNKNOWN, falls to the default. Example: 8 returns SetMode, while 18
     * returns Unknown.
     */
    public static String getOperationNameByCode(int code) {
        switch (code) {
            case OPERATION_MAKE_CALL:
                return "MakeCall";
            case OPERATION_ANSWER_CALL:
                return "AnswerCall";
            case OPERATION_DECLINE_CALL:
                return "DeclineCall";
            case OPERATION_END_CALL:
                return "EndCall";
            case OPERATION_KEY_PRESSED:
                return "KeyPressed";
            case OPERATION_SET_HOLD:
                return "SetHold";
            case OPERATION_SET_MUTE:
                return "SetMute";
            case OPERATION_SET_SPEAKER:

                return "SetSpeaker";

            case OPERATION_SET_VIDEO_ORIENTATION:
                return "SetVideoOrientation";
            case OPERATION_SET_VIDEO_CALL_SURFACE:
                return "SetVideoCallSurface";
            case OPERATION_SET_MODE:
                return "SetMode";
            case OPERATION_SET_VIDEO_CALL_PREVIEW_SURFACE:
                return "SetVideoCallPreviewSurface";

            case OPERATION_HANDLE_VIDEO_CALL:
                return "HandleVideoCall";
            case OPERATION_HANDLE_VIDEO_PREVIEW:
                return "HandleVideoPreview";
            case OPERATION_START_CALL_REC:
                return "StartCallRecord";
            case OPERATION_STOP_CALL_REC:
                return "StopCallRecord";
            case OPERATION_HANDLE_VIDEO_SWITCH:
                return "HandleVideoSwitch";
            case OPERATION_HANDLE_VIDEO_REFRESH:
                return "Handle View Refresh";

            default:
                return "Unknown";
        }
    }

    /**
     * Four calls, the same number as MAX_SIP_LINES, but a separate constant, so changing one does
     * not change the other.
     */
    public static final int MAX_CALLS = 4;

    // Call Statistics Parameters
    public static final String PARAM_QOE_LINE = "qoeLine";

    public static final String PARAM_QOE_LEVEL = "qoeLevel";

    /**
     * Statistics keys are snake_case strings, unlike the camelCase event keys above, so callers
     * should use the constants rather than retype the text.
     */
    public static final String PARAM_CALL_STATISTICS_USED_MODE = "used_mode";

    public static final String PARAM_CALL_STATISTICS_WANTED_MODE = "wanted_mode";

    public static final String PARAM_CALL_STATISTICS_CONNECT_DURATION = "connect_duration";

    public static final String PARAM_CALL_STATISTICS_TOTAL_DURATION = "total_duration";

    public static final String PARAM_CALL_STATISTICS_BYTES = "bytes";

    public static final String PARAM_CALL_STATISTICS_PACKETS = "packets";

    public static final String PARAM_CALL_STATISTICS_RTT = "rtt";

    public static final String PARAM_CALL_STATISTICS_JITTER = "jitter";

    public static final String PARAM_CALL_STATISTICS_LOSS = "loss";

    public static final String PARAM_CURRENT_MODE = "currentMode";

    public static final String PARAM_IS_USER_NOT_REGISTERED = "isUserNotReg";

    public static final String PARAM_IS_USER_NOT_ANSWER = "isUserNotAnswer";

    public static final String PARAM_IS_USER_DECLINE = "isUserDecline";

    public static final String PARAM_CUSTOM_HEADERS = "custom_headers"; // extra headers

    public static final String PARAM_IS_PSTN_CALL = "isPstnCall";

    public static final String PARAM_IS_USER_LOGGED_OFF = "isUserLoggedOff";

    public static final String PARAM_AUDIO_STATE = "localAudioState";

    public static final String PARAM_IS_UUID_CALL = "isUUIDCall";

    public static final String PARAM_CUSTOM_CALL_EVENT = "customCallEvent";

    /**
     * -1 marks that no line is assigned; isValidLineId rejects it because valid ids start at 0.
     */
    public static final int INVALID_SIP_LINE_ID = -1;

    public static final int MAX_SIP_LINES = 4;

    /**
     * Accepts ids from 0 through MAX_SIP_LINES - 1; with four lines, 0 and 3 pass, while -1 and 4
     * fail.
     */
    public static boolean isValidLineId(int id) {
        return id >= 0 && id < MAX_SIP_LINES;
    }

}
