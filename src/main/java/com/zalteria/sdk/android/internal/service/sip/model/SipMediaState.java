/*
 * Lists whether call media is inactive, active, or held locally or remotely.
 */
package com.zalteria.sdk.android.internal.service.sip.model;

public enum SipMediaState {

    MEDIA_INACTIVE,
    MEDIA_ACTIVE,
    MEDIA_LOCAL_HOLD,
    MEDIA_REMOTE_HOLD;

}
