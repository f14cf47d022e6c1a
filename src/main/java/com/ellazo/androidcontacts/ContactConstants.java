package com.ellazo.androidcontacts;

import android.net.Uri;

/**
 * The URIs of the app's own contacts provider (app-local contacts, laid out like the system
 * contacts provider: contacts, raw contacts, data rows, phone lookup and status updates).
 */
public class ContactConstants {

    private static final Uri AUTHORITY_URI = Uri.parse("content://ng.stn.app.enterprise.contacts");

    public static class ContactUriHolder {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "contacts");
    }

    public static class RawContactsUri {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "raw_contacts");
    }

    public static class ContactDataUris {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "data");
    }

    /** Append the number as a path segment; "?sip=true" matches SIP addresses. */
    public static class ContactFilterUris {
        public static final Uri CONTENT_FILTER_URI = Uri.withAppendedPath(AUTHORITY_URI, "phone_lookup");
    }

    public static class StatusUris {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "status_updates");
    }
}
