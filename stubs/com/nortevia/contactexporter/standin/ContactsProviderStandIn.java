// Stand-in for the device's contacts provider (authority com.android.contacts), which Robolectric
// does not have. It keeps contacts in an in-memory SQLite database and serves the standard
// ContactsContract URIs and columns the app reads and writes. Each contact has exactly one raw
// contact with the same id; the lookup key is that id as text.
// Register it with: Robolectric.setupContentProvider(ContactsProviderStandIn.class, "com.android.contacts")
package com.nortevia.contactexporter.standin;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import java.util.ArrayList;

/**
 * Keeps raw contacts and data rows in an in-memory SQLite database and reads them through three
 * views, with each raw contact being its own contact and no aggregation. Unlike the device's
 * provider, the views carry only the columns built in onCreate, DELETED is always 0, and photos
 * exist only as thumbnail blobs in data rows.
 */
public class ContactsProviderStandIn extends ContentProvider {

    private static final int CONTACTS = 1;
    private static final int CONTACTS_ID = 2;
    private static final int CONTACTS_LOOKUP = 3;
    private static final int CONTACTS_LOOKUP_ID = 4;
    private static final int RAW_CONTACTS = 10;
    private static final int RAW_CONTACTS_ID = 11;
    private static final int DATA = 20;
    private static final int DATA_ID = 21;
    private static final int PHONES = 22;
    private static final int EMAILS = 23;
    private static final int POSTALS = 24;
    private static final int CONTACTS_PHOTO = 25;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String a = ContactsContract.AUTHORITY;
        MATCHER.addURI(a, "contacts", CONTACTS);
        MATCHER.addURI(a, "contacts/#", CONTACTS_ID);
        MATCHER.addURI(a, "contacts/lookup/*", CONTACTS_LOOKUP);
        MATCHER.addURI(a, "contacts/lookup/*/#", CONTACTS_LOOKUP_ID);
        MATCHER.addURI(a, "contacts/#/photo", CONTACTS_PHOTO);
        MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(a, "raw_contacts/#", RAW_CONTACTS_ID);
        MATCHER.addURI(a, "data", DATA);
        MATCHER.addURI(a, "data/#", DATA_ID);
        MATCHER.addURI(a, "data/phones", PHONES);
        MATCHER.addURI(a, "data/emails", EMAILS);
        MATCHER.addURI(a, "data/postals", POSTALS);
    }

    // The contact's display name: the first non-empty data1 of these kinds, in this order (as the
    // device does: structured name, nickname, organization, phone number, email).
    private static final String DISPLAY_NAME_SQL = "(SELECT data1 FROM data WHERE raw_contact_id = r._id"
            + " AND data1 IS NOT NULL AND data1 <> '' AND mimetype IN ('" + StructuredName.CONTENT_ITEM_TYPE
            + "', '" + Nickname.CONTENT_ITEM_TYPE + "', '" + Organization.CONTENT_ITEM_TYPE + "', '"
            + Phone.CONTENT_ITEM_TYPE + "', '" + Email.CONTENT_ITEM_TYPE + "') ORDER BY CASE mimetype"
            + " WHEN '" + StructuredName.CONTENT_ITEM_TYPE + "' THEN 0 WHEN '" + Nickname.CONTENT_ITEM_TYPE
            + "' THEN 1 WHEN '" + Organization.CONTENT_ITEM_TYPE + "' THEN 2 WHEN '" + Phone.CONTENT_ITEM_TYPE
            + "' THEN 3 ELSE 4 END, _id LIMIT 1)";

    // The photo is kept only as the thumbnail blob (Photo.PHOTO in the data row), as on a device whose
    // contact has no full-size photo: PHOTO_URI and PHOTO_THUMBNAIL_URI both name the contact's photo
    // directory (contacts/<id>/photo), which is queried, not opened as a file. So
    // Contacts.openContactPhotoInputStream(resolver, contactUri, true) finds no display photo and reads
    // the blob, and ContentResolver.openInputStream is not served (no file descriptors).
    private static final String PHOTO_URI_SQL = "'" + ContactsContract.Contacts.CONTENT_URI + "/' || _id || '/"
            + ContactsContract.Contacts.Photo.CONTENT_DIRECTORY + "'";

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // No name: an in-memory database, empty for each new provider instance.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " account_type TEXT, account_name TEXT)");
                StringBuilder dataColumns = new StringBuilder();
                for (int i = 1; i <= 14; i++) {
                    dataColumns.append(", data").append(i).append(" TEXT");
                }
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL,"
                        + " is_primary INTEGER NOT NULL DEFAULT 0, is_super_primary INTEGER NOT NULL DEFAULT 0"
                        + dataColumns + ", data15 BLOB)");
                db.execSQL("CREATE VIEW view_raw_contacts AS SELECT _id, _id AS contact_id, account_type,"
                        + " account_name, CAST(0 AS INTEGER) AS deleted, " + DISPLAY_NAME_SQL + " AS display_name FROM raw_contacts r");
                db.execSQL("CREATE VIEW view_contacts AS SELECT _id, display_name, display_name AS display_name_alt,"
                        + " display_name AS sort_key, CAST(_id AS TEXT) AS lookup, has_phone_number, photo_id,"
                        + " CASE WHEN photo_id IS NULL THEN NULL ELSE " + PHOTO_URI_SQL + " END AS photo_uri,"
                        + " CASE WHEN photo_id IS NULL THEN NULL ELSE " + PHOTO_URI_SQL + " END AS photo_thumb_uri"
                        + " FROM (SELECT _id, display_name,"
                        + " CAST(EXISTS (SELECT 1 FROM data WHERE raw_contact_id = r._id AND mimetype = '"
                        + Phone.CONTENT_ITEM_TYPE + "') AS INTEGER) AS has_phone_number,"
                        + " CAST((SELECT _id FROM data WHERE raw_contact_id = r._id AND mimetype = '"
                        + Photo.CONTENT_ITEM_TYPE + "' AND data15 IS NOT NULL ORDER BY _id LIMIT 1) AS INTEGER) AS photo_id"
                        + " FROM view_raw_contacts r)");
                db.execSQL("CREATE VIEW view_data AS SELECT d.*, r.contact_id, r.account_type, r.account_name,"
                        + " c.display_name, c.lookup, c.has_phone_number, c.photo_id, c.photo_uri, c.photo_thumb_uri"
                        + " FROM data d JOIN view_raw_contacts r ON r._id = d.raw_contact_id"
                        + " JOIN view_contacts c ON c._id = r.contact_id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** Contacts URIs read the contacts view, raw contact URIs the raw contacts view, the rest the data view. */
    private static String view(int match) {
        if (match < RAW_CONTACTS) {
            return "view_contacts";
        }
        return match < DATA ? "view_raw_contacts" : "view_data";
    }

    /** The rows a URI itself names, ANDed with the caller's selection. */
    private static String where(int match, Uri uri, String selection) {
        String where;
        switch (match) {
            case CONTACTS_ID:
            case RAW_CONTACTS_ID:
            case DATA_ID:
                where = "_id = " + ContentUris.parseId(uri);
                break;
            case CONTACTS_LOOKUP:
            case CONTACTS_LOOKUP_ID:
                where = "lookup = " + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2));
                break;
            case CONTACTS_PHOTO:
                where = "contact_id = " + Long.parseLong(uri.getPathSegments().get(1))
                        + " AND mimetype = '" + Photo.CONTENT_ITEM_TYPE + "'";
                break;
            case PHONES:
                where = "mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'";
                break;
            case EMAILS:
                where = "mimetype = '" + Email.CONTENT_ITEM_TYPE + "'";
                break;
            case POSTALS:
                where = "mimetype = '" + StructuredPostal.CONTENT_ITEM_TYPE + "'";
                break;
            default:
                where = null;
        }
        return DatabaseUtils.concatenateWhere(where, selection);
    }

    private static int match(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        return match;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = match(uri);
        Cursor cursor = helper.getReadableDatabase().query(view(match), projection,
                where(match, uri, selection), selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = match(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        long id;
        if (match == RAW_CONTACTS) {
            id = db.insertOrThrow("raw_contacts", "account_type", values);
        } else if (match == DATA) {
            ContentValues row = new ContentValues(values);
            if (StructuredName.CONTENT_ITEM_TYPE.equals(row.getAsString(ContactsContract.Data.MIMETYPE))) {
                completeName(row);
            }
            id = db.insertOrThrow("data", null, row);
        } else {
            throw new IllegalArgumentException("Insert not supported: " + uri);
        }
        notifyChange();
        return ContentUris.withAppendedId(match == RAW_CONTACTS
                ? ContactsContract.RawContacts.CONTENT_URI : ContactsContract.Data.CONTENT_URI, id);
    }

    /**
     * As the device does: a name given only as a display name is split into given, middle and
     * family name; a name given only in parts gets its display name.
     */
    private static void completeName(ContentValues row) {
        String display = row.getAsString(StructuredName.DISPLAY_NAME);
        String given = row.getAsString(StructuredName.GIVEN_NAME);
        String family = row.getAsString(StructuredName.FAMILY_NAME);
        if (display != null && display.trim().length() > 0 && given == null && family == null) {
            // The device's name splitter also recognises prefixes and suffixes such as "Dr." or
            // "Jr."; here every word counts, so "Dr. Ann Lee" gives given "Dr.", middle "Ann" and
            // family "Lee".
            String[] parts = display.trim().split("\\s+");
            row.put(StructuredName.GIVEN_NAME, parts[0]);
            if (parts.length > 1) {
                row.put(StructuredName.FAMILY_NAME, parts[parts.length - 1]);
            }
            if (parts.length > 2) {
                StringBuilder middle = new StringBuilder(parts[1]);
                for (int i = 2; i < parts.length - 1; i++) {
                    middle.append(' ').append(parts[i]);
                }
                row.put(StructuredName.MIDDLE_NAME, middle.toString());
            }
        } else if (display == null && (given != null || family != null)) {
            // The device's display name also includes the middle name, prefix and suffix; here
            // only given and family are joined, so given "Ann", middle "B." and family "Lee" show
            // as "Ann Lee".
            String name = ((given != null ? given : "") + " " + (family != null ? family : "")).trim();
            row.put(StructuredName.DISPLAY_NAME, name);
        }
    }

    /**
     * Deleting contacts or raw contacts removes them outright (with or without
     * CALLER_IS_SYNCADAPTER) together with their data rows. Returns the number of contacts or data
     * rows deleted.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        String ids = "_id IN (SELECT _id FROM " + view(match) + " WHERE " + orAll(where(match, uri, selection)) + ")";
        int count;
        if (match < DATA) {
            // The device's provider only marks raw contacts as deleted when the caller is not a
            // sync adapter; here the rows are gone at once.
            count = db.delete("raw_contacts", ids, selectionArgs);
            db.delete("data", "raw_contact_id NOT IN (SELECT _id FROM raw_contacts)", null);
        } else {
            count = db.delete("data", ids, selectionArgs);
        }
        notifyChange();
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        String table;
        if (match == RAW_CONTACTS || match == RAW_CONTACTS_ID) {
            table = "raw_contacts";
        } else if (match >= DATA) {
            table = "data";
        } else {
            // Contacts URIs are refused here, while the device's provider accepts updates to
            // contact rows, such as STARRED.
            throw new IllegalArgumentException("Update not supported: " + uri);
        }
        int count = helper.getWritableDatabase().update(table, values,
                "_id IN (SELECT _id FROM " + view(match) + " WHERE " + orAll(where(match, uri, selection)) + ")",
                selectionArgs);
        notifyChange();
        return count;
    }

    private static String orAll(String where) {
        return where == null || where.length() == 0 ? "1" : where;
    }

    /** One transaction per batch; ContentProvider's own applyBatch resolves the back references. */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public String getType(Uri uri) {
        int match = match(uri);
        if (match < RAW_CONTACTS) {
            return match == CONTACTS ? ContactsContract.Contacts.CONTENT_TYPE : ContactsContract.Contacts.CONTENT_ITEM_TYPE;
        }
        if (match < DATA) {
            return match == RAW_CONTACTS ? ContactsContract.RawContacts.CONTENT_TYPE : ContactsContract.RawContacts.CONTENT_ITEM_TYPE;
        }
        // The device returns the row's own MIME type for data/<id> and each kind's directory type
        // for phones, emails and postals; here every data URI gets Data.CONTENT_TYPE.
        return ContactsContract.Data.CONTENT_TYPE;
    }

    private void notifyChange() {
        getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
    }
}
