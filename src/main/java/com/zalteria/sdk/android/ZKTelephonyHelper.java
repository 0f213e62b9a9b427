package com.zalteria.sdk.android;

import android.content.Intent;

import com.zalteria.sdk.android.internal.main.ZKTelephonyImpl;

import java.util.ArrayList;

/**
 * Helps you to get information from UI event.
 * */
public class ZKTelephonyHelper {

    /**
     * This is a static method to get caller ID for telephony UI event.
     * @param broadcastEventIntent
     * The broadcastEventIntent parameter must be one of the telephony events broadcasted from SDK through the TelephonyReceiver.
     * @return The method returns the call ID or empty as string.
     */
    public static String getCallerId(Intent broadcastEventIntent)
    {
	// A null intent and an intent without "callId" both yield an empty string.
	if(broadcastEventIntent == null) {
	    return "";
	}
	if(broadcastEventIntent.hasExtra("callId"))
	{
		return broadcastEventIntent.getStringExtra("callId");
	}
	return "";
    }


    /**
     * This is a static method to get event type for telephony UI event.
     * @param broadcastEventIntent
     * The broadcastEventIntent parameter must be one of the telephony events broadcasted from SDK through the TelephonyReceiver.
     * @return The method returns an enum representing the type of the event or alternatively TelephonyEventType.Unknown.
     */
    public static ZKTelephony.TelephonyEventType getEventType(Intent broadcastEventIntent)
    {
        // A null intent, a missing "eventType" and a null "eventType" all give Unknown, so a
        // caller cannot tell these cases apart.
        if(broadcastEventIntent == null) {
            return ZKTelephony.TelephonyEventType.Unknown;
        }
        ZKTelephony.TelephonyEventType eventType = broadcastEventIntent.getParcelableExtra("eventType");
        if(eventType == null) {
            return ZKTelephony.TelephonyEventType.Unknown;
        } else {
            return eventType;
        }
    }

    /**
     * This is a static method to get custom events for telephony UI event.
     * @param broadcastEventIntent
     * The broadcastEventIntent parameter must be one of the telephony events broadcasted from SDK through the TelephonyReceiver.
     * @return The method returns an ArrayList containing all the string representation of the events or alternatively empty list.
     */
    public static ArrayList<String> getCustomEvents(Intent broadcastEventIntent)
    {
	// Always returns a new mutable list. It is empty when the intent is null or lacks
	// "customCallEvent", and the caller may change it without touching the intent.
	ArrayList<String> events = new ArrayList<String>();
	if(broadcastEventIntent == null) {
	    return events;
	}

	if(broadcastEventIntent.hasExtra("customCallEvent"))
	{
	    if(broadcastEventIntent.hasExtra("customCallEvent"))
	    {
		// addAll copies the element references, so later changes to the list held in the intent do
		// not show up in the returned list.
		events.addAll(broadcastEventIntent.getStringArrayListExtra("customCallEvent"));
	    }
	}
	return events;
    }

	/**
	 * This method returns the connected duration of the call.
	 * @param broadcastEventIntent
	 * The broadcastEventIntent parameter must be one of the telephony events broadcasted from SDK through the TelephonyReceiver.
	 * @return returns the connected time(call is connected and audio is established) in seconds or 0 if the call is not yet connected.
	 */
	public static String getCallConnectedDuration(Intent broadcastEventIntent) {

		// There are three outcomes: an empty string for a null intent, "0" when "connect_duration"
		// is absent, and otherwise the stored string. Callers that parse the result as a number
		// must handle the empty string.
		if(broadcastEventIntent == null) {
			return "";
		}
		if (broadcastEventIntent.hasExtra("connect_duration")) {
			return broadcastEventIntent.getStringExtra("connect_duration");
		} else {
			return "0";
		}

	}

    /**
     * This method is used to get call total duration.
     * @param broadcastEventIntent
     * The broadcastEventIntent parameter must be one of the telephony events broadcasted from SDK through the TelephonyReceiver.
     */
	public static String getCallTotalDuration(Intent broadcastEventIntent) {

		// Same rule as getCallConnectedDuration: an empty string for a null intent and "0" for a
		// missing "total_duration".
		if(broadcastEventIntent == null) {
			return "";
		}
		if (broadcastEventIntent.hasExtra("total_duration")) {
			return broadcastEventIntent.getStringExtra("total_duration");
		} else {
			return "0";
		}

	}

