/*
 * Every call maps the incoming device URI onto LocalContactsProvider, which here uses
 * devicecontacts.db. query also narrows /data/phones to phone rows and rewrites the projection and
 * the sort order.
 */
package com.ellazo.androidcontacts;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

/**
 * Test stand-in of the device contacts provider (com.android.contacts): the app's own contacts
 * provider on its own file, with the device URIs mapped onto it (data/phones = phone data rows).
 */
public class DeviceContactsProvider extends LocalContactsProvider {
    @Override
    public boolean onCreate() {
        helper = new Helper(getContext(), "devicecontacts.db");
        return true;
    }

    static Uri map(Uri uri) {
        return uri.buildUpon().authority(AUTHORITY).encodedPath(uri.getEncodedPath().replace("/data/phones", "/data")).build();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        if (uri.getPath().startsWith("/data/phones")) {
            // Phone rows share the data table with other kinds, so the mimetype filter picks them
            // out; the caller's selection is wrapped in parentheses so an OR inside it stays under
            // the AND.
            selection = "mimetype='" + Phone.CONTENT_ITEM_TYPE + "'" + (selection == null ? "" : " AND (" + selection + ")");
        }
        for (int i = 0; projection != null && i < projection.length; i++) {
            // "lookup" is served from contact_id under its old name, so callers still read a
            // lookup column; the caller's array is changed in place.
            projection[i] = projection[i].equals("lookup") ? "contact_id AS lookup" : projection[i];
        }
        return super.query(map(uri), projection, selection, args, sortOrder == null ? null : sortOrder.replace(" COLLATE LOCALIZED", ""));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return super.insert(map(uri), values);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return super.update(map(uri), values, selection, args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return super.delete(map(uri), selection, args);
    }
}
