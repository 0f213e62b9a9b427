package com.zalteria.sdk.android.internal.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belbelio.android.StandIns;
import com.zalteria.sdk.android.SdkSession;
import com.zalteria.sdk.android.ZKAccountManager;
import com.zalteria.sdk.android.ZalteriaSDK;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.Server;

/** Who has to register: the rule RegistrationActivity and the SDK's start rest on. */
@RunWith(RobolectricTestRunner.class)
public class ZKAccountManagerImplTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIns.start();
    }

    @Test
    public void registrationIsNeededUntilTheCodeIsValidatedStaysDoneAcrossARestartAndIsNeededAgainAfterLogout() throws Exception {
        ZKAccountManager accounts = ZalteriaSDK.getAccountManager();
        // The SDK lives as long as the JVM; a signed-out phone has nothing stored, as a fresh install.
        SdkSession.logout();
        assertTrue(accounts.userNeedsRegistration());

        // A code asked for but not yet entered is no registration.
        assertEquals("ok", SdkSession.requestCode("7911123461", "GB"));
        assertTrue(accounts.userNeedsRegistration());

        assertEquals("ok", SdkSession.enterCode(Server.lastCodeFor("447911123461")));
        assertFalse(accounts.userNeedsRegistration());
        assertEquals("447911123461", accounts.getRegisteredPhoneNumber());

        // The login flag and the number are read back from storage by a new process.
        SdkSession.restartSettingsManager();
        assertFalse(accounts.userNeedsRegistration());
        assertEquals("447911123461", accounts.getRegisteredPhoneNumber());

        SdkSession.logout();
        assertTrue(accounts.userNeedsRegistration());
        SdkSession.restartSettingsManager();
        assertTrue(accounts.userNeedsRegistration());
    }
}
