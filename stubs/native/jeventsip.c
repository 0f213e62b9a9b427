/*
 * STAND-IN (test/dev only, not product code) for the native library "jeventsip", the SIP user agent
 * and XMPP client that se.nordevo.keysip.app.SipEventApp and InnerZalteriaSDK load
 * (System.loadLibrary("jeventsip")). The real library is not available here.
 *
 * This C layer does no work of its own: each native method of
 *   se.nordevo.keysip.app.SipEventApp                    -> static method of stubs.nativeside.SipStack
 *   com.zalteria.sdk.android.internal.main.JNIBridge     -> static method of stubs.nativeside.ImBridge
 * is handed, under the same name, to the plain-Java class named, with the calling object as first
 * argument followed by the original arguments; the return value and any Java exception (for example
 * se.nordevo.keysip.KeysipException) come back unchanged. The Java classes (stubs/java/stubs/nativeside)
 * carry the calls to the relay of the web-API server stand-in on this machine
 * (stubs/server/RELAY.md) and answer through the callbacks the real library uses.
 *
 * FindClass from a native method resolves through the class loader of the class declaring that
 * method, so the Java half is always the copy loaded beside SipEventApp / JNIBridge (for example in the
 * same Robolectric sandbox).
 */
#include <jni.h>

static jclass target(JNIEnv *env, const char *name) {
    return (*env)->FindClass(env, name);
}

/* ---- se.nordevo.keysip.app.SipEventApp -> stubs.nativeside.SipStack ---- */

JNIEXPORT void JNICALL
Java_se_nordevo_keysip_app_SipEventApp_createNativeObject(JNIEnv *env, jobject self) {
    jclass c = target(env, "stubs/nativeside/SipStack");
    jmethodID m = c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, "createNativeObject", "(Lse/nordevo/keysip/app/SipEventApp;)V");
    if (m == NULL) {
        return;
    }
    (*env)->CallStaticVoidMethod(env, c, m, self);
    (*env)->DeleteLocalRef(env, c);
}

JNIEXPORT void JNICALL
Java_se_nordevo_keysip_app_SipEventApp_destroyNativeObject(JNIEnv *env, jobject self) {
    jclass c = target(env, "stubs/nativeside/SipStack");
    jmethodID m = c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, "destroyNativeObject", "(Lse/nordevo/keysip/app/SipEventApp;)V");
    if (m == NULL) {
        return;
    }
    (*env)->CallStaticVoidMethod(env, c, m, self);
    (*env)->DeleteLocalRef(env, c);
}

JNIEXPORT jobject JNICALL
Java_se_nordevo_keysip_app_SipEventApp_receiveEvent(JNIEnv *env, jobject self, jint timeoutMs) {
    jclass c = target(env, "stubs/nativeside/SipStack");
    jmethodID m = c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, "receiveEvent", "(Lse/nordevo/keysip/app/SipEventApp;I)Lse/nordevo/keymessages/Message;");
    if (m == NULL) {
        return NULL;
    }
    jobject r = (jobject) (*env)->CallStaticObjectMethod(env, c, m, self, timeoutMs);
    (*env)->DeleteLocalRef(env, c);
    return r;
}

JNIEXPORT void JNICALL
Java_se_nordevo_keysip_app_SipEventApp_nativeSendCommand(JNIEnv *env, jobject self, jstring s, jint callId) {
    jclass c = target(env, "stubs/nativeside/SipStack");
    jmethodID m = c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, "nativeSendCommand", "(Lse/nordevo/keysip/app/SipEventApp;Ljava/lang/String;I)V");
    if (m == NULL) {
        return;
    }
    (*env)->CallStaticVoidMethod(env, c, m, self, s, callId);
    (*env)->DeleteLocalRef(env, c);
}

JNIEXPORT void JNICALL
Java_se_nordevo_keysip_app_SipEventApp_nativesetIncomingVideoSurface(JNIEnv *env, jobject self, jint callId, jobject surface) {
    jclass c = target(env, "stubs/nativeside/SipStack");
    jmethodID m = c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, "nativesetIncomingVideoSurface", "(Lse/nordevo/keysip/app/SipEventApp;ILjava/lang/Object;)V");
    if (m == NULL) {
        return;
    }
    (*env)->CallStaticVoidMethod(env, c, m, self, callId, surface);
    (*env)->DeleteLocalRef(env, c);
}

JNIEXPORT void JNICALL
Java_se_nordevo_keysip_app_SipEventApp_nativesetPreviewVideoSurface(JNIEnv *env, jobject self, jint callId, jobject surface) {
    jclass c = target(env, "stubs/nativeside/SipStack");
    jmethodID m = c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, "nativesetPreviewVideoSurface", "(Lse/nordevo/keysip/app/SipEventApp;ILjava/lang/Object;)V");
    if (m == NULL) {
        return;
    }
    (*env)->CallStaticVoidMethod(env, c, m, self, callId, surface);
    (*env)->DeleteLocalRef(env, c);
}

