/*
 * Declares an empty final class with no fields or methods.
 */
package com.zalteria.sdk.android.internal.main.gcm;

public final class GcmPlaceholder {
}
