/*
 * Holds the contacts provider's phone data URI, its filter URI and the column projection for phone
 * queries.
 */
package app.contacts.adapter;

import android.net.Uri;
import android.provider.ContactsContract;

public interface PhoneQueryConstants {
    Uri PHONE_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
    Uri PHONE_FILTER_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI;
    String[] PROJECTION = {"_id", "contact_id", "display_name", "lookup", "has_phone_number", "data1", "data2", "sort_key"};
}
