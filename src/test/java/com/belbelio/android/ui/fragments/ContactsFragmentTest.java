/*
 * Registers a friend's number and logs out, installs an address book with that friend and a
 * non-user, and opens the contacts screen for a second registered user. The all tab must list both
 * names; after a pull to refresh, the app-users tab lists only the friend. Searching the all tab
 * for bo hides Alice. Thirty-one more contacts are then added, and a contacts screen opened again
 * shows a letter grid from A to Z whose M cell brings the list to the M names. Contact-change
 * timestamps let the test wait for the sync to settle before it acts.
 */
package com.belbelio.android.ui.fragments;

import static com.belbelio.android.AppDriver.home;
import static com.belbelio.android.AppDriver.tap;
import static com.belbelio.android.AppDriver.text;
import static com.belbelio.android.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belbelio.android.AddressBook;
import com.belbelio.android.R;
import com.belbelio.android.StandIns;
import com.belbelio.android.ui.DefaultScreenResolver;
import com.belbelio.android.ui.activity.MainActivityVyke;
import com.belbelio.android.ui.activity.MainMenuItemsActivity;
import com.zalteria.sdk.android.SdkSession;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The contacts screen's two tabs over the phone's address book, and the search by name. */
@RunWith(RobolectricTestRunner.class)
public class ContactsFragmentTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIns.start();
    }

    @Test
    public void appUsersTabShowsTheFriendWhoRegisteredAndAllTabFindsContactsByName() throws Exception {
        // Registering and then logging out leaves 447911124711 as a registered number while no one
        // is signed in for the next step.
        SdkSession.register("7911124711", "GB", "447911124711");
        SdkSession.logout();
        AddressBook book = AddressBook.install();
        // Alice's number is the one registered above; Bob's is not registered.
        book.add("Alice", "Friend", "+44 7911 124711");
        book.add("Bob", "Stranger", "07911 124712");

        MainActivityVyke home = home("7911124710");
        // The contacts screen is a MainMenuItemsActivity whose intent names the contacts fragment
        // id.
        MainMenuItemsActivity contacts = Robolectric.buildActivity(MainMenuItemsActivity.class,
                MainMenuItemsActivity.getMainMenuItemIntent(home, DefaultScreenResolver.ID_CONTACTS_FRAGMENT, "Contacts")).setup().get();
        SubContactFragment all = tab(contacts, SubContactFragment.CONTACT_SCREEN.ALL);
        SubContactFragment appUsers = tab(contacts, SubContactFragment.CONTACT_SCREEN.FREE);

        waitFor(() -> text(list(all)).contains("Bob Stranger"));
        // each change the contact sync reports reloads the lists: the user searches once they settle
        AtomicLong changed = new AtomicLong(System.nanoTime());
        ZalteriaSDK.getContactsManager().registerContactChangedCallback(() -> changed.set(System.nanoTime()));
        // The user opens the app-users tab and pulls its list down, which asks the server who is a user.
        tap(contacts.findViewById(R.id.indicator), contacts.getString(R.string.APP_name).toUpperCase());
        pullDown(appUsers.getView().findViewById(R.id.swiperefresh));
        waitFor(() -> text(list(appUsers)).contains("Alice Friend"));
        assertTrue(text(list(all)), text(list(all)).contains("Alice Friend"));
        assertTrue(text(list(all)), text(list(all)).contains("Bob Stranger"));
        assertTrue(text(list(appUsers)), text(list(appUsers)).contains("Alice Friend"));
        assertFalse(text(list(appUsers)), text(list(appUsers)).contains("Bob Stranger"));

        tap(contacts.findViewById(R.id.indicator), contacts.getString(R.string.CONTACTS_section_all_button).toUpperCase());
        // Two seconds, 2_000_000_000 ns, must pass since the last reported change before the
        // search is typed.
        waitFor(() -> System.nanoTime() - changed.get() > 2_000_000_000L);
        ((EditText) all.getView().findViewById(R.id.search_edittext)).setText("bo");
        waitFor(() -> !text(list(all)).contains("Alice Friend"));
        assertTrue(text(list(all)), text(list(all)).contains("Bob Stranger"));
        assertFalse(text(list(all)), text(list(all)).contains("Alice Friend"));

        // With thirty names or more, the contacts screen opened again shows its letter grid at once.
        long before = System.nanoTime();
        for (char c = 'A'; c <= 'Z'; c++) {
            // Adds Alex to Zlex Lee, 26 contacts; c - 'A' + 10 runs from 10 for A to 35 for Z, so
            // every number is distinct, 07911 124810 for A.
            book.add(c + "lex", "Lee", "07911 1248" + (c - 'A' + 10));
        }
        for (int i = 0; i < 5; i++) {
            // Five Zoe Row contacts bring the additions to 31 and the book to 33 names.
            book.add("Zoe", "Row" + i, "07911 12490" + i);
        }
        waitFor(() -> changed.get() > before);
        waitFor(() -> System.nanoTime() - changed.get() > 2_000_000_000L);
        MainMenuItemsActivity again = Robolectric.buildActivity(MainMenuItemsActivity.class,
                MainMenuItemsActivity.getMainMenuItemIntent(home, DefaultScreenResolver.ID_CONTACTS_FRAGMENT, "Contacts")).setup().get();
        SubContactFragment everyone = tab(again, SubContactFragment.CONTACT_SCREEN.ALL);
        ViewGroup grid = everyone.getView().findViewById(R.id.alpha_grid);
        waitFor(grid::isShown);
        assertTrue(grid.isShown());
        // The screen draws with the grid over the list; its cells take their letters as they draw.
        View screen = again.getWindow().getDecorView();
        // The bitmap matches the window's size so the whole grid is drawn; the picture itself is
        // not kept.
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        StringBuilder letters = new StringBuilder();
        View m = null;
        for (int r = 0; r < grid.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) grid.getChildAt(r);
            for (int i = 0; i < row.getChildCount(); i++) {
                Object letter = row.getChildAt(i).getTag();
                // Cells without a tag add nothing, so the joined string holds only letters; the M
                // cell is kept for the tap below.
                letters.append(letter == null ? "" : letter);
                m = "M".equals(letter) ? row.getChildAt(i) : m;
            }
        }
        assertEquals("ABCDEFGHIJKLMNOPQRSTUVWXYZ", letters.toString());
        // Each cell was measured to the size it is laid out at.
        assertEquals(m.getWidth() + "x" + m.getHeight(), m.getMeasuredWidth() + "x" + m.getMeasuredHeight());
        // A tap on M hides the grid and brings the list to the M names.
        m.performClick();
        waitFor(() -> text(list(everyone)).contains("Mlex Lee"));
        assertFalse(grid.isShown());
        assertTrue(text(list(everyone)), text(list(everyone)).contains("Mlex Lee"));
        // Alex Lee being absent shows the list no longer shows the A names.
        assertFalse(text(list(everyone)), text(list(everyone)).contains("Alex Lee"));
    }

    /**
     * Searches the activity's fragments for a ContactsFragment, then its child fragments for the
     * page whose INTENT_SCREEN argument is the given enum constant, compared by identity; if no
     * page matches it throws AssertionError, and a page without arguments would throw
     * NullPointerException.
     */
    private static SubContactFragment tab(MainMenuItemsActivity activity, SubContactFragment.CONTACT_SCREEN screen) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ContactsFragment) {
                for (Fragment page : f.getChildFragmentManager().getFragments()) {
                    if (page.getArguments().getSerializable(SubContactFragment.INTENT_SCREEN) == screen) {
                        return (SubContactFragment) page;
                    }
                }
            }
        }
        throw new AssertionError("no " + screen + " tab");
    }

    /** A finger drags the view down from its top edge and lets go. */
    private static void pullDown(View view) throws ReflectiveOperationException {
        // Every event shares the down time t, with event times offset from it.
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        // Touches down 5 px below the top, moves 50 px at a time over twenty steps 10 ms apart to
        // 1005 px, and lifts at 300 ms.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        for (int i = 1; i <= 20; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, 5 + i * 50, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, 1005, 0));
        // The spinner now shows; the end of its animation, which Robolectric never draws, hands
        // the refresh to the screen's listener.
        assertTrue(((SwipeRefreshLayout) view).isRefreshing());
        // The layout keeps its refresh listener in the private mListener field, so reflection
        // reads it to call onRefresh directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(view)).onRefresh();
    }

    private static View list(SubContactFragment tab) {
        // The list view inside a tab; the test reads its text to see which contacts it shows.
        return tab.getView().findViewById(R.id.contact_screen_list);
    }
}
