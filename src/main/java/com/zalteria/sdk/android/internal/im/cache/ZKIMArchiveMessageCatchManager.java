/*
 * Declares one static, argument-less method, handleArchiveMessage, whose body is empty.
 */
package com.zalteria.sdk.android.internal.im.cache;

public class ZKIMArchiveMessageCatchManager {

    public static void handleArchiveMessage() {
    }
}