/* ---- com.zalteria.sdk.android.internal.main.JNIBridge -> stubs.nativeside.ImBridge ---- */

JNIEXPORT void JNICALL
Java_com_zalteria_sdk_android_internal_main_JNIBridge_sendAckedReceipt(JNIEnv *env, jobject self, jstring to, jstring messageId, jstring originalMessageId, jdouble timeout, jboolean isGroupChat, jstring archiveId) {
    jclass c = target(env, "stubs/nativeside/ImBridge");
    jmethodID m = c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, "sendAckedReceipt", "(Lcom/zalteria/sdk/android/internal/main/JNIBridge;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;DZLjava/lang/String;)V");
    if (m == NULL) {
        return;
    }
    (*env)->CallStaticVoidMethod(env, c, m, self, to, messageId, originalMessageId, timeout, isGroupChat, archiveId);
    (*env)->DeleteLocalRef(env, c);
}

JNIEXPORT void JNICALL
Java_com_zalteria_sdk_android_internal_main_JNIBridge_markIMInitializationAsStarted(JNIEnv *env, jobject self, jboolean markInitStarted) {
    jclass c = target(env, "stubs/nativeside/ImBridge");
    jmethodID m = c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, "markIMInitializationAsStarted", "(Lcom/zalteria/sdk/android/internal/main/JNIBridge;Z)V");
    if (m == NULL) {
        return;
    }
    (*env)->CallStaticVoidMethod(env, c, m, self, markInitStarted);
    (*env)->DeleteLocalRef(env, c);
}

JNIEXPORT void JNICALL
Java_com_zalteria_sdk_android_internal_main_JNIBridge_getUpdatedArchives(JNIEnv *env, jobject self, jstring lastArchivedId) {
    jclass c = target(env, "stubs/nativeside/ImBridge");
    jmethodID m = c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, "getUpdatedArchives", "(Lcom/zalteria/sdk/android/internal/main/JNIBridge;Ljava/lang/String;)V");
    if (m == NULL) {
        return;
    }
    (*env)->CallStaticVoidMethod(env, c, m, self, lastArchivedId);
    (*env)->DeleteLocalRef(env, c);
}

JNIEXPORT jint JNICALL
Java_com_zalteria_sdk_android_internal_main_JNIBridge_getNumberOfMessagesForChat(JNIEnv *env, jobject self, jstring chatIdentifier) {
    jclass c = target(env, "stubs/nativeside/ImBridge");
    jmethodID m = c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, "getNumberOfMessagesForChat", "(Lcom/zalteria/sdk/android/internal/main/JNIBridge;Ljava/lang/String;)I");
    if (m == NULL) {
        return 0;
    }
    jint r = (*env)->CallStaticIntMethod(env, c, m, self, chatIdentifier);
    (*env)->DeleteLocalRef(env, c);
    return r;
}

JNIEXPORT void JNICALL
Java_com_zalteria_sdk_android_internal_main_JNIBridge_setCurrentOpenChat(JNIEnv *env, jobject self, jstring openedChatId) {
    jclass c = target(env, "stubs/nativeside/ImBridge");
    jmethodID m = c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, "setCurrentOpenChat", "(Lcom/zalteria/sdk/android/internal/main/JNIBridge;Ljava/lang/String;)V");
    if (m == NULL) {
        return;
    }
    (*env)->CallStaticVoidMethod(env, c, m, self, openedChatId);
    (*env)->DeleteLocalRef(env, c);
}

JNIEXPORT void JNICALL
Java_com_zalteria_sdk_android_internal_main_JNIBridge_requestArchiveMessages(JNIEnv *env, jobject self, jstring chatId, jboolean isGroupChat, jstring fromArchiveId, jint count) {
    jclass c = target(env, "stubs/nativeside/ImBridge");
    jmethodID m = c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, "requestArchiveMessages", "(Lcom/zalteria/sdk/android/internal/main/JNIBridge;Ljava/lang/String;ZLjava/lang/String;I)V");
    if (m == NULL) {
        return;
    }
    (*env)->CallStaticVoidMethod(env, c, m, self, chatId, isGroupChat, fromArchiveId, count);
    (*env)->DeleteLocalRef(env, c);
}

JNIEXPORT void JNICALL
Java_com_zalteria_sdk_android_internal_main_JNIBridge_getArchivedMessage(JNIEnv *env, jobject self, jstring chatId) {
    jclass c = target(env, "stubs/nativeside/ImBridge");
    jmethodID m = c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, "getArchivedMessage", "(Lcom/zalteria/sdk/android/internal/main/JNIBridge;Ljava/lang/String;)V");
    if (m == NULL) {
        return;
    }
    (*env)->CallStaticVoidMethod(env, c, m, self, chatId);
    (*env)->DeleteLocalRef(env, c);
}

