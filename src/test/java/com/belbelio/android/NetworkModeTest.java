package com.belbelio.android;

import static com.belbelio.android.AppDriver.nextStarted;
import static com.belbelio.android.AppDriver.open;
import static com.belbelio.android.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.belbelio.android.ui.activity.MainActivityVyke;
import com.belbelio.android.ui.activity.MainMenuItemsActivity;
import com.belbelio.android.ui.activity.NetworkSwitchActivity;
import com.belbelio.android.util.ZalteriaPreferenceUtil;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * J16: the network mode is chosen in NetworkSwitchActivity, opened from the home toolbar. Without
 * a call-through number from the server local access cannot be chosen; callback can, and then the
 * keypad's call goes to the server as a callback request instead of a SIP call.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkModeTest {
    private static final int[] KEYS = {R.id.btnZero, R.id.btnOne, R.id.btnTwo, R.id.btnThree, R.id.btnFour,
            R.id.btnFive, R.id.btnSix, R.id.btnSeven, R.id.btnEight, R.id.btnNine};

    @BeforeClass
    public static void startStandIns() throws Exception {
        StandIns.start();
    }

    @Test
    public void callbackChosenFromTheToolbarSendsTheKeypadsCallAsACallbackRequest() throws Exception {
        SdkSession.RemoteUser callee = new SdkSession.RemoteUser("447911126021");
        MainActivityVyke home = AppDriver.startAtHome("7911126020");

        home.findViewById(R.id.gsm_image_view).performClick();
        Intent toSwitch = nextStarted(home);
        assertEquals(NetworkSwitchActivity.class.getName(), toSwitch.getComponent().getClassName());
        NetworkSwitchActivity networkSwitch = open(toSwitch);
        View dialog = AppDriver.dialog().getWindow().getDecorView();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.wifi_mobile_data_select_icon).getVisibility());
        // the stand-in server has no call-through access number, so local access is greyed out
        assertTrue(InnerAPI.getVykeManager().getCallThroughNumber() == null
                || InnerAPI.getVykeManager().getCallThroughNumber().isEmpty());
        assertFalse(dialog.findViewById(R.id.local_access_layout).performClick());
        assertEquals(0, ZalteriaPreferenceUtil.getInstance().getIntValue("network_mode", 0));

        dialog.findViewById(R.id.callback_layout).performClick();
        AppDriver.waitFor(networkSwitch::isFinishing);
        assertTrue(networkSwitch.isFinishing());
        assertEquals(2, ZalteriaPreferenceUtil.getInstance().getIntValue("network_mode", 0));

        MainMenuItemsActivity keypad = Robolectric.buildActivity(MainMenuItemsActivity.class,
                MainMenuItemsActivity.getMainMenuItemIntent(home, 3, "Keypad")).setup().get();
        for (char digit : callee.number.toCharArray()) {
            press(keypad.findViewById(KEYS[digit - '0']));
        }
        press(keypad.findViewById(R.id.dialpad_keyboard_voip_call_imv));
        // the server has no telephone network to call back over, and refuses; the keypad stays
        String error = keypad.getString(R.string.COMMON_Error_occured);
        AppDriver.waitFor(() -> text(keypad.getWindow().getDecorView()).contains(error));
        assertTrue(text(keypad.getWindow().getDecorView()).contains(error));
        assertFalse(keypad.isFinishing());
        Intent started;
        do {
            started = shadowOf(keypad).getNextStartedActivity();
        } while (started != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction()));
        assertNull(started);
        assertNull(callee.receive("call"));
        try (Cursor logs = ZalteriaSDK.getCallHistoryManager().queryCallLogs()) {
            assertEquals(0, logs.getCount());
        }
    }

    /** A finger's press and release on a keypad key. */
    private static void press(View key) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0);
        MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0);
        assertTrue(key.dispatchTouchEvent(down));
        key.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }
}
