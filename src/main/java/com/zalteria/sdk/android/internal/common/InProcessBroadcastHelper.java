/*
 * Declares an empty public class with no members beyond the implicit constructor.
 */
package com.zalteria.sdk.android.internal.common;

public class InProcessBroadcastHelper {
}
