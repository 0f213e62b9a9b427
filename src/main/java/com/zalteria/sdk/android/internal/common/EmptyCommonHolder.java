/*
 * Declares a final class with no members, so it carries no state or behavior.
 */
package com.zalteria.sdk.android.internal.common;

public final class EmptyCommonHolder {
}
