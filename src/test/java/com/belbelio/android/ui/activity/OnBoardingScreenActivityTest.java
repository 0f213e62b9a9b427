/*
 * Walks a newly registered number through the terms, the permission screen and the free-number
 * offer to reach the onboarding tutorial, then drives its pager with the next and back buttons.
 * The test checks that the indicator holds one child per configured page and that the first and
 * second pages inflate different image views. It also checks that next on the last page finishes
 * the activity instead of paging. StandIns.start() runs once for the class, before the single
 * test.
 */
package com.belbelio.android.ui.activity;

import static com.belbelio.android.AppDriver.nextStarted;
import static com.belbelio.android.AppDriver.open;
import static com.belbelio.android.AppDriver.registerThroughScreens;
import static com.belbelio.android.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.belbelio.android.R;
import com.belbelio.android.StandIns;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The tutorial a new user sees after the permission screen, paged with its own buttons. */
@RunWith(RobolectricTestRunner.class)
public class OnBoardingScreenActivityTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIns.start();
    }

    @Test
    public void theTutorialPagesForwardAndBackAndNextOnTheLastPageEndsIt() throws Exception {
        TermsActivity terms = open(nextStarted(registerThroughScreens("7911124602")));
        terms.findViewById(R.id.accept).performClick();
        InitPermissionActivity permissions = open(nextStarted(terms));
        // Waits until no dialog is showing, so the later button is clicked on the permission
        // screen itself.
        waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        permissions.findViewById(R.id.later).performClick();
        GetFreeNumberMainActivity offer = open(nextStarted(permissions));
        OnBoardingScreenActivity tutorial = open(nextStarted(offer));

        ViewPager pager = tutorial.findViewById(R.id.pager);
        View next = tutorial.findViewById(R.id.next);
        View back = tutorial.findViewById(R.id.back);
        // The page count comes from a resource integer, and both the indicator check and the loop
        // below follow it; with 4 pages the loop clicks next three times (to pages 1, 2 and 3) and
        // the fourth click ends the tutorial.
        int pages = tutorial.getResources().getInteger(R.integer.ONBOARDING_total_pages);
        assertEquals(pages, ((LinearLayout) tutorial.findViewById(R.id.circles)).getChildCount());
        assertEquals(0, pager.getCurrentItem());
        assertNotNull(pageShown(pager).findViewById(R.id.on_board_img1));

        next.performClick();
        // The pager may still be moving after the click, so each assertion waits for it to settle
        // on the new index first.
        waitFor(() -> pager.getCurrentItem() == 1);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(back.isShown());
        assertNotNull(pageShown(pager).findViewById(R.id.on_board_img));
        back.performClick();
        waitFor(() -> pager.getCurrentItem() == 0);
        assertEquals(0, pager.getCurrentItem());

        // Starts again from page 0; each click must advance exactly one page and leave the
        // activity running.
        for (int page = 1; page < pages; page++) {
            next.performClick();
            // A lambda cannot capture the changing loop variable, so the page is copied into an
            // effectively final local.
            int expected = page;
            waitFor(() -> pager.getCurrentItem() == expected);
            assertEquals(page, pager.getCurrentItem());
            assertFalse(tutorial.isFinishing());
        }
        // On the last page next does not page further; it finishes the tutorial.
        next.performClick();
        waitFor(tutorial::isFinishing);
        assertTrue(tutorial.isFinishing());
    }

    /** The view of the page the pager is on (the adapter keeps the pages it has made). */
    private static View pageShown(ViewPager pager) {
        // requireView throws IllegalStateException if that fragment has no view.
        return ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).requireView();
    }
}
