package com.belbelio.android;

import static com.belbelio.android.AppDriver.nextStarted;
import static com.belbelio.android.AppDriver.open;
import static com.belbelio.android.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import com.belbelio.android.ui.activity.MainActivityVyke;
import com.belbelio.android.ui.activity.MainMenuItemsActivity;
import com.belbelio.android.ui.activity.NetworkSwitchActivity;
import com.belbelio.android.util.ZalteriaPreferenceUtil;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.Server;

/**
 * The network mode is chosen in NetworkSwitchActivity, opened from the home toolbar. With
 * callback the keypad's call goes to the server's call gateway as a callback request instead of a
 * SIP call. Without a call-through access number from the server local access cannot be chosen;
 * with one, the keypad's call is handed to the gateway and the access number is dialled through
 * the phone's dialer.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkModeTest {
    private static final String USER = "7911126020";
    private static final String ACCESS_NUMBER = "441632960100";

    @BeforeClass
    public static void startStandIns() throws Exception {
        StandIns.start();
    }

    @Test
    public void callbackAndLocalAccessChosenFromTheToolbarPlaceTheKeypadsCallThroughTheGateway() throws Exception {
        SdkSession.RemoteUser callee = new SdkSession.RemoteUser("447911126021");
        MainActivityVyke home = AppDriver.startAtHome(USER);

        View dialog = networkSwitch(home);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.wifi_mobile_data_select_icon).getVisibility());
        // the stand-in server has no call-through access number set, so local access is greyed out
        assertTrue(InnerAPI.getVykeManager().getCallThroughNumber() == null
                || InnerAPI.getVykeManager().getCallThroughNumber().isEmpty());
        assertFalse(dialog.findViewById(R.id.local_access_layout).performClick());
        assertEquals(0, ZalteriaPreferenceUtil.getInstance().getIntValue("network_mode", 0));
        dialog.findViewById(R.id.callback_layout).performClick();
        AppDriver.waitFor(() -> ZalteriaPreferenceUtil.getInstance().getIntValue("network_mode", 0) == 2);
        assertEquals(2, ZalteriaPreferenceUtil.getInstance().getIntValue("network_mode", 0));

        // the gateway takes the callback request; the keypad stays, with no error and no SIP call
        MainMenuItemsActivity keypad = Calls.dial(home, callee.number);
        AppDriver.waitFor(() -> !Server.callRequestsOf("44" + USER).isEmpty());
        Map<String, String> callback = Server.callRequestsOf("44" + USER).get(0);
        assertEquals("callback", callback.get("kind"));
        assertEquals(callee.number, callback.get("dest"));
        assertFalse(text(keypad.getWindow().getDecorView()).contains(keypad.getString(R.string.COMMON_Error_occured)));
        assertFalse(keypad.isFinishing());
        assertNull(callee.receive("call"));
        try (Cursor logs = ZalteriaSDK.getCallHistoryManager().queryCallLogs()) {
            assertEquals(0, logs.getCount());
        }

        // with an access number home learns it, local access can be chosen, and dials it
        Server.setCallThroughNumber(ACCESS_NUMBER);
        MainActivityVyke again = open(new Intent(home, MainActivityVyke.class));
        AppDriver.waitFor(() -> ACCESS_NUMBER.equals(InnerAPI.getVykeManager().getCallThroughNumber()));
        assertTrue(networkSwitch(again).findViewById(R.id.local_access_layout).performClick());
        AppDriver.waitFor(() -> ZalteriaPreferenceUtil.getInstance().getIntValue("network_mode", 0) == 1);
        shadowOf(again.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        Intent dialled = nextStarted(Calls.dial(again, callee.number));
        assertEquals(Intent.ACTION_CALL, dialled.getAction());
        assertEquals("tel:" + ACCESS_NUMBER, dialled.getDataString());
        Map<String, String> callThrough = Server.callRequestsOf("44" + USER).get(1);
        assertEquals("callthrough", callThrough.get("kind"));
        assertEquals(callee.number, callThrough.get("dest"));
    }

    /** Opens the network switch from home's toolbar; returns its dialog. */
    private static View networkSwitch(MainActivityVyke home) throws Exception {
        home.findViewById(R.id.gsm_image_view).performClick();
        Intent toSwitch = nextStarted(home);
        assertEquals(NetworkSwitchActivity.class.getName(), toSwitch.getComponent().getClassName());
        open(toSwitch);
        return AppDriver.dialog().getWindow().getDecorView();
    }
}
