package com.zalteria.sdk.android;

/**
 * This listener delivers received SMS to the individual application. An application can define an android broadcast receiver which listens to
 * SMS_RECEIVED broadcasts. From there using an API, an application can determine whether the received SMS is intended for the application. If any,
 * the application can call ZKLoginManager.processSms(String msg, ZKSmsReceiver).This can be used in two ways.
 *      An application can call this as many times as it wants to send full or partial SMSes received so far, and finally calls
 * callback.onFailedSmsReceived() when it does not expect any more SMS. Based on the value the ZKSdk will decide whether to proceed with auto
 * validation or wait for more SMS.
 *      In some cases, an application may be listening to multiple SMSes, for example, received from either AmazonSNS or BulkTemplateSMS. In such
 * cases, an application can differentiate between the two types and processSms appropriately by calling one or both of
 * ZKLoginManager.processSms(String msg, ZKSmsReceiver callback, ZKSMSGatewayType.AmazonSNS) OR
 * ZKLoginManager.processSms(String msg, ZKSmsReceiver callback, ZKSMSGatewayType.BulkTemplateSMS)
 */
public interface ZKSmsReceiver {
    /**
     * An application should call this as many times as it wants to send full or partial SMSes received so far, and finally calls callback.onFailedSmsReceived() when it does not expect any more SMS.
     * @param msg the received SMS text
     */
    void onSMSReceived(String msg);

    /**
     * An application should call this when the underlying system does not expect more SMS to be received.
     */
    void onFailedSMSReceived();
}