    /**
     * This is a static method to get uiEvent media state
     * @param broadcastEventIntent
     * The broadcastEventIntent parameter must be one of the telephony events broadcasted from SDK through the TelephonyReceiver.
     * @return The method returns an enum representing the type of the media state or alternatively MediaState.Unknown.
     */
	public static ZKTelephony.MediaState getMediaState(Intent broadcastEventIntent) {
		if(broadcastEventIntent == null) {
		    return ZKTelephony.MediaState.UNKNOWN;
		}
		// A missing or null "mediaState" falls back to UNKNOWN, the same as a null intent.
		ZKTelephony.MediaState mediaState = broadcastEventIntent.getParcelableExtra("mediaState");
		if(mediaState == null) {
		    return ZKTelephony.MediaState.UNKNOWN;
		} else {
		    return mediaState;
		}
	}

	/**
	 * This is a static method to get the orientation of the device when event happened.
	 * @param broadcastEventIntent
	 * The broadcastEventIntent parameter must be one of the telephony events broadcasted from SDK through the TelephonyReceiver.
	 * @return The method returns an integer indicating the orientation of the phone in degree. 0 means portrait mode.
	 */
	public static int getOrientation(Intent broadcastEventIntent) {
		if(broadcastEventIntent == null) {
			return 0;
		}
		// An absent "orientation" reads as 0, which cannot be told apart from a real portrait
		// value.
		return broadcastEventIntent.getIntExtra("orientation", 0);

	}

	/**
	 * This is a static method to get the quality of experience level for telephony.
	 * @param broadcastEventIntent
	 * The broadcastEventIntent parameter must be one of the telephony events broadcasted from SDK through the TelephonyReceiver.
	 * @return the QoE level of this call
	 */
	public static ZKTelephony.QualityOfExperience getQoELevel(Intent broadcastEventIntent) {
		if(broadcastEventIntent == null) {
		    return ZKTelephony.QualityOfExperience.UNKNOWN;
		}
		    // The level arrives as a string extra and is parsed to an int here.
		    String qoeLevel = broadcastEventIntent.getStringExtra("qoeLevel");
		    if(qoeLevel == null) {
			return ZKTelephony.QualityOfExperience.UNKNOWN;
		    }
		    int fetchedQoeLevelId = Integer.parseInt(qoeLevel);
		    // The ids sit one below the enum ordinals: "0" is RED (ordinal 1), "1" is ORANGE and
		    // "2" is GREEN. Any other number, for example "3" or "-1", gives UNKNOWN.
		    switch (fetchedQoeLevelId) {
			case 0: {
			    return ZKTelephony.QualityOfExperience.RED;
			}
			case 1: {
			    return ZKTelephony.QualityOfExperience.ORANGE;
			}
			case 2: {
			    return ZKTelephony.QualityOfExperience.GREEN;
			}
			default:
			    break;
		    }
		return ZKTelephony.QualityOfExperience.UNKNOWN;
	}

	/**
	 * This is a static method to get the video call width
	 * @param broadcastEventIntent
	 * The broadcastEventIntent parameter must be one of the telephony events broadcasted from SDK through the TelephonyReceiver.
	 * @return the current video width.
	 */
	public static int getVideoWidth(Intent broadcastEventIntent) {
		if(broadcastEventIntent == null) {
		    return 0;
		}
		// Gives 0 when the extra is absent, so 0 means no width was supplied.
		return broadcastEventIntent.getIntExtra("video_size_width", 0);
	}


	/**
	 * This is a static method to get getVideoHeight
	 * @param broadcastEventIntent
	 * The broadcastEventIntent parameter must be one of the telephony events broadcasted from SDK through the TelephonyReceiver.
	 * @return the current video height.
	 */
	public static int getVideoHeight(Intent broadcastEventIntent) {
		if(broadcastEventIntent == null) {
		    return 0;
		}
		// Gives 0 when the extra is absent, the same as for the width.
		return broadcastEventIntent.getIntExtra("video_size_height", 0);
	}