JNIEXPORT void JNICALL
Java_com_zalteria_sdk_android_internal_main_JNIBridge_getArchivedMessagesBefore(JNIEnv *env, jobject self, jstring chatId, jboolean isGroupChat, jstring archivedId, jint maxCount) {
    jclass c = target(env, "stubs/nativeside/ImBridge");
    jmethodID m = c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, "getArchivedMessagesBefore", "(Lcom/zalteria/sdk/android/internal/main/JNIBridge;Ljava/lang/String;ZLjava/lang/String;I)V");
    if (m == NULL) {
        return;
    }
    (*env)->CallStaticVoidMethod(env, c, m, self, chatId, isGroupChat, archivedId, maxCount);
    (*env)->DeleteLocalRef(env, c);
}

JNIEXPORT void JNICALL
Java_com_zalteria_sdk_android_internal_main_JNIBridge_setLogFilePath(JNIEnv *env, jobject self, jstring path) {
    jclass c = target(env, "stubs/nativeside/ImBridge");
    jmethodID m = c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, "setLogFilePath", "(Lcom/zalteria/sdk/android/internal/main/JNIBridge;Ljava/lang/String;)V");
    if (m == NULL) {
        return;
    }
    (*env)->CallStaticVoidMethod(env, c, m, self, path);
    (*env)->DeleteLocalRef(env, c);
}

JNIEXPORT void JNICALL
Java_com_zalteria_sdk_android_internal_main_JNIBridge_resendDeliveryReceipt(JNIEnv *env, jobject self, jstring from, jstring messageId, jstring dateTime, jboolean isGroupChat) {
    jclass c = target(env, "stubs/nativeside/ImBridge");
    jmethodID m = c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, "resendDeliveryReceipt", "(Lcom/zalteria/sdk/android/internal/main/JNIBridge;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V");
    if (m == NULL) {
        return;
    }
    (*env)->CallStaticVoidMethod(env, c, m, self, from, messageId, dateTime, isGroupChat);
    (*env)->DeleteLocalRef(env, c);
}

JNIEXPORT void JNICALL
Java_com_zalteria_sdk_android_internal_main_JNIBridge_stopIMService(JNIEnv *env, jobject self) {
    jclass c = target(env, "stubs/nativeside/ImBridge");
    jmethodID m = c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, "stopIMService", "(Lcom/zalteria/sdk/android/internal/main/JNIBridge;)V");
    if (m == NULL) {
        return;
    }
    (*env)->CallStaticVoidMethod(env, c, m, self);
    (*env)->DeleteLocalRef(env, c);
}

JNIEXPORT void JNICALL
Java_com_zalteria_sdk_android_internal_main_JNIBridge_sendComposingChatState(JNIEnv *env, jobject self, jstring to, jboolean chatType) {
    jclass c = target(env, "stubs/nativeside/ImBridge");
    jmethodID m = c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, "sendComposingChatState", "(Lcom/zalteria/sdk/android/internal/main/JNIBridge;Ljava/lang/String;Z)V");
    if (m == NULL) {
        return;
    }
    (*env)->CallStaticVoidMethod(env, c, m, self, to, chatType);
    (*env)->DeleteLocalRef(env, c);
}

JNIEXPORT void JNICALL
Java_com_zalteria_sdk_android_internal_main_JNIBridge_sendFinishedComposingChatState(JNIEnv *env, jobject self, jstring to, jboolean chatType) {
    jclass c = target(env, "stubs/nativeside/ImBridge");
    jmethodID m = c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, "sendFinishedComposingChatState", "(Lcom/zalteria/sdk/android/internal/main/JNIBridge;Ljava/lang/String;Z)V");
    if (m == NULL) {
        return;
    }
    (*env)->CallStaticVoidMethod(env, c, m, self, to, chatType);
    (*env)->DeleteLocalRef(env, c);
}

JNIEXPORT void JNICALL
Java_com_zalteria_sdk_android_internal_main_JNIBridge_sendDeliveryReceipt(JNIEnv *env, jobject self, jstring to, jstring messageId, jstring msgType, jboolean chatType, jstring archiveId) {
    jclass c = target(env, "stubs/nativeside/ImBridge");
    jmethodID m = c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, "sendDeliveryReceipt", "(Lcom/zalteria/sdk/android/internal/main/JNIBridge;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZLjava/lang/String;)V");
    if (m == NULL) {
        return;
    }
    (*env)->CallStaticVoidMethod(env, c, m, self, to, messageId, msgType, chatType, archiveId);
    (*env)->DeleteLocalRef(env, c);
}

JNIEXPORT void JNICALL
Java_com_zalteria_sdk_android_internal_main_JNIBridge_sendExpiredReceipt(JNIEnv *env, jobject self, jstring to, jstring messageId, jstring originalMessageId, jdouble timeout) {
    jclass c = target(env, "stubs/nativeside/ImBridge");
    jmethodID m = c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, "sendExpiredReceipt", "(Lcom/zalteria/sdk/android/internal/main/JNIBridge;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;D)V");
    if (m == NULL) {
        return;
    }
    (*env)->CallStaticVoidMethod(env, c, m, self, to, messageId, originalMessageId, timeout);
    (*env)->DeleteLocalRef(env, c);
}

