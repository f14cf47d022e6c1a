/*
 * Reads and writes SIP entries stored as custom-protocol IM rows tagged "ellazo_sip" in contact
 * data. Each count and lookup comes in two forms: one queries the app's own data URI with no
 * permission check, the other queries the system Data table and returns 0 or an empty map unless
 * WRITE_CONTACTS is held. Status inserts likewise pair the app's status URI and authority with the
 * system StatusUpdates URI and contacts authority. Every read goes through CursorUtils and closes
 * the cursor before returning.
 */
package contacts;

import android.Manifest;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactQueries {

    /**
     * Counts matching rows in the app's own data URI, with no permission check.
     */
    public static int countSipContacts(Context context, String sipUri) {
        return countSipContactsInUri(context, com.ellazo.androidcontacts.ContactConstants.ContactDataUris.CONTENT_URI, sipUri);
    }

    private static int countSipContactsInUri(Context context, Uri uri, String sipUri) {

        // Matches Im rows whose custom protocol is the SIP tag and whose handle equals sipUri
        // exactly; only the row count is used, so the projected columns are never read.
        Cursor cursor = CursorUtils.query(context.getContentResolver(),
                uri,
                new String[] {ContactsContract.Data._ID, ContactsContract.Data.RAW_CONTACT_ID},
                ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL + "=? AND " + ContactsContract.CommonDataKinds.Im.DATA + "=?",
                new String[] { ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE, "ellazo_sip", sipUri }, null);
        int count = 0;
        // When CursorUtils.isValid rejects the cursor the count stays 0, the same result as no
        // match.
        if (CursorUtils.isValid(cursor))
            count = cursor.getCount();

        CursorUtils.close(cursor);
        return count;
    }

    /**
     * Checks WRITE_CONTACTS before querying the system Data table; without it the result is 0,
     * indistinguishable from no match.
     */
    public static int countSipContactsInData(Context context, String sipUri) {
        if (!PermissionUtils.hasPermission(context, Manifest.permission.WRITE_CONTACTS)) {
            return 0;
        }
        return countSipContactsInUri(context, ContactsContract.Data.CONTENT_URI, sipUri);
    }


    public static HashMap<Integer, String> getSipNumbers(Context context) {
        return querySipNumbers(context, com.ellazo.androidcontacts.ContactConstants.ContactDataUris.CONTENT_URI);
    }

    /**
     * Builds a map from raw contact id to SIP handle for every tagged Im row. Rows with an empty
     * or null handle are skipped. A raw contact with several tagged rows keeps only the handle
     * read last, since put overwrites: rows (7, "a") then (7, "b") leave {7="b"}.
     */
    private static HashMap<Integer, String> querySipNumbers(Context context, Uri uri) {
        HashMap<Integer, String> contactsSip = new HashMap<>();

        String[] selectProjection = new String[] {
                ContactsContract.Data.RAW_CONTACT_ID,
                ContactsContract.CommonDataKinds.Im.DATA,
        };

        String selectWhere = ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL + "=?";
        String[] selectWhereArgs = new String[] { ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE ,"ellazo_sip"};
        Cursor cursor = CursorUtils.query(context.getContentResolver(),
                uri, selectProjection, selectWhere,
                selectWhereArgs, null);

        while (CursorUtils.moveNext(cursor)) {

            // Indexes 0 and 1 follow the order of selectProjection, so reordering that array
            // changes what these reads return.
            int id = cursor.getInt(0);
            String number = cursor.getString(1);
            if (!TextUtils.isEmpty(number))
                contactsSip.put(id, number);
        }

        CursorUtils.close(cursor);
        return contactsSip;
    }

    /**
     * Without WRITE_CONTACTS an empty map comes back, the same as when no SIP rows exist.
     */
    public static HashMap<Integer, String> getSipNumbersFromData(Context context) {
        if (!PermissionUtils.hasPermission(context, Manifest.permission.WRITE_CONTACTS)) {
            return new HashMap<>();
        }
        return querySipNumbers(context, ContactsContract.Data.CONTENT_URI);
    }



    /**
     * Writes presence rows to the app's status URI under the app's authority, with no permission
     * check.
     */
    public static Uri insertStatusForContact(final Context context, final long mRawContactId, int presenceStatus, final String textNote, final Long timestamp, final String[] imAccounts, final int statusRes, final int iconRes, final String iconResPackage) {
        return applyStatusBatch(context, mRawContactId, presenceStatus, textNote, timestamp, imAccounts, statusRes, iconRes, iconResPackage, com.ellazo.androidcontacts.ContactConstants.StatusUris.CONTENT_URI, "ng.stn.app.enterprise.contacts");
    }

    /**
     * Builds one insert per IM account, each carrying the same presence, note, timestamp, label,
     * icon and resource package, tagged with the SIP custom protocol and using the account as
     * handle, then applies them all as one batch to the given authority. Only the first result's
     * URI is returned.
     */
    private static Uri applyStatusBatch(Context context, long mRawContactId, int presenceStatus, String textNote,
                                        Long timestamp, String[] imAccounts, int statusRes, int iconRes, String iconResPackage, Uri destUri, String authority) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        // A null imAccounts throws here, before the try block, so that exception is not caught in
        // this method.
        for (String account : imAccounts) {
            ContentProviderOperation statusOperation =
                    ContentProviderOperation.newInsert(destUri).
                            withValue(ContactsContract.StatusUpdates.PRESENCE, presenceStatus).
                            withValue(ContactsContract.StatusUpdates.STATUS, textNote).
                            withValue(ContactsContract.StatusUpdates.STATUS_TIMESTAMP, timestamp).
                            withValue(ContactsContract.StatusUpdates.PROTOCOL, ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM).
                            withValue(ContactsContract.StatusUpdates.CUSTOM_PROTOCOL, "ellazo_sip").
                            withValue(ContactsContract.StatusUpdates.IM_HANDLE, account)
                            .withValue(ContactsContract.StatusUpdates.STATUS_LABEL, statusRes)
                            .withValue(ContactsContract.StatusUpdates.STATUS_ICON, iconRes)
                            .withValue(ContactsContract.StatusUpdates.STATUS_RES_PACKAGE, iconResPackage)
                            .build();
            operations.add(statusOperation);
        }


        // Any exception from the batch or from reading results[0] is printed and turns into a null
        // return.
        try {
            ContentResolver resolver = context.getContentResolver();
            ContentProviderResult[] results = resolver.applyBatch(authority, operations);
            return results[0].uri;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Uri insertStatusUpdate(Context context, long mRawContactId, int presenceStatus, String textNote,
                                         Long timestamp, String[] imAccounts, int statusRes, int iconRes, String iconResPackage) {
        // Without WRITE_CONTACTS this returns null before building any operation.
        if (!PermissionUtils.hasPermission(context, Manifest.permission.WRITE_CONTACTS)) {
            return null;
        }
        // Targets the system StatusUpdates table under the contacts authority.
        return applyStatusBatch(context, mRawContactId, presenceStatus, textNote, timestamp, imAccounts, statusRes, iconRes, iconResPackage, ContactsContract.StatusUpdates.CONTENT_URI,
                ContactsContract.AUTHORITY );
    }
}
