/*
 * STAND-IN (test/dev only, not product code) for the native library "native-lib" that
 * com.jaltebex.keys.KeyManager loads (System.loadLibrary("native-lib")). The real library is not
 * available here, and its hidden values are neither decoded, guessed nor copied: every value this
 * stand-in returns comes from a setting of the machine it runs on.
 *
 * Each setting is read from a Java system property first, then from the environment variable of the
 * same name upper-cased with '.' -> '_' (the names are shared with the web-API server stand-in, see
 * stubs/server/SETTINGS.md):
 *
 *   getVendorName(int)            belbelio.vendor.name      / BELBELIO_VENDOR_NAME      (required)
 *   getVendorUser(int)            belbelio.vendor.user      / BELBELIO_VENDOR_USER      (required)
 *   getVendorPassword(int)        belbelio.vendor.password  / BELBELIO_VENDOR_PASSWORD  (required)
 *   getBaseUrl(int)               belbelio.base.url         / BELBELIO_BASE_URL
 *                                 (default "http://127.0.0.1:" + belbelio.server.port, port default 8080)
 *   getGoogleProjectNumber(int)   belbelio.google.project.number / BELBELIO_GOOGLE_PROJECT_NUMBER (required)
 *   getS3Bucket()                 belbelio.s3.bucket        / BELBELIO_S3_BUCKET        (required)
 *   getCustomAccessKey()          belbelio.s3.access.key    / BELBELIO_S3_ACCESS_KEY    (required)
 *   getCustomSecretKey()          belbelio.s3.secret.key    / BELBELIO_S3_SECRET_KEY    (required)
 *
 * The three S3 settings are plain text; they are returned Base64-encoded (standard alphabet, padded),
 * the form DemoAppConfig.getDecodedValue decodes. The index argument is accepted for every slot and
 * reads the same setting (the app only asks for slot 0). A required setting that is not set throws
 * java.lang.IllegalStateException naming it, since the methods are declared @NotNull.
 *
 * KeyManager uses only java.* types and no android.* class, so it can be kept out of the Robolectric
 * sandboxes (-Dorg.robolectric.packagesToNotAcquire=com.jaltebex.keys.KeyManager) and this library is
 * then loaded once per JVM.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* Returns a malloc'ed copy of the setting, or NULL when neither the property nor the variable is set
 * (an empty value counts as not set). May leave a Java exception pending and return NULL. */
static char *read_setting(JNIEnv *env, const char *property) {
    char *result = NULL;
    jclass system = (*env)->FindClass(env, "java/lang/System");
    if (system == NULL) {
        return NULL;
    }
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;)Ljava/lang/String;");
    if (getProperty == NULL) {
        return NULL;
    }
    jstring key = (*env)->NewStringUTF(env, property);
    if (key == NULL) {
        return NULL;
    }
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty, key);
    (*env)->DeleteLocalRef(env, key);
    if ((*env)->ExceptionCheck(env)) {
        return NULL;
    }
    if (value != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
        if (chars != NULL) {
            if (chars[0] != '\0') {
                result = strdup(chars);
            }
            (*env)->ReleaseStringUTFChars(env, value, chars);
        }
        (*env)->DeleteLocalRef(env, value);
        if (result != NULL) {
            return result;
        }
    }

    char name[128];
    size_t n = strlen(property);
    if (n >= sizeof(name)) {
        return NULL;
    }
    for (size_t i = 0; i <= n; i++) {
        char c = property[i];
        name[i] = c == '.' ? '_' : (c >= 'a' && c <= 'z' ? (char) (c - 'a' + 'A') : c);
    }
    const char *env_value = getenv(name);
    if (env_value != NULL && env_value[0] != '\0') {
        result = strdup(env_value);
    }
    return result;
}

static jstring missing(JNIEnv *env, const char *property) {
    if ((*env)->ExceptionCheck(env)) {
        return NULL;
    }
    char text[256];
    char name[128];
    size_t n = strlen(property);
    for (size_t i = 0; i <= n && i < sizeof(name); i++) {
        char c = property[i];
        name[i] = c == '.' ? '_' : (c >= 'a' && c <= 'z' ? (char) (c - 'a' + 'A') : c);
    }
    name[sizeof(name) - 1] = '\0';
    snprintf(text, sizeof(text),
            "native-lib stand-in: setting %s (or environment variable %s) is not set", property, name);
    jclass ise = (*env)->FindClass(env, "java/lang/IllegalStateException");
    if (ise != NULL) {
        (*env)->ThrowNew(env, ise, text);
    }
    return NULL;
}

