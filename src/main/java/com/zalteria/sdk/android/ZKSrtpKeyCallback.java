package com.zalteria.sdk.android;

/**
 * One method serves both sides; calledFromCreateOffer selects producing a key or handling a
 * received one.
 */
public interface ZKSrtpKeyCallback {
    /**
     * @param calledFromCreateOffer true if the sdk wants to find encryption key.
     * false if the sdk wants to decrypt with the received key.
     * @param callId the call id
     * @param realm domain name
     * @param key the key received with offer or answer.
     * @param cryptoSuite the crypto suite.
     * @return the encryption key or the decryption key
     */
    public String onSrtpKey(boolean calledFromCreateOffer, String callId, String realm, String key, int cryptoSuite);
}