JNIEXPORT void JNICALL
Java_com_zalteria_sdk_android_internal_main_JNIBridge_sendReserved1Receipt(JNIEnv *env, jobject self, jstring to, jstring messageId, jstring originalMessageId, jdouble timeout) {
    jclass c = target(env, "stubs/nativeside/ImBridge");
    jmethodID m = c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, "sendReserved1Receipt", "(Lcom/zalteria/sdk/android/internal/main/JNIBridge;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;D)V");
    if (m == NULL) {
        return;
    }
    (*env)->CallStaticVoidMethod(env, c, m, self, to, messageId, originalMessageId, timeout);
    (*env)->DeleteLocalRef(env, c);
}

JNIEXPORT void JNICALL
Java_com_zalteria_sdk_android_internal_main_JNIBridge_sendReserved2Receipt(JNIEnv *env, jobject self, jstring to, jstring messageId, jstring originalMessageId, jdouble timeout) {
    jclass c = target(env, "stubs/nativeside/ImBridge");
    jmethodID m = c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, "sendReserved2Receipt", "(Lcom/zalteria/sdk/android/internal/main/JNIBridge;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;D)V");
    if (m == NULL) {
        return;
    }
    (*env)->CallStaticVoidMethod(env, c, m, self, to, messageId, originalMessageId, timeout);
    (*env)->DeleteLocalRef(env, c);
}

JNIEXPORT jboolean JNICALL
Java_com_zalteria_sdk_android_internal_main_JNIBridge_unblockAll(JNIEnv *env, jobject self) {
    jclass c = target(env, "stubs/nativeside/ImBridge");
    jmethodID m = c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, "unblockAll", "(Lcom/zalteria/sdk/android/internal/main/JNIBridge;)Z");
    if (m == NULL) {
        return 0;
    }
    jboolean r = (*env)->CallStaticBooleanMethod(env, c, m, self);
    (*env)->DeleteLocalRef(env, c);
    return r;
}

JNIEXPORT jstring JNICALL
Java_com_zalteria_sdk_android_internal_main_JNIBridge_createPeerToPeerChat(JNIEnv *env, jobject self, jstring destId) {
    jclass c = target(env, "stubs/nativeside/ImBridge");
    jmethodID m = c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, "createPeerToPeerChat", "(Lcom/zalteria/sdk/android/internal/main/JNIBridge;Ljava/lang/String;)Ljava/lang/String;");
    if (m == NULL) {
        return NULL;
    }
    jstring r = (jstring) (*env)->CallStaticObjectMethod(env, c, m, self, destId);
    (*env)->DeleteLocalRef(env, c);
    return r;
}

JNIEXPORT jstring JNICALL
Java_com_zalteria_sdk_android_internal_main_JNIBridge_createGroupChat(JNIEnv *env, jobject self, jobjectArray participants) {
    jclass c = target(env, "stubs/nativeside/ImBridge");
    jmethodID m = c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, "createGroupChat", "(Lcom/zalteria/sdk/android/internal/main/JNIBridge;[Ljava/lang/String;)Ljava/lang/String;");
    if (m == NULL) {
        return NULL;
    }
    jstring r = (jstring) (*env)->CallStaticObjectMethod(env, c, m, self, participants);
    (*env)->DeleteLocalRef(env, c);
    return r;
}

JNIEXPORT jstring JNICALL
Java_com_zalteria_sdk_android_internal_main_JNIBridge_createHalfChatId(JNIEnv *env, jobject self, jobjectArray participants) {
    jclass c = target(env, "stubs/nativeside/ImBridge");
    jmethodID m = c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, "createHalfChatId", "(Lcom/zalteria/sdk/android/internal/main/JNIBridge;[Ljava/lang/String;)Ljava/lang/String;");
    if (m == NULL) {
        return NULL;
    }
    jstring r = (jstring) (*env)->CallStaticObjectMethod(env, c, m, self, participants);
    (*env)->DeleteLocalRef(env, c);
    return r;
}

JNIEXPORT void JNICALL
Java_com_zalteria_sdk_android_internal_main_JNIBridge_addParticipantsToGroupChat(JNIEnv *env, jobject self, jstring chatId, jobjectArray participants) {
    jclass c = target(env, "stubs/nativeside/ImBridge");
    jmethodID m = c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, "addParticipantsToGroupChat", "(Lcom/zalteria/sdk/android/internal/main/JNIBridge;Ljava/lang/String;[Ljava/lang/String;)V");
    if (m == NULL) {
        return;
    }
    (*env)->CallStaticVoidMethod(env, c, m, self, chatId, participants);
    (*env)->DeleteLocalRef(env, c);
}

JNIEXPORT void JNICALL
Java_com_zalteria_sdk_android_internal_main_JNIBridge_getReceiptsForGroupchatsBetween(JNIEnv *env, jobject self, jstring groupJid, jstring firstId, jstring lastId) {
    jclass c = target(env, "stubs/nativeside/ImBridge");
    jmethodID m = c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, "getReceiptsForGroupchatsBetween", "(Lcom/zalteria/sdk/android/internal/main/JNIBridge;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
    if (m == NULL) {
        return;
    }
    (*env)->CallStaticVoidMethod(env, c, m, self, groupJid, firstId, lastId);
    (*env)->DeleteLocalRef(env, c);
}