static jstring required(JNIEnv *env, const char *property) {
    char *value = read_setting(env, property);
    if (value == NULL) {
        return missing(env, property);
    }
    jstring s = (*env)->NewStringUTF(env, value);
    free(value);
    return s;
}

static jstring required_base64(JNIEnv *env, const char *property) {
    static const char alphabet[] =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    char *value = read_setting(env, property);
    if (value == NULL) {
        return missing(env, property);
    }
    /* The bytes are the setting's modified-UTF-8 form, which equals UTF-8 for text without NUL or
     * supplementary characters. */
    const unsigned char *in = (const unsigned char *) value;
    size_t len = strlen(value);
    char *out = malloc(4 * ((len + 2) / 3) + 1);
    if (out == NULL) {
        free(value);
        return NULL;
    }
    size_t o = 0;
    for (size_t i = 0; i < len; i += 3) {
        unsigned int b = (unsigned int) in[i] << 16;
        if (i + 1 < len) {
            b |= (unsigned int) in[i + 1] << 8;
        }
        if (i + 2 < len) {
            b |= in[i + 2];
        }
        out[o++] = alphabet[(b >> 18) & 63];
        out[o++] = alphabet[(b >> 12) & 63];
        out[o++] = i + 1 < len ? alphabet[(b >> 6) & 63] : '=';
        out[o++] = i + 2 < len ? alphabet[b & 63] : '=';
    }
    out[o] = '\0';
    jstring s = (*env)->NewStringUTF(env, out);
    free(out);
    free(value);
    return s;
}

JNIEXPORT jstring JNICALL
Java_com_jaltebex_keys_KeyManager_getVendorName(JNIEnv *env, jobject self, jint index) {
    return required(env, "belbelio.vendor.name");
}

JNIEXPORT jstring JNICALL
Java_com_jaltebex_keys_KeyManager_getVendorPassword(JNIEnv *env, jobject self, jint index) {
    return required(env, "belbelio.vendor.password");
}

JNIEXPORT jstring JNICALL
Java_com_jaltebex_keys_KeyManager_getVendorUser(JNIEnv *env, jobject self, jint index) {
    return required(env, "belbelio.vendor.user");
}

JNIEXPORT jstring JNICALL
Java_com_jaltebex_keys_KeyManager_getGoogleProjectNumber(JNIEnv *env, jobject self, jint index) {
    return required(env, "belbelio.google.project.number");
}

JNIEXPORT jstring JNICALL
Java_com_jaltebex_keys_KeyManager_getBaseUrl(JNIEnv *env, jobject self, jint index) {
    char *value = read_setting(env, "belbelio.base.url");
    if ((*env)->ExceptionCheck(env)) {
        free(value);
        return NULL;
    }
    if (value != NULL) {
        jstring s = (*env)->NewStringUTF(env, value);
        free(value);
        return s;
    }
    /* Default: the server stand-in on this machine, at its configured port. */
    char *port = read_setting(env, "belbelio.server.port");
    if ((*env)->ExceptionCheck(env)) {
        free(port);
        return NULL;
    }
    char url[160];
    snprintf(url, sizeof(url), "http://127.0.0.1:%s", port != NULL ? port : "8080");
    free(port);
    return (*env)->NewStringUTF(env, url);
}

JNIEXPORT jstring JNICALL
Java_com_jaltebex_keys_KeyManager_getS3Bucket(JNIEnv *env, jobject self) {
    return required_base64(env, "belbelio.s3.bucket");
}

JNIEXPORT jstring JNICALL
Java_com_jaltebex_keys_KeyManager_getCustomAccessKey(JNIEnv *env, jobject self) {
    return required_base64(env, "belbelio.s3.access.key");
}

JNIEXPORT jstring JNICALL
Java_com_jaltebex_keys_KeyManager_getCustomSecretKey(JNIEnv *env, jobject self) {
    return required_base64(env, "belbelio.s3.secret.key");
}
