/*
 * Maps rows of PortDatabase.RemoteColumns.contentUri to ContactRecord objects through a
 * ContentResolver. Each static method runs one query, may then update or insert, and closes its
 * cursor before returning. A record is looked up by numeric row id or by exact remote URI; the URI
 * lookup inserts a fresh row with an empty rcontact_id and ContactType.NONE when nothing matches.
 * fromCursor is the shared row reader, and the update methods change the stored row and the
 * returned object together so both agree afterwards.
 */
package com.ellazo.database;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import contacts.ContactType;
import contacts.CursorUtils;

import app.contacts.StringUtils;

/**
 * In-memory copy of one row behind PortDatabase.RemoteColumns.contentUri. Fields mirror remote_uri,
 * remote_display_name, rcontact_id and rcontact_type.
 */
public class ContactRecord {
    /**
     * Empty string for rows created by findOrCreateRecord until updateContactInfo sets it.
     */
    String contactId;

    ContactType contactType = ContactType.NONE;

    String displayName;

    long id;

    String remoteUri;

    /**
     * Returns null when no row has this id; the cursor is closed in both cases.
     */
    public static ContactRecord findById(ContentResolver contentResolver, int id) {
        ContactRecord contactRecord = null;
        Cursor cursor = CursorUtils.query(contentResolver, ContentUris.withAppendedId(PortDatabase.RemoteColumns.contentUri, id), null, null, null, null);
        if (CursorUtils.hasRows(cursor)) {
            contactRecord = fromCursor(cursor);
        }
        CursorUtils.close(cursor);
        return contactRecord;
    }

    public static ContactRecord updateDisplayName(ContentResolver contentResolver, int id, String displayName) {
        return applyDisplayName(contentResolver, id, displayName, false);
    }

    /**
     * Reads the row first, so a missing id returns null and writes nothing. Otherwise both the
     * returned object and the stored remote_display_name are set to displayName, null included.
     */
    private static ContactRecord applyDisplayName(ContentResolver contentResolver, int id, String displayName, boolean doNotUpdate) {
        Uri contentUri = ContentUris.withAppendedId(PortDatabase.RemoteColumns.contentUri, id);
        Cursor cursor = CursorUtils.query(contentResolver, contentUri, null, null, null, null);
        ContactRecord contactRecord = null;
        if (CursorUtils.hasRows(cursor)) {
            contactRecord = fromCursor(cursor);
            if (!doNotUpdate) {
                ContentValues values = new ContentValues();
                values.put("remote_display_name", displayName);
                contactRecord.displayName = displayName;
                if (values.size() > 0) {
                    contentResolver.update(contentUri, values, null, null);
                }
            }
        }
        CursorUtils.close(cursor);
        return contactRecord;
    }

    /**
     * Looks up by exact remote_uri and inserts a row when none matches. With checkName true the
     * display name is neither written nor set; findOrCreate passes false to store it.
     */
    private static ContactRecord findOrCreateRecord(ContentResolver contentResolver, String contactUri, String displayName, boolean checkName) {
        ContactRecord contactRecord;
        Uri contentUri = PortDatabase.RemoteColumns.contentUri;
        // Matches remote_uri exactly through a bound argument; if several rows match, fromCursor
        // reads whichever one the cursor is on.
        Cursor cursor = CursorUtils.query(contentResolver, contentUri, null, "remote_uri=?", new String[]{contactUri}, null);
        if (CursorUtils.hasRows(cursor)) {
            contactRecord = fromCursor(cursor);
        } else {
            ContentValues values = new ContentValues();
            values.put("remote_uri", contactUri);
            values.put("rcontact_id", "");
            values.put("rcontact_type", ContactType.NONE.ordinal());
            if (!checkName) {
                values.put("remote_display_name", displayName);
            }
            // insert returns the new row's URI, and parseId takes its trailing numeric segment as
            // the id, so a URI ending in /17 gives 17.
            long id = ContentUris.parseId(contentResolver.insert(contentUri, values));
            // Built by hand instead of re-queried, so its fields are exactly the values just
            // inserted.
            contactRecord = new ContactRecord();
            if (!checkName) {
                contactRecord.displayName = displayName;
            }
            contactRecord.remoteUri = contactUri;
            contactRecord.id = id;
            contactRecord.contactId = "";
            contactRecord.contactType = ContactType.NONE;
        }
        CursorUtils.close(cursor);
        return contactRecord;
    }

    public static ContactRecord findOrCreate(ContentResolver contentResolver, String contactUri, String displayName) {
        return findOrCreateRecord(contentResolver, contactUri, displayName, false);
    }

    public static ContactRecord findOrCreateByUri(ContentResolver contentResolver, String contactUri) {
        return findOrCreateRecord(contentResolver, contactUri, null, true);
    }

    /**
     * Reads whichever row the cursor currently sits on; it never moves the cursor itself.
     */
    public static ContactRecord fromCursor(Cursor cursor) {
        ContactRecord contactRecord = new ContactRecord();
        int contactIdIndex = CursorUtils.getColumnIndex(cursor, "rcontact_id");
        int uriIndex = CursorUtils.getColumnIndex(cursor, "remote_uri");
        int typeIndex = CursorUtils.getColumnIndex(cursor, "rcontact_type");
        int displayNameIndex = CursorUtils.getColumnIndex(cursor, "remote_display_name");
        contactRecord.id = cursor.getInt(CursorUtils.getColumnIndex(cursor, "_id"));
        contactRecord.contactId = cursor.getString(contactIdIndex);
        int type = cursor.getInt(typeIndex);
        contactRecord.displayName = cursor.getString(displayNameIndex);
        contactRecord.remoteUri = cursor.getString(uriIndex);
        // Turns the stored ordinal back into a ContactType, the reverse of the ordinal() values
        // written by findOrCreateRecord and updateContactInfo.
        contactRecord.contactType = ContactType.fromIndex(type);
        return contactRecord;
    }

    /**
     * Writes only when contactId (compared by StringUtils.equals) or contactType differs from the
     * stored row. For example, stored "12" with NONE and a call with "12" and NONE returns the
     * record as read and issues no update. contactType must be non-null whenever a write happens,
     * because its ordinal() is stored.
     */
    public static ContactRecord updateContactInfo(ContentResolver contentResolver, long id, String contactId, ContactType contactType) {
        Uri contentUri = ContentUris.withAppendedId(PortDatabase.RemoteColumns.contentUri, id);
        Cursor cursor = CursorUtils.query(contentResolver, contentUri, null, null, null, null);
        ContactRecord contactRecord = null;
        if (CursorUtils.hasRows(cursor)) {
            contactRecord = fromCursor(cursor);
            if (contactRecord != null && (!StringUtils.equals(contactRecord.contactId, contactId, true) || contactRecord.contactType != contactType)) {
                ContentValues values = new ContentValues();
                values.put("rcontact_id", contactId);
                values.put("rcontact_type", contactType.ordinal());
                contentResolver.update(contentUri, values, null, null);
                contactRecord.contactId = contactId;
                contactRecord.contactType = contactType;
            }
        }
        CursorUtils.close(cursor);
        return contactRecord;
    }

    public String getContactId() {
        return this.contactId;
    }

    public ContactType getContactType() {
        return this.contactType;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public String getRemoteUri() {
        return this.remoteUri;
    }

    public long getId() {
        return this.id;
    }
}