JNIEXPORT jboolean JNICALL
Java_com_zalteria_sdk_android_internal_main_JNIBridge_blockUser(JNIEnv *env, jobject self, jstring userId) {
    jclass c = target(env, "stubs/nativeside/ImBridge");
    jmethodID m = c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, "blockUser", "(Lcom/zalteria/sdk/android/internal/main/JNIBridge;Ljava/lang/String;)Z");
    if (m == NULL) {
        return 0;
    }
    jboolean r = (*env)->CallStaticBooleanMethod(env, c, m, self, userId);
    (*env)->DeleteLocalRef(env, c);
    return r;
}

JNIEXPORT jboolean JNICALL
Java_com_zalteria_sdk_android_internal_main_JNIBridge_unblockUser(JNIEnv *env, jobject self, jstring userId) {
    jclass c = target(env, "stubs/nativeside/ImBridge");
    jmethodID m = c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, "unblockUser", "(Lcom/zalteria/sdk/android/internal/main/JNIBridge;Ljava/lang/String;)Z");
    if (m == NULL) {
        return 0;
    }
    jboolean r = (*env)->CallStaticBooleanMethod(env, c, m, self, userId);
    (*env)->DeleteLocalRef(env, c);
    return r;
}

JNIEXPORT jboolean JNICALL
Java_com_zalteria_sdk_android_internal_main_JNIBridge_requestBlocklist(JNIEnv *env, jobject self) {
    jclass c = target(env, "stubs/nativeside/ImBridge");
    jmethodID m = c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, "requestBlocklist", "(Lcom/zalteria/sdk/android/internal/main/JNIBridge;)Z");
    if (m == NULL) {
        return 0;
    }
    jboolean r = (*env)->CallStaticBooleanMethod(env, c, m, self);
    (*env)->DeleteLocalRef(env, c);
    return r;
}

JNIEXPORT void JNICALL
Java_com_zalteria_sdk_android_internal_main_JNIBridge_deleteChat(JNIEnv *env, jobject self, jstring chatId, jboolean deleteArchiveMessages) {
    jclass c = target(env, "stubs/nativeside/ImBridge");
    jmethodID m = c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, "deleteChat", "(Lcom/zalteria/sdk/android/internal/main/JNIBridge;Ljava/lang/String;Z)V");
    if (m == NULL) {
        return;
    }
    (*env)->CallStaticVoidMethod(env, c, m, self, chatId, deleteArchiveMessages);
    (*env)->DeleteLocalRef(env, c);
}

JNIEXPORT void JNICALL
Java_com_zalteria_sdk_android_internal_main_JNIBridge_changeAffiliationForParticipant(JNIEnv *env, jobject self, jstring siteIdentifier, jstring userIdentifier, jint newAffiliation) {
    jclass c = target(env, "stubs/nativeside/ImBridge");
    jmethodID m = c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, "changeAffiliationForParticipant", "(Lcom/zalteria/sdk/android/internal/main/JNIBridge;Ljava/lang/String;Ljava/lang/String;I)V");
    if (m == NULL) {
        return;
    }
    (*env)->CallStaticVoidMethod(env, c, m, self, siteIdentifier, userIdentifier, newAffiliation);
    (*env)->DeleteLocalRef(env, c);
}

JNIEXPORT void JNICALL
Java_com_zalteria_sdk_android_internal_main_JNIBridge_removeUserFromChat(JNIEnv *env, jobject self, jstring siteIdentifier, jstring userIdentifier) {
    jclass c = target(env, "stubs/nativeside/ImBridge");
    jmethodID m = c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, "removeUserFromChat", "(Lcom/zalteria/sdk/android/internal/main/JNIBridge;Ljava/lang/String;Ljava/lang/String;)V");
    if (m == NULL) {
        return;
    }
    (*env)->CallStaticVoidMethod(env, c, m, self, siteIdentifier, userIdentifier);
    (*env)->DeleteLocalRef(env, c);
}

JNIEXPORT void JNICALL
Java_com_zalteria_sdk_android_internal_main_JNIBridge_banUserFromChat(JNIEnv *env, jobject self, jstring siteIdentifier, jstring userIdentifier) {
    jclass c = target(env, "stubs/nativeside/ImBridge");
    jmethodID m = c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, "banUserFromChat", "(Lcom/zalteria/sdk/android/internal/main/JNIBridge;Ljava/lang/String;Ljava/lang/String;)V");
    if (m == NULL) {
        return;
    }
    (*env)->CallStaticVoidMethod(env, c, m, self, siteIdentifier, userIdentifier);
    (*env)->DeleteLocalRef(env, c);
}

