/*
 * Registers a friend's number and logs out, installs a Contacts provider backed by an in-memory
 * list holding two contacts, then walks registration and terms to the permission screen. The ask
 * that follows continue is answered through allowInSystemDialog, and afterwards only the friend's
 * number counts as an app contact. The next ask is answered the same way, after which the screen
 * must start the free-number offer, finish, and leave the SIM profile set. AddressBook accepts the
 * inserts the Contacts API makes and answers the phone-row query, joining each phone row to its
 * name row by raw contact id.
 */
package com.belbelio.android.ui.activity;

import static com.belbelio.android.AppDriver.nextStarted;
import static com.belbelio.android.AppDriver.open;
import static com.belbelio.android.AppDriver.registerThroughScreens;
import static com.belbelio.android.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import androidx.test.core.app.ApplicationProvider;

import com.belbelio.android.R;
import com.belbelio.android.StandIns;
import com.zalteria.sdk.android.SdkSession;
import com.zalteria.sdk.android.ZKContactsManager;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The first-run permission screen; a contacts grant syncs the address book with the server. */
@RunWith(RobolectricTestRunner.class)
public class InitPermissionActivityTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIns.start();
    }

    @Test
    public void grantingContactsFindsTheFriendWhoUsesTheAppAndGrantingStorageMovesOn() throws Exception {
        // A friend registered 7911124601 on another phone; this phone's address book has that number.
        SdkSession.register("7911124601", "GB", "447911124601");
        SdkSession.logout();
        // Registers the nested AddressBook provider under the Contacts authority, so this test's
        // ContentResolver calls on ContactsContract URIs reach it. It must come before add, which
        // inserts through the resolver.
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        AddressBook.add("Alice Friend", "+44 7911 124601");
        AddressBook.add("Bob Nouser", "+44 7911 124699");

        TermsActivity terms = open(nextStarted(registerThroughScreens("7911124600")));
        terms.findViewById(R.id.accept).performClick();
        InitPermissionActivity screen = open(nextStarted(terms));
        // Continues once no dialog is showing, or none was ever shown, so the continue tap is not
        // blocked by a dialog still open.
        waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());

        ZKContactsManager contacts = ZalteriaSDK.getContactsManager();
        // Checked before the grant, so the true result below can only come from the sync the grant
        // starts.
        assertFalse(contacts.isZalteriaContact("+447911124601"));
        screen.findViewById(R.id.btn_continue).performClick();
        // allowInSystemDialog answers whatever the screen last asked for; the ask that continue
        // triggers must carry request code 250.
        assertEquals(250, allowInSystemDialog(screen));
        waitFor(() -> contacts.isZalteriaContact("+447911124601"));
        assertTrue(contacts.isZalteriaContact("+447911124601"));
        assertFalse(contacts.isZalteriaContact("+447911124699"));

        // The contacts answer leads straight on to the storage ask; its answer syncs the profiles and moves on.
        assertEquals(251, allowInSystemDialog(screen));
        // The stand-in server offers Google Play in-app purchase ("IA"), so the free-number offer comes next.
        assertEquals(GetFreeNumberMainActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
        assertTrue(screen.isFinishing());
        waitFor(() -> ZalteriaSDK.getProfileManager().getSimProfile() != null);
        assertEquals("447911124600", ZalteriaSDK.getProfileManager().getSimProfile().getProfileNumber());
    }

    /** The person allows everything the last system dialog asked for; returns its request code. */
    private static int allowInSystemDialog(InitPermissionActivity screen) {
        // Robolectric records the activity's last requestPermissions call. The grant is applied to
        // the application before the callback, so any permission check the screen makes inside
        // onRequestPermissionsResult already sees it granted.
        ShadowActivity.PermissionsRequest ask = shadowOf(screen).getLastRequestedPermission();
        shadowOf(ApplicationProvider.<android.app.Application>getApplicationContext()).grantPermissions(ask.requestedPermissions);
        // One PERMISSION_GRANTED for each requested permission, matching the request's length and
        // order as the platform delivers results.
        int[] results = new int[ask.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        screen.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, results);
        return ask.requestCode;
    }

    /**
     * The phone's address book, as far as the app reads it: a contact is a raw contact with a name
     * row and a phone row, added as the Contacts app adds them; queries on the phone rows answer.
     */
    public static class AddressBook extends ContentProvider {
        /**
         * Static, so rows are shared between the provider instance and the static add and outlive
         * the provider; every access holds its lock. Each row is a column-to-value map, and a data
         * row's _ID is its 1-based position in the list.
         */
        private static final List<Map<String, Object>> DATA = new ArrayList<>();
        /**
         * Raw contact ids handed out so far. The first is 1, and the counter only grows, so no id
         * is reused.
         */
        private static long rawContacts;

        /**
         * Stores a contact as the Contacts app does: an empty raw contact insert to get its id,
         * then a name row and a mobile phone row that both carry that id. For example, on an empty
         * list the first call gets raw id 1 and data rows with _ID 1 and 2.
         */
        static void add(String name, String number) {
            android.content.ContentResolver resolver = ApplicationProvider.getApplicationContext().getContentResolver();
            long raw = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
            ContentValues row = new ContentValues();
            row.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
            row.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
            row.put(StructuredName.DISPLAY_NAME, name);
            resolver.insert(ContactsContract.Data.CONTENT_URI, row);
            row = new ContentValues();
            row.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
            row.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            row.put(Phone.NUMBER, number);
            row.put(Phone.TYPE, Phone.TYPE_MOBILE);
            resolver.insert(ContactsContract.Data.CONTENT_URI, row);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            Uri added;
            synchronized (DATA) {
                // Only the RawContacts URI makes a raw contact. Any other URI is taken as a data
                // insert, whatever its path.
                if (uri.equals(ContactsContract.RawContacts.CONTENT_URI)) {
                    added = ContentUris.withAppendedId(uri, ++rawContacts);
                } else {
                    Map<String, Object> row = new HashMap<>();
                    for (String key : values.keySet()) {
                        row.put(key, values.get(key));
                    }
                    // The row is added before its _ID is set, so DATA.size() is its 1-based
                    // position: the third data row gets _ID 3 and a URI ending in 3.
                    DATA.add(row);
                    row.put(ContactsContract.Data._ID, (long) DATA.size());
                    added = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, DATA.size());
                }
            }
            // Every insert, raw or data, notifies observers of the Contacts URI, so a sync
            // watching contacts sees the change. The notification runs after the lock is released.
            getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
            return added;
        }

        /** Phone rows with the contact's id (one contact per raw contact) and display name. */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Only Phone.CONTENT_URI is answered. Selection, selection args and sort order are
            // ignored, so every phone row comes back in insertion order.
            if (!uri.equals(Phone.CONTENT_URI)) {
                return null;
            }
            // The projection must be non-null: it names the cursor's columns and its length sizes
            // each row.
            MatrixCursor out = new MatrixCursor(projection);
            synchronized (DATA) {
                for (Map<String, Object> row : DATA) {
                    if (!Phone.CONTENT_ITEM_TYPE.equals(row.get(ContactsContract.Data.MIMETYPE))) {
                        continue;
                    }
                    Object[] values = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++) {
                        values[i] = column(row, projection[i]);
                    }
                    out.addRow(values);
                }
            }
            return out;
        }

        /**
         * Runs under the DATA lock that query holds. CONTACT_ID answers with the raw contact id,
         * since each raw contact stands alone as a contact here. DISPLAY_NAME comes from the name
         * row with the same raw id, or null if there is none. Any other column is read from the
         * phone row itself, null when absent.
         */
        private static Object column(Map<String, Object> row, String name) {
            if (Phone.CONTACT_ID.equals(name)) {
                return row.get(ContactsContract.Data.RAW_CONTACT_ID);
            }
            if (Phone.DISPLAY_NAME.equals(name)) {
                for (Map<String, Object> other : DATA) {
                    if (StructuredName.CONTENT_ITEM_TYPE.equals(other.get(ContactsContract.Data.MIMETYPE))
                            && other.get(ContactsContract.Data.RAW_CONTACT_ID).equals(row.get(ContactsContract.Data.RAW_CONTACT_ID))) {
                        return other.get(StructuredName.DISPLAY_NAME);
                    }
                }
                return null;
            }
            return row.get(name);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Deletes and updates change nothing and report zero rows affected.
         */
        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
