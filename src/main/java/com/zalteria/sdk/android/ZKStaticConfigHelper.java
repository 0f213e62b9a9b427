package com.zalteria.sdk.android;

/**
 * Configuration for the SDK.
 */
public interface ZKStaticConfigHelper {

    /**
     * By default scrambler is enable. Call this method to disable scrambler.
     */
    @Deprecated
    public void disableScrambler();

    /**
     * By default both AES_256 and AES_128 is enable. Call this method to disable AES_128 method.
     */
    @Deprecated
    public void disableUsingSRTP_AES_128();

    /**
     * Set this to true if SRTP is mandatory.
     */
    @Deprecated
    public void setSrtpMandatory(boolean need);

    /**
     * Set vendor contact identifier, chat and name resource id
     */
    @Deprecated
    public void setVendorChatIdentifier(String vendorChatId, int supportChatNameResId);
}
