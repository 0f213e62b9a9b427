/*
 * Declares four audio device state codes, from -1 to 2, and a callback that takes an int.
 */
package se.nordevo.keysip.app;

public interface AudioDeviceEvent {
	// Public constants
	public static final int AUDIO_DEVICE_CLOSED  = -1;
	public static final int AUDIO_DEVICE_CLOSING = 0;
	public static final int AUDIO_DEVICE_OPENING = 1;
	public static final int AUDIO_DEVICE_OPEN    = 2;

	// Public methods
	public void audioDeviceEvent(int dev);
}