JNIEXPORT void JNICALL
Java_com_zalteria_sdk_android_internal_main_JNIBridge_leaveChat(JNIEnv *env, jobject self, jstring siteIdentifier) {
    jclass c = target(env, "stubs/nativeside/ImBridge");
    jmethodID m = c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, "leaveChat", "(Lcom/zalteria/sdk/android/internal/main/JNIBridge;Ljava/lang/String;)V");
    if (m == NULL) {
        return;
    }
    (*env)->CallStaticVoidMethod(env, c, m, self, siteIdentifier);
    (*env)->DeleteLocalRef(env, c);
}

JNIEXPORT void JNICALL
Java_com_zalteria_sdk_android_internal_main_JNIBridge_acceptGroupInvitation(JNIEnv *env, jobject self, jstring groupId) {
    jclass c = target(env, "stubs/nativeside/ImBridge");
    jmethodID m = c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, "acceptGroupInvitation", "(Lcom/zalteria/sdk/android/internal/main/JNIBridge;Ljava/lang/String;)V");
    if (m == NULL) {
        return;
    }
    (*env)->CallStaticVoidMethod(env, c, m, self, groupId);
    (*env)->DeleteLocalRef(env, c);
}

JNIEXPORT void JNICALL
Java_com_zalteria_sdk_android_internal_main_JNIBridge_setNameForChat(JNIEnv *env, jobject self, jstring chatId, jstring chatName) {
    jclass c = target(env, "stubs/nativeside/ImBridge");
    jmethodID m = c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, "setNameForChat", "(Lcom/zalteria/sdk/android/internal/main/JNIBridge;Ljava/lang/String;Ljava/lang/String;)V");
    if (m == NULL) {
        return;
    }
    (*env)->CallStaticVoidMethod(env, c, m, self, chatId, chatName);
    (*env)->DeleteLocalRef(env, c);
}

JNIEXPORT void JNICALL
Java_com_zalteria_sdk_android_internal_main_JNIBridge_setAvatarForChat(JNIEnv *env, jobject self, jstring chatId, jstring avatarUrl) {
    jclass c = target(env, "stubs/nativeside/ImBridge");
    jmethodID m = c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, "setAvatarForChat", "(Lcom/zalteria/sdk/android/internal/main/JNIBridge;Ljava/lang/String;Ljava/lang/String;)V");
    if (m == NULL) {
        return;
    }
    (*env)->CallStaticVoidMethod(env, c, m, self, chatId, avatarUrl);
    (*env)->DeleteLocalRef(env, c);
}

JNIEXPORT void JNICALL
Java_com_zalteria_sdk_android_internal_main_JNIBridge_setDescriptionForChat(JNIEnv *env, jobject self, jstring chatId, jstring description) {
    jclass c = target(env, "stubs/nativeside/ImBridge");
    jmethodID m = c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, "setDescriptionForChat", "(Lcom/zalteria/sdk/android/internal/main/JNIBridge;Ljava/lang/String;Ljava/lang/String;)V");
    if (m == NULL) {
        return;
    }
    (*env)->CallStaticVoidMethod(env, c, m, self, chatId, description);
    (*env)->DeleteLocalRef(env, c);
}

JNIEXPORT jboolean JNICALL
Java_com_zalteria_sdk_android_internal_main_JNIBridge_getLastActive(JNIEnv *env, jobject self, jstring jid) {
    jclass c = target(env, "stubs/nativeside/ImBridge");
    jmethodID m = c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, "getLastActive", "(Lcom/zalteria/sdk/android/internal/main/JNIBridge;Ljava/lang/String;)Z");
    if (m == NULL) {
        return 0;
    }
    jboolean r = (*env)->CallStaticBooleanMethod(env, c, m, self, jid);
    (*env)->DeleteLocalRef(env, c);
    return r;
}

JNIEXPORT void JNICALL
Java_com_zalteria_sdk_android_internal_main_JNIBridge_initializeIMLocalStorage(JNIEnv *env, jobject self, jstring storagePath) {
    jclass c = target(env, "stubs/nativeside/ImBridge");
    jmethodID m = c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, "initializeIMLocalStorage", "(Lcom/zalteria/sdk/android/internal/main/JNIBridge;Ljava/lang/String;)V");
    if (m == NULL) {
        return;
    }
    (*env)->CallStaticVoidMethod(env, c, m, self, storagePath);
    (*env)->DeleteLocalRef(env, c);
}

JNIEXPORT jboolean JNICALL
Java_com_zalteria_sdk_android_internal_main_JNIBridge_startIMService(JNIEnv *env, jobject self, jstring jid, jstring userPass, jstring host, jstring domain, jstring name, jstring token, jint port, jstring serverNode, jint keepAlivePeriod, jboolean reconnect, jstring iceFlag) {
    jclass c = target(env, "stubs/nativeside/ImBridge");
    jmethodID m = c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, "startIMService", "(Lcom/zalteria/sdk/android/internal/main/JNIBridge;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;IZLjava/lang/String;)Z");
    if (m == NULL) {
        return 0;
    }
    jboolean r = (*env)->CallStaticBooleanMethod(env, c, m, self, jid, userPass, host, domain, name, token, port, serverNode, keepAlivePeriod, reconnect, iceFlag);
    (*env)->DeleteLocalRef(env, c);
    return r;
}

