package se.nordevo.keymessages;

/**
 * Thrown when a message or a message parameter cannot be parsed from its JSON text.
 */
public class MessageException extends Exception {

	/**
	 * Error code given by the thrower; the parsers pass 0.
	 */
	private final int code;

	public MessageException(int code, String message) {
		super(message);
		this.code = code;
	}
}
