package com.zalteria.sdk.android.internal.common;

import android.content.Context;
import android.content.Intent;

import com.zalteria.sdk.android.internal.call.ZKSipProcessHandler;
import com.zalteria.sdk.android.internal.im.ZKIMProcessHandler;
import com.zalteria.sdk.android.internal.service.ZalteriaService;

/**
 * Each command is sent as the PARAM_COMMAND_NAME extra of a start intent addressed to
 * ZalteriaService. Every method returns without effect when the context is null.
 */
public class ServiceCommander {
	/**
	 * Intent parameters.
	 */
	public static final String PARAM_COMMAND_NAME = "paramCommand";

	/**
	 * Command to stop the service.
	 */
	public static final String COMMAND_STOP_SERVICE = "cmdStopService";
	/**
	 * Command to start the service.
	 */
	public static final String COMMAND_START_SERVICE = "cmdStartService";
	/**
	 * Command to simply start the service.
	 */
	public static final String COMMAND_START_SIMPLY = "cmdStartSimplyOp";
	/**
	 * Command to Start the service foreground.
	 */
	public static final String COMMAND_START_FOREGROUND_SERVICE = "cmdStartForeGroundService";
	/**
	 * Command to start the work foreground service.
	 */
	public static final String COMMAND_WORK_FOREGROUND_SERVICE = "cmdStartWorkForeGroundService";

	/**
	 * Command to stop the work foreground service.
	 */
	public static final String COMMAND_STOP_WORK_FOREGROUND_SERVICE = "cmdStopWorkForeGroundService";
	/**
	 * Command to start sip agent
	 */
	public static final String COMMAND_START_SIP = "cmdStartSip";
	/**
	 * Command to stop sip agent
	 */
	public static final String COMMAND_STOP_SIP = "cmdStopSip";
	/**
	 * Command to start XMPP and SIP and log in.
	 */
    public static final String COMMAND_LOGIN = "cmdLogin";
	/**
	 * Command for a telephony operation.
	 */
	public static final String COMMAND_TELEPHONY_OPERATION = "cmdTelephonyOp";

	/**
	 * Command for the watchdog.
	 */
	public static final String COMMAND_WATCH_DOG = "cmdWatchDog";
	/**
	 * Command to XMPP Ping.
	 */
	public static final String COMMAND_XMPP_PING = "xmppPing";

	public static final String ACTION_SUFFIX_SIP = "sip";

	/**
	 * Asks a running service to stop; otherwise, unless a call is active,
	 * stops SIP and XMPP and the service directly.
	 */
	public static void killService(Context context) {
		if (null == context) {
			return;
		}

		Intent intent = getServiceIntent(context);
		boolean serviceIsRunning = ZalteriaService.isServiceRunning();
		// While the service is running, shutdown is delegated to it through COMMAND_STOP_SERVICE
		// rather than done here.
		if (serviceIsRunning) {
			intent.putExtra(ServiceCommander.PARAM_COMMAND_NAME, ServiceCommander.COMMAND_STOP_SERVICE);
			startServiceSafely(context, intent);
		}else{
    		if(ZKSipProcessHandler.getInstance().isInCall()){
				return;
			}
			// Teardown order is SIP first, then XMPP, then the service itself.
			ZKSipProcessHandler.getInstance().stopSip();
			ZKIMProcessHandler.getInstance().stopXMPP();
			context.stopService(intent);
		}
	}

	private static Intent getServiceIntent(Context context) {
		return new Intent(context.getApplicationContext(), ZalteriaService.class);
	}

	/**
	 * The caller's intent is modified in place. Its target class and command extra are
	 * overwritten, while any other extras pass through to the service.
	 */
	public static void sendTelephonyCommand(Context context,
											Intent intent) {
		if (null == context || null == intent) {
			return;
		}

		intent.putExtra(PARAM_COMMAND_NAME, COMMAND_TELEPHONY_OPERATION);
		setIntentClass(context, intent);
		startServiceSafely(context, intent);
	}