JNIEXPORT void JNICALL
Java_com_zalteria_sdk_android_internal_main_JNIBridge_sendMessage(JNIEnv *env, jobject self, jstring messageSignature, jstring messageBody, jobject builder, jboolean isGroupChat, jboolean encryptMessage) {
    jclass c = target(env, "stubs/nativeside/ImBridge");
    jmethodID m = c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, "sendMessage", "(Lcom/zalteria/sdk/android/internal/main/JNIBridge;Ljava/lang/String;Ljava/lang/String;Lcom/zalteria/sdk/android/ZKMessage$ZKMessageBuilder;ZZ)V");
    if (m == NULL) {
        return;
    }
    (*env)->CallStaticVoidMethod(env, c, m, self, messageSignature, messageBody, builder, isGroupChat, encryptMessage);
    (*env)->DeleteLocalRef(env, c);
}

JNIEXPORT void JNICALL
Java_com_zalteria_sdk_android_internal_main_JNIBridge_deleteMessage(JNIEnv *env, jobject self, jstring messageId) {
    jclass c = target(env, "stubs/nativeside/ImBridge");
    jmethodID m = c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, "deleteMessage", "(Lcom/zalteria/sdk/android/internal/main/JNIBridge;Ljava/lang/String;)V");
    if (m == NULL) {
        return;
    }
    (*env)->CallStaticVoidMethod(env, c, m, self, messageId);
    (*env)->DeleteLocalRef(env, c);
}

JNIEXPORT void JNICALL
Java_com_zalteria_sdk_android_internal_main_JNIBridge_deleteGroupChatMessage(JNIEnv *env, jobject self, jstring siteIdentifier, jstring messageId) {
    jclass c = target(env, "stubs/nativeside/ImBridge");
    jmethodID m = c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, "deleteGroupChatMessage", "(Lcom/zalteria/sdk/android/internal/main/JNIBridge;Ljava/lang/String;Ljava/lang/String;)V");
    if (m == NULL) {
        return;
    }
    (*env)->CallStaticVoidMethod(env, c, m, self, siteIdentifier, messageId);
    (*env)->DeleteLocalRef(env, c);
}

JNIEXPORT void JNICALL
Java_com_zalteria_sdk_android_internal_main_JNIBridge_editMessage(JNIEnv *env, jobject self, jstring chatJid, jstring messageIdentifier, jstring editedMessage, jboolean isGroupChat, jobject messageBuilder) {
    jclass c = target(env, "stubs/nativeside/ImBridge");
    jmethodID m = c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, "editMessage", "(Lcom/zalteria/sdk/android/internal/main/JNIBridge;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZLcom/zalteria/sdk/android/ZKMessage$ZKMessageBuilder;)V");
    if (m == NULL) {
        return;
    }
    (*env)->CallStaticVoidMethod(env, c, m, self, chatJid, messageIdentifier, editedMessage, isGroupChat, messageBuilder);
    (*env)->DeleteLocalRef(env, c);
}

JNIEXPORT void JNICALL
Java_com_zalteria_sdk_android_internal_main_JNIBridge_getRoomConfiguration(JNIEnv *env, jobject self, jstring chatJid) {
    jclass c = target(env, "stubs/nativeside/ImBridge");
    jmethodID m = c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, "getRoomConfiguration", "(Lcom/zalteria/sdk/android/internal/main/JNIBridge;Ljava/lang/String;)V");
    if (m == NULL) {
        return;
    }
    (*env)->CallStaticVoidMethod(env, c, m, self, chatJid);
    (*env)->DeleteLocalRef(env, c);
}

JNIEXPORT void JNICALL
Java_com_zalteria_sdk_android_internal_main_JNIBridge_getRoomParticipants(JNIEnv *env, jobject self, jstring chatJid) {
    jclass c = target(env, "stubs/nativeside/ImBridge");
    jmethodID m = c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, "getRoomParticipants", "(Lcom/zalteria/sdk/android/internal/main/JNIBridge;Ljava/lang/String;)V");
    if (m == NULL) {
        return;
    }
    (*env)->CallStaticVoidMethod(env, c, m, self, chatJid);
    (*env)->DeleteLocalRef(env, c);
}

JNIEXPORT jboolean JNICALL
Java_com_zalteria_sdk_android_internal_main_JNIBridge_testCanOpenFile(JNIEnv *env, jobject self, jstring path) {
    jclass c = target(env, "stubs/nativeside/ImBridge");
    jmethodID m = c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, "testCanOpenFile", "(Lcom/zalteria/sdk/android/internal/main/JNIBridge;Ljava/lang/String;)Z");
    if (m == NULL) {
        return 0;
    }
    jboolean r = (*env)->CallStaticBooleanMethod(env, c, m, self, path);
    (*env)->DeleteLocalRef(env, c);
    return r;
}

