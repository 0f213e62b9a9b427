/*
 * Receives SRTP key details for one call and returns a string.
 */
package se.nordevo.keysip;

public interface SrtpKeyCallback {
	public String onSrtpKey(boolean isOutgoingKey, final String callId,
		final String protocol, final String key, int sharedKeyLength);
}
