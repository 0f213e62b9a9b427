package com.belbelio.android;

import java.io.IOException;
import java.util.UUID;

import stubs.server.Server;

/**
 * Starts the stand-in web API server once per JVM, on a free port of 127.0.0.1, and points the app
 * at it through the settings that the native-lib stand-in (KeyManager) and the server both read.
 * The credentials are made up for this run; nothing here is a real key.
 */
public final class StandIns {
    private StandIns() {
    }

    public static synchronized void start() throws IOException {
        if (System.getProperty("belbelio.base.url") != null) {
            return;
        }
        System.setProperty("belbelio.vendor.name", "belbelio");
        System.setProperty("belbelio.vendor.user", "belbelio-app");
        System.setProperty("belbelio.vendor.password", UUID.randomUUID().toString());
        System.setProperty("belbelio.google.project.number", "1");
        System.setProperty("belbelio.s3.bucket", "belbelio-media");
        System.setProperty("belbelio.s3.access.key", "local");
        System.setProperty("belbelio.s3.secret.key", UUID.randomUUID().toString());
        Server.start(0);
        System.setProperty("belbelio.base.url", "http://127.0.0.1:" + Server.port());
    }
}
