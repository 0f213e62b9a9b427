/*
 * Registers a new number through the screens, accepts the terms and opens home twice, checking
 * that the walkthrough's four tips appear on the first home only. It then follows the extra icon
 * to GeneralVideoWebViewActivity and calls the page's WebChromeClient by hand, because
 * Robolectric's WebView loads and plays nothing itself. Each step that posts work to the main
 * thread is followed by an idle of the main looper, so the views are in place before they are
 * inspected.
 */
package com.belbelio.android.ui.fragments;

import static com.belbelio.android.AppDriver.dialog;
import static com.belbelio.android.AppDriver.nextStarted;
import static com.belbelio.android.AppDriver.open;
import static com.belbelio.android.AppDriver.registerThroughScreens;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.belbelio.android.R;
import com.belbelio.android.StandIns;
import com.belbelio.android.ui.activity.GeneralVideoWebViewActivity;
import com.belbelio.android.ui.activity.MainActivityVyke;
import com.belbelio.android.ui.activity.TermsActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

/** The home walkthrough, shown once, and the web/video page of the home screen's extra link. */
@RunWith(RobolectricTestRunner.class)
public class NewHomeScreenFragmentWalkthroughTest {

    /**
     * Runs once, before the class's test.
     */
    @BeforeClass
    public static void server() throws Exception {
        StandIns.start();
    }

    @Test
    public void theFirstHomeShowsTheWalkthroughOnceAndTheVideoPageGoesFullScreenAndBack() throws Exception {
        // registerThroughScreens returns the activity that starts TermsActivity, so the next
        // started intent opens the terms screen.
        TermsActivity terms = open(nextStarted(registerThroughScreens("7911124605")));
        terms.findViewById(R.id.accept).performClick();
        MainActivityVyke home = Robolectric.buildActivity(MainActivityVyke.class).setup().get();
        // Runs the work home posted at start, which includes attaching the first tip to the
        // window.
        shadowOf(Looper.getMainLooper()).idle();

        // Four tips, each tapped away; after the second the microphone is asked for.
        for (int tip = 0; tip < 4; tip++) {
            MaterialShowcaseView shown = tipOn(home);
            assertTrue("tip " + tip, shown != null);
            shown.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Tip index 1 is the second tip, the one after which the microphone request must
            // already have been made.
            if (tip == 1) {
                ShadowActivity.PermissionsRequest ask = shadowOf(home).getLastRequestedPermission();
                // Request code 200 is what the home screen uses for this permission request.
                assertEquals(200, ask.requestCode);
                assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, ask.requestedPermissions);
            }
        }
        // After the fourth tip has been tapped, none is left on the window.
        assertNull(tipOn(home));
        // A fresh home in the same process still shows no tip, so the shown-once state outlives
        // the first activity.
        MainActivityVyke homeAgain = Robolectric.buildActivity(MainActivityVyke.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(tipOn(homeAgain));

        // The extra link opens its page (HOME_EXTRA_ICON_WEB) in the web/video screen.
        assertTrue(homeAgain.findViewById(R.id.extra_icon).isShown());
        homeAgain.findViewById(R.id.extra_icon).performClick();
        GeneralVideoWebViewActivity page = open(nextStarted(homeAgain));
        WebView web = page.findViewById(R.id.webView);
        // The page loads exactly the URL held in the HOME_EXTRA_ICON_WEB string.
        assertEquals(page.getString(R.string.HOME_EXTRA_ICON_WEB), shadowOf(web).getLastLoadedUrl());

        // The loading dialog goes once the page has loaded.
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // Taken before progress reaches 100, so it refers to the loading dialog that is open at
        // that moment.
        Dialog loading = dialog();
        // Calls the client directly with 100 percent, which is the point where the page closes its
        // loading dialog.
        chrome.onProgressChanged(web, 100);
        assertFalse(loading.isShowing());

        // The page's video goes full screen in the video layout, and back brings the page back.
        View video = new FrameLayout(page);
        // A one-element array lets the lambda record that the page asked the video to hide itself.
        boolean[] hidden = new boolean[1];
        // The video view is placed in videoLayout, nonVideoLayout is made invisible and the window
        // goes full screen.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        ViewGroup videoLayout = page.findViewById(R.id.videoLayout);
        assertEquals(video, videoLayout.getChildAt(0));
        assertEquals(View.INVISIBLE, page.findViewById(R.id.nonVideoLayout).getVisibility());
        assertTrue((page.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // Back while a video is full screen undoes all three of those changes and leaves the page
        // open instead of finishing it.
        page.onBackPressed();
        assertTrue(hidden[0]);
        assertEquals(0, videoLayout.getChildCount());
        assertEquals(View.VISIBLE, page.findViewById(R.id.nonVideoLayout).getVisibility());
        assertEquals(0, page.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertFalse(page.isFinishing());
        // Unlike back in that state, the home icon finishes the page.
        page.findViewById(R.id.home_icon).performClick();
        assertTrue(page.isFinishing());
    }

    /** The walkthrough tip over the activity's window, if one shows. */
    private static MaterialShowcaseView tipOn(Activity activity) {
        // Looks only at the decor view's direct children and returns the first
        // MaterialShowcaseView found, or null if there is none.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof MaterialShowcaseView) {
                return (MaterialShowcaseView) decor.getChildAt(i);
            }
        }
        return null;
    }
}
