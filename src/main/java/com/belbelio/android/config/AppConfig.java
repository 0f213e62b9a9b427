package com.belbelio.android.config;

import com.zalteria.sdk.android.ZKSDKConfiguration;

/**
 * Source of the app-specific ZKSDKConfiguration; DemoAppConfig builds a new one on every call.
 */
public interface AppConfig {

	/**
	 * @return		{@link ZKSDKConfiguration} specific to App
	 */
	public ZKSDKConfiguration getConfig();

}
