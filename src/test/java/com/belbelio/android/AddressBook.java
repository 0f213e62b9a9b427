package com.belbelio.android;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import androidx.test.core.app.ApplicationProvider;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/**
 * The phone's address book for tests: a small ContactsContract provider over an in-memory SQLite
 * database (contacts, raw contacts, data rows and the phone-lookup filter), as much of the system
 * provider as the app and the SDK use. Each raw contact is its own contact; the display name is
 * worked out from the structured name, as the system provider does.
 */
public class AddressBook extends ContentProvider {
    private static AddressBook installed;
    private SQLiteDatabase db;

    /** Installs the address book and grants the contacts permissions the app asks the user for. */
    public static AddressBook install() {
        Application app = ApplicationProvider.getApplicationContext();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        installed = Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        return installed;
    }

    /** Adds a contact as the phone's own contacts app would; returns its contact id. */
    public long add(String givenName, String familyName, String... numbers) {
        ContentValues raw = new ContentValues();
        long rawId = ContentUris.parseId(insert(ContactsContract.RawContacts.CONTENT_URI, raw));
        ContentValues name = new ContentValues();
        name.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        name.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        name.put(StructuredName.GIVEN_NAME, givenName);
        name.put(StructuredName.FAMILY_NAME, familyName);
        insert(ContactsContract.Data.CONTENT_URI, name);
        for (String number : numbers) {
            ContentValues phone = new ContentValues();
            phone.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
            phone.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            phone.put(Phone.NUMBER, number);
            phone.put(Phone.TYPE, Phone.TYPE_MOBILE);
            insert(ContactsContract.Data.CONTENT_URI, phone);
        }
        return contactIdOf(rawId);
    }

    /** The contact id of the contact with this display name, or -1. */
    public long contactNamed(String displayName) {
        try (Cursor c = db.rawQuery("SELECT _id FROM contacts WHERE display_name = ?", new String[]{displayName})) {
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    /** One column of a contact's data row of the given kind, or null. */
    public String dataOf(long contactId, String mimeType, String column) {
        try (Cursor c = db.rawQuery("SELECT " + column + " FROM view_data WHERE contact_id = ? AND mimetype = ?",
                new String[]{String.valueOf(contactId), mimeType})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** The photo stored for a contact, or null. */
    public byte[] photoOf(long contactId) {
        try (Cursor c = db.rawQuery("SELECT data15 FROM view_data WHERE contact_id = ? AND mimetype = ?",
                new String[]{String.valueOf(contactId), Photo.CONTENT_ITEM_TYPE})) {
            return c.moveToFirst() ? c.getBlob(0) : null;
        }
    }

    /** How many contacts the address book holds. */
    public int count() {
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM contacts", null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, lookup TEXT,"
                + " photo_id INTEGER, starred INTEGER DEFAULT 0, has_phone_number INTEGER DEFAULT 0,"
                + " in_visible_group INTEGER DEFAULT 1)");
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " account_type TEXT, account_name TEXT, deleted INTEGER DEFAULT 0)");
        StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " raw_contact_id INTEGER, mimetype TEXT, is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0");
        for (int i = 1; i <= 14; i++) {
            data.append(", data").append(i).append(" TEXT");
        }
        db.execSQL(data.append(", data15 BLOB)").toString());
        db.execSQL("CREATE VIEW view_data AS SELECT data.*, raw_contacts.contact_id AS contact_id,"
                + " contacts.display_name AS display_name, contacts.display_name AS display_name_alt,"
                + " contacts.lookup AS lookup, contacts.photo_id AS photo_id, contacts.starred AS starred,"
                + " contacts.has_phone_number AS has_phone_number, contacts.in_visible_group AS in_visible_group,"
                + " NULL AS photo_uri, NULL AS photo_thumb_uri"
                + " FROM data JOIN raw_contacts ON raw_contacts._id = data.raw_contact_id"
                + " JOIN contacts ON contacts._id = raw_contacts.contact_id");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (sortOrder != null) {
            sortOrder = sortOrder.replace("COLLATE LOCALIZED", "COLLATE NOCASE");
        }
        java.util.List<String> path = uri.getPathSegments();
        String first = path.get(0);
        Cursor cursor;
        if ("phone_lookup".equals(first)) {
            cursor = lookUp(uri.getLastPathSegment(), projection);
        } else if ("contacts".equals(first) && path.size() == 3 && "photo".equals(path.get(2))) {
            cursor = db.query("view_data", projection, and("contact_id = " + Long.parseLong(path.get(1))
                    + " AND mimetype = '" + Photo.CONTENT_ITEM_TYPE + "'", selection), selectionArgs, null, null, null);
        } else if ("contacts".equals(first)) {
            cursor = db.query("contacts", projection, and(idFrom(path), selection), selectionArgs, null, null, sortOrder);
        } else if ("raw_contacts".equals(first)) {
            cursor = db.query("raw_contacts", projection, and(idFrom(path), selection), selectionArgs, null, null, sortOrder);
        } else if (path.size() == 2 && "phones".equals(path.get(1))) {
            cursor = db.query("view_data", projection, and("mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'", selection),
                    selectionArgs, null, null, sortOrder);
        } else if (path.size() == 2 && "emails".equals(path.get(1))) {
            cursor = db.query("view_data", projection, and("mimetype = '" + Email.CONTENT_ITEM_TYPE + "'", selection),
                    selectionArgs, null, null, sortOrder);
        } else {
            cursor = db.query("view_data", projection, and(idFrom(path), selection), selectionArgs, null, null, sortOrder);
        }
        return cursor;
    }

    /** The contacts with a number equal to this one, as PhoneNumberUtils compares numbers. */
    private Cursor lookUp(String number, String[] projection) {
        String[] columns = projection != null ? projection : new String[]{"_id", "display_name", "lookup", "number"};
        MatrixCursor result = new MatrixCursor(columns);
        try (Cursor phones = db.rawQuery("SELECT contact_id, display_name, lookup, data1, data2 FROM view_data"
                + " WHERE mimetype = ?", new String[]{Phone.CONTENT_ITEM_TYPE})) {
            while (phones.moveToNext()) {
                if (!PhoneNumberUtils.compare(number, phones.getString(3))) {
                    continue;
                }
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    switch (columns[i]) {
                        case "_id": case "contact_id": row[i] = phones.getLong(0); break;
                        case "display_name": row[i] = phones.getString(1); break;
                        case "lookup": row[i] = phones.getString(2); break;
                        case "number": row[i] = phones.getString(3); break;
                        case "type": row[i] = phones.getString(4); break;
                        default: row[i] = null;
                    }
                }
                result.addRow(row);
            }
        }
        return result;
    }

