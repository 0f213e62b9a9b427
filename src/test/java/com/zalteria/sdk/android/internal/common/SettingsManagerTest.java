/*
 * Stores every setting a login writes through SettingsManager, then drops the singleton so a new
 * instance must read each one back from the "sdk_settings" preferences, and finally clears the
 * user data and checks that a new instance finds no login. The token holds '+', '/', '=' and a
 * non-ASCII letter, so the round trip through the stored form must keep each character exactly.
 */
package com.zalteria.sdk.android.internal.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.belbelio.android.StandIns;
import com.zalteria.sdk.android.SdkSession;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.common.model.SipContainer;

import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The SDK's secured settings (SimpleCrypto under SettingsManager): what a login stores is kept
 * encrypted and read back by the next process; clearing the user leaves nothing to read.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsManagerTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIns.start();
    }

    @Test
    public void loginSettingsAreStoredEncryptedReadBackAfterARestartAndGoneAfterClearUserData() throws Exception {
        String token = "{\"token\":\"a+b/c=ü\",\"expire\":\"2027-01-01T00:00:00Z\"}";
        HashMap<String, String> sip = new HashMap<>();
        // Each SipContainerEnum key gets its own value, its name plus "-value", so a dropped or
        // swapped key makes the containers compared at the later equality differ.
        for (SipContainer.SipContainerEnum key : SipContainer.SipContainerEnum.values()) {
            sip.put(key.name(), key.name() + "-value");
        }
        // The order WebApiClientV2.login stores them in.
        SettingsManager settings = SettingsManager.getInstance();
        // A copy of sip is passed, so the map compared after the restart cannot have been changed
        // by the manager.
        settings.storeSipContainer(new SipContainer(new HashMap<>(sip)));
        settings.storeUsername("447911123462");
        settings.setIsoCode("GB");
        settings.setUserToken(token);
        settings.setCustomerId("customer-7");
        settings.setUserLogged(true);
        // This reads the raw stored string; it must differ from the plain token, so the token was
        // not written as given.
        assertNotEquals(token, ZalteriaSDK.getApplicationContext()
                .getSharedPreferences("sdk_settings", Context.MODE_PRIVATE).getString("userToken", null));

        // After this, getInstance builds a new manager, so the asserts below check what was
        // persisted and not fields held in memory.
        SdkSession.restartSettingsManager();
        settings = SettingsManager.getInstance();
        assertTrue(settings.hasUserLoggedIn());
        assertEquals("447911123462", settings.getUsername());
        assertEquals("GB", settings.getIsoCode());
        assertEquals(token, settings.getUserToken());
        // what the SDK's start reads to decide the stored token is in the current format
        assertEquals(token, settings.fetchAuthTokenToTestInNewWay());
        assertEquals("customer-7", settings.getCustomerId());
        assertEquals(new SipContainer(sip), settings.retrieveSipContainer());

        // Clearing and then restarting checks the stored preferences, not just the in-memory
        // state: username and token come back as empty strings, not null.
        settings.clearUserData();
        SdkSession.restartSettingsManager();
        settings = SettingsManager.getInstance();
        assertFalse(settings.hasUserLoggedIn());
        assertEquals("", settings.getUsername());
        assertEquals("", settings.getUserToken());
        assertFalse(settings.hasSipContainerInfo());
    }
}
