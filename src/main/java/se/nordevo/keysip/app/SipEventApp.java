/*
 * Java side of the native "jeventsip" library. Commands are Message objects sent to native code as
 * JSON strings, and receiveEvent returns events as Message objects within a timeout. Each command
 * or video surface call runs createNativeObject before its native call. deinitialize sends a
 * KEYSIP/APP_STOP message, ignores any failure, and then destroys the native object.
 */
package se.nordevo.keysip.app;

import se.nordevo.keymessages.Message;
import se.nordevo.keysip.KeysipException;
import se.nordevo.keysip.SrtpKeyCallback;

public class SipEventApp {

	// Private variables
	private long             native_obj          = 0;
	private AudioDeviceEvent audio_dev_eventhandler = null;
	private SrtpKeyCallback srtpCallback		 = null;

	// Load the library. If it's already loaded, this does nothing.
	static
	{
		System.loadLibrary("jeventsip");
	}

	// Constructor
	public SipEventApp() throws KeysipException {
		if(0L != 0L)
		{
			throw new KeysipException( -1, "Multiple instances of SipEventApp aren't allowed");
		}

		createNativeObject();
	}

	// Deinitialize
	public void deinitialize() {
		try {
			Message m = new Message("KEYSIP", "APP_STOP", "");
			// sendCommand runs createNativeObject first, so the stop message takes the same path
			// as any command before destroyNativeObject runs.
			sendCommand(m);
		}
		catch(Exception e)
		{
			// Ignore any exception from sendCommand() when exiting.
		}
		destroyNativeObject();
	}

	// Public synchronized methods
	public synchronized void sendCommand(Message m) throws KeysipException {
		// A null message is skipped without creating the native object or sending anything.
		if (null != m) {
			createNativeObject();
			// A command that belongs to no call goes out with call id 0.
			nativeSendCommand(m.toJson(), 0);
		}
	}
	public synchronized void sendCommand(Message m, int callId) throws KeysipException {
		if (null != m) {
			createNativeObject();
			nativeSendCommand(m.toJson(), callId);
		}
	}

	public void setAudioDevEventHandler(AudioDeviceEvent eventHandler)	{
		 audio_dev_eventhandler = eventHandler;
	}

	public void setIncomingVideoSurface(final int callId, Object surface) throws KeysipException {
		createNativeObject();
		nativesetIncomingVideoSurface(callId, surface);
	}

	public void setPreviewVideoSurface(final int callId, Object surface) throws KeysipException {
		createNativeObject();
		nativesetPreviewVideoSurface(callId, surface);
	}

	public void setSrtpKeyCallback(SrtpKeyCallback callback) {
		srtpCallback = callback;
	}

	// Private native methods
	private synchronized native void createNativeObject() throws KeysipException;
	/**
	 * Both lifecycle natives lock the instance, the same lock sendCommand holds, so creation and
	 * destruction never overlap a sendCommand call.
	 */
	private synchronized native void destroyNativeObject();

	// Other native methods
	public	   native Message receiveEvent(int timeoutMs);
	private native void nativeSendCommand(final String s, int callId) throws KeysipException;
	private native void nativesetIncomingVideoSurface(final int callId, Object surface);
	private native void nativesetPreviewVideoSurface(final int callId, Object surface);
}
