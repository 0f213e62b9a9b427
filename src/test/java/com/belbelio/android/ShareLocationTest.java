package com.belbelio.android;

import static com.belbelio.android.AppDriver.nextStarted;
import static com.belbelio.android.AppDriver.open;
import static com.belbelio.android.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;

import androidx.compose.ui.platform.ViewRootForTest;
import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.semantics.SemanticsConfiguration;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.compose.ui.text.AnnotatedString;

import com.belbelio.android.ui.activity.ShareLocationActivity;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.Server;

/**
 * Location: the composer's location tab opens the share-location screen, whose position is
 * the phone's last location fix (the test plays the phone's GPS) and whose map is the stand-in
 * box. With no fix, "Share Location" stays disabled; with a fix it sends the position, and the
 * friend gets a location message at those coordinates each time, with the map's snapshot as its
 * preview (a location has no file, so the S3 stand-in holds none for it).
 */
@RunWith(RobolectricTestRunner.class)
public class ShareLocationTest extends FriendChatCase {
    @Test
    public void thePhonesPositionIsSharedWithAThumbnailAndNotBeforeThereIsOne() throws Exception {
        chat = new FriendChat("7911126371", "447911126372");
        FriendChat.grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        ShareLocationActivity share = openShare();
        SemanticsNode button = node(share, "Share Location");
        assertNotNull(button);
        assertTrue(button.getConfig().contains(SemanticsProperties.INSTANCE.getDisabled()));
        click(node(share, "backIcon"));
        assertTrue(share.isFinishing());

        shareAt(51.5072, -0.1276);
        shareAt(48.8566, 2.3522);
    }

    /** The phone's GPS has a fix at this position; the user shares it and the friend gets it. */
    private void shareAt(double latitude, double longitude) throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(gps).simulateLocation(fix);

        ShareLocationActivity share = openShare();
        waitFor(() -> enabled(node(share, "Share Location")));
        click(node(share, "Share Location"));
        waitFor(share::isFinishing);
        assertTrue(share.isFinishing());

        JSONObject sent = chat.friendReceives();
        assertEquals("location", sent.getString("attachment_type"));
        assertEquals(latitude, sent.getDouble("lat"), 1e-9);
        assertEquals(longitude, sent.getDouble("lon"), 1e-9);
        assertEquals(sent.getString("msg_id"), chat.lastOwn().getMessageId());
        // the map's snapshot goes with the message as its preview; a location has no file for the store
        byte[] preview = Base64.decode(sent.getString("attachment_preview"), Base64.DEFAULT);
        Bitmap thumbnail = BitmapFactory.decodeByteArray(preview, 0, preview.length);
        assertTrue(thumbnail.getWidth() > 0 && thumbnail.getHeight() > 0);
        assertNull(Server.storedObject(FriendChat.s3Key(sent.getString("msg_id"))));
    }

    private ShareLocationActivity openShare() throws Exception {
        chat.conversation.findViewById(R.id.msg_tab_location).performClick();
        return open(nextStarted(chat.conversation));
    }

    private static boolean enabled(SemanticsNode node) {
        return node != null && !node.getConfig().contains(SemanticsProperties.INSTANCE.getDisabled());
    }

    private static void click(SemanticsNode node) {
        node.getConfig().get(SemanticsActions.INSTANCE.getOnClick()).getAction().invoke();
        waitFor(() -> true);
    }

    /** The node of a Compose screen that reads, or is described as, this label; or null. */
    private static SemanticsNode node(Activity activity, String label) {
        return find(composeRoot(activity.getWindow().getDecorView()).getSemanticsOwner().getRootSemanticsNode(), label);
    }

    private static SemanticsNode find(SemanticsNode node, String label) {
        SemanticsConfiguration config = node.getConfig();
        if (config.contains(SemanticsProperties.INSTANCE.getContentDescription())
                && config.get(SemanticsProperties.INSTANCE.getContentDescription()).contains(label)) {
            return node;
        }
        if (config.contains(SemanticsProperties.INSTANCE.getText())) {
            for (AnnotatedString text : config.get(SemanticsProperties.INSTANCE.getText())) {
                if (label.equals(text.getText())) {
                    return node;
                }
            }
        }
        for (SemanticsNode child : node.getChildren()) {
            SemanticsNode found = find(child, label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static ViewRootForTest composeRoot(View view) {
        if (view instanceof ViewRootForTest) {
            return (ViewRootForTest) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ViewRootForTest found = composeRoot(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
