/*
 * Walks from home through Information to Support and checks where each row leads: the help pages,
 * the support mail, the licence notices, the log list and, opened on its own, the FAQ screen.
 * homeOfNewUser registers a fresh number and empties the queue of started activities, so each
 * later nextStarted call sees only what the test's own clicks start. webPage and tapRow click a
 * row and report what it opened. The log check writes a file under the name the logger gives it,
 * so the list has something to show and delete.
 */
package com.belbelio.android.ui.fragments;

import static com.belbelio.android.AppDriver.nextStarted;
import static com.belbelio.android.AppDriver.open;
import static com.belbelio.android.AppDriver.registerThroughScreens;
import static com.belbelio.android.AppDriver.text;
import static com.belbelio.android.AppDriver.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.belbelio.android.R;
import com.belbelio.android.StandIns;
import com.belbelio.android.ui.DefaultScreenResolver;
import com.belbelio.android.ui.activity.AppDetailWebview;
import com.belbelio.android.ui.activity.GeneralWebview;
import com.belbelio.android.ui.activity.MainActivityVyke;
import com.belbelio.android.ui.activity.MainMenuItemsActivity;
import com.belbelio.android.ui.activity.SimpleDefaultActivity;
import com.belbelio.android.ui.activity.TermsActivity;
import com.belbelio.android.ui.logs.LogListActivity;
import com.melbezo.logger.UtilsKt;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Information, then Support: the help pages, the support mail, the licences, the logs; the FAQ screen. */
@RunWith(RobolectricTestRunner.class)
public class SupportFragmentTest {

    /**
     * Runs once, before the class's test.
     */
    @BeforeClass
    public static void server() throws Exception {
        StandIns.start();
    }

    @Test
    public void supportOpensTheHelpPagesTheMailTheLicencesAndTheLogsAndTheFaqLeadsToHowItWorks() throws Exception {
        MainActivityVyke home = homeOfNewUser("7911124603");
        home.findViewById(R.id.home_icon).performClick();
        MainMenuItemsActivity information = open(nextStarted(home));
        information.findViewById(R.id.info_support).performClick();
        SimpleDefaultActivity support = open(nextStarted(information));

        // Each help page URL is this base followed by the page's own string.
        String base = support.getString(R.string.SUPPORT_URL_base);
        assertEquals(base + support.getString(R.string.SUPPORT_about_page), webPage(support, R.id.support_about_voca));
        assertEquals(base + support.getString(R.string.SUPPORT_URL_terms_conditions), webPage(support, R.id.support_tac));
        assertEquals(base + support.getString(R.string.SUPPORT_URL_privacy_policy), webPage(support, R.id.support_privacy));
        support.findViewById(R.id.support_faq).performClick();
        GeneralWebview faqPage = open(nextStarted(support));
        String faqUrl = base + support.getString(R.string.SUPPORT_about_faq);
        // The FAQ row opens the page in the app's general web view, which loads the base plus
        // SUPPORT_about_faq.
        assertEquals(faqUrl, shadowOf((WebView) faqPage.findViewById(R.id.generalwebview)).getLastLoadedUrl());
        assertTrue(text(faqPage.getWindow().getDecorView()).contains(support.getString(R.string.SUPPORT_FAQ)));

        support.findViewById(R.id.support_email_support).performClick();
        // The started intent carries the mail intent in its EXTRA_INTENT extra, so the mail is
        // read from there.
        Intent mail = nextStarted(support).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertArrayEquals(new String[]{support.getString(R.string.SUPPORT_EMAIL_email)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body names the device and the registered number with its country code, "44" +
        // "7911124603"; the body itself is the failure message.
        assertTrue(body, body.contains("Device: Android ") && body.contains("Phone number: 447911124603"));

        support.findViewById(R.id.support_app_details).performClick();
        AppDetailWebview licences = open(nextStarted(support));
        // The licence screen lists notices for both the SDK and the app.
        String notices = text(licences.findViewById(R.id.htmlText));
        assertTrue(notices.contains("Third-party software used by the SDK"));
        assertTrue(notices.contains("Third-party software used by the app"));

        // The logs row is hidden in this app; its tap still opens the log list. A log file as the logger names it:
        File log = UtilsKt.generateFile(support, null);
        // The file is written so that it exists before the log list is opened.
        Files.write(log.toPath(), "a log line\n".getBytes());
        View logsRow = support.findViewById(R.id.support_logs);
        assertFalse(logsRow.isShown());
        logsRow.performClick();
        LogListActivity logs = open(nextStarted(support));
        RecyclerView list = logs.findViewById(R.id.recycle_view);
        // Exactly one entry is expected, so no other log file may exist at this point.
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(text(list).contains(log.getName()));
        // Tapping the row selects the file, and delete then removes the selected file from both
        // the list and the disk.
        list.getChildAt(0).performClick();
        shadowOf(logs).clickMenuItem(R.id.delete);
        assertEquals(0, list.getAdapter().getItemCount());
        // Log files sit in VykeLog under the app's external files directory.
        assertFalse(new File(logs.getExternalFilesDir(null), "VykeLog/" + log.getName()).exists());
        // the deleted file is no longer selected, so share sends nothing
        shadowOf(logs).clickMenuItem(R.id.send);
        assertNull(shadowOf(logs).getNextStartedActivity());

        // The FAQ screen is opened from its own intent with the FAQ screen id, not by way of a
        // support row.
        SimpleDefaultActivity faq = open(SimpleDefaultActivity.getIntent(support, DefaultScreenResolver.ID_SUPPORT_FAQ));
        tapRow(faq, faq.getString(R.string.FAQ_how_it_works));
        SimpleDefaultActivity howItWorks = open(nextStarted(faq));
        String shown = text(howItWorks.getWindow().getDecorView());
        // The shown text is the failure message, so a miss prints what the screen actually held.
        assertTrue(shown, shown.contains(faq.getString(R.string.FAQ_htw_technical_requirements)));
    }

    /** The web page a support row opens. */
    private static String webPage(Activity support, int row) {
        support.findViewById(row).performClick();
        Intent page = nextStarted(support);
        assertEquals(GeneralWebview.class.getName(), page.getComponent().getClassName());
        // The page URL travels in the extra named INENT_DATA_URL.
        return page.getStringExtra("INENT_DATA_URL");
    }

    /**
     * Clicks the first direct child of custom_list whose text contains the name, and fails with
     * the list's whole text when no row matches.
     */
    private static void tapRow(Activity activity, String name) {
        View list = activity.findViewById(R.id.custom_list);
        for (int i = 0; i < ((android.view.ViewGroup) list).getChildCount(); i++) {
            View row = ((android.view.ViewGroup) list).getChildAt(i);
            if (text(row).contains(name)) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no row " + name + " in " + text(list));
    }

    /** A new user registers, accepts the terms and starts at home, with nothing else pending. */
    private static MainActivityVyke homeOfNewUser(String ukMobileNumber) throws Exception {
        TermsActivity terms = open(nextStarted(registerThroughScreens(ukMobileNumber)));
        terms.findViewById(R.id.accept).performClick();
        MainActivityVyke home = Robolectric.buildActivity(MainActivityVyke.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Each getNextStartedActivity call removes the intent it returns, so the empty loop drains
        // the queue and stops once it is empty.
        while (shadowOf(home).getNextStartedActivity() != null) {
            // what home opened at start (the permission screen) is passed over
        }
        return home;
    }
}
