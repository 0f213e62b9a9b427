/*
 * Declares an empty public class with no fields, methods or behavior.
 */
package com.zalteria.sdk.android.internal.service.sip;

public class SipConfigurator {
}
