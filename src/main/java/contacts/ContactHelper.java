/*
 * Reads and writes contacts in two content providers, the platform contacts provider and the app's
 * own provider. It also keeps in-memory caches of PBX ring groups, virtual receptionists, call
 * queues and user presence. Most contact operations come as a local and a system form that differ
 * mainly in the URIs and authority they hand to a shared private helper, and most system forms
 * return early without WRITE_CONTACTS. Lookups go through loadContact or loadContactSimple, with
 * loadContactData filling data rows by MIME type, while saves turn each item's action into one
 * ContentProviderOperation batch. The singleton is also the HTTP listener for the paged PBX
 * requests its refresh methods start, and putPresence batches presence changes into one delayed
 * broadcast through a shared Timer.
 */
package contacts;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.ellazo.PortApplication;
import com.ellazo.androidcontacts.ContactConstants;
import com.ellazo.database.ContactDao;
import com.ellazo.javabean.Status;
import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;
import com.ellazo.view.AvatarPlaceholder;

import app.contacts.ConnectionProvider;
import app.contacts.HttpClient;
import app.contacts.ObservableMap;
import app.contacts.PbxApi;
import app.contacts.ProviderRegistry;
import app.contacts.StatusListener;
import app.contacts.StringUtils;
import app.contacts.SipUriUtils;
import app.contacts.UserStatus;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import ng.stn.app.enterprise.R;

import okhttp3.Headers;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton that implements HttpClient.ResponseListener, so the PBX list requests started in
 * refreshQueues, refreshRingGroups and refreshVirtualReceptionists report back into its caches
 * through onSuccess and onFailure. The static contact helpers need no instance; only the caches,
 * the presence map, the listeners and the timer are per-instance state.
 */
public class ContactHelper implements HttpClient.ResponseListener {
    /**
     * Built eagerly when the class loads, so getInstance never returns null and needs no locking
     * of its own.
     */
    private static ContactHelper INSTANCE = new ContactHelper();

    /**
     * Time in milliseconds of the last server pull for each SIP user name, read and written by
     * loadAvatar to throttle refreshes. It is static and entries are never removed, so it holds
     * one entry for every name ever pulled.
     */
    static HashMap<String, Long> lastAvatarUpdate = new HashMap<>();


    /**
     * Listeners told about failed PBX list requests in onFailure. Each stays null until its setter
     * runs, and a null listener means that failure goes unreported. contactGroupsListener receives
     * both of the group-related actions.
     */
    StatusListener contactGroupsListener, ringGroupListener, virtualPresenceListener, queueListener;

    /**
     * Created lazily by getContactCache with the true flag, unlike the three PBX caches below,
     * which are built eagerly with false.
     */
    ObservableMap<String, Contact> contactCache;


    /**
     * Presence by SIP address, written by putPresence and read by getPresenceStatus. The writer
     * stores the address from SipUriUtils.getAddress and the reader normalizes its argument first,
     * so both must yield the same form or lookups miss.
     */
    private HashMap<String, UserStatus> presenceStatuses = new HashMap<>();
    /**
     * Call queues keyed by queue id, filled page by page in onSuccess. Its size drives the page
     * number refreshQueues asks for next.
     */
    ObservableMap<String, CallQueue2> queueCache = new ObservableMap<>(false);
    /**
     * Virtual receptionists keyed by id, filled in onSuccess; its size picks the next page in
     * refreshVirtualReceptionists.
     */
    ObservableMap<String, Department> virtualPresenceCache = new ObservableMap<>(false);

    /**
     * Ring groups keyed by id, filled in onSuccess; its size picks the next page in
     * refreshRingGroups.
     */
    ObservableMap<String, RingGroup> ringGroupCache = new ObservableMap<>(false);

    private boolean enabled = true;
    /**
     * Expected item counts per list. -1 means no page has arrived yet, which makes the matching
     * refresh method always send a request. onSuccess sets a total to 10000 on the first
     * successful page, so later refreshes keep requesting while the cache holds fewer than 10000
     * entries.
     */
    private int contactGroupsTotal = -1, groupContactsTotal = -1, ringGroupTotal = -1,
            virtualPresenceTotal = -1, queueTotal = -1, statusTotal = -1;

    private ContactHelper() {
    }

    /**
     * Returns the singleton built at class load.
     */
    public static ContactHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Replaces typeLabels with an empty map and rebuilds it from ctx's resources, so labels follow
     * the locale of the context passed last. Synchronized with stopTimer on the instance; it
     * always returns true.
     */
    public synchronized boolean init(Context ctx) {
        typeLabels = new HashMap<String, LinkedHashMap>();
        loadTypeLabels(ctx);
        return true;
    }

    /**
     * Cancels a presence broadcast that putPresence scheduled and clears the field, so the next
     * putPresence opens a fresh window. Does nothing when no broadcast is pending and always
     * returns true.
     */
    public synchronized boolean stopTimer() {
        if (null != timer) {
            timer.cancel();
            timer = null;
        }

        return true;
    }

    /**
     * Sort-key column read from the app's provider by loadContact and loadContactSimple; the
     * platform provider uses phonebookLabelColumn in the same position of the projection.
     */
    public static String sortKeyColumn() {
        return "sort_key";
    }

    /**
     * Column read instead of sort_key when a contact is loaded from the platform provider.
     */
    public static String phonebookLabelColumn() {
        return "phonebook_label";
    }

    /**
     * Maps a contact id to the first matching raw contact id in the app's provider, or -1 when no
     * raw contact belongs to it.
     */
    public static long findRawContactIdLocal(Context ctx, long contactId) {
        return queryIdByContactId(ctx,
                ContactConstants.RawContactsUri.CONTENT_URI, contactId);
    }

    /**
     * Reverse of findRawContactIdLocal: gives the contact id that owns rawContactId in the app's
     * provider, or -1 when no row matches.
     */
    public static long findContactIdForRawContactLocal(Context ctx, long rawContactId) {
        return queryContactIdByRawId(ctx,
                ContactConstants.RawContactsUri.CONTENT_URI, rawContactId);
    }

    /**
     * Returns the decoded photo of the first Photo data row for contactId under uri. It returns
     * null when there is no row or the blob is null, and also when anything throws, after logging
     * the exception.
     */
    private static Bitmap loadPhotoBitmap(Context ctx, String contactId, Uri uri) {
        Bitmap bm = null;
        Cursor cursor = null;
        try {
            ContentResolver resolver = ctx.getContentResolver();
            // The contact id is bound as a parameter while the MIME type is written into the
            // selection as a literal, so only Photo rows of that contact match.
            cursor = CursorUtils.query(resolver, uri,
                    new String[]{Photo.PHOTO}, Data.CONTACT_ID + "=?" + " AND " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'", new String[]{contactId}, null);
            // Only the first Photo row is decoded; a contact with several Photo rows shows
            // whichever the provider returns first.
            if (CursorUtils.moveToFirst(cursor)) {
                byte[] data = cursor.getBlob(CursorUtils.columnIndex(cursor, Photo.PHOTO));
                if (null != data) {
                    bm = BitmapFactory.decodeByteArray(data, 0, data.length);
                }
            }
            // Closed on both the normal and the exception path; the catch also logs and leaves bm
            // null.
            CursorUtils.close(cursor);
        } catch (Exception e) {
            CursorUtils.close(cursor);
            PortApplication.getEngine().log("getPhoto", e.toString());
        }
        return bm;
    }

    /**
     * Dispatches to the local or system photo loader by type. Ids that do not parse, or parse to
     * zero or less, give null, as do extension, network and other types. Example: id "17" with
     * CONTACT_TYPE_SYSTEM reads the photo of platform contact 17 from the Data table. Exceptions
     * are swallowed and give null.
     */
    public static Bitmap loadAvatarBitmap(Context ctx, String id, ContactType type) {
        Bitmap bm = null;
        try {
            long contactId = StringUtils.parseLongOrDefault(id, -1L);
            if (contactId > 0) {
                if (type == ContactType.CONTACT_TYPE_LOCAL) {
                    bm = loadLocalPhoto(ctx, "" + contactId);
                } else if (type == ContactType.CONTACT_TYPE_SYSTEM) {
                    bm = loadSystemPhoto(ctx, "" + contactId);
                }
            }
        } catch (Exception e) {
        }
        return bm;
    }

    /**
     * Returns the _ID of the first raw contact whose CONTACT_ID equals contactId, or -1. When a
     * contact has several raw contacts only the first row the provider returns is used. The cursor
     * is closed in finally even if the query throws.
     */
    private static long queryIdByContactId(Context ctx, Uri uri, long contactId) {
        ContentResolver resolver = ctx.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = CursorUtils.query(resolver, uri,
                    new String[]{RawContacts._ID}, RawContacts.CONTACT_ID + "=" + contactId, null, null);
            // Column 0 is the only projected column, _ID.
            return CursorUtils.moveToFirst(cursor) ? cursor.getLong(0) : -1;
        } finally {
            CursorUtils.close(cursor);
        }
    }

