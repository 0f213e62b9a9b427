package com.zalteria.sdk.android.internal.common;

import android.content.res.Resources;

import com.zalteria.sdk.android.R;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.io.InputStream;

/**
 * Gives access to the SDK's raw resource files by their registered ids.
 */
public class ResFileBroker {
	// key store resource id
	private static int mStageKeyStoreResId = 0;

	// third party notice id
	private static int mThirdPartyLicenseKeyStoreResId = 0;

	// phone number plist id
	private static int mPhoneNumberPlistKeyStoreResId = 0;

	public static InputStream getPhoneNumberPListInputStream() {
		return innerReadFileInputStream(mPhoneNumberPlistKeyStoreResId);
	}

	public static InputStream getStageKeyStoreInputStream() {
		return innerReadFileInputStream(mStageKeyStoreResId);
	}

	public static InputStream getThirdPartyLicenseInputStream() {
		return innerReadFileInputStream(mThirdPartyLicenseKeyStoreResId);
	}

	/**
	 * Must run before any get*InputStream call. Otherwise the id is still 0 and the read throws.
	 */
	public static void initialize() {
		setStageKeyStoreResId(R.raw.sdk_ks_staging);
		setThirdPartyLicenseResId(R.raw.sdk_3pl_notices);
		setPhoneNumberPlistResId(R.raw.sdk_phonecodes);
	}

	// read a resource file according to the specified id, that id must been set
	private static InputStream innerReadFileInputStream(int id){
		// Android never assigns 0 as a resource id, so 0 here means the id was never set.
		if (0 == id) {
			throw new RuntimeException("The id is not initialized.");
		}

		// Requires the ZalteriaSDK application context to be available. The caller owns the returned
		// stream and must close it.
		Resources resources =
				ZalteriaSDK.getApplicationContext().getResources();
		return resources.openRawResource(id);
	}

	/**
	 * These setters may replace ids after initialize(); the last call wins.
	 */
	public static void setPhoneNumberPlistResId(int phoneNumberPlistResId) {
		ResFileBroker.mPhoneNumberPlistKeyStoreResId = phoneNumberPlistResId;
	}

	public static void setStageKeyStoreResId(int stageKeyStoreResId) {
		ResFileBroker.mStageKeyStoreResId = stageKeyStoreResId;
	}

	public static void setThirdPartyLicenseResId(int thirdPartyLicenseKeyStoreResId) {
		ResFileBroker.mThirdPartyLicenseKeyStoreResId = thirdPartyLicenseKeyStoreResId;
	}
}
