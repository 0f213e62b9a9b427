/*
 * Lists the registration states an account can be in, including failure.
 */
package com.zalteria.sdk.android.internal.service.sip.model;

public enum SipAccountState {

    REG_STATE_NONE,
    REG_STATE_REGISTERING,
    REG_STATE_REGISTERED,
    REG_STATE_UNREGISTERING,
    REG_STATE_UNREGISTERED,
    REG_STATE_FAILURE;

}