    /**
     * This is a static method to get isVideoEnable
     * @param broadcastEventIntent
     * The broadcastEventIntent parameter must be one of the telephony events broadcasted from SDK through the TelephonyReceiver.
     * @return true if the video call is enabled.
     */
	public static boolean isVideoEnable(Intent broadcastEventIntent) {
		if(broadcastEventIntent == null) {
		    return false;
		}
		// This is not a pure getter. When "is_video_enable" is true, the size extras are pushed
		// into the ZKTelephonyImpl instance as a side effect.
		boolean isVideoEnable = broadcastEventIntent.getBooleanExtra("is_video_enable", false);
		if (isVideoEnable) {
		    int width = ZKTelephonyHelper.getVideoWidth(broadcastEventIntent);
		    int height = ZKTelephonyHelper.getVideoHeight(broadcastEventIntent);
		    // Missing size extras arrive here as 0 by 0 and are still pushed.
		    ZKTelephonyImpl.getInstance().setVideoSize(width, height);
		}
		return isVideoEnable;
	}

	/**
	 * This method is to check if user is not notified about the call.
	 * @param broadcastEventIntent
	 * The broadcastEventIntent parameter must be one of the telephony events broadcasted from SDK through the TelephonyReceiver.
	 * @return true if call failed is because user is not online.
	 */
	public static boolean isUserNotRegistered(Intent broadcastEventIntent) {
		// Each of the four reason flags defaults to false for a null intent or a missing key. A
		// false result therefore does not prove any other reason.
		if(broadcastEventIntent == null) {
		    return false;
		}
		return broadcastEventIntent.getBooleanExtra("isUserNotReg", false);
	}

	/**
	 * This method is to check user is logged off when the call is tryed.
	 * @param broadcastEventIntent
	 * The broadcastEventIntent parameter must be one of the telephony events broadcasted from SDK through the TelephonyReceiver.
	 * @return true if call failed because user is logged off and user get notification.
	 */
	public static boolean isUserLoggedOff(Intent broadcastEventIntent) {
		if(broadcastEventIntent == null) {
		    return false;
		}
		return broadcastEventIntent.getBooleanExtra("isUserLoggedOff", false);
	}

	/**
	 * This method is to get def decline call reason.
	 * @param broadcastEventIntent
	 * The broadcastEventIntent parameter must be one of the telephony events broadcasted from SDK through the TelephonyReceiver.
	 * @return true if the user decline this call.
	 */
	public static boolean isUserDeclinedCall(Intent broadcastEventIntent) {
		if(broadcastEventIntent == null) {
		    return false;
		}
		return broadcastEventIntent.getBooleanExtra("isUserDecline", false);
	}

	/**
	 * This method is to get not answer call reason.
	 * @param broadcastEventIntent
	 * The broadcastEventIntent parameter must be one of the telephony events broadcasted from SDK through the TelephonyReceiver.
	 * @return true if the user not answer this call.
	 */
	public static boolean isUserNotAnswer(Intent broadcastEventIntent) {
		if(broadcastEventIntent == null) {
		    return false;
		}
		return broadcastEventIntent.getBooleanExtra("isUserNotAnswer", false);
	}

    /**
     * This is a static method to get local audio state
     * @param broadcastEventIntent
     * The broadcastEventIntent parameter must be one of the telephony events broadcasted from SDK through the TelephonyReceiver.
     * @return The method returns an enum value {@link ZKSupportAudioState}
     */
	public static ZKSupportAudioState getLocalAudioState(Intent broadcastEventIntent) {
		if(broadcastEventIntent == null) {
		    return ZKSupportAudioState.PHONE;
		}
		// The extra holds a ZKSupportAudioState ordinal, so reordering that enum changes what sent
		// values mean. A missing extra falls back to PHONE, while an int outside the enum's range
		// throws ArrayIndexOutOfBoundsException.
		return ZKSupportAudioState.values()[broadcastEventIntent.getIntExtra("localAudioState", ZKSupportAudioState.PHONE.ordinal())];
	}
}