    /**
     * Returns the CONTACT_ID of the raw contact whose _ID is rawContactId, or -1 when no row
     * matches; the cursor is closed in finally.
     */
    private static long queryContactIdByRawId(Context ctx, Uri uri, long rawContactId) {
        ContentResolver resolver = ctx.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = CursorUtils.query(resolver, uri,
                    new String[]{RawContacts.CONTACT_ID}, RawContacts._ID + "=" + rawContactId, null, null);
            return CursorUtils.moveToFirst(cursor) ? cursor.getLong(0) : -1;
        } finally {
            CursorUtils.close(cursor);
        }
    }

    /**
     * Loads the full contact, including data rows, from the platform provider and marks it
     * CONTACT_TYPE_SYSTEM. Reads here, like the other platform-provider calls in this class, are
     * gated on WRITE_CONTACTS; without it null is returned.
     */
    public static Contact findSystemContactById(Context ctx, long contactId) {
        if (!PermissionUtils.hasPermission(ctx,
                Manifest.permission.WRITE_CONTACTS)) {
            return null;
        }
        Contact c = loadContact(ctx, ContactsContract.Contacts.CONTENT_URI, contactId);
        if (c != null) {
            c.setContactType(ContactType.CONTACT_TYPE_SYSTEM);
        }
        return c;
    }

    /**
     * Same as findSystemContactById against the app's provider, with no permission check, and the
     * result is marked CONTACT_TYPE_LOCAL.
     */
    public static Contact findLocalContactById(Context ctx, long contactId) {
        Contact c = loadContact(ctx, ContactConstants.ContactUriHolder.CONTENT_URI, contactId);
        if (c != null) {
            c.setContactType(ContactType.CONTACT_TYPE_LOCAL);
        }
        return c;
    }

    /**
     * Looks up the first contact matching phone through PhoneLookup, then fills its data rows.
     * Returns null without WRITE_CONTACTS or when nothing matches; the details step runs only for
     * a found contact.
     */
    public static Contact findSystemContactByPhone(Context ctx, String phone) {
        if (!PermissionUtils.hasPermission(ctx,
                Manifest.permission.WRITE_CONTACTS)) {
            return null;
        }
        Contact contact = findContactByPhone(ctx, PhoneLookup.CONTENT_FILTER_URI, phone);
        if (contact != null) {
            loadSystemContactDetails(ctx, contact);
        }
        return contact;
    }

    /**
     * Builds the filter URI by appending the encoded number and the query parameter sip=true,
     * which asks PhoneLookup to match SIP addresses as well as phone numbers. Only the first
     * matching row becomes a Contact.
     */
    private static Contact findContactByPhone(Context ctx, Uri uri, String phone) {
        Cursor cursor = CursorUtils.query(ctx.getContentResolver(),
                PhoneLookup.CONTENT_FILTER_URI.buildUpon().appendEncodedPath(Uri.encode(phone))
                        .appendQueryParameter("sip", "true").build(), null, null, null, null);
        String defaultName = ctx.getString(R.string.activity_main_contact_no_name);
        Contact contact = null;
        if (CursorUtils.moveToFirst(cursor)) {
            String contactId = cursor.getString(CursorUtils.columnIndex(cursor, PhoneLookup.CONTACT_ID));
            String displayName = cursor.getString(CursorUtils.columnIndex(cursor, PhoneLookup.DISPLAY_NAME));
            int starred = cursor.getInt(CursorUtils.columnIndex(cursor, PhoneLookup.STARRED));
            // An empty or null display name is replaced by the localized no-name string, so the
            // Contact always has a display name.
            if (TextUtils.isEmpty(displayName)) {
                displayName = defaultName;
            }
            contact = new Contact(contactId, displayName);
            // STARRED, 0 or 1, is kept as the contact's ordinal.
            contact.setOrdinal(starred);
        }
        CursorUtils.close(cursor);
        return contact;
    }

    /**
     * Sets the type before the permission check, so even a false return leaves the contact marked
     * as system. Returns true only if at least one data row was read.
     */
    public static boolean loadSystemContactDetails(Context ctx, Contact contact) {
        contact.setContactType(ContactType.CONTACT_TYPE_SYSTEM);
        if (!PermissionUtils.hasPermission(ctx,
                Manifest.permission.WRITE_CONTACTS)) {
            return false;
        }
        return loadContactData(ctx, contact,
                ContactsContract.Contacts.CONTENT_URI, Data.CONTENT_URI);
    }

    /**
     * Local counterpart of loadSystemContactDetails with no permission gate; returns whether any
     * data row was read.
     */
    public static boolean loadLocalContactDetails(Context ctx, Contact contact) {
        contact.setContactType(ContactType.CONTACT_TYPE_LOCAL);
        return loadContactData(ctx, contact,
                ContactConstants.ContactUriHolder.CONTENT_URI, ContactConstants.ContactDataUris.CONTENT_URI);
    }

    /**
     * Platform-provider version of findContactIdForRawContactLocal; returns -1 without
     * WRITE_CONTACTS as well as when no row matches.
     */
    public static long findContactIdForRawContact(Context ctx, long rawContactId) {
        if (!PermissionUtils.hasPermission(ctx,
                Manifest.permission.WRITE_CONTACTS)) {
            return -1;
        }
        return queryContactIdByRawId(ctx,
                ContactsContract.RawContacts.CONTENT_URI, rawContactId);
    }

    /**
     * Photo of a platform contact from the Data table, or null without WRITE_CONTACTS or when no
     * photo is stored.
     */
    public static Bitmap loadSystemPhoto(Context ctx, String contactId) {
        if (!PermissionUtils.hasPermission(ctx,
                Manifest.permission.WRITE_CONTACTS)) {
            return null;
        }
        return loadPhotoBitmap(ctx, contactId, Data.CONTENT_URI);
    }

    /**
     * Like findSystemContactById but through loadContactSimple, so no data rows are loaded. An
     * unparsable id becomes -1, which loadContactSimple rejects, giving null.
     */
    public static Contact findSystemContact(Context ctx, String id) {
        if (!PermissionUtils.hasPermission(ctx,
                Manifest.permission.WRITE_CONTACTS)) {
            return null;
        }
        Contact c = loadContactSimple(ctx,
                ContactsContract.Contacts.CONTENT_URI, StringUtils.parseLongOrDefault(id, -1L));
        if (c != null) {
            c.setContactType(ContactType.CONTACT_TYPE_SYSTEM);
        }
        return c;
    }

    /**
     * Light lookup in the app's provider through loadContactSimple; no data rows, no permission
     * check, and an unparsable id gives null.
     */
    public static Contact findLocalContact(Context ctx, String id) {
        Contact c = loadContactSimple(ctx,
                ContactConstants.ContactUriHolder.CONTENT_URI, StringUtils.parseLongOrDefault(id, -1L));
        if (c != null) {
            c.setContactType(ContactType.CONTACT_TYPE_LOCAL);
        }
        return c;
    }

    /**
     * Platform version of findRawContactIdLocal, returning -1 without WRITE_CONTACTS as well as
     * when the contact has no raw contact.
     */
    public static long findRawContactIdSystem(Context ctx, long contactId) {
        if (!PermissionUtils.hasPermission(ctx,
                Manifest.permission.WRITE_CONTACTS)) {
            return -1;
        }
        return queryIdByContactId(ctx,
                ContactsContract.RawContacts.CONTENT_URI, contactId);
    }

    // type label
    static final int[] SIP_TYPES = {
            SipAddress.TYPE_HOME, SipAddress.TYPE_WORK, SipAddress.TYPE_OTHER,
            SipAddress.TYPE_CUSTOM};
    /**
     * The 21 phone types whose labels loadTypeLabels caches, alongside the four SIP types above.
     * Array order becomes the order getTypeLabels returns, so index i of that result is
     * PHONE_TYPES[i].
     */
    static final int[] PHONE_TYPES = {Phone.TYPE_HOME, Phone.TYPE_MOBILE,
            Phone.TYPE_WORK, Phone.TYPE_FAX_WORK, Phone.TYPE_FAX_HOME,
            Phone.TYPE_PAGER, Phone.TYPE_OTHER, Phone.TYPE_CALLBACK,
            Phone.TYPE_CAR, Phone.TYPE_COMPANY_MAIN, Phone.TYPE_ISDN, Phone.TYPE_MAIN, Phone.TYPE_OTHER_FAX, Phone.TYPE_RADIO, Phone.TYPE_TELEX, Phone.TYPE_TTY_TDD, Phone.TYPE_WORK_MOBILE,
            Phone.TYPE_WORK_PAGER, Phone.TYPE_ASSISTANT, Phone.TYPE_MMS,
            Phone.TYPE_CUSTOM};

    /**
     * Maps a data MIME type to a LinkedHashMap from type constant to localized label. Only the
     * Phone and SipAddress MIME types get an entry. It is null until init or the first lazy lookup
     * runs.
     */
    static HashMap<String, LinkedHashMap> typeLabels ;

    /**
     * Returns the label for type under mimeType, loading labels on first use. The int type is
     * boxed to Integer, matching the keys loadTypeLabels stores. Unknown MIME types or types
     * outside the arrays give null; for example Phone.TYPE_MOBILE under Phone.CONTENT_ITEM_TYPE
     * returns the platform's localized label for a mobile number.
     */
    public static String getTypeLabel(Context ctx, String mimeType, int type) {
        if (typeLabels == null) {
            loadTypeLabels(ctx);
        }

        if (typeLabels != null) {
            LinkedHashMap map = typeLabels.get(mimeType);
            if (map != null) {
                return (String) map.get(type);
            }
        }
        return null;
    }

    /**
     * Fills typeLabels for SIP and phone types by asking the platform for each type's label
     * resource and resolving it with ctx. Re-running replaces both inner maps, so the labels
     * follow the latest context's locale.
     */
    static void loadTypeLabels(Context ctx) {
        int res;
        if (typeLabels == null) {
            typeLabels = new HashMap<String, LinkedHashMap>();
        }

        // A LinkedHashMap keeps the insertion order of SIP_TYPES, which getTypeLabels relies on.
        LinkedHashMap sipType = new LinkedHashMap<Integer, String>();
        for (int i = 0; i < SIP_TYPES.length; i++) {
            res = SipAddress.getTypeLabelResource(SIP_TYPES[i]);
            String label = ctx.getResources().getString(res);
            sipType.put(SIP_TYPES[i], label);
        }
        typeLabels.put(SipAddress.CONTENT_ITEM_TYPE, sipType);

        // Same construction for phone types, in PHONE_TYPES order.
        LinkedHashMap phoneType = new LinkedHashMap<Integer, String>();
        for (int i = 0; i < PHONE_TYPES.length; i++) {
            res = Phone.getTypeLabelResource(PHONE_TYPES[i]);
            phoneType.put(PHONE_TYPES[i], ctx.getResources().getString(res));
        }
        typeLabels.put(Phone.CONTENT_ITEM_TYPE, phoneType);
    }

    /**
     * Returns every label for mimeType in array order, four strings for SIP and 21 for phone, or
     * null when the MIME type has no entry or its map is empty. Index i matches the i-th constant
     * of SIP_TYPES or PHONE_TYPES, so a caller can map a picked index back to a type constant.
     */
    public static String[] getTypeLabels(Context ctx, String mimeType) {

        if (typeLabels == null) {
            loadTypeLabels(ctx);
        }
        String[] labels = null;
        if (typeLabels != null) {
            LinkedHashMap map = typeLabels.get(mimeType);
            if (map != null && map.size() > 0) {
                labels = new String[map.size()];
                int i = 0;
                for (Object v : map.keySet()) {
                    labels[i++] = (String) map.get(v);
                }
            }
        }
        return labels;
    }

    /**
     * Reads one contact row by id under contactUri and then its data rows. A negative id or no
     * matching row gives null. The app's provider is recognized by comparing contactUri with its
     * own contacts URI, which switches both the data URI and the sort column.
     */
    private static Contact loadContact(Context context, Uri contactUri, long contactId) {
        ContentResolver cr = context.getContentResolver();
        Contact contact = null;

        if (contactId > -1) {
            Uri dataUri = Data.CONTENT_URI;

            String sortKeyColumn;
            if (ContactConstants.ContactUriHolder.CONTENT_URI.equals(contactUri)) {
                dataUri = ContactConstants.ContactDataUris.CONTENT_URI;
                sortKeyColumn = sortKeyColumn();
            } else {
                sortKeyColumn = phonebookLabelColumn();
            }
            // Localized fallback for contacts with no display name.
            String defaultName = context.getString(R.string.activity_main_contact_no_name);
            // Columns are read by position below, so the projection order must stay: 0 id, 1
            // display name, 2 sort column, 3 sort_key_alt, 4 last contacted, 5 starred, 6 photo
            // id.
            Cursor cursor = CursorUtils.query(cr,
                    ContentUris.withAppendedId(contactUri, contactId),
                    new String[]{Contacts._ID, Contacts.DISPLAY_NAME, sortKeyColumn, "sort_key_alt", "last_time_contacted", Contacts.STARRED, Contacts.PHOTO_ID},
                    null, null, null);
            if (CursorUtils.moveToFirst(cursor)) {
                long id = cursor.getLong(0);
                String displayName = cursor.getString(1);
                if (TextUtils.isEmpty(displayName)) {
                    displayName = defaultName;
                }
                // The sort-column value is kept through setNotes and sort_key_alt through
                // updateInitials.
                String firstCharacter = cursor.getString(2);
                String initials = cursor.getString(3);
                cursor.getString(4);
                int starred = cursor.getInt(5);
                int photoId = cursor.getInt(6);
                contact = new Contact("" + id, displayName);
                contact.setOrdinal(starred);
                contact.setNotes(firstCharacter);
                contact.updateInitials(initials);
                // A photo id of zero or less, including a null column read as 0, leaves the photo
                // id unset.
                if (photoId > 0) {
                    contact.setPhotoId("" + photoId);
                }
                // Data rows are loaded while the header cursor is still open; the cursor is closed
                // afterwards whether or not a row was found.
                loadContactData(context, contact, contactUri, dataUri);
            }
            CursorUtils.close(cursor);
        }
        return contact;
    }

    // Same as loadContact, without loading the data rows
    private static Contact loadContactSimple(Context context, Uri contactUri, long contactId) {
        ContentResolver cr = context.getContentResolver();
        Contact contact = null;

        // Same id rule as loadContact: a negative id, such as -1 from an unparsable string, skips
        // the query and returns null.
        if (contactId > -1) {
            Uri dataUri = Data.CONTENT_URI;

            String sortKeyColumn;
            if (ContactConstants.ContactUriHolder.CONTENT_URI.equals(contactUri)) {
                dataUri = ContactConstants.ContactDataUris.CONTENT_URI;
                sortKeyColumn = sortKeyColumn();
            } else {
                sortKeyColumn = phonebookLabelColumn();
            }
            String defaultName = context.getString(R.string.activity_main_contact_no_name);
            Cursor cursor = CursorUtils.query(cr,
                    ContentUris.withAppendedId(contactUri, contactId),
                    new String[]{Contacts._ID, Contacts.DISPLAY_NAME, sortKeyColumn, "sort_key_alt", "last_time_contacted", Contacts.STARRED, Contacts.PHOTO_ID},
                    null, null, null);
            // Produces the same header fields as loadContact, so a later loadLocalContactDetails
            // or loadSystemContactDetails call can add the data rows when needed.
            if (CursorUtils.moveToFirst(cursor)) {
                long id = cursor.getInt(0);
                String displayName = cursor.getString(1);
                if (TextUtils.isEmpty(displayName)) {
                    displayName = defaultName;
                }
                String firstCharacter = cursor.getString(2);
                String initials = cursor.getString(3);
                cursor.getString(4);
                int starred = cursor.getInt(5);
                int photoId = cursor.getInt(6);
                contact = new Contact("" + id, displayName);
                contact.setOrdinal(starred);
                contact.setNotes(firstCharacter);
                contact.updateInitials(initials);
                if (photoId > 0) {
                    contact.setPhotoId("" + photoId);
                }
            }
            CursorUtils.close(cursor);
        }
        return contact;
    }

    /**
     * Resolves the contact id to its first raw contact in the app's provider and stores the photo
     * on it. A bad id or a contact with no raw contact does nothing, and a null photo removes the
     * stored photo.
     */
    public static void saveLocalPhoto(Context ctx, Bitmap photo, String contactId) {
        long id = StringUtils.parseLongOrDefault(contactId, -1L);
        long rawId = -1;
        if (id > -1) {
            rawId = findRawContactIdLocal(ctx, id);
        }
        // Raw ids must be positive; -1 from the lookup skips the write.
        if (rawId > 0) {
            savePhoto(ctx, photo, ContactConstants.ContactDataUris.CONTENT_URI, rawId);
        }
    }

    /**
     * Platform version of saveLocalPhoto; without WRITE_CONTACTS or with a negative or unparsable
     * id it does nothing.
     */
    public static void saveSystemPhoto(Context ctx, Bitmap photo, String contactId) {
        long id = StringUtils.parseLongOrDefault(contactId, -1L);
        if (id > -1 && PermissionUtils.hasPermission(ctx,
                Manifest.permission.WRITE_CONTACTS)) {
            long rawId = findRawContactIdSystem(ctx, id);
            if (rawId > 0) {
                savePhoto(ctx, photo, ContactsContract.Data.CONTENT_URI, rawId);
            }
        }
    }

    /**
     * Photo from the app's data table, with no permission check.
     */
    public static Bitmap loadLocalPhoto(Context ctx, String contactId) {
        return loadPhotoBitmap(ctx, contactId, ContactConstants.ContactDataUris.CONTENT_URI);
    }

    /**
     * textSizeRes and sizeRes are dimension resource ids. The first sets the font size,
     * and the second sets both width and height, so the placeholder is square.
     */
    public static AvatarPlaceholder createLetterAvatar(Context ctx, int textSizeRes, int sizeRes, String display) {
        // Each call builds a new placeholder from the dimension resources; loadAvatar creates one
        // for every extension image load.
        return AvatarPlaceholder.builder()
                .beginConfig()
                .textColor(ctx.getColor(R.color.ellazo_color_avatar_blue))
                .useFont(Typeface.defaultFromStyle(Typeface.ITALIC))
                .fontSize((int) ctx.getResources().getDimension(textSizeRes))
                .width((int) ctx.getResources().getDimension(sizeRes))
                .height((int) ctx.getResources().getDimension(sizeRes))
                .endConfig()
                .build(display, 0xFFFFFFFF);
    }
    /**
     * Writes or removes the Photo row of one raw contact. A null photo deletes every Photo row for
     * rawId; otherwise the bitmap is compressed to JPEG at quality 100 and the first existing
     * Photo row is updated, or a new row is inserted when none exists.
     */
    private static void savePhoto(Context ctx, Bitmap photo, Uri uri, long rawId) {
        ContentResolver cr = ctx.getContentResolver();
        ContentValues values = new ContentValues();

        // The selection limits every change to Photo rows of this raw contact, leaving its other
        // data rows untouched.
        String where = RawContacts.Data.RAW_CONTACT_ID
                + " = "
                + rawId
                + " AND "
                + ContactsContract.Data.MIMETYPE
                + "=='"
                + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'";

        byte[] data = null;
        if (photo != null) {
            ByteArrayOutputStream st = new ByteArrayOutputStream();
            photo.compress(Bitmap.CompressFormat.JPEG, 100, st);
            data = st.toByteArray();
        }
        if (data == null) {
            cr.delete(uri, where, null);
        } else {
            Cursor cursor = CursorUtils.query(cr, uri, null, where, null, null);
            // Example: an existing Photo row with _id 42 leads to an update where _id = 42; with
            // no row, id stays -1 and an insert follows.
            int col = cursor.getColumnIndexOrThrow(RawContacts.Data._ID);//"_id"

            int id = -1;
            if (CursorUtils.moveToFirst(cursor)) {
                id = cursor.getInt(col);
            }
            CursorUtils.close(cursor);
            values.put(RawContacts.Data.RAW_CONTACT_ID, rawId);
            // Marked super primary so the provider treats it as the contact's default photo.
            values.put(RawContacts.Data.IS_SUPER_PRIMARY, 1);
            values.put(Photo.PHOTO, data);
            values.put(Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);

            if (id >= 0) {
                cr.update(uri, values, RawContacts.Data._ID + " = " + id, null);//"_id"
            } else {
                cr.insert(uri, values);
            }
        }
    }

    /**
     * Applies the edits recorded in c to an existing contact as one batch under authority. Each
     * item's action decides the operation: ADD inserts a valid item, DEL deletes by row id, and
     * NONE updates a valid item or deletes one that has become invalid. Only phone, SIP,
     * structured name, organization and IM MIME types are handled; other keys are skipped. The map
     * holds result "0" for an empty contact, "1" with row ids when inserts returned URIs, "-1"
     * with a message on failure, and no result key otherwise.
     */
    private static HashMap<String, Object> updateContactBatch(Context ctx, Contact c, Bitmap photo,
                                                              Uri rawUri, Uri contactUri, Uri dataUri, String authority) {
        HashMap<String, Object> ret = new HashMap<>();
        // An empty contact yields result "0" with an error message, and no provider call is made.
        if (c.isEmpty()) {
            ret.put("result", "0");
            ret.put("obj", "无效插入，联系人信息不完整！");
            return ret;
        }
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ContentResolver cr = ctx.getContentResolver();
        long cid = c.getContactId();
        // New rows attach to the contact's first raw contact. When there is none, rid is -1 and
        // that value is what inserts and update selections carry.
        long rid = queryIdByContactId(ctx, rawUri, cid);
        String rawId = "" + rid;

        HashMap<String, List<ContactItem>> mimes = c.getMimeEntries();

        // Each MIME key's list is handled in one pass; empty or null lists add no operations.
        for (String key : mimes.keySet()) {
            List<ContactItem> lst = mimes.get(key);
            if (null != lst && lst.size() > 0) {
                switch (key) {
                    case Phone.CONTENT_ITEM_TYPE:
                    case SipAddress.CONTENT_ITEM_TYPE:
                        // Phone and SIP items share one branch because both are
                        // Contact.LabeledValue; objects of other classes under these keys are
                        // skipped.
                        for (Object o : lst) { // phone and SIP
                            if (null != o && o instanceof Contact.LabeledValue) {
                                Contact.LabeledValue o2 = (Contact.LabeledValue) o;
                                ContactItem.ItemAction action = o2.getAction();
                                ContentProviderOperation.Builder builder = null;
                                switch (action) {
                                    case ACTION_ADD:
                                        // Invalid items marked ADD produce no operation.
                                        if (o2.isValid()) {
                                            builder = ContentProviderOperation
                                                    .newInsert(dataUri)
                                                    .withValue(RawContacts.Data.RAW_CONTACT_ID,
                                                            rawId)
                                                    .withValue(Data.MIMETYPE, key)
                                                    .withYieldAllowed(true);
                                            builder.withValues(o2.toContentValues());
                                        }
                                        break;
                                    case ACTION_DEL:
                                        // Only items read from the provider have an id above -1; a
                                        // DEL on a never-saved item produces no operation.
                                        if (o2.id > -1) {
                                            builder = ContentProviderOperation
                                                    .newDelete(dataUri)
                                                    .withSelection(
                                                            BaseColumns._ID + " =?",
                                                            new String[]{"" + o2.id}).withYieldAllowed(true);
                                        }
                                        break;
                                    case ACTION_NONE:
                                        // Updates match row id, raw contact id and MIME type
                                        // together, so an id belonging to another contact or
                                        // another kind changes nothing.
                                        if (o2.isValid()) {
                                            builder = ContentProviderOperation
                                                    .newUpdate(dataUri)
                                                    .withSelection(
                                                            BaseColumns._ID + " =? and " + RawContacts.Data.RAW_CONTACT_ID + " =? and " + Data.MIMETYPE + " =?",
                                                            new String[]{"" + o2.id, "" + rid, key}
                                                    ).withYieldAllowed(true);
                                            builder.withValues(o2.toContentValues());
                                        } else {
                                            if (o2.id > -1) {
                                                builder = ContentProviderOperation
                                                        .newDelete(dataUri)
                                                        .withSelection(
                                                                BaseColumns._ID + " =?",
                                                                new String[]{"" + o2.id}).withYieldAllowed(true);
                                            }
                                        }
                                        break;
                                    default:
                                        builder = null;
                                        break;
                                }
                                // Operations keep the item order of the list, and withYieldAllowed
                                // on each lets the provider yield between operations in a long
                                // batch.
                                if (builder != null) {
                                    ops.add(builder.build());
                                }
                            }
                        }
                        break;
                    case ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE:
                        for (Object o : lst) { // name
                            ContentProviderOperation.Builder builder = null;
                            // The builder is reset per item, so a null or non-name object under
                            // this key adds nothing.
                            if (null != o && o instanceof Contact.StructuredName) {
                                Contact.StructuredName o2 = (Contact.StructuredName) o;
                                ContactItem.ItemAction action = o2.getAction();
                                switch (action) {
                                    case ACTION_ADD:
                                        if (o2.isValid()) {
                                            builder = ContentProviderOperation
                                                    .newInsert(dataUri)
                                                    .withValue(RawContacts.Data.RAW_CONTACT_ID,
                                                            rawId)
                                                    .withValue(Data.MIMETYPE, key)
                                                    .withYieldAllowed(true);
                                            builder.withValues(o2.toContentValues());
                                        }
                                        break;
                                    case ACTION_DEL:
                                        if (o2.id > -1) {
                                            builder = ContentProviderOperation
                                                    .newDelete(dataUri)
                                                    .withSelection(
                                                            BaseColumns._ID + " =?",
                                                            new String[]{"" + o2.id}).withYieldAllowed(true);
                                        }
                                        break;
                                    case ACTION_NONE:
                                        // Name updates use the same three-part selection as phone
                                        // and SIP, with the StructuredName MIME type as the third
                                        // argument.
                                        if (o2.isValid()) {
                                            builder = ContentProviderOperation
                                                    .newUpdate(dataUri)
                                                    .withSelection(
                                                            BaseColumns._ID + " =? and " + RawContacts.Data.RAW_CONTACT_ID + " =? and " + Data.MIMETYPE + " =?",
                                                            new String[]{"" + o2.id, "" + rid,
                                                                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}
                                                    ).withYieldAllowed(true);
                                            builder.withValues(o2.toContentValues());
                                        } else {
                                            if (o2.id > -1) {
                                                builder = ContentProviderOperation
                                                        .newDelete(dataUri)
                                                        .withSelection(
                                                                BaseColumns._ID + " =?",
                                                                new String[]{"" + o2.id}).withYieldAllowed(true);
                                            }
                                        }
                                        break;
                                    default:
                                        builder = null;
                                        break;
                                }
                            }
                            if (builder != null) {
                                ops.add(builder.build());
                            }
                        }
                        break;
                    case ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE:
                        for (Object o : lst) {
                            ContentProviderOperation.Builder builder = null;
                            // Only Contact.Organization instances are handled under the
                            // organization key.
                            if (null != o && o instanceof Contact.Organization) {
                                Contact.Organization o2 = (Contact.Organization) o;
                                ContactItem.ItemAction action = o2.getAction();
                                switch (action) {
                                    case ACTION_ADD:
                                        if (o2.isValid()) {
                                            builder = ContentProviderOperation
                                                    .newInsert(dataUri)
                                                    .withValue(RawContacts.Data.RAW_CONTACT_ID,
                                                            rawId)
                                                    .withValue(Data.MIMETYPE, key)
                                                    .withYieldAllowed(true);
                                            builder.withValues(o2.toContentValues());
                                        }
                                        break;
                                    case ACTION_DEL:
                                        if (o2.id > -1) {
                                            // Organization deletes, unlike those of the other
                                            // kinds, also match raw contact id and MIME type, so
                                            // an id from another contact is not removed.
                                            builder = ContentProviderOperation
                                                    .newDelete(dataUri)
                                                    .withSelection(
                                                            BaseColumns._ID + " =? and " + RawContacts.Data.RAW_CONTACT_ID + " =? and " + Data.MIMETYPE + " =? ",
                                                            new String[]{"" + o2.id, rawId, key}).withYieldAllowed(true);
                                        }
                                        break;
                                    case ACTION_NONE:
                                        if (o2.isValid()) {
                                            builder = ContentProviderOperation
                                                    .newUpdate(dataUri)
                                                    .withSelection(
                                                            BaseColumns._ID + " =? and " + RawContacts.Data.RAW_CONTACT_ID + " =? and " + Data.MIMETYPE + " =? ",
                                                            new String[]{"" + o2.id, rawId, key}
                                                    ).withYieldAllowed(true);
                                            builder.withValues(o2.toContentValues());
                                        } else {
                                            if (o2.id > -1) {
                                                builder = ContentProviderOperation
                                                        .newDelete(dataUri)
                                                        .withSelection(
                                                                BaseColumns._ID + " =? and " + RawContacts.Data.RAW_CONTACT_ID + " =? and " + Data.MIMETYPE + " =? ",
                                                                new String[]{"" + o2.id, rawId, key}).withYieldAllowed(true);
                                            }
                                        }
                                        break;
                                    default:
                                        builder = null;
                                        break;
                                }
                            }
                            if (builder != null) {
                                ops.add(builder.build());
                            }
                        }
                        break;
                    case ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE:
                        for (Object o : lst) {
                            ContentProviderOperation.Builder builder = null;
                            // Only Contact.InstantMessage instances are handled under the IM key.
                            if (null != o && o instanceof Contact.InstantMessage) {
                                Contact.InstantMessage o2 = (Contact.InstantMessage) o;
                                ContactItem.ItemAction action = o2.getAction();
                                // only the app's own SIP entries are written
                                if (o2.isValid() && o2.protocol == Im.PROTOCOL_CUSTOM && "ellazo_sip".equals(o2.customProtocol)) {
                                    switch (action) {
                                        case ACTION_ADD:
                                            if (o2.isValid()) {
                                                builder = ContentProviderOperation
                                                        .newInsert(dataUri)
                                                        .withValue(RawContacts.Data.RAW_CONTACT_ID,
                                                                rawId)
                                                        .withValue(Data.MIMETYPE, key)
                                                        .withYieldAllowed(true);
                                                builder.withValues(o2.toContentValues());
                                            }
                                            break;
                                        case ACTION_DEL:
                                            // IM deletes require an id above 0 rather than above
                                            // -1. Because the enclosing check already requires
                                            // isValid, an invalid IM item reaches no branch that
                                            // deletes it.
                                            if (o2.id > 0) {
                                                builder = ContentProviderOperation.newDelete(dataUri)
                                                        .withSelection(BaseColumns._ID + " =?", new String[]{"" + o2.id}).withYieldAllowed(true);
                                            }
                                            break;
                                        case ACTION_NONE:
                                            if (o2.isValid()) {
                                                // Same three-part selection as the other updates, so
                                                // only this contact's IM row with that id changes.
                                                builder = ContentProviderOperation
                                                        .newUpdate(dataUri)
                                                        .withSelection(
                                                                BaseColumns._ID + " =? and " + RawContacts.Data.RAW_CONTACT_ID + " =? and " + Data.MIMETYPE + " =?",
                                                                new String[]{"" + o2.id, "" + rid, key}
                                                        ).withYieldAllowed(true);
                                                builder.withValues(o2.toContentValues());
                                            } else {
                                                if (o2.id > 0) {
                                                    builder = ContentProviderOperation
                                                            .newDelete(dataUri)
                                                            .withSelection(
                                                                    BaseColumns._ID + " =?",
                                                                    new String[]{"" + o2.id}).withYieldAllowed(true);
                                                }
                                            }
                                            break;
                                        default:
                                            builder = null;
                                            break;
                                    }
                                    if (builder != null) {
                                        ops.add(builder.build());
                                    }
                                }
                            }
                        }
                        break;
                }
            }
        }

        // applyBatch runs the operations in list order; any exception is caught and reported as
        // result "-1" with its message.
        try {
            ContentProviderResult[] rs = cr.applyBatch(authority, ops);
            Map<Long, String> lstResult = new HashMap<>();
            // Only inserts return URIs, so the map lists new rows: an inserted phone row whose URI
            // ends in 88 adds the entry 88 mapped to that URI string.
            for (ContentProviderResult v : rs) {
                if (v.uri != null) {
                    lstResult.put(ContentUris.parseId(v.uri), v.uri.toString());
                }
            }
            // A batch of updates and deletes only returns no URIs, so no result key is set and the
            // map stays empty.
            if (lstResult.size() > 0) {
                ret.put("result", "1");
                ret.put("obj", lstResult);
            }
        } catch (Exception e) {
            ret.put("result", "-1");
            ret.put("obj", "插入失败:" + e.getMessage());
        }

        return ret;
    }

    /**
     * Edits a contact in the app's provider under its own authority; no permission is checked.
     */
    public static HashMap<String, Object> saveLocalContact(Context com, Contact c, Bitmap photo) {
        return updateContactBatch(com, c, photo, ContactConstants.RawContactsUri.CONTENT_URI, ContactConstants.ContactUriHolder.CONTENT_URI, ContactConstants.ContactDataUris.CONTENT_URI, "ng.stn.app.enterprise.contacts");
    }

    /**
     * Returns null rather than a result map when WRITE_CONTACTS is missing, so callers must handle
     * both.
     */
    public static HashMap<String, Object> saveSystemContact(Context com, Contact c, Bitmap photo) {
        if (!PermissionUtils.hasPermission(com,
                Manifest.permission.WRITE_CONTACTS)) {
            return null;
        }
        return updateContactBatch(com, c, photo,
                ContactsContract.RawContacts.CONTENT_URI,
                ContactsContract.Contacts.CONTENT_URI, Data.CONTENT_URI, "com.android.contacts");
    }

    /**
     * Creates a new contact in the app's provider in one batch and returns the new raw contact id.
     * It returns -1 for an empty contact, an empty result, a null URI or a failed batch. The first
     * operation inserts the raw contact with no account and aggregation disabled; every later
     * insert takes its raw contact id from that result by back reference.
     */
    public static int insertLocalContact(Context com, Contact c, Bitmap photo, boolean BlackList) {
        HashMap<String, String> ret = new HashMap<>();
        if (c.isEmpty()) {
            ret.put("result", "0");
            ret.put("obj", "无效插入，联系人信息不完整！");
            return -1;
        }
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        ContentResolver cr = com.getContentResolver();
        Uri dataUri = ContactConstants.ContactDataUris.CONTENT_URI;

        // Index of the raw-contact insert in operations; back references resolve to the id it
        // generates, so it must stay the first operation.
        int rawInsertIndex = 0;
        operations.add(ContentProviderOperation
                .newInsert(ContactConstants.RawContactsUri.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .withValue(ContactsContract.RawContacts.AGGREGATION_MODE, RawContacts.AGGREGATION_MODE_DISABLED)
                .withYieldAllowed(true)
                .build());

        HashMap<String, List<ContactItem>> mimes = c.getMimeEntries();

        for (String key : mimes.keySet()) {
            List<ContactItem> lst = mimes.get(key);
            // Empty or missing lists are skipped before any MIME mapping.
            if (null == lst || lst.size() <= 0) {
                continue;
            }
            // The MIME type is first mapped to a local code. Only codes 0, 2, 3, 6 and 9 are
            // handled in the second switch, so nickname, email, postal, note, event, website and
            // photo items fall to the ignore branch, and unknown MIME types stay -1.
            int type = -1;
            switch (key) {
                case StructuredName.CONTENT_ITEM_TYPE:
                    type = 0;
                    break;
                case Nickname.CONTENT_ITEM_TYPE:
                    type = 1;
                    break;
                case Organization.CONTENT_ITEM_TYPE:
                    type = 6;
                    break;
                case Photo.CONTENT_ITEM_TYPE:
                    type = 11;
                    break;
                case Phone.CONTENT_ITEM_TYPE:
                    type = 3;
                    break;
                case Email.CONTENT_ITEM_TYPE:
                    type = 4;
                    break;
                case StructuredPostal.CONTENT_ITEM_TYPE:
                    type = 5;
                    break;
                case Im.CONTENT_ITEM_TYPE:
                    type = 9;
                    break;
                case Note.CONTENT_ITEM_TYPE:
                    type = 8;
                    break;
                case SipAddress.CONTENT_ITEM_TYPE:
                    type = 2;
                    break;
                case ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE:
                    type = 7;
                    break;
                case ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE:
                    type = 10;
                    break;
                default: // ignore others
                    break;
            }
            switch (type) {
                case 3: // phone
                    for (Object o : lst) {
                        // Only Contact.PhoneNumber instances count here, so a phone list holding
                        // another LabeledValue class adds nothing; the system variant accepts any
                        // LabeledValue.
                        if (null != o && o instanceof Contact.PhoneNumber) {
                            Contact.PhoneNumber o2 = (Contact.PhoneNumber) o;
                            if (o2.isValid()) {
                                ContentProviderOperation.Builder builder = ContentProviderOperation
                                        .newInsert(dataUri)
                                        .withValueBackReference(RawContacts.Data.RAW_CONTACT_ID,
                                                rawInsertIndex).withValue(Data.MIMETYPE, key)
                                        .withYieldAllowed(true);
                                builder.withValues(o2.toContentValues());
                                operations.add(builder.build());
                            }
                        }
                    }
                    break;
                case 2: // sip
                    for (ContactItem o2 : lst) {
                        // SIP entries must be Contact.SipAddress instances and valid to be
                        // inserted.
                        if (null != o2 && o2 instanceof Contact.SipAddress) {
                            Contact.SipAddress o3 = (Contact.SipAddress) o2;
                            if (o3.isValid()) {
                                ContentProviderOperation.Builder builder = ContentProviderOperation
                                        .newInsert(dataUri)
                                        .withValueBackReference(RawContacts.Data.RAW_CONTACT_ID,
                                                rawInsertIndex).withValue(Data.MIMETYPE, key)
                                        .withYieldAllowed(true);
                                builder.withValues(o3.toContentValues());
                                operations.add(builder.build());
                            }
                        }
                    }
                    break;
                case 0: // name
                    for (ContactItem o2 : lst) {
                        // Each valid Contact.StructuredName becomes its own insert.
                        if (null != o2 && o2 instanceof Contact.StructuredName) {
                            Contact.StructuredName o3 = (Contact.StructuredName) o2;
                            if (o3.isValid()) {
                                ContentProviderOperation.Builder builder = ContentProviderOperation
                                        .newInsert(dataUri)
                                        .withValueBackReference(RawContacts.Data.RAW_CONTACT_ID,
                                                rawInsertIndex).withValue(Data.MIMETYPE, key)
                                        .withYieldAllowed(true);
                                builder.withValues(o3.toContentValues());
                                operations.add(builder.build());
                            }
                        }
                    }
                    break;
                case 6: // organization
                    for (Object o : lst) {
                        // Each valid Contact.Organization becomes its own insert.
                        if (null != o && o instanceof Contact.Organization) {
                            Contact.Organization o2 = (Contact.Organization) o;
                            if (o2.isValid()) {
                                ContentProviderOperation.Builder builder = ContentProviderOperation
                                        .newInsert(dataUri)
                                        .withValueBackReference(RawContacts.Data.RAW_CONTACT_ID,
                                                rawInsertIndex).withValue(Data.MIMETYPE, key)
                                        .withYieldAllowed(true);
                                builder.withValues(o2.toContentValues());
                                operations.add(builder.build());
                            }
                        }
                    }
                    break;
                case 9: // im
                    for (ContactItem o : lst) {
                        if (null != o && o instanceof Contact.InstantMessage) {
                            Contact.InstantMessage o2 = (Contact.InstantMessage) o;
                            // Only IM entries with the custom protocol named "ellazo_sip" are
                            // stored. Entries with any other protocol are skipped even when valid.
                            if (o2.protocol != Im.PROTOCOL_CUSTOM || !"ellazo_sip".equals(o2.customProtocol) || !o2.isValid())
                                continue;
                            // Reached only by valid IM items with the custom protocol, which the
                            // skip above enforces.
                            ContentProviderOperation.Builder builder = ContentProviderOperation
                                    .newInsert(dataUri)
                                    .withValueBackReference(RawContacts.Data.RAW_CONTACT_ID,
                                            rawInsertIndex).withValue(Data.MIMETYPE, key)
                                    .withYieldAllowed(true);
                            builder.withValues(o2.toContentValues());
                            operations.add(builder.build());
                        }
                    }
                    break;
                default: // ignore others
                    break;
            }
        }

        try {
            // The batch goes to the app's provider authority; with no item rows it still creates
            // the bare raw contact.
            ContentProviderResult[] rs = cr.applyBatch("ng.stn.app.enterprise.contacts", operations);
            if (rs.length > 0) {
                // rs[0] is the raw-contact insert, so the returned number is a raw contact id
                // narrowed to int; findContactIdForRawContactLocal maps it to a contact id.
                Uri uri = rs[0].uri;
                if (uri != null) {
                    return (int) ContentUris.parseId(uri);
                }
            }
        } catch (Exception e) {
            // On failure the exception message is put into the local map and the method falls
            // through to return -1.
            ret.put("result", "-1");
            ret.put("obj", "插入失败:" + e.getMessage());
        }
        return -1;

    }

    /**
     * Platform counterpart of insertLocalContact, returning -1 without WRITE_CONTACTS. The raw
     * contact is inserted with no account and without an aggregation mode, so the platform's
     * default aggregation mode applies.
     */
    public static int insertSystemContact(Context com, Contact c, Bitmap photo) {
        if (!PermissionUtils.hasPermission(com,
                Manifest.permission.WRITE_CONTACTS)) {
            return -1;
        }
        HashMap<String, String> ret = new HashMap<>();
        if (c.isEmpty()) {
            ret.put("result", "0");
            ret.put("obj", "无效插入，联系人信息不完整！");
            return -1;
        }
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        ContentResolver cr = com.getContentResolver();
        Uri dataUri = ContactsContract.Data.CONTENT_URI;

        int rawInsertIndex = 0;
        // First operation, index 0, which every data insert below refers back to.
        operations.add(ContentProviderOperation
                .newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .withYieldAllowed(true).build());

        HashMap<String, List<ContactItem>> mimes = c.getMimeEntries();

        for (String key : mimes.keySet()) {
            List<ContactItem> lst = mimes.get(key);
            // Empty or missing lists add nothing.
            if (null == lst || lst.size() <= 0) {
                continue;
            }
            int type;
            type = -1;
            switch (key) {

                case StructuredName.CONTENT_ITEM_TYPE:
                    type = 0;
                    break;
                case Nickname.CONTENT_ITEM_TYPE:
                    type = 1;
                    break;
                case Organization.CONTENT_ITEM_TYPE:
                    type = 6;
                    break;
                case ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE:
                    type = 11;
                    break;
                case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
                    type = 3;
                    break;
                case Email.CONTENT_ITEM_TYPE:
                    type = 4;
                    break;
                case StructuredPostal.CONTENT_ITEM_TYPE:
                    type = 5;
                    break;
                case Im.CONTENT_ITEM_TYPE:
                    type = 9;
                    break;
                case Note.CONTENT_ITEM_TYPE:
                    type = 8;
                    break;
                case SipAddress.CONTENT_ITEM_TYPE:
                    type = 2;
                    break;
                case ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE:
                    type = 7;
                    break;
                case ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE:
                    type = 10;
                    break;
                default: // ignore others
                    break;
            }
            switch (type) {
                case 3:
                // Phone and SIP share a branch here and accept any valid Contact.LabeledValue,
                // unlike the local variant, which requires the exact item class.
                case 2: // phone and sip
                    for (ContactItem o2 : lst) {
                        if (null != o2 && o2 instanceof Contact.LabeledValue) {
                            Contact.LabeledValue o3 = (Contact.LabeledValue) o2;
                            if (o3.isValid()) {
                                ContentProviderOperation.Builder builder = ContentProviderOperation
                                        .newInsert(dataUri)
                                        .withValueBackReference(
                                                ContactsContract.RawContacts.Data.RAW_CONTACT_ID,
                                                rawInsertIndex).withValue(Data.MIMETYPE, key)
                                        .withYieldAllowed(true);
                                builder.withValues(o3.toContentValues());
                                operations.add(builder.build());
                            }
                        }
                    }
                    break;
                case 0: // name
                    for (Object o : lst) {
                        if (null != o && o instanceof Contact.StructuredName) {
                            Contact.StructuredName o3 = (Contact.StructuredName) o;
                            // Each valid structured name becomes its own insert.
                            if (o3.isValid()) {
                                ContentProviderOperation.Builder builder = ContentProviderOperation
                                        .newInsert(dataUri)
                                        .withValueBackReference(
                                                ContactsContract.RawContacts.Data.RAW_CONTACT_ID,
                                                rawInsertIndex).withValue(Data.MIMETYPE, key)
                                        .withYieldAllowed(true);
                                builder.withValues(o3.toContentValues());
                                operations.add(builder.build());
                            }
                        }
                    }
                    break;
                case 6: // organization
                    for (Object o : lst) {
                        if (null != o && o instanceof Contact.Organization) {
                            Contact.Organization o2 = (Contact.Organization) o;
                            // Each valid organization becomes its own insert.
                            if (o2.isValid()) {
                                ContentProviderOperation.Builder builder = ContentProviderOperation
                                        .newInsert(dataUri)
                                        .withValueBackReference(
                                                ContactsContract.RawContacts.Data.RAW_CONTACT_ID,
                                                rawInsertIndex).withValue(Data.MIMETYPE, key)
                                        .withYieldAllowed(true);
                                builder.withValues(o2.toContentValues());
                                operations.add(builder.build());
                            }
                        }
                    }
                    break;
                case 9: // im
                    for (Object o : lst) {
                        if (null != o && o instanceof Contact.InstantMessage) {
                            Contact.InstantMessage o2 = (Contact.InstantMessage) o;
                            // IM rows are kept only when valid and using the custom protocol, the
                            // same rule as the local insert.
                            if (!o2.isValid() || o2.protocol != Im.PROTOCOL_CUSTOM || !"ellazo_sip".equals(o2.customProtocol))
                                continue;
                            ContentProviderOperation.Builder builder = ContentProviderOperation
                                    .newInsert(dataUri)
                                    .withValueBackReference(RawContacts.Data.RAW_CONTACT_ID,
                                            rawInsertIndex).withValue(Data.MIMETYPE, key)
                                    .withYieldAllowed(true);
                            builder.withValues(o2.toContentValues());
                            operations.add(builder.build());
                        }
                    }
                    break;
                default: // ignore others
                    break;
            }
        }
        try {
            // Uses the platform contacts authority; the batch either applies fully or throws,
            // leading to -1.
            ContentProviderResult[] rs = cr.applyBatch("com.android.contacts", operations);
            if (rs.length > 0) {
                Uri uri = rs[0].uri;
                if (uri != null) {
                    // This is a raw contact id; findContactIdForRawContact maps it to the platform
                    // contact id.
                    return (int) ContentUris.parseId(uri);
                }
            }
        } catch (Exception e) {
            ret.put("result", "-1");
            ret.put("obj", "插入失败:" + e.getMessage());
        }
        return -1;

    }


    /**
     * Sets STARRED on one contact in the app's provider by appending id to the contacts URI. The
     * id must parse to zero or more, and the method returns true even when it does nothing or the
     * update matches no row.
     */
    public static boolean setLocalStarred(Context com, String id, boolean isStarred) {
        long contactId = StringUtils.parseLongOrDefault(id, -1L);
        if (contactId > -1) {
            ContentResolver cr = com.getContentResolver();
            ContentValues values = new ContentValues();
            Uri uri = Uri.withAppendedPath(ContactConstants.ContactUriHolder.CONTENT_URI, "" + id);
            values.put(Contacts.STARRED, isStarred ? 1 : 0);
            cr.update(uri, values, null, null);
        }
        return true;
    }

    /**
     * Returns false for an unparsable or negative id or missing WRITE_CONTACTS, otherwise true
     * after the update, whatever number of rows changed.
     */
    public static boolean setSystemStarred(Context com, String id, boolean isStarred) {
        long contactId = StringUtils.parseLongOrDefault(id, -1L);
        if (contactId < 0) {
            return false;
        }
        if (!PermissionUtils.hasPermission(com,
                Manifest.permission.WRITE_CONTACTS)) {
            return false;
        }
        ContentResolver cr = com.getContentResolver();
        ContentValues values = new ContentValues();
        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id);
        values.put(Contacts.STARRED, isStarred ? 1 : 0);
        cr.update(uri, values, null, null);
        return true;
    }

    /**
     * Splits contacts by type, collecting getLookupKey values, and stars or unstars each group in
     * its own provider; extension and network contacts are skipped. The platform update runs first
     * and each group is a separate batch, so one can succeed while the other fails. Always returns
     * true.
     */
    public static boolean setStarredContacts(Context com, String authority, Uri rawUri, List<Contact> cs, boolean isStarred) {
        List<String> localCs = new ArrayList<String>(), systemCs = new ArrayList<String>();
        for (Contact c : cs) {
            switch (c.getContactType()) {
                case CONTACT_TYPE_LOCAL:
                    localCs.add(c.getLookupKey());
                    break;
                case CONTACT_TYPE_SYSTEM:
                    systemCs.add(c.getLookupKey());
                    break;
                default:
                    break;
            }
        }
        updateStarred(com, "com.android.contacts",
                ContactsContract.Contacts.CONTENT_URI, systemCs, isStarred);
        updateStarred(com, "ng.stn.app.enterprise.contacts",
                ContactConstants.ContactUriHolder.CONTENT_URI, localCs, isStarred);
        return true;
    }

    /**
     * Builds one STARRED update per id by appending it to uri and applies them as one batch. The
     * permission check applies only to the platform authority. Batch failures are printed and
     * swallowed; only a missing permission returns false. An empty id list applies an empty batch.
     */
    private static boolean updateStarred(Context com, String authority, Uri uri, List<String> ids, boolean isStarred) {
        if(authority.equals("com.android.contacts")){
            if (!PermissionUtils.hasPermission(com,
                    Manifest.permission.WRITE_CONTACTS)) {
                return false;
            }
        }
        ContentResolver cr = com.getContentResolver();
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        for (String id : ids) {
            ContentProviderOperation.Builder builder;
            ContentValues values = new ContentValues();
            // The id becomes the last path segment, so it must be the provider's numeric contact
            // id for the update to match.
            builder = ContentProviderOperation.newUpdate(Uri.withAppendedPath(uri, "" + id));
            builder.withValue(ContactsContract.Contacts.STARRED, isStarred ? 1 : 0);
            ops.add(builder.build());
        }

        try {
            cr.applyBatch(authority, ops);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
        return true;

    }

    /**
     * Reads every data row of the contact from the data directory under contactUri and adds each
     * to contact by MIME type. Common fields come from DATA1 as value, DATA2 as type and DATA3 as
     * location. Returns true if at least one row was read; a negative contact id returns false
     * without querying, and an exception closes the cursor and keeps the result so far.
     */
    private static boolean loadContactData(Context context, Contact contact, Uri contactUri, Uri dataUri) {
        long contactId = contact.getContactId();
        boolean ret = false;
        if (contactId > -1) {
            Cursor cursor = null;
            try {
                cursor = CursorUtils.query(
                        context.getContentResolver(),
                        Uri.withAppendedPath(
                                ContentUris.withAppendedId(contactUri, contact.getContactId()),
                                Contacts.Data.CONTENT_DIRECTORY),
                        new String[]{Data._ID, Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA4, Data.DATA5, Data.DATA6, Data.DATA7, Data.DATA8, Data.DATA9, Data.DATA10, Data.DATA11, Data.DATA12, Data.DATA13, Data.DATA14, Data.DATA15, Data.MIMETYPE, "phonetic_name"},
                        null, null, null);
                String value, location, mimeType;
                int i, type;
                while (CursorUtils.moveToNext(cursor)) {
                    ret = true;
                    i = cursor.getInt(CursorUtils.columnIndex(cursor, Data._ID));
                    mimeType = cursor.getString(CursorUtils.columnIndex(cursor, Data.MIMETYPE));
                    value = cursor.getString(CursorUtils.columnIndex(cursor, Data.DATA1));
                    type = cursor.getInt(CursorUtils.columnIndex(cursor, Data.DATA2));
                    location = cursor.getString(CursorUtils.columnIndex(cursor, Data.DATA3));
                    switch (mimeType) {
                        case StructuredName.CONTENT_ITEM_TYPE:
                            // DATA2 feeds both the generic type and givenName, and DATA3 the
                            // location, following the StructuredName layout where DATA2 is the
                            // given name and DATA3 the family name.
                            Contact.StructuredName o2 = new Contact.StructuredName(i, value, type, location);
                            o2.id = i;
                            o2.data = value;
                            o2.type = type;
                            o2.givenName = cursor
                                    .getString(CursorUtils.columnIndex(cursor, Data.DATA2));
                            o2.prefix = cursor
                                    .getString(CursorUtils.columnIndex(cursor, Data.DATA4));
                            o2.middleName = cursor
                                    .getString(CursorUtils.columnIndex(cursor, Data.DATA5));
                            o2.suffix = cursor.getString(CursorUtils.columnIndex(cursor, Data.DATA6));

                            o2.phoneticName = cursor.getString(CursorUtils.columnIndex(cursor, "phonetic_name"));
                            o2.phoneticGivenName = cursor.getString(CursorUtils.columnIndex(cursor, Data.DATA7));
                            // Phonetic family, middle and given names come from DATA9, DATA8 and
                            // DATA7, the StructuredName phonetic columns.
                            o2.phoneticFamilyName = cursor.getString(CursorUtils.columnIndex(cursor, Data.DATA9));
                            o2.phoneticMiddleName = cursor.getString(CursorUtils.columnIndex(cursor, Data.DATA8));
                            StringUtils.getInitials(value);
                            contact.addName(o2);
                            break;
                        case Nickname.CONTENT_ITEM_TYPE:
                            Contact.Nickname o3 = new Contact.Nickname(i, value, type, location);
                            contact.addNickname(o3);
                            break;
                        case Phone.CONTENT_ITEM_TYPE:
                            contact.addPhone(new Contact.PhoneNumber(i, value, type, location));
                            break;
                        case SipAddress.CONTENT_ITEM_TYPE:
                            contact.addSipAddress(new Contact.SipAddress(i, value, type, location));
                            break;
                        case Email.CONTENT_ITEM_TYPE:
                            contact.addEmail(new Contact.Email(i, value, type, location));
                            break;

                        // Postal rows are added through addJobDescription, events through
                        // addTitle, notes through addPhoneticName and websites through addSymbol,
                        // so code that reads those lists receives these MIME kinds.
                        case StructuredPostal.CONTENT_ITEM_TYPE:
                            Contact.OrganizationJobDescription o4 = new Contact.OrganizationJobDescription(i, value, type, location);
                            contact.addJobDescription(o4);
                            break;
                        case Organization.CONTENT_ITEM_TYPE:
                            // Title, department and phonetic company name come from DATA4, DATA5
                            // and DATA8, the Organization columns for those fields.
                            String department = cursor.getString(CursorUtils.columnIndex(cursor, Data.DATA5));
                            String title = cursor.getString(CursorUtils.columnIndex(cursor, Data.DATA4));
                            String phoneticCompany = cursor.getString(CursorUtils.columnIndex(cursor, Data.DATA8));
                            Contact.Organization oo = new Contact.Organization(i, value, type, location,title,department);
                            oo.setPhoneticCompany(phoneticCompany);
                            contact.addOrganization(oo);
                            break;
                        case ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE:
                            Contact.OrganizationTitle o5 = new Contact.OrganizationTitle(i, value, type, location);
                            contact.addTitle(o5);
                            break;
                        case Note.CONTENT_ITEM_TYPE:
                            Contact.OrganizationPhoneticName o6 = new Contact.OrganizationPhoneticName(i, value, type, location);
                            contact.addPhoneticName(o6);
                            break;
                        case Im.CONTENT_ITEM_TYPE:

                            Contact.InstantMessage o7 = new Contact.InstantMessage(i, value, type, location);
                            // Protocol comes from DATA5 and, only for PROTOCOL_CUSTOM, the custom
                            // name from DATA6. updateContactBatch writes back only IM items with
                            // the app's custom protocol, so reading it here is what lets those
                            // rows round-trip.
                            o7.protocol = cursor.getInt(CursorUtils.columnIndex(cursor, Data.DATA5));

                            if (o7.protocol == Im.PROTOCOL_CUSTOM) {
                                o7.customProtocol = cursor.getString(CursorUtils.columnIndex(cursor, Data.DATA6));
                            }
                            contact.addInstantMessage(o7);

                            break;
                        case Website.CONTENT_ITEM_TYPE:
                            Contact.OrganizationSymbol o8 = new Contact.OrganizationSymbol(i, value, type, location);
                            contact.addSymbol(o8);
                            break;
                        case Photo.CONTENT_ITEM_TYPE:
                            contact.addPhoto(new Contact.Photo(i, value, type, location));
                            break;
                        // Rows of other MIME types are skipped but still count toward the true
                        // result.
                        default:
                            break;
                    }
                    ret = true;
                }
                CursorUtils.close(cursor);
            } catch (Exception e) {
                CursorUtils.close(cursor);
            }
        }
        return ret;
    }


    /**
     * Deletes a contact from the app's provider by id with no permission check.
     */
    public static void deleteLocalContact(Context com, long id) {
        Uri contactUri = ContactConstants.ContactUriHolder.CONTENT_URI;
        deleteContactRows(com,
                contactUri, ContactConstants.RawContactsUri.CONTENT_URI, ContactConstants.ContactDataUris.CONTENT_URI, id);
    }

    /**
     * Deletes a platform contact by id; without WRITE_CONTACTS nothing happens and the caller is
     * not told.
     */
    public static void deleteSystemContact(Context com, long id) {
        if (!PermissionUtils.hasPermission(com,
                Manifest.permission.WRITE_CONTACTS)) {
            return;
        }
        Uri contactUri = ContactsContract.Contacts.CONTENT_URI;
        deleteContactRows(com, contactUri,
                ContactsContract.RawContacts.CONTENT_URI,
                ContactsContract.Data.CONTENT_URI, id);
    }

    /**
     * Deletes the contact row by _ID and then every raw contact whose CONTACT_ID is id, as two
     * separate calls rather than one batch.
     */
    private static void deleteContactRows(Context com, Uri contactUri,
                                          Uri rawUri, Uri dataUri, long id) {
        ContentResolver cr = com.getContentResolver();
        // Both providers delete a contact's data rows with the contact.
        cr.delete(contactUri, BaseColumns._ID + "=?", new String[]{""
                + id});
        cr.delete(rawUri, RawContacts.CONTACT_ID + "=?", new String[]{""
                + id});

    }

    /**
     * Adds two deletes per id, the contact row and then its raw contacts, and applies all of them
     * as one batch. Each string is bound as _ID and as CONTACT_ID, so it must be a numeric contact
     * id. Failures are printed and swallowed, and callers get no signal.
     */
    private static void deleteByIds(Context com, String authority, List<String> ids, Uri contactUri, Uri rawUri) {
        ContentResolver cr = com.getContentResolver();
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        for (String id : ids) {
            ops.add(ContentProviderOperation.newDelete(contactUri)
                    .withSelection(BaseColumns._ID + "=?", new String[]{"" + id}).build());
            ops.add(ContentProviderOperation.newDelete(rawUri)
                    .withSelection(RawContacts.CONTACT_ID + "=?", new String[]{"" + id}).build());
        }
        try {
            cr.applyBatch(authority, ops);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits by type using getLookupKey values as ids, deletes platform contacts first and then
     * local ones; extension and network contacts are skipped. A missing permission skips only the
     * platform part.
     */
    public static void deleteContacts(Context com, List<Contact> cs) {
        List<String> localCs = new ArrayList<String>(), systemCs = new ArrayList<String>();
        for (Contact c : cs) {
            switch (c.getContactType()) {
                case CONTACT_TYPE_LOCAL:
                    localCs.add(c.getLookupKey());
                    break;
                case CONTACT_TYPE_SYSTEM:
                    systemCs.add(c.getLookupKey());
                    break;
                default:
                    break;
            }
        }
        deleteSystemContacts(com, systemCs);
        deleteLocalContacts(com, localCs);
    }

    /**
     * A null or empty list does nothing.
     */
    public static void deleteLocalContacts(Context com, List<String> ids) {
        if (ids != null && ids.size() > 0) {
            deleteByIds(com, "ng.stn.app.enterprise.contacts", ids, ContactConstants.ContactUriHolder.CONTENT_URI,
                    ContactConstants.RawContactsUri.CONTENT_URI);
        }
    }

    public static void deleteSystemContacts(Context com, List<String> ids) {
        if (!PermissionUtils.hasPermission(com,
                Manifest.permission.WRITE_CONTACTS)) {
            return;
        }
        // Checked after the permission, so a null list without permission also just returns.
        if (ids != null && ids.size() > 0) {
            deleteByIds(com, "com.android.contacts", ids, ContactsContract.Contacts.CONTENT_URI,
                    ContactsContract.RawContacts.CONTENT_URI);
        }
    }


    /**
     * Passes no SIP name, so an extension missing from the database starts no server pull through
     * this path.
     */
    public static Bitmap showAvatar(Context ctx, ImageView iv, TextView tv, String id, ContactType type, String userName) {
        return loadAvatar(ctx, iv, tv, id, type, null, userName);
    }

    /**
     * With a null contact only tv changes, set to the initials of avatarId, while the image view
     * keeps what it had. Otherwise the contact's lookup key serves as id and avatarId as the
     * display name.
     */
    public static Bitmap showContactAvatar(Context ctx, ImageView iv, TextView tv, Contact c, String avatarId) {
        if (c == null) {
            tv.setText(StringUtils.getInitials(avatarId));
            return null;
        }
        return loadAvatar(ctx, iv, tv, c.getLookupKey(), c.getContactType(), null, avatarId);
    }

    /**
     * The image is cleared first so that a reused view never keeps an earlier avatar. For
     * extensions, the photo id is turned into a server download URL and loaded by Glide, with a
     * letter avatar as placeholder. Local and system contacts use the stored bitmap instead. The
     * text shows the initials of displayName, unless a found contact supplies a short name, and it is
     * emptied when a bitmap is shown. For ContactType.NONE only the text is set. Returns the
     * bitmap for local and system contacts, otherwise null.
     */
    public static Bitmap loadAvatar(Context ctx, ImageView iv, TextView tv, String id, ContactType type, String sipName, String displayName) {
        iv.setImageDrawable(null);
        Bitmap bm = null;
        // Initials of displayName are the default text; the branches below may replace them or
        // clear them.
        String name = StringUtils.getInitials(displayName);
        if (type != ContactType.NONE) {
            if (type == ContactType.CONTACT_TYPE_EXTENSION) {

                String imgUrl = "";
                Contact contact = null;

                // Extensions are looked up by id within the current account's domain; without an
                // account the lookup is skipped and the code acts as if the extension were
                // unknown.
                Account account = AccountManager.getCurrentAccount(ctx);
                Contact2 contact2 = null;
                if (account != null) {
                    contact2 = ContactDao.findExtensionById(ctx, id, account.getDomain());
                }

                // An extension not yet in the database triggers a server pull for sipName,
                // throttled per user. Its avatar stays blank until a later call finds the stored
                // extension.
                if (contact2 == null) {
                    if (!TextUtils.isEmpty(sipName)) {
                        ConnectionProvider session = ProviderRegistry.createSession();
                        PortApplication.getEngine().log("extensionDataManager", "pullData userName" + sipName);
                        if (session != null) {
                            // A name never pulled reads as 0, so its first call always pulls;
                            // after a pull at time t, calls before t + 300000 ms skip it.
                            Long updateTime = lastAvatarUpdate.get(sipName);
                            if (updateTime == null) {
                                updateTime = 0L;
                            }
                            PortApplication.getEngine().log("extensionDataManager", "pullData1 userName" + sipName + "updateTime" + updateTime);
                            // pull at most once every five minutes per user
                            if (System.currentTimeMillis() - updateTime > 5 * 60 * 1000) {
                                session.refreshExtension(ctx, sipName);
                                // The timestamp is recorded only when a session exists and a pull
                                // is issued, so a missing session allows another attempt on the
                                // next call.
                                lastAvatarUpdate.put(sipName, System.currentTimeMillis());
                                PortApplication.getEngine().log("extensionDataManager", "pullData2 userName" + sipName + "updateTime" + updateTime);
                            }
                        }
                    }
                } else {
                    contact = Contact.fromExtension(contact2, null);
                }

                // Without a stored extension imgUrl stays empty and the initials of displayName
                // remain as text.
                if (contact != null) {
                    imgUrl = contact.getPhotoId();
                    name = contact.getShortName();

                }
                if (!TextUtils.isEmpty(imgUrl)) {
                    iv.setVisibility(View.VISIBLE);
                    // The stored photo id is turned into a download URL by PbxApi before Glide
                    // loads it into iv.
                    imgUrl = PbxApi.buildFileDownloadUrl(imgUrl);
                    RequestBuilder<Drawable> load = Glide.with(ctx).load(imgUrl);
                    if (load != null) {
                        AvatarPlaceholder letterAvatar = createLetterAvatar(ctx, R.dimen.contact_detail_namesize, R.dimen.message_avatar_size, name);
                        // DiskCacheStrategy.DATA keeps the downloaded bytes on disk, so later
                        // binds of the same URL load from cache; the letter avatar shows until the
                        // image arrives or if it fails.
                        load.apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA)).apply(new RequestOptions().placeholder(letterAvatar)).into(iv);

                    }

                }
            } else {
                // The contact lookup runs whether or not a bitmap exists, but its short name is
                // used only when there is no bitmap.
                bm = loadAvatarBitmap(ctx, id, type);
                Contact c = findContactByType(ctx, type, id);
                if (bm != null) {
                    iv.setVisibility(View.VISIBLE);
                    name = "";
                } else {
                    if (c != null) {
                        name = c.getShortName();
                    }
                    // INVISIBLE rather than GONE keeps the image view's space in the layout.
                    iv.setVisibility(View.INVISIBLE);
                }
                // A null bm clears the view, matching the cleared drawable above.
                iv.setImageBitmap(bm);
            }
        }
        tv.setText(name);

        return bm;
    }

    /**
     * Returns a Contact for id according to type. Local and system ids go to the provider lookups
     * without data rows. Network ids are looked up in the account's database, and then, as for
     * extension ids, an extension with the same id in the account's domain replaces the result
     * when found. No account gives null for both, and NONE and other types return null.
     */
    public static Contact findContactByType(Context ctx, ContactType type, String id) {
        Contact c = null;
        switch (type) {
            case CONTACT_TYPE_EXTENSION:
                c = null;
                break;
            case CONTACT_TYPE_LOCAL:
                return findLocalContact(ctx, id);
            case CONTACT_TYPE_NETWORK:
                Account account = AccountManager.getCurrentAccount(ctx);
                if (account != null) {
                    c = ContactDao.findContactByContactId(ctx, id, account.getId());
                }
                break;
            case CONTACT_TYPE_SYSTEM:
                return findSystemContact(ctx, id);
            default:
                return c;
        }

        // Reached only for extension and network types; the others have already returned.
        Account account = AccountManager.getCurrentAccount(ctx);

        Contact2 contact = null;
        if (account != null) {
            contact = ContactDao.findExtensionById(ctx, id, account.getDomain());
        }
        if (contact != null) {

            c = Contact.fromExtension(contact, null);
        }

        return c;
    }

    /**
     * Chooses between name and a looked-up display name using two stored integer preferences.
     * matchType 0 keeps name for network contacts. synPriority 0 or 1 looks up only when name is
     * empty; 5 always looks up local contacts and fills empty names for others; 3 does the same
     * for network contacts; 2 and 4 always look up; any other value keeps name. A lookup that
     * finds nothing keeps name. Example: synPriority 3, local type, name "Bob" returns "Bob".
     */
    public static String getDisplayName(Context ctx, ContactType type, String id, String name) {


        // Each preference falls back to an integer resource default when it was never stored.
        int synPriority = AppPreferences.getInstance().getInt(ctx, "94kfy7nds", ctx.getResources().getInteger(R.integer.prefrence_displayname_synpriority_default));
        int matchType = AppPreferences.getInstance().getInt(ctx, "9348qnjkdfs", ctx.getResources().getInteger(R.integer.prefrence_displayname_matchtype_default));
        StringUtils.parseLongOrDefault(id, -1L);
        String ret = name;
        if (type == ContactType.CONTACT_TYPE_NETWORK && matchType == 0) {
            // the given name is kept
        } else if (synPriority == 0 || synPriority == 1) {
            if (TextUtils.isEmpty(ret)) {
                Contact c = findContactByType(ctx, type, id);
                if (c != null) {
                    ret = c.getDisplayName();
                }
            }
        } else {
            switch (synPriority) {
                case 5:
                    if (type == ContactType.CONTACT_TYPE_LOCAL) {
                        Contact c = findContactByType(ctx, type, id);
                        if (c != null) {
                            ret = c.getDisplayName();
                        }
                    } else {
                        if (TextUtils.isEmpty(ret)) {
                            Contact c = findContactByType(ctx, type, id);
                            if (c != null) {
                                ret = c.getDisplayName();
                            }
                        }
                    }
                    break;
                case 3:
                    if (type == ContactType.CONTACT_TYPE_NETWORK) {
                        Contact c = findContactByType(ctx, type, id);
                        if (c != null) {
                            ret = c.getDisplayName();
                        }
                    } else {
                        if (TextUtils.isEmpty(ret)) {
                            Contact c = findContactByType(ctx, type, id);
                            if (c != null) {
                                ret = c.getDisplayName();
                            }
                        }
                        // else use displayname
                    }
                    break;
                case 2:
                // A found contact always overrides the passed name here, even a non-empty one.
                case 4: {
                    Contact c = findContactByType(ctx, type, id);
                    if (c != null) {
                        ret = c.getDisplayName();
                    }
                    break;
                }
                default:
                    break;
            }
        }
        return ret;
    }

    /**
     * Maps the failed request's action to its listener and reports REFRESH_FAILED. Both
     * contact-group actions report to contactGroupsListener; actions without a case, or a null
     * listener, are ignored. The caches are left as they were.
     */
    @Override
    public void onFailure(HttpClient.RequestContext context, Request request, String error) {
        switch (context.getAction()) {
            case PBX_GROUP_CONTACTS:
                if (null != contactGroupsListener) {
                    contactGroupsListener.onStatusChanged(PbxApi.ApiAction.PBX_GROUP_CONTACTS, StatusListener.RefreshState.REFRESH_FAILED);
                }
                break;

            case PBX_CONTACT_GROUPS:
                if (null != contactGroupsListener) {
                    contactGroupsListener.onStatusChanged(PbxApi.ApiAction.PBX_CONTACT_GROUPS, StatusListener.RefreshState.REFRESH_FAILED);
                }
                break;

            case PBX_RING_GROUP:
                if (null != ringGroupListener) {
                    ringGroupListener.onStatusChanged(PbxApi.ApiAction.PBX_RING_GROUP, StatusListener.RefreshState.REFRESH_FAILED);
                }
                break;

            case PBX_VIRTUAL_PRESENCE:
                if (null != virtualPresenceListener) {
                    virtualPresenceListener.onStatusChanged(PbxApi.ApiAction.PBX_VIRTUAL_PRESENCE, StatusListener.RefreshState.REFRESH_FAILED);
                }
                break;

            case PBX_QUEUE:
                if (null != queueListener) {
                    queueListener.onStatusChanged(PbxApi.ApiAction.PBX_QUEUE, StatusListener.RefreshState.REFRESH_FAILED);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Synchronized so concurrent responses do not interleave cache writes. Each handled action
     * parses its JSON array and puts every parsed item into its cache by id, replacing an entry
     * with the same id; items that fail to parse are logged and skipped. Empty content changes
     * nothing. Any exception, such as a missing array key, ends parsing, and items parsed before
     * it stay cached.
     */
    @Override
    public synchronized void onSuccess(HttpClient.RequestContext context, Request request, int code, Headers headers, String content) {
        JSONObject jObj, jo;
        RingGroup ringGroup;
        Department dept;
        CallQueue2 queue;
        JSONArray arr;
        try {
            switch (context.getAction()) {
                case PBX_RING_GROUP:
                    if (!TextUtils.isEmpty(content)) {
                        jObj = new JSONObject(content);

                        // Once a page arrives the total becomes 10000, so refreshRingGroups
                        // requests another page whenever the cache holds fewer entries than that.
                        ringGroupTotal = 10000;
                        arr = jObj.getJSONArray("groups");
                        for (int i = 0; i < arr.length(); i++) {
                            jo = arr.getJSONObject(i);
                            ringGroup = RingGroup.fromJson(jo);
                            if (null != ringGroup) {
                                // Keyed by id, so a repeated page overwrites entries instead of
                                // growing the cache.
                                ringGroupCache.put(ringGroup.getId(), ringGroup);
                            } else {
                                PortApplication.getEngine().log("PbxExtension", jo.toString());
                            }
                        }

                    }
                    break;

                case PBX_VIRTUAL_PRESENCE:
                    if (!TextUtils.isEmpty(content)) {
                        jObj = new JSONObject(content);
                        // Same rule as ring groups: refreshVirtualReceptionists keeps fetching
                        // while fewer than 10000 are cached.
                        virtualPresenceTotal = 10000;
                        arr = jObj.getJSONArray("virtual_receptionists");
                        for (int i = 0; i < arr.length(); i++) {
                            jo = arr.getJSONObject(i);
                            dept = Department.fromJson(jo);
                            if (null != dept) {
                                virtualPresenceCache.put(dept.getId(), dept);
                            } else {
                                PortApplication.getEngine().log("PbxExtension", jo.toString());
                            }
                        }
                    }

                    break;
                case PBX_QUEUE:
                    if (!TextUtils.isEmpty(content)) {
                        jObj = new JSONObject(content);
                        // Same rule for queues in refreshQueues.
                        queueTotal = 10000;
                        arr = jObj.getJSONArray("queues");
                        for (int i = 0; i < arr.length(); i++) {
                            jo = arr.getJSONObject(i);
                            queue = CallQueue2.fromJson(jo);
                            if (null != queue) {
                                queueCache.put(queue.getId(), queue);
                            } else {
                                PortApplication.getEngine().log("PbxExtension", jo.toString());
                            }
                        }
                    }
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            // a malformed response is ignored
        }
    }

    /**
     * Non-null only while a presence broadcast is scheduled; shared by putPresence, its TimerTask,
     * which clears it before broadcasting, and stopTimer.
     */
    Timer timer;

    /**
     * Created on first call with the true flag and reused afterwards.
     */
    public ObservableMap<String, Contact> getContactCache() {
        if (contactCache == null) {
            contactCache = new ObservableMap<>(true);
        }
        return contactCache;
    }

    /**
     * Returns null when normalization yields an empty address or nothing was stored for it. The
     * account is read from the application context on each call.
     */
    public UserStatus getPresenceStatus(String address) {

        UserStatus ret = null;
        // the form putPresence is given: a bare user name (a friend's IM address) is on the account's domain
        Account account = AccountManager.getAccount(PortApplication.getAppContext());
        address = SipUriUtils.normalizeUri(address, account == null ? null : account.getDomain());
        if (!TextUtils.isEmpty(address)) {
            ret = this.presenceStatuses.get(address);
        }
        return ret;
    }

    boolean pending = false;

    /**
     * Requests the next page of 100 queues unless the known total has been reached. The page
     * number is count / 100 + 1, so with 250 cached queues it asks for page 3. Results arrive
     * later in onSuccess or onFailure. Always returns true, including when no request is made.
     */
    public boolean refreshQueues() {
        PortApplication.getEngine().log("PbxExtension", "refreshQueueList");
        int count = queueCache.size();
        if (queueTotal < 0 || queueTotal > count) {
            PbxApi.getCallQueueList("" + (count / 100 + 1), "100", this);
        }

        return true;

    }

    /**
     * Same paging as refreshQueues for ring groups: 100 per page, page count / 100 + 1, always
     * true.
     */
    public boolean refreshRingGroups() {
        PortApplication.getEngine().log("PbxExtension", "refreshRingGroup");
        int count = ringGroupCache.size();
        if (ringGroupTotal < 0 || ringGroupTotal > count) {
            PbxApi.getRingGroups("" + (count / 100 + 1), "100", this);
        }
        return true;

    }

    /**
     * Same paging for virtual receptionists: 0 cached entries request page 1, 100 request page 2.
     */
    public boolean refreshVirtualReceptionists() {
        PortApplication.getEngine().log("PbxExtension", "refreshVirtulaRP");
        int count = virtualPresenceCache.size();
        if (virtualPresenceTotal < 0 || virtualPresenceTotal > count) {

            PbxApi.getVirtualReceptionists("" + (count / 100 + 1), "100", this);
        }
        return true;

    }

    /**
     * Replaces any earlier listener; passing null stops failure reports for queues.
     */
    public void setQueueListener(StatusListener listener) {
        this.queueListener = listener;
    }

    /**
     * Replaces the ring-group failure listener; null stops reports.
     */
    public void setRingGroupListener(StatusListener listener) {
        this.ringGroupListener = listener;
    }

    /**
     * Replaces the virtual-receptionist failure listener; null stops reports.
     */
    public void setVirtualPresenceListener(StatusListener listener) {
        this.virtualPresenceListener = listener;
    }

    /**
     * Derives a UserStatus from status in priority order: a non-empty call status wins, then
     * online with its presence note or Available, then push-online, then Offline. The result is
     * stored as a status row for contacts matching the address and cached in memory through
     * putPresence, which also schedules the change broadcast.
     */
    public void updatePresence(Context ctx, String userPart, Status status) {
        UserStatus userStatus;
        String callStatus = status.getCall_status();
        String address = SipUriUtils.getAddress(userPart);
        if (StringUtils.isNotEmpty(callStatus)) {
            userStatus = new UserStatus.Builder().setStatus(callStatus).build(ctx);
        } else if (status.getOnline()) {
            String statusText = status.getPresence_note();
            if (TextUtils.isEmpty(statusText)) {
                statusText = "Available";
            }
            userStatus = new UserStatus.Builder().setStatus(statusText).build(ctx);
        } else {
            if (status.getPush_online()) {
                userStatus = new UserStatus.Builder().setStatus("Push On Line").build(ctx);
            } else {
                userStatus = new UserStatus.Builder().setStatus("Offline").build(ctx);
            }
        }
        // the friends list sorts on the status rows of the contacts with this IM address
        ContactQueries.insertStatusForContact(ctx, -1, userStatus.getPresenceMode(), userStatus.getStatus(), System.currentTimeMillis(),
                new String[]{SipUriUtils.getUserName(address), address}, userStatus.getTextResId(), 0, ctx.getPackageName());
        // The in-memory entry uses the address from SipUriUtils.getAddress, the form
        // getPresenceStatus normalizes its argument to.
        putPresence(address, userStatus);
    }

    /**
     * Empties the in-memory map only; status rows in the database and any scheduled broadcast
     * remain.
     */
    public void clearPresences() {
        this.presenceStatuses.clear();
    }

    /**
     * Stores the status and, if no broadcast is pending, schedules one 600 ms later. Further calls
     * within that window only update the map, so a burst of changes yields one broadcast. The task
     * clears timer before sending, so the next change opens a new window.
     */
    public void putPresence(String address, UserStatus presenceStatus) {
        presenceStatuses.put(address, presenceStatus);
        if (null == timer) {
            timer = new Timer();
            // batch presence changes into one broadcast
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Cleared on the timer thread before sending, so a putPresence arriving during
                    // the broadcast schedules another one.
                    timer = null;
                    Context ctx = PortApplication.getAppContext();
                    if (ctx != null) {
                        // Receivers registered through registerPresenceReceiver filter on this
                        // same action string; the two must change together.
                        Intent intent = new Intent("com.example.enterprise.action.PRECNESE");
                        ctx.sendBroadcast(intent);
                    }

                }
            }, 600);
        }
    }

    /** Registers receiver for the presence batches putPresence announces (this app's broadcasts only). */
    public static void registerPresenceReceiver(Context context, BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter("com.example.enterprise.action.PRECNESE");
        // On Android 13 and later the not-exported flag keeps broadcasts from other apps out;
        // earlier versions instead require the sender to hold the app's broadcast permission named
        // below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter, "ng.stn.app.enterprise.permission.BROADCAST", null);
        }
    }

    /**
     * Transfer progress is not used by this class; the empty body only fulfils the listener
     * interface.
     */
    @Override
    public void onProgress(HttpClient.RequestContext context, String url, long totalRxBytes, long totalBytes) {

    }
}
