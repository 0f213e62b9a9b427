package se.nordevo.keysip;

/**
 * Raised by the keysip stack (also from native code) with a numeric error code and a message.
 */
public class KeysipException extends Exception {

	/**
	 * Error code reported by the stack, -1 for errors raised on the Java side.
	 */
	private final int code;

	public KeysipException(int code, String message) {
		super(message);
		this.code = code;
	}
}
