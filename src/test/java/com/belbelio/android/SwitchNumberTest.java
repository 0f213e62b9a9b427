/*
 * Checks that switching the active number in the home profile strip swaps the two numbers. The SIM
 * row then keeps counting unread chat messages. VirtualNumbers sets up the home screen, the credit
 * and a bought number. The test taps the bought number's row, lets the main looper run, and then
 * reads the header and the strip. badgeOf searches the SIM row for its BadgeView, both before and
 * after a friend's message arrives.
 */
package com.belbelio.android;

import static com.belbelio.android.AppDriver.text;
import static com.belbelio.android.VirtualNumbers.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.belbelio.android.ui.activity.MainActivityVyke;
import com.belbelio.android.widget.BadgeView;
import com.zalteria.sdk.android.ZKProfile;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Tapping a virtual number in the home profile strip makes it the active number; the SIM
 * number moves into the strip, where a chat message that arrives meanwhile shows as its badge.
 */
@RunWith(RobolectricTestRunner.class)
public class SwitchNumberTest {
    /**
     * A new SDK session for each test, closed in tearDown.
     */
    private final SdkSession session = new SdkSession();

    @BeforeClass
    public static void server() throws Exception {
        StandIns.start();
    }

    @After
    public void tearDown() {
        session.close();
    }

    @Test
    public void aVirtualNumberTappedInTheStripBecomesActiveAndTheSimNumberThereShowsAnUnreadChat() throws Exception {
        SdkSession.RemoteUser friend = new SdkSession.RemoteUser("447911126432");
        // The user and the friend share the country code 44, and the friend later sends to "44" +
        // this number.
        ActivityController<MainActivityVyke> home = VirtualNumbers.home("7911126431");
        // The credit pays for the number bought next.
        VirtualNumbers.credit("5.00");
        ZKProfile shop = VirtualNumbers.buyNumber("Shop line");
        // Pausing and resuming the home screen refreshes it, so the strip lists the newly bought
        // number.
        home.pause().resume();
        session.waitFor(() -> ZalteriaSDK.getIMManager().hasIMConnection());
        MainActivityVyke screen = home.get();
        ViewGroup strip = screen.findViewById(R.id.recycler_view);
        assertTrue(ZalteriaSDK.getProfileManager().getActiveProfile().isSimProfile());
        // While the SIM number is active it is not shown in the strip.
        assertFalse(text(strip).contains(screen.getString(R.string.MENU_SIM_no_text)));

        row(strip, "Shop line").findViewById(R.id.main_item).performClick();
        // Runs the main looper for 400 ms so that the switch's delayed work completes before the
        // checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(shop.getProfileNumber(), ZalteriaSDK.getProfileManager().getActiveProfile().getProfileNumber());
        assertEquals("Shop line", text(screen.findViewById(R.id.profile_name)).trim());
        assertEquals("+" + shop.getProfileNumber(), text(screen.findViewById(R.id.profile_number)).trim());
        String shown = text(strip);
        // The active number leaves the strip, and the SIM number takes a row there.
        assertFalse(shown, shown.contains("Shop line"));
        View sim = row(strip, screen.getString(R.string.MENU_SIM_no_text));
        BadgeView badge = badgeOf(sim);
        // The badge starts hidden because nothing is unread.
        assertFalse(badge.isShown());

        friend.send("447911126431", "message", "m1", new JSONObject().put("msg_id", "m1")
                .put("body", "are you open?").put("chat_type", "chat").put("receipt", true)
                .put("created", System.currentTimeMillis()));
        // Each try runs the looper for 300 ms and finds the SIM row again, since the strip may
        // rebind its rows. It passes once the badge shows "1".
        session.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            BadgeView now = badgeOf(row(strip, screen.getString(R.string.MENU_SIM_no_text)));
            return now.isShown() && "1".contentEquals(now.getText());
        }, () -> text(strip));
    }

    /**
     * A depth-first search that returns the first BadgeView in the tree, or null.
     */
    private static BadgeView badgeOf(View view) {
        if (view instanceof BadgeView) {
            return (BadgeView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                BadgeView found = badgeOf(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
