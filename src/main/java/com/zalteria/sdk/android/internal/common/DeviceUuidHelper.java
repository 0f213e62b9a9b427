/*
 * Supplies a device identifier as a UUID string, cached in a volatile field and persisted in a
 * private SharedPreferences file so it stays the same across launches. getDeviceUuid fills the
 * cache from readOrGenerateAndStoreUuidString, which reuses the stored value or else derives one
 * with getUniqueID and commits it. getUniqueID first tries a name-based UUID from ANDROID_ID, then
 * the MediaDrm device unique id property, and finally a random UUID.
 */
package com.zalteria.sdk.android.internal.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaDrm;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.Nullable;

import com.zalteria.sdk.android.ZalteriaSDK;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class DeviceUuidHelper
{
    @Nullable
    static UUID getUniqueID() {
        String androidId = Settings.Secure.getString(
                ZalteriaSDK.getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        try
        {
            // A null ANDROID_ID, the excluded constant, or an UnsupportedEncodingException moves
            // on to the MediaDrm path.
            if (androidId != null && !"9774d56d682e549c".equals(androidId)) {
                return UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
            }
        }
        catch (UnsupportedEncodingException e)
        {
            // ignore
        }
        UUID uuid = null;
        UUID WIDEVINE_UUID = new UUID(-1301668207276963122L, -6645017420763422227L);
        MediaDrm wvDrm = null;

        try
        {
            wvDrm = new MediaDrm(WIDEVINE_UUID);
            byte[] wideVineId = wvDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
            uuid = UUID.nameUUIDFromBytes(wideVineId);
        }
        catch (Exception e)
        {
            // Any failure lands here, including a null property array reaching nameUUIDFromBytes,
            // so every path yields a non-null UUID.
            uuid = UUID.randomUUID();
        }
        finally {
            if (wvDrm != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    wvDrm.release();
                } else {
                    wvDrm.release();
                }
            }
        }
        return uuid;
    }

	protected static final String PREFS_FILE = "zksdk_devce_id";
	private static final String TAG = "DeviceUuidHelper";
	protected static final String PREFS_DEVICE_ID = "device_id";
	protected static volatile String mDeviceUuid;

	public static String getDeviceUuid() {
		if (mDeviceUuid == null) {
			synchronized (DeviceUuidHelper.class) {
				mDeviceUuid = readOrGenerateAndStoreUuidString();
			}
		}
		return mDeviceUuid;
	}

	/**
	 * putString with null acts as remove, but mDeviceUuid keeps its cached value, so getDeviceUuid
	 * returns the old id for the rest of the process.
	 */
	public static void clearUUID() {
		ZalteriaSDK.getApplicationContext()
				.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit()
				.putString(PREFS_DEVICE_ID, null).commit();
	}

	private static String readOrGenerateAndStoreUuidString() {
		// initial Preference or initial void file if don't exist
		final SharedPreferences preferences = ZalteriaSDK.getApplicationContext()
				.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		final String uniqueDeviceIdString = preferences.getString(
				PREFS_DEVICE_ID, null);
		UUID uniqueDeviceId = null;
		if (uniqueDeviceIdString != null) {
			// UUID.fromString throws IllegalArgumentException if the stored text is not a UUID.
			uniqueDeviceId = UUID.fromString(uniqueDeviceIdString);
		} else {
			uniqueDeviceId = getUniqueID();

			final String uniqueDeviceIdString1 = uniqueDeviceId.toString();
			preferences.edit()
					.putString(PREFS_DEVICE_ID, uniqueDeviceIdString1).commit();

		}
		return uniqueDeviceId.toString();
	}

}
