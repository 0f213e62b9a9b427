/*
 * Builds the SDK configuration by assembling five sub-configurations: call, IM, log, storage and
 * domain. getConfig calls each builder once and attaches the result, so every call yields a fresh,
 * independent configuration. Vendor name, user, password and base URL come from
 * KeyManager.INSTANCE at index 0. The storage builder Base64-decodes the S3 access key, secret key
 * and bucket name it reads from KeyManager. The same base URL serves as the domain's custom URL
 * and the S3 endpoint, and getDriveRootUrl returns it too.
 */
package com.belbelio.android.config;

import android.text.TextUtils;
import android.util.Base64;

import com.belbelio.android.R;
import com.belbelio.android.util.ConfigurationUtils;
import com.belbelio.android.util.Utility;
import com.jaltebex.keys.KeyManager;
import com.zalteria.sdk.android.ZKSDKConfiguration;
import com.zalteria.sdk.android.ZKSDKConfiguration.Call;
import com.zalteria.sdk.android.ZKSDKConfiguration.Domain;
import com.zalteria.sdk.android.ZKSDKConfiguration.Domain.BaseUrlMigration;
import com.zalteria.sdk.android.ZKSDKConfiguration.IM;
import com.zalteria.sdk.android.ZKSDKConfiguration.Log;
import com.zalteria.sdk.android.ZKSDKConfiguration.Storage;

import java.util.ArrayList;
import java.util.List;

public class DemoAppConfig implements AppConfig {

	/**
	 * Decodes with Base64.DEFAULT and turns the bytes into a String using the platform default
	 * charset; malformed Base64 makes android.util.Base64 throw IllegalArgumentException.
	 */
	private String getDecodedValue(String encodedStr) {
		String decodedValue = new String(Base64.decode(encodedStr, Base64.DEFAULT));
		return decodedValue;
	}

	public Call getCallConfiguration() {
		Call call = new Call();
		call.setRingtoneResourceId(R.raw.ringtone);
		call.playConnectingToneForVoIPCalls(true);
		call.disableScrambler();
		return call;
	}

	public ZKSDKConfiguration getConfig() {
		ZKSDKConfiguration zkconfig = new ZKSDKConfiguration();

		zkconfig.setCallConfig(getCallConfiguration());
		zkconfig.setIMConfig(getIMConfig());
		zkconfig.setLogConfig(getLogConfig());
		zkconfig.setStorageConfig(getStorageConfig());
		zkconfig.setDomainConfig(getDomain());

		return zkconfig;
	}

	public Domain getDomain() {

		KeyManager km = KeyManager.INSTANCE;
		String vendor = km.getVendorName(0);
		String vendorUser = km.getVendorUser(0);
		String vendorPassword = km.getVendorPassword(0);

		Domain domain = new Domain(vendor, vendorUser, vendorPassword);
		// The migration rule matches URLs beginning with the fixed address prefix and names that
		// same prefix as the target. hasMigration reports false, so the rule is declared inactive.
		domain.setBaseUrlMigration(new BaseUrlMigration() {
			final String mToUrl = "203.0.113.";
			final boolean mHasMigration = false;

			@Override
			public boolean fromUrl(String url) {
				// Null or empty URLs never match, which also keeps startsWith from being called on
				// null.
				if (TextUtils.isEmpty(url)) {
					return false;
				}

				return url.startsWith("203.0.113.");
			}

			@Override
			public String toUrl() {
				return mToUrl;
			}

			@Override
			public boolean hasMigration() {
				return mHasMigration;
			}
		});

		domain.setCustomUrl(km.getBaseUrl(0));
		domain.setAppId("YOUR_APP_ID");
		domain.verifyTLSServer(true);

		return domain;

	}

	public IM getIMConfig() {
		IM im = new IM();

		im.setVendorChatIdentifier("299299", R.string.SUPPORT_VENDOR_participant_name);

		// The list is set only when the resource array has entries, so an empty array leaves IM
		// with its own default; for example {1, 44} becomes the list [1, 44].
		int[] ignoreCountryCodeForValidationAry = Utility.getResource().getIntArray(R.array.ignore_country_code_for_validation);
		if (ignoreCountryCodeForValidationAry.length > 0) {
			List<Integer> intList = new ArrayList<Integer>();
			for (int countryCode : ignoreCountryCodeForValidationAry) {
				intList.add(countryCode);
			}
			im.setIgnoreCountryCodeForVerification(intList);
		}

		return im;
	}

	public Log getLogConfig() {
		String logPath = ConfigurationUtils.constructFolderString("AppLog", null);
		return new Log(logPath);
	}

	/**
	 * The root URL of Google Drive (chat backups), which is reached on the host of the web API's base
	 * URL, as the S3 store is.
	 */
	public String getDriveRootUrl() {
		return KeyManager.INSTANCE.getBaseUrl(0);
	}

	public Storage getStorageConfig() {
		String appRootFolderName = ConfigurationUtils.constructFolderString(Utility.getStringResource(R.string.APP_name),
				Utility.getStringResource(R.string.APP_name));
		Storage storage = new Storage();

		storage.setExternalStorageBaseFolder(appRootFolderName);
		KeyManager km = KeyManager.INSTANCE;
		storage.setS3Credentials(getDecodedValue(km.getCustomAccessKey()), getDecodedValue(km.getCustomSecretKey()), getDecodedValue(km.getS3Bucket()));
		// The S3 store is reached on the host of the web API's base URL.
		storage.setS3Endpoint(km.getBaseUrl(0));
		storage.setDBPassword("YOUR_DB_PASSWORD");
		return storage;
	}
}