JNIEXPORT jint JNICALL
Java_com_zalteria_sdk_android_internal_main_JNIBridge_sendPingToServer(JNIEnv *env, jobject self) {
    jclass c = target(env, "stubs/nativeside/ImBridge");
    jmethodID m = c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, "sendPingToServer", "(Lcom/zalteria/sdk/android/internal/main/JNIBridge;)I");
    if (m == NULL) {
        return 0;
    }
    jint r = (*env)->CallStaticIntMethod(env, c, m, self);
    (*env)->DeleteLocalRef(env, c);
    return r;
}

JNIEXPORT jboolean JNICALL
Java_com_zalteria_sdk_android_internal_main_JNIBridge_resetZKIMController(JNIEnv *env, jobject self) {
    jclass c = target(env, "stubs/nativeside/ImBridge");
    jmethodID m = c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, "resetZKIMController", "(Lcom/zalteria/sdk/android/internal/main/JNIBridge;)Z");
    if (m == NULL) {
        return 0;
    }
    jboolean r = (*env)->CallStaticBooleanMethod(env, c, m, self);
    (*env)->DeleteLocalRef(env, c);
    return r;
}

JNIEXPORT jboolean JNICALL
Java_com_zalteria_sdk_android_internal_main_JNIBridge_isUserReinstalling(JNIEnv *env, jobject self) {
    jclass c = target(env, "stubs/nativeside/ImBridge");
    jmethodID m = c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, "isUserReinstalling", "(Lcom/zalteria/sdk/android/internal/main/JNIBridge;)Z");
    if (m == NULL) {
        return 0;
    }
    jboolean r = (*env)->CallStaticBooleanMethod(env, c, m, self);
    (*env)->DeleteLocalRef(env, c);
    return r;
}

JNIEXPORT jboolean JNICALL
Java_com_zalteria_sdk_android_internal_main_JNIBridge_isIMInitializationInProgress(JNIEnv *env, jobject self) {
    jclass c = target(env, "stubs/nativeside/ImBridge");
    jmethodID m = c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, "isIMInitializationInProgress", "(Lcom/zalteria/sdk/android/internal/main/JNIBridge;)Z");
    if (m == NULL) {
        return 0;
    }
    jboolean r = (*env)->CallStaticBooleanMethod(env, c, m, self);
    (*env)->DeleteLocalRef(env, c);
    return r;
}

JNIEXPORT void JNICALL
Java_com_zalteria_sdk_android_internal_main_JNIBridge_sendDisplayOrReadReceipt(JNIEnv *env, jobject self, jstring to, jstring messageId, jstring originalMessageId, jdouble timeout, jboolean isGroupChat, jstring archiveId) {
    jclass c = target(env, "stubs/nativeside/ImBridge");
    jmethodID m = c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, "sendDisplayOrReadReceipt", "(Lcom/zalteria/sdk/android/internal/main/JNIBridge;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;DZLjava/lang/String;)V");
    if (m == NULL) {
        return;
    }
    (*env)->CallStaticVoidMethod(env, c, m, self, to, messageId, originalMessageId, timeout, isGroupChat, archiveId);
    (*env)->DeleteLocalRef(env, c);
}

JNIEXPORT jint JNICALL
Java_com_zalteria_sdk_android_internal_main_JNIBridge_sendSignalForCalling(JNIEnv *env, jobject self, jstring to, jstring sid) {
    jclass c = target(env, "stubs/nativeside/ImBridge");
    jmethodID m = c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, "sendSignalForCalling", "(Lcom/zalteria/sdk/android/internal/main/JNIBridge;Ljava/lang/String;Ljava/lang/String;)I");
    if (m == NULL) {
        return 0;
    }
    jint r = (*env)->CallStaticIntMethod(env, c, m, self, to, sid);
    (*env)->DeleteLocalRef(env, c);
    return r;
}

JNIEXPORT void JNICALL
Java_com_zalteria_sdk_android_internal_main_JNIBridge_changeNetworkState(JNIEnv *env, jobject self, jboolean isNetworkAvailable) {
    jclass c = target(env, "stubs/nativeside/ImBridge");
    jmethodID m = c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, "changeNetworkState", "(Lcom/zalteria/sdk/android/internal/main/JNIBridge;Z)V");
    if (m == NULL) {
        return;
    }
    (*env)->CallStaticVoidMethod(env, c, m, self, isNetworkAvailable);
    (*env)->DeleteLocalRef(env, c);
}

JNIEXPORT jint JNICALL
Java_com_zalteria_sdk_android_internal_main_JNIBridge_getTotalNumberOfChats(JNIEnv *env, jobject self) {
    jclass c = target(env, "stubs/nativeside/ImBridge");
    jmethodID m = c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, "getTotalNumberOfChats", "(Lcom/zalteria/sdk/android/internal/main/JNIBridge;)I");
    if (m == NULL) {
        return 0;
    }
    jint r = (*env)->CallStaticIntMethod(env, c, m, self);
    (*env)->DeleteLocalRef(env, c);
    return r;
}

