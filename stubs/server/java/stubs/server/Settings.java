/*
 * STAND-IN (test/dev only, not product code): part of the local replacement for the SDK's web API server.
 * Reads the settings shared with the native-lib (KeyManager) stand-in; the names are agreed in
 * stubs/server/SETTINGS.md.
 */
package stubs.server;

import java.util.Locale;

/**
 * One setting = Java system property {@code belbelio.x.y}, else environment variable {@code BELBELIO_X_Y}.
 */
final class Settings {

    final String vendorName;
    final String vendorUser;
    final String vendorPassword;
    final String bucket;
    final String s3AccessKey;
    final String s3SecretKey;
    /** Changed only through Server.setVersions. */
    volatile String versionLatest;
    volatile String versionSupported;
    final String imDomain;
    final String currency;
    final String country;
    final String voiceLanguages;
    final String dataDir;

    private Settings() {
        vendorName = required("belbelio.vendor.name");
        vendorUser = required("belbelio.vendor.user");
        vendorPassword = required("belbelio.vendor.password");
        bucket = required("belbelio.s3.bucket");
        s3AccessKey = required("belbelio.s3.access.key");
        s3SecretKey = required("belbelio.s3.secret.key");
        versionLatest = get("belbelio.version.latest", null);
        versionSupported = get("belbelio.version.supported", null);
        imDomain = get("belbelio.im.domain", vendorName);
        currency = get("belbelio.currency", "USD");
        country = get("belbelio.country", null);
        voiceLanguages = get("belbelio.voice.languages", "en");
        dataDir = get("belbelio.server.datadir", null);
    }

    /** Reads all settings now; throws IllegalStateException naming the first required one missing. */
    static Settings load() {
        return new Settings();
    }

    /** The environment variable name for a property name, e.g. belbelio.s3.bucket -> BELBELIO_S3_BUCKET. */
    static String envName(String property) {
        return property.replace('.', '_').toUpperCase(Locale.ROOT);
    }

    static String get(String property, String fallback) {
        String v = System.getProperty(property);
        if (v == null || v.isEmpty()) {
            v = System.getenv(envName(property));
        }
        return v == null || v.isEmpty() ? fallback : v;
    }

    private static String required(String property) {
        String v = get(property, null);
        if (v == null) {
            throw new IllegalStateException("server stand-in: setting " + property + " (or env "
                    + envName(property) + ") is not set; see stubs/server/SETTINGS.md");
        }
        return v;
    }
}
