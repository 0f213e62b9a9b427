/*
 * Names the parameter keys read from keysip messages and finds values by key in a message's
 * name/value parameter vector. The single-value lookups walk the parameters in order and return
 * the first exact, case-sensitive match. The list lookup walks all of them and collects every
 * match in order. A null message, vector or name gives null rather than an exception.
 */
package com.zalteria.sdk.android.internal.service.sip;

import java.util.ArrayList;
import java.util.Vector;

import se.nordevo.keymessages.Message;
import se.nordevo.keymessages.MessageParam;

public class SipEventUtils {

    public static final String PARAM_SIP_CALL_ID = "SIP_CALL_ID";
    public static final String PARAM_CODE = "CODE";
    public static final String PARAM_SIP_STATUS = "SIP_STATUS";
    public static final String PARAM_SIP_STATUS_TEXT = "SIP_STATUS_TEXT";
    public static final String PARAM_SIP_HEADER = "SIP_HEADER";
    public static final String PARAM_REMOTE_URI = "REMOTE_URI";
    public static final String PARAM_REMOTE_CONTACT = "REMOTE_CONTACT";
    public static final String PARAM_ORIENTATION = "ORIENTATION";
    public static final String PARAM_COMMAND = "COMMAND";
    public static final String PARAM_MEDIA_STATE = "MEDIA_STATE";
    public static final String PARAM_REG_STATE = "REG_STATE";
    public static final String PARAM_CALL_STATE = "CALL_STATE";
    public static final String PARAM_MUTED = "MUTED";
    public static final String PARAM_STUN_TEST_RESOLVED = "STUN_TEST_RESOLVED";
    /**
     * Same text as PARAM_SIP_STATUS, so either constant finds the same parameter.
     */
    public static final String SIP_STATUS = "SIP_STATUS";

    public static final String PARAM_MESSAGE = "MESSAGES";


    /**
     * Returns null when the message or name is null. Otherwise it delegates to the Vector overload
     * with the message's parameters, so a null parameter vector also yields null.
     */
    public static String getParamStrByName(Message msg, String name) {

        if (msg == null || name == null) {
            return null;
        }

        Vector<MessageParam> msgParams = msg.getParameters();

        return getParamStrByName(msgParams, name);
    }

    public static String getParamStrByName(Vector<MessageParam> params, String name) {
        if (params == null || name == null) {
            return null;
        }

        // First match wins: with parameters CODE=1 then CODE=2, looking up CODE returns 1. A
        // parameter whose name is null is skipped, because equals is called on the search name.
        for (MessageParam param : params) {
            if (name.equals(param.getName())) {
                return param.getValue();
            }
        }

        // Null here means no parameter had the name, and callers cannot tell this apart from a
        // null-input result.
        return null;
    }

    /**
     * Returns null only for null input. No match gives an empty list, and parameters CODE=1,
     * CODE=2 give [1, 2].
     */
    public static ArrayList<String> getParamStringsByName(Vector<MessageParam> params, String name) {
        if (params == null || name == null) {
            return null;
        }

        ArrayList<String> strings = new ArrayList<>();

        for (MessageParam param : params) {
            if (name.equals(param.getName())) {
                strings.add(param.getValue());
            }
        }

        return strings;
    }

}