	public static void sendWatchDogCommand(Context context) {
		if (null == context) {
			return;
		}
		Intent intent = getServiceIntent(context);
		// Only the watchdog intent carries an action; every other command is told apart by the
		// extra alone.
		intent.setAction("com.zalteria.sdk.android.service.WATCHDOG");
		intent.putExtra(ServiceCommander.PARAM_COMMAND_NAME, ServiceCommander.COMMAND_WATCH_DOG);
		startServiceSafely(context, intent);
	}

	public static void sendXMPPPingCommand(Context context) {
		if (null == context) {
			return;
		}
		Intent intent = getServiceIntent(context);
		intent.putExtra(ServiceCommander.PARAM_COMMAND_NAME, ServiceCommander.COMMAND_XMPP_PING);
		startServiceSafely(context, intent);
	}

	private static void setIntentClass(Context context, Intent intent) {
		Context appContext = context.getApplicationContext();
		intent.setClass(appContext, ZalteriaService.class);
	}

	public static void simplyStartService(Context context) {
		if (null == context) {
			return;
		}
		Intent intent = getServiceIntent(context);
		intent.putExtra(ServiceCommander.PARAM_COMMAND_NAME, ServiceCommander.COMMAND_START_SIMPLY);
		startServiceSafely(context, intent);
	}

	public static void startForegroundService(Context context) {
		if (null == context) {
			return;
		}
		Intent intent = getServiceIntent(context);
		intent.putExtra(ServiceCommander.PARAM_COMMAND_NAME, ServiceCommander.COMMAND_START_FOREGROUND_SERVICE);
		startServiceSafely(context, intent);
	}
	/**
	 * Only start the service.
	 */
	public static void startService(Context context) {
		if (null == context) {
			return;
		}

		Intent intent = getServiceIntent(context);
		intent.putExtra(ServiceCommander.PARAM_COMMAND_NAME, ServiceCommander.COMMAND_START_SERVICE);
		startServiceSafely(context, intent);
	}

	/**
	 * Android 8 and later throw IllegalStateException when a service is started from the
	 * background. In that case the command is dropped and the caller is not told.
	 */
	private static void startServiceSafely(Context context, Intent intent) {
		try{
			context.startService(intent);
		}catch (IllegalStateException e){
			// starting the service is not allowed in the current state; ignore
		}
	}

	public static void startSipAgent(Context context) {
		if (null == context) {
			return;
		}
		// Without SIP container info nothing is sent, and the service is not started.
		if(!SettingsManager.getInstance().hasSipContainerInfo()) {
			return;
		}
		Intent intent = getServiceIntent(context);
		intent.putExtra(ServiceCommander.PARAM_COMMAND_NAME, ServiceCommander.COMMAND_START_SIP);
		startServiceSafely(context, intent);
	}

	public static void startWorkForegroundService(Context context) {
		if (null == context) {
			return;
		}
		Intent intent = getServiceIntent(context);
		intent.putExtra(ServiceCommander.PARAM_COMMAND_NAME, ServiceCommander.COMMAND_WORK_FOREGROUND_SERVICE);
		startServiceSafely(context, intent);
	}

	public static void startXMPPAndSipIfNeed(Context context) {
		if (null == context) {
			return;
		}
		if(!SettingsManager.getInstance().hasSipContainerInfo()) {
			return;
		}

		Intent intent = getServiceIntent(context);
		intent.putExtra(ServiceCommander.PARAM_COMMAND_NAME, ServiceCommander.COMMAND_LOGIN);
		startServiceSafely(context, intent);
	}

	public static void stopSipAgent(Context context) {
		if (null == context) {
			return;
		}
		Intent intent = getServiceIntent(context);
		intent.putExtra(ServiceCommander.PARAM_COMMAND_NAME, ServiceCommander.COMMAND_STOP_SIP);
		startServiceSafely(context, intent);
	}

	public static void stopWorkForegroundService(Context context) {
		if (null == context) {
			return;
		}
		// The stop command is sent only when the flag shows the foreground service was started, so
		// no service is started just to stop it.
		if(ZalteriaService.isForegroundServiceStarted) {
			Intent intent = getServiceIntent(context);
			intent.putExtra(ServiceCommander.PARAM_COMMAND_NAME, ServiceCommander.COMMAND_STOP_WORK_FOREGROUND_SERVICE);
			startServiceSafely(context, intent);
		}
	}
}