    private static String idFrom(java.util.List<String> path) {
        return path.size() > 1 && TextUtils.isDigitsOnly(path.get(path.size() - 1))
                ? "_id = " + Long.parseLong(path.get(path.size() - 1)) : null;
    }

    private static String and(String a, String b) {
        if (TextUtils.isEmpty(a)) {
            return b;
        }
        return TextUtils.isEmpty(b) ? a : "(" + a + ") AND (" + b + ")";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String first = uri.getPathSegments().get(0);
        long id;
        if ("raw_contacts".equals(first)) {
            ContentValues contact = new ContentValues();
            long contactId = db.insert("contacts", "display_name", contact);
            ContentValues lookup = new ContentValues();
            lookup.put("lookup", "local-" + contactId);
            db.update("contacts", lookup, "_id = " + contactId, null);
            ContentValues raw = new ContentValues(values);
            raw.put("contact_id", contactId);
            id = db.insert("raw_contacts", null, raw);
        } else {
            id = db.insert("data", null, values);
        }
        changed();
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        java.util.List<String> path = uri.getPathSegments();
        int n = "raw_contacts".equals(path.get(0))
                ? db.update("raw_contacts", values, and(idFrom(path), selection), selectionArgs)
                : db.update("data", values, and(idFrom(path), selection), selectionArgs);
        changed();
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        java.util.List<String> path = uri.getPathSegments();
        int n;
        if ("contacts".equals(path.get(0))) {
            long contactId = Long.parseLong(path.get(1));
            db.execSQL("DELETE FROM data WHERE raw_contact_id IN (SELECT _id FROM raw_contacts WHERE contact_id = ?)",
                    new Object[]{contactId});
            db.delete("raw_contacts", "contact_id = " + contactId, null);
            n = db.delete("contacts", "_id = " + contactId, null);
        } else if ("raw_contacts".equals(path.get(0))) {
            n = db.delete("raw_contacts", and(idFrom(path), selection), selectionArgs);
        } else {
            n = db.delete("data", and(idFrom(path), selection), selectionArgs);
        }
        changed();
        return n;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private long contactIdOf(long rawId) {
        try (Cursor c = db.rawQuery("SELECT contact_id FROM raw_contacts WHERE _id = " + rawId, null)) {
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    /**
     * Works out each contact's name, number flag and photo and each number's normalized (E.164)
     * form as the system provider does, then tells observers. The phone is in the UK.
     */
    private void changed() {
        try (Cursor phones = db.rawQuery("SELECT _id, data1 FROM data WHERE mimetype = ? AND data1 IS NOT NULL",
                new String[]{Phone.CONTENT_ITEM_TYPE})) {
            while (phones.moveToNext()) {
                ContentValues normalized = new ContentValues();
                normalized.put(Phone.NORMALIZED_NUMBER, PhoneNumberUtils.formatNumberToE164(phones.getString(1), "GB"));
                db.update("data", normalized, "_id = " + phones.getLong(0), null);
            }
        }
        String name = "SELECT COALESCE(d.data1, TRIM(COALESCE(d.data2, '') || ' ' || COALESCE(d.data3, '')))"
                + " FROM view_data d WHERE d.contact_id = contacts._id AND d.mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "'";
        String number = "SELECT d.data1 FROM view_data d WHERE d.contact_id = contacts._id AND d.mimetype = '"
                + Phone.CONTENT_ITEM_TYPE + "'";
        db.execSQL("UPDATE data SET data1 = TRIM(COALESCE(data2, '') || ' ' || COALESCE(data3, ''))"
                + " WHERE mimetype = ? AND data1 IS NULL", new Object[]{StructuredName.CONTENT_ITEM_TYPE});
        db.execSQL("UPDATE contacts SET display_name = COALESCE((" + name + "), (" + number + ")),"
                + " has_phone_number = EXISTS (" + number + "),"
                + " photo_id = (SELECT d._id FROM view_data d WHERE d.contact_id = contacts._id AND d.mimetype = '"
                + Photo.CONTENT_ITEM_TYPE + "')");
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
    }
}
