/*
 * Checks Utility.isValidPhoneNumber under the GB region and under an empty ISO code in
 * SettingsManager, and puts back whatever region was stored before, even when an assertion fails.
 */
package com.belbelio.android.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belbelio.android.StandIns;
import com.zalteria.sdk.android.internal.common.SettingsManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The number check the dial pad makes before it places a call (spaces already stripped). */
@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

    /**
     * Runs once, before the class's test.
     */
    @BeforeClass
    public static void server() throws Exception {
        StandIns.start();
    }

    @Test
    public void dialledNumbersAreCheckedInTheRegisteredRegionAndInternationalFormsInAnyRegion() {
        SettingsManager settings = SettingsManager.getInstance();
        // Saved so the finally block can restore the region that was stored before this test.
        String registeredRegion = settings.getIsoCode();
        try {
            // the region the login stored for a UK number
            settings.setIsoCode("GB");
            // A GB national number passes, and so do international forms in either "+" or "00"
            // style.
            assertTrue(Utility.isValidPhoneNumber("07911123456"));
            assertTrue(Utility.isValidPhoneNumber("+46701234567"));
            assertTrue(Utility.isValidPhoneNumber("0046701234567"));
            // This national number fails under GB but passes once the region is empty.
            assertFalse(Utility.isValidPhoneNumber("0701234567"));
            // Eight digits after the 44 code, two short of the ten in the passing GB numbers, so
            // it fails.
            assertFalse(Utility.isValidPhoneNumber("+4479111234"));
            assertFalse(Utility.isValidPhoneNumber("12345"));
            assertFalse(Utility.isValidPhoneNumber("*#06#"));
            assertFalse(Utility.isValidPhoneNumber(""));

            // not registered yet: the SDK's default region (SE)
            settings.setIsoCode("");
            // With no region set, a national number is checked in the default region, where the GB
            // one fails.
            assertTrue(Utility.isValidPhoneNumber("0701234567"));
            assertFalse(Utility.isValidPhoneNumber("07911123456"));
        } finally {
            settings.setIsoCode(registeredRegion);
        }
    }
}
