/*
 * Reports connectivity by asking the system connectivity service, reached through the application
 * object, whether any network is connected or whether Wi-Fi in particular is. It also shows the
 * shared service-unavailable alert.
 */
package com.belbelio.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belbelio.android.R;
import com.jaltebex.VykeApplication;

public class NetworkUtil {
	public static boolean isOnline() {		
		ConnectivityManager cm = (ConnectivityManager) VykeApplication.getApplication()
		.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Stops at the first network that reports connected; a null array counts as offline.
		NetworkInfo[] net = cm.getAllNetworkInfo();
		boolean isOnline = false;
		if(net!=null)
		{
			for (NetworkInfo info: net) {
				if (info.isConnected()) {
					isOnline = true;
					break;
				}
			}
		}
		return isOnline;
	}
	
	public static boolean isWiFiConnected() {
		ConnectivityManager connManager = (ConnectivityManager) VykeApplication.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wiFi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
						
		// A null Wi-Fi entry is treated as not connected.
		return wiFi != null && wiFi.isConnected();
	}
	
	public static void showNetworkAlert(Context activity) {
		String title = Utility.getStringResource(R.string.ERROR_service_unavailable_text);
		DialogUtil.showAlert(activity, title);
	}
}
