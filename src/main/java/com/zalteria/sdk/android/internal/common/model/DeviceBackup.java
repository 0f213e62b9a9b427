/*
 * Package-private holder of a uuid string and a long lastInstalled value, with no methods or
 * validation.
 */
package com.zalteria.sdk.android.internal.common.model;

public class DeviceBackup {
    String uuid;
    long lastInstalled;
}
