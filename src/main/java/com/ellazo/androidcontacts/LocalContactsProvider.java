/*
 * Stores contacts in a SQLite database and serves them over content URIs that mirror the system
 * contacts provider: contacts, raw contacts, data rows read through a view that adds contact
 * columns, a number or SIP lookup, and presence rows keyed by IM data row. Writes to data rows
 * call refreshContact for each affected raw contact, so contact columns follow the data. Deleting
 * contacts or raw contacts also removes the twin row, its data rows and their statuses. Every
 * write notifies the base URI that every query cursor watches.
 */
package com.ellazo.androidcontacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's own contacts provider (authority ng.stn.app.enterprise.contacts, URIs in
 * ContactConstants), laid out like the system one. Every raw contact is its own contact with the
 * same id; the contact row (display name, sort key, photo id) is recomputed from its data rows.
 */
public class LocalContactsProvider extends ContentProvider {
    public static final String AUTHORITY = "ng.stn.app.enterprise.contacts";
    /**
     * The one URI every query cursor watches and every write notifies, so a change to any table
     * reloads every open cursor.
     */
    static final Uri BASE = Uri.parse("content://" + AUTHORITY);

    /**
     * Match codes; delete tells contact URIs from raw contact URIs by CONTACTS and CONTACT being
     * the two lowest.
     */
    private static final int CONTACTS = 1, CONTACT = 2, CONTACT_DATA = 3, RAW = 4, RAW_ITEM = 5,
            DATA = 6, DATA_ITEM = 7, LOOKUP = 8, STATUS = 9;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(AUTHORITY, "contacts/#", CONTACT);
        MATCHER.addURI(AUTHORITY, "contacts/#/data", CONTACT_DATA);
        MATCHER.addURI(AUTHORITY, "raw_contacts", RAW);
        MATCHER.addURI(AUTHORITY, "raw_contacts/#", RAW_ITEM);
        MATCHER.addURI(AUTHORITY, "data", DATA);
        MATCHER.addURI(AUTHORITY, "data/#", DATA_ITEM);
        // "*" lets the number segment hold any text, such as digits with + or a SIP address.
        MATCHER.addURI(AUTHORITY, "phone_lookup/*", LOOKUP);
        MATCHER.addURI(AUTHORITY, "status_updates", STATUS);
    }

    /**
     * Set in onCreate; the database file itself opens on the first getReadableDatabase or
     * getWritableDatabase call.
     */
    SQLiteOpenHelper helper;

    static class Helper extends SQLiteOpenHelper {
        Helper(Context ctx, String name) {
            // With the version fixed at 1 and onUpgrade empty, onCreate runs only when the
            // database file does not yet exist.
            super(ctx, name, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // contact_id is filled in by insert right after the row gets its id.
            db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                    + " account_type TEXT, account_name TEXT, aggregation_mode INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)");
            // _id is not autoincrement because insert copies it from the raw contact's id.
            db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, sort_key TEXT,"
                    + " sort_key_alt TEXT, phonebook_label TEXT, last_time_contacted INTEGER DEFAULT 0,"
                    + " starred INTEGER DEFAULT 0, photo_id INTEGER DEFAULT 0, has_phone_number INTEGER DEFAULT 0,"
                    + " name_raw_contact_id INTEGER)");
            StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " raw_contact_id INTEGER, mimetype TEXT, is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0");
            // data1 to data14 are text; data15, added next, is the one blob column.
            for (int i = 1; i <= 14; i++) {
                data.append(", data").append(i).append(" TEXT");
            }
            db.execSQL(data.append(", data15 BLOB, phonetic_name TEXT)").toString());
            // The view joins each data row to its raw contact and, through a LEFT JOIN, to the
            // contact, so a data row whose contact row is missing still shows with null contact
            // columns.
            db.execSQL("CREATE VIEW view_data AS SELECT data.*, raw_contacts.contact_id AS contact_id,"
                    + " contacts.display_name AS display_name, contacts.starred AS starred, contacts.photo_id AS photo_id,"
                    + " contacts.sort_key AS sort_key, contacts.phonebook_label AS phonebook_label,"
                    + " contacts.has_phone_number AS has_phone_number"
                    + " FROM data JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id"
                    + " LEFT JOIN contacts ON raw_contacts.contact_id = contacts._id");
            // One status per IM data row, since that row's id is the primary key.
            db.execSQL("CREATE TABLE status_updates (presence_data_id INTEGER PRIMARY KEY, mode INTEGER, status TEXT,"
                    + " status_ts INTEGER, status_label INTEGER, status_icon INTEGER, status_res_package TEXT,"
                    + " protocol INTEGER, custom_protocol TEXT, im_handle TEXT, im_account TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        helper = new Helper(getContext(), "localcontacts.db");
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c;
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                c = db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case CONTACT:
                // The id from the URI is ANDed with any caller selection.
                c = db.query("contacts", projection, and("_id=" + ContentUris.parseId(uri), selection), selectionArgs, null, null, sortOrder);
                break;
            case CONTACT_DATA:
                // In contacts/#/data the contact id is path segment 1; the view supplies
                // contact_id.
                c = db.query("view_data", projection, and("contact_id=" + uri.getPathSegments().get(1), selection), selectionArgs, null, null, sortOrder);
                break;
            case RAW:
                c = db.query("raw_contacts", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case RAW_ITEM:
                c = db.query("raw_contacts", projection, and("_id=" + ContentUris.parseId(uri), selection), selectionArgs, null, null, sortOrder);
                break;
            case DATA:
                c = db.query("view_data", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case DATA_ITEM:
                c = db.query("view_data", projection, and("_id=" + ContentUris.parseId(uri), selection), selectionArgs, null, null, sortOrder);
                break;
            case LOOKUP:
                // The number is the decoded last path segment; SIP matching needs the query
                // parameter to be exactly "true".
                c = lookup(db, uri.getLastPathSegment(), "true".equals(uri.getQueryParameter("sip")));
                break;
            case STATUS:
                c = db.query("status_updates", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        c.setNotificationUri(getContext().getContentResolver(), BASE);
        return c;
    }

    /** Like PhoneLookup: contacts with a SIP address (sip=true) or a phone number equal to number. */
    private Cursor lookup(SQLiteDatabase db, String number, boolean sip) {
        // Aliased like PhoneLookup: _id and contact_id both carry the contact id, and number, type
        // and label come from data1 to data3.
        String sql = "SELECT contact_id AS _id, contact_id, display_name, starred, photo_id, data1 AS number,"
                + " data2 AS type, data3 AS label FROM view_data WHERE mimetype=?";
        if (sip) {
            // SIP addresses match whole, ignoring case.
            return db.rawQuery(sql + " AND data1=? COLLATE NOCASE", new String[]{SipAddress.CONTENT_ITEM_TYPE, number});
        }
        // Numbers are compared with PhoneNumberUtils.compare, which tolerates differences in
        // formatting that SQL equality would not, so every phone row is read and tested here.
        Cursor all = db.rawQuery("SELECT _id, data1 FROM data WHERE mimetype=?", new String[]{Phone.CONTENT_ITEM_TYPE});
        List<String> ids = new ArrayList<>();
        while (all.moveToNext()) {
            if (PhoneNumberUtils.compare(number, all.getString(1))) {
                ids.add(all.getString(0));
            }
        }
        all.close();
        // The IN list holds only matched data ids read from the _id column; with no match it is
        // empty, which SQLite accepts and which yields no rows.
        return db.rawQuery(sql + " AND view_data._id IN (" + TextUtils.join(",", ids) + ")", new String[]{Phone.CONTENT_ITEM_TYPE});
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        long id;
        switch (MATCHER.match(uri)) {
            case RAW:
                // The contact row can only be made after this insert, because it copies the new
                // raw contact id as its own id and name source, and the raw row is then linked
                // back to it.
                id = db.insert("raw_contacts", null, values);
                ContentValues contact = new ContentValues();
                contact.put("_id", id);
                contact.put("name_raw_contact_id", id);
                db.insert("contacts", null, contact);
                ContentValues link = new ContentValues();
                link.put("contact_id", id);
                db.update("raw_contacts", link, "_id=" + id, null);
                break;
            case DATA:
                id = db.insert("data", null, values);
                // getAsLong gives null when raw_contact_id is missing, and refreshContact then
                // does nothing.
                refreshContact(db, values.getAsLong("raw_contact_id"));
                break;
            case STATUS:
                // A status without presence_data_id is tied to an IM data row by handle and
                // protocol; with no such row nothing is stored and insert returns null.
                if (!values.containsKey("presence_data_id")) {
                    long imRow = findImRow(db, values);
                    if (imRow < 0) {
                        id = -1;
                        break;
                    }
                    values.put("presence_data_id", imRow);
                }
                // Replacing on conflict makes a new status for the same IM row overwrite the old
                // one; the returned row id equals presence_data_id because an INTEGER PRIMARY KEY
                // is the rowid.
                id = db.insertWithOnConflict("status_updates", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        notifyChange();
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    /** The IM data row a status is for, found by its handle and protocol. */
    private long findImRow(SQLiteDatabase db, ContentValues values) {
        // ifnull(data6,'') lets an absent custom protocol match a stored null as well as an empty
        // one.
        Cursor c = db.rawQuery("SELECT _id FROM data WHERE mimetype=? AND data1=? AND data5=? AND ifnull(data6,'')=?",
                new String[]{Im.CONTENT_ITEM_TYPE, values.getAsString("im_handle"), values.getAsString("protocol"),
                        values.getAsString("custom_protocol") == null ? "" : values.getAsString("custom_protocol")});
        // Only the first matching IM row is used.
        long id = c.moveToFirst() ? c.getLong(0) : -1;
        c.close();
        return id;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int count;
        switch (MATCHER.match(uri)) {
            case CONTACTS:
            case CONTACT:
                // itemSelection adds the id only for an item URI, which is why the collection and
                // item codes share a branch.
                count = db.update("contacts", values, itemSelection(uri, CONTACT, selection), selectionArgs);
                break;
            case RAW:
            case RAW_ITEM:
                count = db.update("raw_contacts", values, itemSelection(uri, RAW_ITEM, selection), selectionArgs);
                break;
            case DATA:
            case DATA_ITEM:
                String where = itemSelection(uri, DATA_ITEM, selection);
                // Raw ids are read before the update and again with the same where after it, so if
                // the update changes raw_contact_id the new owner is refreshed along with the old
                // one; a raw contact found both times is refreshed twice.
                List<Long> raws = rawIdsOfData(db, where, selectionArgs);
                count = db.update("data", values, where, selectionArgs);
                raws.addAll(rawIdsOfData(db, where, selectionArgs));
                for (Long raw : raws) {
                    refreshContact(db, raw);
                }
                break;
            case STATUS:
                // Status rows are updated only by the caller's selection.
                count = db.update("status_updates", values, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        notifyChange();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int count;
        switch (MATCHER.match(uri)) {
            case CONTACTS:
            case CONTACT:
            case RAW:
            case RAW_ITEM: {
                // True for CONTACTS (1) and CONTACT (2), false for RAW and RAW_ITEM.
                boolean contacts = MATCHER.match(uri) <= CONTACT;
                String table = contacts ? "contacts" : "raw_contacts";
                String where = itemSelection(uri, contacts ? CONTACT : RAW_ITEM, selection);
                List<Long> ids = new ArrayList<>();
                // Ids are read before the delete, since afterwards the where matches nothing.
                Cursor c = db.query(table, new String[]{"_id"}, where, selectionArgs, null, null, null);
                while (c.moveToNext()) {
                    ids.add(c.getLong(0));
                }
                c.close();
                count = db.delete(table, where, selectionArgs);
                // a contact and its raw contact share the id
                for (Long id : ids) {
                    // Statuses are found through data ids, so they must be removed before the data
                    // rows they point at.
                    db.delete("status_updates", "presence_data_id IN (SELECT _id FROM data WHERE raw_contact_id=" + id + ")", null);
                    db.delete("data", "raw_contact_id=" + id, null);
                    // The twin row in the other table, which shares the id.
                    db.delete(contacts ? "raw_contacts" : "contacts", "_id=" + id, null);
                }
                break;
            }
            case DATA:
            case DATA_ITEM: {
                String where = itemSelection(uri, DATA_ITEM, selection);
                // Owners are read before the delete; each is then recomputed from its remaining
                // rows, so deleting only a structured name falls back to organization, phone or
                // SIP.
                List<Long> raws = rawIdsOfData(db, where, selectionArgs);
                count = db.delete("data", where, selectionArgs);
                for (Long raw : raws) {
                    refreshContact(db, raw);
                }
                break;
            }
            case STATUS:
                // Status rows are deleted only by the caller's selection.
                count = db.delete("status_updates", selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        notifyChange();
        return count;
    }

    private static String and(String a, String b) {
        // A null or empty caller selection leaves just the id test; otherwise the parentheses keep
        // an OR inside it, as in "_id=5 AND (a=1 OR b=2)".
        return TextUtils.isEmpty(b) ? a : a + " AND (" + b + ")";
    }

    private static String itemSelection(Uri uri, int itemCode, String selection) {
        return MATCHER.match(uri) == itemCode ? and("_id=" + ContentUris.parseId(uri), selection) : selection;
    }

    private static List<Long> rawIdsOfData(SQLiteDatabase db, String where, String[] args) {
        List<Long> ids = new ArrayList<>();
        // Distinct, so each raw contact appears once per call.
        Cursor c = db.query(true, "data", new String[]{"raw_contact_id"}, where, args, null, null, null, null);
        while (c.moveToNext()) {
            ids.add(c.getLong(0));
        }
        c.close();
        return ids;
    }

    /**
     * Recomputes the contact row of a raw contact from its data rows: the display name (structured
     * name, else organization, phone or SIP address), its sort key and letter, the photo id and
     * whether it has a phone number.
     */
    private static void refreshContact(SQLiteDatabase db, Long rawId) {
        if (rawId == null) {
            return;
        }
        String name = null;
        long photoId = 0;
        int hasPhone = 0;
        String[] order = {StructuredName.CONTENT_ITEM_TYPE, Organization.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE, SipAddress.CONTENT_ITEM_TYPE};
        // Index in order of the best name kind found so far; order.length means none yet.
        int best = order.length;
        // Column 3 joins data2 and data3 with a space and trims, so "Ada" and null give "Ada".
        Cursor c = db.rawQuery("SELECT _id, mimetype, data1, trim(ifnull(data2,'') || ' ' || ifnull(data3,'')) FROM data WHERE raw_contact_id=" + rawId, null);
        while (c.moveToNext()) {
            String mime = c.getString(1);
            if (Photo.CONTENT_ITEM_TYPE.equals(mime)) {
                // If there are several photo rows, the last one read wins.
                photoId = c.getLong(0);
            }
            if (Phone.CONTENT_ITEM_TYPE.equals(mime)) {
                hasPhone = 1;
            }
            // a structured name without data1 shows its given and family names
            String value = TextUtils.isEmpty(c.getString(2)) && order[0].equals(mime) ? c.getString(3) : c.getString(2);
            // Only kinds better than the current best are tried, so the first non-empty row of a
            // kind is kept, and an organization read first is replaced once a structured name
            // turns up.
            for (int i = 0; i < best; i++) {
                if (order[i].equals(mime) && !TextUtils.isEmpty(value)) {
                    best = i;
                    name = value;
                }
            }
        }
        c.close();
        ContentValues v = new ContentValues();
        v.put("display_name", name);
        v.put("sort_key", name);
        v.put("sort_key_alt", name);
        // The label is the upper-cased first letter, or "#" for an empty name or a non-letter
        // start: "ada" gives "A", "5 Main" gives "#".
        char first = TextUtils.isEmpty(name) ? '#' : Character.toUpperCase(name.charAt(0));
        v.put("phonebook_label", Character.isLetter(first) ? String.valueOf(first) : "#");
        v.put("photo_id", photoId);
        v.put("has_phone_number", hasPhone);
        // The contact is found through the raw contact's contact_id, which insert sets to the raw
        // contact's own id.
        db.update("contacts", v, "_id=(SELECT contact_id FROM raw_contacts WHERE _id=" + rawId + ")", null);
    }

    private void notifyChange() {
        getContext().getContentResolver().notifyChange(BASE, null);
    }
}
