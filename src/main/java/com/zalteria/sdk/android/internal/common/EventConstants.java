/*
 * Shared string constants: one inter-process service event action name and two parameter key
 * names.
 */
package com.zalteria.sdk.android.internal.common;

public class EventConstants
{
    public static final String PARAM_BROADCAST_EVENT = "broadcastType";

    public static final String ACTION_SERVICE_INTER_PROCESS_EVENT = "com.zalteria.sdk.android.ServiceInterProcEvent";
    public static final String PARAM_ACTION_NAME = "actionName";
}
