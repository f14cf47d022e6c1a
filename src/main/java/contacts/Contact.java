/*
 * Models one address-book contact as a map from data MIME type strings to lists of ContactItem
 * rows. Alongside that map it holds a derived display name, photo state, notes, initials and a
 * checked flag. The JSON and extension factories build a contact and fill the map through the add*
 * methods. The cursor factories set only ids, display name, photo id, notes and, in one case, type
 * and raw id. Readers such as getDisplayName, getPhones and isEmpty walk the same map, and
 * getDisplayName writes what it derives back into the displayName field. The nested classes define
 * the row kinds, and some of them turn themselves into ContentValues columns.
 */
package contacts;

import android.provider.ContactsContract.CommonDataKinds;
import android.text.TextUtils;
import android.widget.Checkable;

import app.contacts.ChangeNotifier;
import app.contacts.StringUtils;
import app.contacts.SipUriUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ng.stn.app.enterprise.R;

/**
 * The contact's checked flag is a plain field toggled by setChecked and toggle, separate from the
 * per-number flags each LabeledValue row keeps.
 */
public class Contact extends ChangeNotifier implements Checkable
{
    /**
     * Column order for contact queries. Index 2 is the sort key, the column notes is read
     * from.
     */
    public static final String[] PROJECTION = new String[6];

    /**
     * Numeric form of the lookup key: the string constructors parse it and fall back to -1 when it
     * is not a number. loadPhoto does nothing unless this is positive.
     */
    private final long contactId;

    private final String lookupKey;

    /**
     * Null or empty until a constructor sets it or getDisplayName derives and stores a value; once
     * non-empty it is returned unchanged, so later rows never alter it.
     */
    private String displayName;

    private String sortKey;

    /**
     * Defaults to -1; fromCursorWithType fills it from name_raw_contact_id, which also gives -1
     * when that column is absent.
     */
    long rawContactId = -1;

    private String memo;

    /**
     * Null until setNotes runs; setNotes turns null into "", so after any call it is never null.
     */
    private String notes;

    private int ordinal;

    private int timesContacted;

    /**
     * getIndexLabel turns null into "" and keeps it; updateInitials rebuilds it from the
     * accumulated initials.
     */
    private String indexLabel;

    /**
     * fromExtension and fromCursorWithType overwrite this default; the JSON factories set the same
     * value explicitly.
     */
    private ContactType contactType = ContactType.CONTACT_TYPE_NETWORK;

    private int statusResId = R.string.status_offline;

    private int iconResId = R.drawable.mid_content_status_offline_ico;

    /**
     * Rows grouped under their data MIME type string, each list created on first add and kept in
     * insertion order. The organization key holds Organization rows together with the title,
     * phonetic name, job description and symbol rows.
     */
    private final HashMap<String, List<ContactItem>> mimeEntries;

    private final HashSet<Integer> pendingIds;

    /**
     * Grows across updateInitials calls that see more than one word, and is replaced outright by a
     * single-word call.
     */
    private String initials = "";

    /**
     * Last low-resolution bitmap read by loadPhoto and reused by later low-resolution calls; it
     * can hold null after a read that found no photo stream.
     */
    private android.graphics.Bitmap cachedPhoto = null;

    private String photoId = "";

    /**
     * Text returned by toString: "" unless fromJsonV12 or fromJsonV16 built the contact. In that
     * case it is the input JSON with its version field, so fromJson can read it back.
     */
    private String serialized = "";

    private boolean checked = false;

    static
    {
        PROJECTION[0] = "_id";
        PROJECTION[1] = "display_name";
        PROJECTION[2] = android.provider.ContactsContract.Contacts.SORT_KEY_PRIMARY;
        PROJECTION[3] = "sort_key_alt";
        PROJECTION[4] = "photo_id";
        PROJECTION[5] = "name_raw_contact_id";
    }

    /**
     * Delegates with a null display name, which leaves getDisplayName to derive one from the
     * stored rows.
     */
    public Contact(String lookupKey)
    {
        this(lookupKey, null);
    }

    /**
     * Example: "42" gives contactId 42, while "abc" keeps lookupKey "abc" and gets contactId -1.
     */
    public Contact(String lookupKey, String displayName)
    {
        this.lookupKey = lookupKey;
        this.contactId = StringUtils.parseLongOrDefault(lookupKey, -1L);
        this.mimeEntries = new HashMap<String, List<ContactItem>>();
        this.pendingIds = new HashSet<Integer>();
        this.displayName = displayName;
    }

    /**
     * Every negative id maps to lookup key "-1", but contactId keeps the value passed. So new
     * Contact(-5, name) has lookup key "-1" and contactId -5.
     */
    public Contact(int contactId, String displayName)
    {
        this.lookupKey = ((contactId >= 0) ? "" + contactId : "-1");
        this.contactId = contactId;
        this.mimeEntries = new HashMap<String, List<ContactItem>>();
        this.pendingIds = new HashSet<Integer>();
        this.displayName = displayName;
    }

    /**
     * Reads _id, display_name, photo_id and the caller-named notes column, skipping any column the
     * cursor lacks. A contact is built only when the photo_id column exists; without it the result
     * is null and the notes are not read. A photo id of 0 or less leaves photoId at its "" default
     * and skips the photo load.
     */
    public static Contact fromCursor(android.database.Cursor cursor, android.content.Context context, String notesKey)
    {
        int contactId = -1;
        int contactIdIndex = CursorUtils.columnIndex(cursor, "_id");

        if (contactIdIndex >= 0)
        {
            contactId = cursor.getInt(contactIdIndex);
        }

        String displayName = "";
        int displayNameIndex = CursorUtils.columnIndex(cursor, "display_name");

        if (displayNameIndex >= 0)
        {
            displayName = cursor.getString(displayNameIndex);
        }

        Contact contact = null;
        int photoIdIndex = CursorUtils.columnIndex(cursor, "photo_id");

        if (photoIdIndex >= 0)
        {
            int photoId = cursor.getInt(photoIdIndex);
            contact = new Contact(contactId, displayName);
            if (photoId > 0)
            {
                contact.setPhotoId("" + photoId);
                contact.loadPhoto(context, android.provider.ContactsContract.Contacts.CONTENT_URI, "" + photoId, false);
            }
        }

        int notesIndex = CursorUtils.columnIndex(cursor, notesKey);
        if (notesIndex >= 0 && contact != null)
        {
            contact.setNotes(cursor.getString(notesIndex));
        }

        return contact;
    }

    /**
     * Dispatches on the integer version field: 16 and 12 go to their own parsers. Any other
     * version, a missing or non-integer version, or malformed text gives null. Null or empty input
     * returns null without any parsing.
     */
    public static Contact fromJson(String serializedJson)
    {
        Contact contact = null;
        if (!TextUtils.isEmpty(serializedJson))
        {
            try
            {
                org.json.JSONObject jsonObject = new org.json.JSONObject(serializedJson);
                int version = jsonObject.getInt("version");

                if (version == 16)
                {
                    contact = fromJsonV16(jsonObject);
                }
                else if (version == 12)
                {
                    contact = fromJsonV12(jsonObject);
                }
            }
            catch (org.json.JSONException e)
            {
                e.printStackTrace();
                contact = null;
            }

            return contact;
        }

        return null;
    }

    /**
     * Every getString below outside the name block is required: a missing key throws
     * JSONException, which is caught and returns null. The reads of other, pager and type keep no
     * value but still make the parse fail when those keys are absent.
     */
    public static Contact fromJsonV12(org.json.JSONObject jsonObject)
    {
        try
        {
            String firstName = null;
            String lastName = null;
            // If first_name is missing, the throw skips the last_name read as well, so both stay
            // null; if only last_name is missing, firstName keeps its value.
            try
            {
                firstName = jsonObject.getString("first_name");
                lastName = jsonObject.getString("last_name");
            }
            catch (org.json.JSONException e)
            {
                e.printStackTrace();
            }

            String company = jsonObject.getString("company");
            String id = jsonObject.getString("id");
            String business = jsonObject.getString("business");
            String business2 = jsonObject.getString("business2");
            String homePhone = jsonObject.getString("home_phone");
            String homePhone2 = jsonObject.getString("home_phone2");
            String mobilePhone = jsonObject.getString("mobile_phone");
            String mobilePhone2 = jsonObject.getString("mobile_phone2");
            String email = jsonObject.getString("email");
            String homeFax = jsonObject.getString("home_fax");
            String businessFax = jsonObject.getString("business_fax");
            jsonObject.getString("other");
            jsonObject.getString("pager");
            jsonObject.getString("type");

            // Example: "Ann" and "Lee" give "Ann Lee", and "Ann" with no last name gives "Ann".
            // Both missing give "", so getDisplayName falls through to the organization or first
            // number.
            String displayName = ((firstName != null) ? firstName : "") + ((lastName != null) ? " " + lastName : "");

            // The id string becomes the lookup key and, when it is numeric, the contact id as
            // well.
            Contact contact = new Contact(id, displayName);
            // Phones are appended in this order, so a business number is the first phone
            // getDisplayName falls back to.
            contact.setContactType(ContactType.CONTACT_TYPE_NETWORK);

            if (!TextUtils.isEmpty(company))
            {
                // The company alone fills the Organization row; its title and department stay
                // null, so getDisplayName would show just the company.
                contact.addOrganization(new Organization(-1, company, CommonDataKinds.Organization.TYPE_WORK, null, null, null));
            }

            if (!TextUtils.isEmpty(business))
            {
                contact.addPhone(new PhoneNumber(-1, business, CommonDataKinds.Phone.TYPE_WORK, null));
            }
            if (!TextUtils.isEmpty(business2))
            {
                contact.addPhone(new PhoneNumber(-1, business2, CommonDataKinds.Phone.TYPE_WORK, null));
            }
            if (!TextUtils.isEmpty(homePhone))
            {
                contact.addPhone(new PhoneNumber(-1, homePhone, CommonDataKinds.Phone.TYPE_HOME, null));
            }
            if (!TextUtils.isEmpty(homePhone2))
            {
                contact.addPhone(new PhoneNumber(-1, homePhone2, CommonDataKinds.Phone.TYPE_HOME, null));
            }
            // The last name goes into the row's extra field as its family name and the first name
            // into givenName. The row's lookup value stays null, so getDisplayName cannot take a
            // name from this row.
            if (!TextUtils.isEmpty(firstName) || !TextUtils.isEmpty(lastName))
            {
                StructuredName structuredName = new StructuredName(-1, null, 0, null);
                structuredName.setAction(ContactItem.ItemAction.ACTION_ADD);

                structuredName.setFamilyName(lastName);
                structuredName.setGivenName(firstName);
                contact.addName(structuredName);
            }
            if (!TextUtils.isEmpty(mobilePhone))
            {
                contact.addPhone(new PhoneNumber(-1, mobilePhone, CommonDataKinds.Phone.TYPE_MOBILE, null));
            }
            if (!TextUtils.isEmpty(mobilePhone2))
            {
                contact.addPhone(new PhoneNumber(-1, mobilePhone2, CommonDataKinds.Phone.TYPE_MOBILE, null));
            }
            if (!TextUtils.isEmpty(email))
            {
                contact.addEmail(new Email(-1, email, CommonDataKinds.Email.TYPE_WORK, null));
            }
            if (!TextUtils.isEmpty(homeFax))
            {
                contact.addPhone(new PhoneNumber(-1, homeFax, CommonDataKinds.Phone.TYPE_FAX_HOME, null));
            }
            if (!TextUtils.isEmpty(businessFax))
            {
                contact.addPhone(new PhoneNumber(-1, businessFax, CommonDataKinds.Phone.TYPE_FAX_WORK, null));
            }

            // Writes the version into the caller's JSONObject before serializing it, so toString
            // later yields text that fromJson routes back to this parser.
            jsonObject.put("version", 12);
            contact.serialized = jsonObject.toString();

            return contact;
        }
        catch (org.json.JSONException e)
        {
            e.printStackTrace();

            return null;
        }
    }

    /**
     * Same layout as fromJsonV12 except that one name key replaces first and last name, and no
     * type key is read. Each key listed below is required, and any missing one makes the result
     * null.
     */
    public static Contact fromJsonV16(org.json.JSONObject jsonObject)
    {
        try
        {
            String company = jsonObject.getString("company");
            String id = jsonObject.getString("id");
            String name = jsonObject.getString("name");
            String business = jsonObject.getString("business");
            String business2 = jsonObject.getString("business2");
            String homePhone = jsonObject.getString("home_phone");
            String homePhone2 = jsonObject.getString("home_phone2");
            String mobilePhone = jsonObject.getString("mobile_phone");
            String mobilePhone2 = jsonObject.getString("mobile_phone2");
            String email = jsonObject.getString("email");
            String homeFax = jsonObject.getString("home_fax");
            String businessFax = jsonObject.getString("business_fax");
            jsonObject.getString("pager");
            jsonObject.getString("other");

            Contact contact = new Contact(id, name);
            contact.setContactType(ContactType.CONTACT_TYPE_NETWORK);

            if (!TextUtils.isEmpty(company))
            {
                contact.addOrganization(new Organization(-1, company, CommonDataKinds.Organization.TYPE_WORK, null, null, null));
            }

            if (!TextUtils.isEmpty(business))
            {
                contact.addPhone(new PhoneNumber(-1, business, CommonDataKinds.Phone.TYPE_WORK, null));
            }
            if (!TextUtils.isEmpty(business2))
            {
                contact.addPhone(new PhoneNumber(-1, business2, CommonDataKinds.Phone.TYPE_WORK, null));
            }
            if (!TextUtils.isEmpty(homePhone))
            {
                contact.addPhone(new PhoneNumber(-1, homePhone, CommonDataKinds.Phone.TYPE_HOME, null));
            }
            if (!TextUtils.isEmpty(homePhone2))
            {
                contact.addPhone(new PhoneNumber(-1, homePhone2, CommonDataKinds.Phone.TYPE_HOME, null));
            }
            // The whole name is stored in the family-name slot with no given name.
            // StructuredName.toContentValues therefore writes it to data3 and an empty string to
            // data2.
            if (!TextUtils.isEmpty(name))
            {
                StructuredName structuredName = new StructuredName(-1, null, 0, null);
                structuredName.setAction(ContactItem.ItemAction.ACTION_ADD);

                structuredName.setFamilyName(name);
                structuredName.setGivenName(null);
                contact.addName(structuredName);
            }

            if (!TextUtils.isEmpty(mobilePhone))
            {
                contact.addPhone(new PhoneNumber(-1, mobilePhone, CommonDataKinds.Phone.TYPE_MOBILE, null));
            }
            if (!TextUtils.isEmpty(mobilePhone2))
            {
                contact.addPhone(new PhoneNumber(-1, mobilePhone2, CommonDataKinds.Phone.TYPE_MOBILE, null));
            }
            if (!TextUtils.isEmpty(email))
            {
                contact.addEmail(new Email(-1, email, CommonDataKinds.Email.TYPE_WORK, null));
            }
            if (!TextUtils.isEmpty(homeFax))
            {
                contact.addPhone(new PhoneNumber(-1, homeFax, CommonDataKinds.Phone.TYPE_FAX_HOME, null));
            }
            if (!TextUtils.isEmpty(businessFax))
            {
                contact.addPhone(new PhoneNumber(-1, businessFax, CommonDataKinds.Phone.TYPE_FAX_WORK, null));
            }

            // As in fromJsonV12, the stored text carries the version this parser handles.
            jsonObject.put("version", 16);
            contact.serialized = jsonObject.toString();

            return contact;
        }
        catch (org.json.JSONException e)
        {
            e.printStackTrace();

            return null;
        }
    }

    /**
     * Builds an extension-type contact with exactly one work phone holding the extension number. A
     * non-empty name argument wins; otherwise the extension's own display name is used. The avatar
     * value becomes photoId without any bitmap being loaded.
     */
    public static Contact fromExtension(Contact2 extension, String name)
    {
        String key = extension.getId();
        String photoId = extension.getAvatar();
        String displayName = extension.getDisplayName();
        String number = extension.getExtensionNumber();

        if (TextUtils.isEmpty(name))
        {
            name = displayName;
        }

        Contact contact = new Contact(key, name);
        contact.setContactType(ContactType.CONTACT_TYPE_EXTENSION);
        contact.addPhone(new PhoneNumber(-1, number, CommonDataKinds.Phone.TYPE_WORK, null));
        contact.setPhotoId(photoId);

        return contact;
    }

    /**
     * Same flow as fromCursor, but the contact id comes from the contact_id column rather than
     * _id. As there, a cursor without photo_id gives null and no notes are read.
     */
    public static Contact fromCursorWithContactId(android.database.Cursor cursor, android.content.Context context, String notesKey)
    {
        int rawContactIdIndex = CursorUtils.columnIndex(cursor, "_id");
        if (rawContactIdIndex >= 0)
        {
            cursor.getInt(rawContactIdIndex);
        }

        int contactId = -1;
        int contactIdIndex = CursorUtils.columnIndex(cursor, "contact_id");
        if (contactIdIndex >= 0)
        {
            contactId = cursor.getInt(contactIdIndex);
        }

        String displayName = "";
        int displayNameIndex = CursorUtils.columnIndex(cursor, "display_name");
        if (displayNameIndex >= 0)
        {
            displayName = cursor.getString(displayNameIndex);
        }

        Contact contact = null;
        int photoIdIndex = CursorUtils.columnIndex(cursor, "photo_id");
        if (photoIdIndex >= 0)
        {
            int photoId = cursor.getInt(photoIdIndex);
            contact = new Contact(contactId, displayName);

            if (photoId > 0)
            {
                contact.setPhotoId("" + photoId);
                contact.loadPhoto(context, android.provider.ContactsContract.Contacts.CONTENT_URI, "" + photoId, false);
            }
        }

        int notesIndex = CursorUtils.columnIndex(cursor, notesKey);
        if (notesIndex >= 0 && contact != null)
        {
            contact.setNotes(cursor.getString(notesIndex));
        }

        return contact;
    }

    /**
     * Unlike the other two cursor factories, this one always returns a contact, using -1, "" or
     * the default for each absent column. Notes are taken from the primary sort key column and the
     * raw contact id from name_raw_contact_id.
     */
    public static Contact fromCursorWithType(android.database.Cursor cursor, ContactType contactType)
    {
        int contactIdIndex = CursorUtils.columnIndex(cursor, "_id");
        int displayNameIndex = CursorUtils.columnIndex(cursor, "display_name");
        int notesIndex = CursorUtils.columnIndex(cursor, android.provider.ContactsContract.Contacts.SORT_KEY_PRIMARY);
        int sortKeyAltIndex = CursorUtils.columnIndex(cursor, "sort_key_alt");
        int photoIdIndex = CursorUtils.columnIndex(cursor, "photo_id");
        int nameRawContactIdIndex = CursorUtils.columnIndex(cursor, "name_raw_contact_id");

        int contactId = -1;
        if (contactIdIndex >= 0)
        {
            contactId = cursor.getInt(contactIdIndex);
        }

        String displayName = "";
        if (displayNameIndex >= 0)
        {
            displayName = cursor.getString(displayNameIndex);
        }

        String notes = "";
        if (notesIndex >= 0)
        {
            notes = cursor.getString(notesIndex);
        }

        if (sortKeyAltIndex >= 0)
        {
            cursor.getString(sortKeyAltIndex);
        }

        int photoId = -1;
        if (photoIdIndex >= 0)
        {
            photoId = cursor.getInt(photoIdIndex);
        }

        int nameRawContactId = -1;
        if (nameRawContactIdIndex >= 0)
        {
            nameRawContactId = cursor.getInt(nameRawContactIdIndex);
        }

        Contact contact = new Contact(contactId, displayName);
        contact.setContactType(contactType);
        if (photoId > 0)
        {
            contact.setPhotoId("" + photoId);
        }

        // A null sort key from the cursor is stored as "" because setNotes replaces null.
        contact.setNotes(notes);
        contact.setRawContactId(nameRawContactId);

        return contact;
    }

    /**
     * Scans every row under the photo key and keeps the last Photo found, so with several photo
     * rows the most recently added wins; null when there is none.
     */
    public Photo getPhoto(String photoId)
    {
        List<ContactItem> items = mimeEntries.get("vnd.android.cursor.item/photo");
        Photo photo = null;
        if (items != null)
        {
            for (ContactItem item : items)
            {
                if (item != null && item instanceof Photo)
                {
                    photo = (Photo) item;
                }
            }
        }

        return photo;
    }

    // Finds the instant message entry that uses the custom SIP protocol
    public InstantMessage getSipInstantMessage()
    {
        // Returns the first IM row whose protocol is custom and whose custom name matches exactly;
        // null when no row does or no IM list exists.
        List<ContactItem> ims = mimeEntries.get("vnd.android.cursor.item/im");
        if (ims != null)
        {
            for (Object i : ims)
            {
                if (i != null && i instanceof InstantMessage)
                {
                    InstantMessage im = (InstantMessage) i;
                    if (im.protocol == CommonDataKinds.Im.PROTOCOL_CUSTOM && "ellazo_sip".equals(im.customProtocol))
                    {
                        return im;
                    }
                }
            }
        }

        return null;
    }

    /**
     * SIP addresses come first, then phones, so getDisplayName's last fallback prefers a SIP
     * address over a phone. The result is a new list, so adding to or removing from it leaves the
     * contact unchanged.
     */
    public List<ContactItem> getPhoneAndSipNumbers()
    {
        List<ContactItem> result = new ArrayList<ContactItem>();

        if (getSipAddresses() != null)
        {
            result.addAll(getSipAddresses());
        }

        if (getPhones() != null)
        {
            result.addAll(getPhones());
        }

        return result;
    }

    /**
     * When phones exist this is the stored list itself, so changes to it change the contact. When
     * none exist, the empty list returned is not stored, so adding to it has no effect.
     * getSipAddresses, getNames and getOrganizations follow the same rule.
     */
    public List<ContactItem> getPhones()
    {
        List<ContactItem> phones = mimeEntries.get("vnd.android.cursor.item/phone_v2");
        if (phones == null)
        {
            phones = new ArrayList<ContactItem>();
        }

        return phones;
    }

    public List<ContactItem> getSipAddresses()
    {
        List<ContactItem> addresses = mimeEntries.get("vnd.android.cursor.item/sip_address");
        if (addresses == null)
        {
            addresses = new ArrayList<ContactItem>();
        }

        return addresses;
    }

    public List<ContactItem> getNames()
    {
        List<ContactItem> items = mimeEntries.get("vnd.android.cursor.item/name");
        if (items == null)
        {
            items = new ArrayList<ContactItem>();
        }

        return items;
    }

    /**
     * Tries four sources in order: the field, the first name row's lookup value, the first
     * organization row's text, and the first SIP address or phone. The first non-empty result is
     * stored in displayName. If every source is empty it returns whatever the last step left,
     * which can be null or "".
     */
    public final String getDisplayName()
    {
        if (!StringUtils.isEmpty(displayName))
        {
            return displayName;
        }

        List<ContactItem> names = getNames();
        if (names.size() > 0)
        {
            // addName accepts only StructuredName, so this cast holds for any row added through
            // it.
            StructuredName name = (StructuredName) names.get(0);
            if (name != null)
            {
                displayName = name.getLookupValue();
            }
        }

        if (TextUtils.isEmpty(displayName))
        {
            List<ContactItem> organizations = getOrganizations();
            if (organizations.size() > 0 && organizations.get(0) instanceof Organization)
            {
                // addTitle, addPhoneticName, addJobDescription and addSymbol share this key, so
                // the first entry is used only when it is an Organization. Company, title and
                // department are joined with no separator, leaving out the missing ones.
                Organization organization = (Organization) organizations.get(0);
                // Example: company "Acme", title "Lead" and no department give "AcmeLead".
                displayName = (organization.getCompany() == null ? "" : organization.getCompany())
                        + (organization.getTitle() == null ? "" : organization.getTitle())
                        + (organization.getDepartment() == null ? "" : organization.getDepartment());
            }
        }

        if (TextUtils.isEmpty(displayName))
        {
            List<ContactItem> items = getPhoneAndSipNumbers();
            if (items.size() > 0)
            {
                // SipAddress and PhoneNumber both extend LabeledValue, so the cast holds; a
                // non-custom type yields the number in its normalized form.
                displayName = ((LabeledValue) items.get(0)).getDisplayValue();
            }
        }

        return displayName;
    }

    public String getSortKey()
    {
        return sortKey;
    }

    public String getLookupKey()
    {
        return lookupKey;
    }

    public long getContactId()
    {
        return contactId;
    }

    public List<ContactItem> getOrganizations()
    {
        List<ContactItem> items = mimeEntries.get("vnd.android.cursor.item/organization");
        if (items == null)
        {
            items = new ArrayList<ContactItem>();
        }

        return items;
    }

    /**
     * Acts only when a Photo row with a positive id is already stored and the contact id is
     * positive; otherwise it returns that row, or null, untouched. The stream is opened for the
     * contact id appended to contentUri. Low-resolution requests reuse cachedPhoto when set;
     * high-resolution requests always read the stream and never cache. Any exception is printed,
     * and the photo is returned as far as it was filled.
     */
    public Photo loadPhoto(android.content.Context context, android.net.Uri contentUri, String rawId, boolean preferHighRes)
    {
        String photoId = getPhotoId();
        Photo photo = getPhoto(photoId);

        if (photo != null && photo.id > 0 && getContactId() > 0)
        {
            try
            {
                if (cachedPhoto != null && !preferHighRes)
                {
                    photo.bitmap = cachedPhoto;
                }
                else
                {
                    android.net.Uri photoUri = android.content.ContentUris.withAppendedId(contentUri, getContactId());
                    java.io.InputStream photoStream = android.provider.ContactsContract.Contacts.openContactPhotoInputStream(
                            context.getContentResolver(), photoUri, preferHighRes);
                    android.graphics.Bitmap bitmap = null;

                    if (photoStream != null)
                    {
                        bitmap = android.graphics.BitmapFactory.decodeStream(photoStream);
                        photoStream.close();
                        photo.bitmap = bitmap;
                    }

                    // This runs even when no stream was found, so cachedPhoto becomes null and the
                    // next low-resolution call reads again.
                    if (!preferHighRes)
                    {
                        cachedPhoto = bitmap;
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return photo;
    }

    public int getTimesContacted()
    {
        return timesContacted;
    }

    public long getRawContactId()
    {
        return rawContactId;
    }

    public int getOrdinal()
    {
        return ordinal;
    }

    public String getNotes()
    {
        return notes;
    }

    /**
     * Never returns null: a missing label is replaced by "" and that value is kept.
     */
    public String getIndexLabel()
    {
        if (indexLabel == null)
        {
            indexLabel = "";
        }

        return indexLabel;
    }

    /**
     * True when no list exists or no stored row reports data through hasData, so a contact holding
     * only blank rows counts as empty. Lists mapped to null are skipped.
     */
    public boolean isEmpty()
    {
        if (mimeEntries.size() == 0)
        {
            return true;
        }
        else
        {
            Iterator<Map.Entry<String, List<ContactItem>>> entries = mimeEntries.entrySet().iterator();

            while (entries.hasNext())
            {
                Map.Entry<String, List<ContactItem>> entry = entries.next();
                List<ContactItem> items = entry.getValue();
                if (items == null)
                {
                    continue;
                }

                for (ContactItem item : items)
                {
                    if (item.hasData())
                    {
                        return false;
                    }
                }
            }

            return true;
        }
    }

    public void setPhotoId(String photoId)
    {
        this.photoId = photoId;
    }

    public void setContactType(ContactType contactType)
    {
        this.contactType = contactType;
    }

    public void setSortKey(String sortKey)
    {
        this.sortKey = sortKey;
    }

    public void setTimesContacted(int times)
    {
        this.timesContacted = times;
    }

    public void setStatusResId(int statusResId)
    {
        this.statusResId = statusResId;
    }

    public void setIconResId(int iconResId)
    {
        this.iconResId = iconResId;
    }

    public void setMemo(String memo)
    {
        this.memo = memo;
    }

    public void setRawContactId(long contactId)
    {
        this.rawContactId = contactId;
    }

    public void setNotes(String notes)
    {
        if (notes == null)
        {
            this.notes = "";
        }
        else
            this.notes = notes;
    }

    /**
     * Null or empty input leaves initials and indexLabel unchanged. A single word becomes the
     * initials whole. Letters are appended to any existing initials. "Ann Lee Marie" adds "ALM".
     * "Ann  Lee", with two spaces, splits into "Ann", "" and "Lee", skips the empty part, and adds
     * "AL".
     */
    public void updateInitials(String fullName)
    {
        if (!TextUtils.isEmpty(fullName))
        {
            // String.split drops trailing empty parts, so "Ann " yields a single part and, through
            // the branch below, makes the initials "Ann " itself.
            String[] parts = fullName.split(" ");
            if (parts.length == 1)
            {
                initials = fullName;
            }
            else
            {
                for (int i = 0; i < parts.length; i++)
                {
                    if (!TextUtils.isEmpty(parts[i]) && parts[i].length() > 0)
                    {
                        initials += parts[i].substring(0, 1);
                    }
                }
            }

            // Recomputed from the whole accumulated initials on every non-empty call, not just
            // from the letters added by this one.
            indexLabel = StringUtils.normalizeText(initials);
        }
    }

    public void setOrdinal(int ordinal)
    {
        this.ordinal = ordinal;
    }

    /**
     * Like every add method in this class, it creates the list for its MIME key on first use and
     * then appends. Duplicates and null are kept as given.
     */
    public void addEmail(Email contactItem)
    {
        List<ContactItem> items = mimeEntries.get("vnd.android.cursor.item/email_v2");
        if (items == null)
        {
            items = new ArrayList<ContactItem>();
            mimeEntries.put("vnd.android.cursor.item/email_v2", items);
        }

        items.add(contactItem);
    }

    public void addOrganization(Organization contactItem)
    {
        List<ContactItem> items = mimeEntries.get("vnd.android.cursor.item/organization");
        if (items == null)
        {
            items = new ArrayList<ContactItem>();
            mimeEntries.put("vnd.android.cursor.item/organization", items);
        }

        items.add(contactItem);
    }

    public void addPhone(PhoneNumber contactItem)
    {
        List<ContactItem> items = mimeEntries.get("vnd.android.cursor.item/phone_v2");
        if (items == null)
        {
            items = new ArrayList<ContactItem>();
            mimeEntries.put("vnd.android.cursor.item/phone_v2", items);
        }

        items.add(contactItem);
    }

    public void addPhoto(Photo contactItem)
    {
        List<ContactItem> items = mimeEntries.get("vnd.android.cursor.item/photo");
        if (items == null)
        {
            items = new ArrayList<ContactItem>();
            mimeEntries.put("vnd.android.cursor.item/photo", items);
        }

        items.add(contactItem);
    }

    /**
     * Titles share the organization key with Organization rows, so getOrganizations returns both
     * mixed. A title added before any Organization stops getDisplayName from using organization
     * text, because only a first entry that is an Organization counts.
     */
    public void addTitle(OrganizationTitle contactItem)
    {
        List<ContactItem> items = mimeEntries.get("vnd.android.cursor.item/organization");
        if (items == null)
        {
            items = new ArrayList<ContactItem>();
            mimeEntries.put("vnd.android.cursor.item/organization", items);
        }

        items.add(contactItem);
    }

    public void addInstantMessage(InstantMessage contactItem)
    {
        List<ContactItem> items = mimeEntries.get("vnd.android.cursor.item/im");
        if (items == null)
        {
            items = new ArrayList<ContactItem>();
            mimeEntries.put("vnd.android.cursor.item/im", items);
        }

        items.add(contactItem);
    }

    public void addNickname(Nickname contactItem)
    {
        List<ContactItem> items = mimeEntries.get("vnd.android.cursor.item/nickname");
        if (items == null)
        {
            items = new ArrayList<ContactItem>();
            mimeEntries.put("vnd.android.cursor.item/nickname", items);
        }

        items.add(contactItem);
    }

    public void addPhoneticName(OrganizationPhoneticName contactItem)
    {
        List<ContactItem> items = mimeEntries.get("vnd.android.cursor.item/organization");
        if (items == null)
        {
            items = new ArrayList<ContactItem>();
            mimeEntries.put("vnd.android.cursor.item/organization", items);
        }

        items.add(contactItem);
    }

    public void addSipAddress(SipAddress contactItem)
    {
        List<ContactItem> items = mimeEntries.get("vnd.android.cursor.item/sip_address");
        if (items == null)
        {
            items = new ArrayList<ContactItem>();
            mimeEntries.put("vnd.android.cursor.item/sip_address", items);
        }

        items.add(contactItem);
    }

    public void addName(StructuredName contactItem)
    {
        List<ContactItem> items = mimeEntries.get("vnd.android.cursor.item/name");
        if (items == null)
        {
            items = new ArrayList<ContactItem>();
            mimeEntries.put("vnd.android.cursor.item/name", items);
        }

        items.add(contactItem);
    }

    public void addJobDescription(OrganizationJobDescription description)
    {
        List<ContactItem> items = mimeEntries.get("vnd.android.cursor.item/organization");
        if (items == null)
        {
            items = new ArrayList<ContactItem>();
            mimeEntries.put("vnd.android.cursor.item/organization", items);
        }

        items.add(description);
    }

    public void addSymbol(OrganizationSymbol symbol)
    {
        List<ContactItem> items = mimeEntries.get("vnd.android.cursor.item/organization");
        if (items == null)
        {
            items = new ArrayList<ContactItem>();
            mimeEntries.put("vnd.android.cursor.item/organization", items);
        }

        items.add(symbol);
    }

    @Override
    public boolean isChecked()
    {
        return checked;
    }

    @Override
    public void setChecked(boolean checked)
    {
        this.checked = checked;

    }

    /**
     * Returns the stored JSON text, or "" for contacts not built from JSON; fromJson accepts this
     * output and rebuilds an equivalent contact.
     */
    @Override
    public String toString()
    {
        return serialized;
    }

    @Override
    public void toggle()
    {
        checked = !checked;
    }

    /**
     * Takes the first two characters of the display name and keeps only the first if those two
     * encode to more than two bytes in the default charset, then lowercases. Example: "Ann" gives
     * "an", while under UTF-8 "Émile" gives "Ém", which takes three bytes, so the result is "é". A
     * one-character or empty name is only lowercased.
     */
    public String getShortName()
    {
        String name = getDisplayName();

        if (name == null)
        {
            name = "";
        }

        if (name.length() > 1)
        {
            name = name.substring(0, 2);
            if (name.getBytes().length > 2)
            {
                name = name.substring(0, 1);
            }
        }

        return name.toLowerCase();
    }

    public ContactType getContactType()
    {
        return contactType;
    }

    public String getPhotoId()
    {
        return photoId;
    }

    /**
     * Returns the live map, so subclasses can read and change rows directly without the add
     * methods.
     */
    protected HashMap<String, List<ContactItem>> getMimeEntries()
    {
        return mimeEntries;
    }

    /**
     * Name row that keeps its family name in the inherited extra field and its lookup value in the
     * inherited data field; the other name parts are public fields.
     */
    public static class StructuredName extends ContactItem
    {
        public String prefix;
        public String middleName;
        public String suffix;
        public String phoneticName;
        public String phoneticGivenName;
        public String givenName;
        public String phoneticFamilyName;
        public String phoneticMiddleName;

        public StructuredName(int id, String data, int type, String extra)
        {
            super(id, data, type, extra);
        }

        /**
         * Does not look at data, so a row holding only a lookup value counts as empty for both
         * isEmpty and toContentValues.
         */
        @Override
        public boolean hasData()
        {
            return !TextUtils.isEmpty(givenName) || !TextUtils.isEmpty(extra) || !TextUtils.isEmpty(prefix)
                    || !TextUtils.isEmpty(middleName) || !TextUtils.isEmpty(suffix)
                    || !TextUtils.isEmpty(phoneticName) || !TextUtils.isEmpty(phoneticGivenName)
                    || !TextUtils.isEmpty(phoneticFamilyName) || !TextUtils.isEmpty(phoneticMiddleName);
        }

        /**
         * Returns null when hasData is false. Given and family names are always written, as ""
         * when missing; the remaining parts are written only when non-empty.
         */
        @Override
        public android.content.ContentValues toContentValues()
        {
            if (hasData())
            {
                android.content.ContentValues values = new android.content.ContentValues();

                if (!TextUtils.isEmpty(givenName))
                {
                    values.put("data2", givenName);
                }
                else
                {
                    values.put("data2", "");
                }

                if (!TextUtils.isEmpty(extra))
                {
                    values.put("data3", extra);
                }
                else
                {
                    values.put("data3", "");
                }

                if (!TextUtils.isEmpty(prefix))
                {
                    values.put("data4", prefix);
                }

                if (!TextUtils.isEmpty(middleName))
                {
                    values.put("data5", middleName);
                }

                if (!TextUtils.isEmpty(suffix))
                {
                    values.put("data6", suffix);
                }

                if (!TextUtils.isEmpty(phoneticName))
                {
                    values.put("phonetic_name", phoneticName);
                }

                if (!TextUtils.isEmpty(phoneticGivenName))
                {
                    values.put("data7", phoneticGivenName);
                }

                if (!TextUtils.isEmpty(phoneticFamilyName))
                {
                    values.put("data9", phoneticFamilyName);
                }

                if (!TextUtils.isEmpty(phoneticMiddleName))
                {
                    values.put("data8", phoneticMiddleName);
                }

                return values;
            }

            return null;
        }

        public String getLookupValue()
        {
            return data;
        }

        public String getFamilyName()
        {
            return extra;
        }

        public String getGivenName()
        {
            return givenName;
        }

        public void setFamilyName(String familyName)
        {
            this.extra = familyName;
        }

        public void setGivenName(String givenName)
        {
            this.givenName = givenName;
        }
    }

    public static class SipAddress extends LabeledValue
    {
        public String normalizedAddress;

        /**
         * normalizedAddress is computed once here from data, so later changes to data do not
         * update it.
         */
        public SipAddress(int id, String data, int type, String extra)
        {
            super(id, data, type, extra);
            normalizedAddress = StringUtils.normalizeText(data);
        }
    }

    public static class PhoneNumber extends LabeledValue
    {
        public PhoneNumber(int id, String data, int type, String extra)
        {
            super(id, data, type, extra);
        }
    }

    public static class InstantMessage extends ContactItem
    {
        String customProtocol;

        int protocol;

        public InstantMessage(int id, String data, int type, String extra)
        {
            super(id, data, type, extra);
        }

        /**
         * protocol starts at 0, which differs from PROTOCOL_CUSTOM, so a new row reports data
         * until setProtocol sets the custom value with no custom name and no base data.
         */
        @Override
        boolean hasData()
        {
            return super.hasData() || protocol != CommonDataKinds.Im.PROTOCOL_CUSTOM || !TextUtils.isEmpty(customProtocol);
        }

        /**
         * Adds the protocol in data5 on top of the base row's values, and returns null when
         * hasData is false.
         */
        @Override
        android.content.ContentValues toContentValues()
        {
            android.content.ContentValues values;
            if (hasData())
            {
                values = super.toContentValues();
                values.put("data5", protocol);
                // -1 marks a custom protocol whose name is stored separately
                if (protocol == CommonDataKinds.Im.PROTOCOL_CUSTOM)
                {
                    values.put("data6", customProtocol);
                }

                return values;
            }

            return null;
        }

        public String getLabel()
        {
            return data;
        }

        public void setData(String data)
        {
            this.data = data;
        }

        public void setCustomProtocol(String customProtocol)
        {
            this.customProtocol = customProtocol;
        }

        public void setProtocol(int protocol)
        {
            this.protocol = protocol;
        }
    }

    public static class Photo extends ContactItem
    {
        /**
         * Filled by Contact.loadPhoto and null until a read succeeds.
         */
        public android.graphics.Bitmap bitmap;

        Photo(int id, String data, int type, String extra)
        {
            super(id, data, type, extra);
        }
    }

    public static class Email extends ContactItem
    {
        Email(int id, String data, int type, String extra)
        {
            super(id, data, type, extra);
        }
    }

    public static class Nickname extends ContactItem
    {
        public Nickname(int id, String data, int type, String extra)
        {
            super(id, data, type, extra);
        }
    }

    /**
     * The company is held in the inherited data field; phoneticCompany starts as "" and changes
     * only through setPhoneticCompany.
     */
    public static class Organization extends ContactItem
    {
        private String title;
        private String department;
        private String phoneticCompany = "";

        public Organization(int id, String data, int type, String extra, String title, String department)
        {
            super(id, data, type, extra);
            this.title = title;
            this.department = department;
        }

        /**
         * Counts company, department, title or phonetic company; extra and type play no part.
         */
        @Override
        public boolean hasData()
        {
            return !TextUtils.isEmpty(phoneticCompany) || !TextUtils.isEmpty(data) ||
                    !TextUtils.isEmpty(department) || !TextUtils.isEmpty(title);
        }

        /**
         * Unlike StructuredName, a row without data yields an empty ContentValues rather than
         * null. With data, title and department are always written, as "" when missing, on top of
         * the base row's values.
         */
        @Override
        public android.content.ContentValues toContentValues()
        {
            android.content.ContentValues values = new android.content.ContentValues();
            if (hasData())
            {
                values = super.toContentValues();

                if (!StringUtils.isEmpty(title))
                {
                    values.put("data4", title);
                }
                else
                {
                    values.put("data4", "");
                }

                if (!StringUtils.isEmpty(this.department))
                {
                    values.put("data5", this.department);
                }
                else
                {
                    values.put("data5", "");
                }

                if (!StringUtils.isEmpty(phoneticCompany))
                {
                    values.put(android.provider.ContactsContract.CommonDataKinds.Organization.PHONETIC_NAME, phoneticCompany);
                }
            }

            return values;
        }

        public String getCompany()
        {
            return data;
        }

        public String getTitle()
        {
            return title;
        }

        public String getDepartment()
        {
            return department;
        }

        public void setCompany(String company)
        {
            this.data = company;
        }

        public void setTitle(String title)
        {
            this.title = title;
        }

        public void setPhoneticCompany(String phoneticCompany)
        {
            this.phoneticCompany = phoneticCompany;
        }

        public void setDepartment(String department)
        {
            this.department = department;
        }
    }

    /**
     * Base for phone and SIP rows, with its own Checkable flag so each number can be selected
     * apart from the contact.
     */
    public abstract static class LabeledValue extends ContactItem implements Checkable
    {
        private boolean checked;
        private String typeCode = "-1";

        public LabeledValue(int id, String data, int type, String extra)
        {
            super(id, data, type, extra);
        }

        @Override
        public String getExtra()
        {
            return extra;
        }

        @Override
        public String getDisplayValue()
        {
            // Normalizes through SipUriUtils unless the type is TYPE_CUSTOM or data is empty, so
            // custom-typed rows show their raw data.
            if (getType() != CommonDataKinds.BaseTypes.TYPE_CUSTOM && !TextUtils.isEmpty(data))
            {
                return SipUriUtils.normalizePhoneNumber(data);
            }

            return data;
        }

        @Override
        public int getType()
        {
            return type;
        }

        @Override
        public boolean isChecked()
        {
            return checked;
        }

        @Override
        public void setChecked(boolean checked)
        {
            this.checked = checked;
        }

        @Override
        public void toggle()
        {
            checked = !checked;
        }

        /** Sets the type from its position in ContactHelper.getTypeLabels for this row's kind. */
        public void setTypeIndex(int index)
        {
            // SipAddress rows index SIP_TYPES and every other LabeledValue indexes PHONE_TYPES. An
            // index outside the chosen array throws ArrayIndexOutOfBoundsException.
            type = (this instanceof SipAddress ? ContactHelper.SIP_TYPES : ContactHelper.PHONE_TYPES)[index];
        }
    }

    /**
     * Stored under the organization key by addPhoneticName; it adds nothing to ContactItem, so its
     * behaviour is the base row's.
     */
    public static class OrganizationPhoneticName extends ContactItem
    {
        OrganizationPhoneticName(int id, String data, int type, String extra)
        {
            super(id, data, type, extra);
        }
    }

    /**
     * Stored under the organization key by addJobDescription, with no behaviour beyond
     * ContactItem.
     */
    public static class OrganizationJobDescription extends ContactItem
    {
        OrganizationJobDescription(int id, String data, int type, String extra)
        {
            super(id, data, type, extra);
        }
    }

    /**
     * Stored under the organization key by addTitle, with no behaviour beyond ContactItem.
     */
    public static class OrganizationTitle extends ContactItem
    {
        OrganizationTitle(int id, String data, int type, String extra)
        {
            super(id, data, type, extra);
        }
    }

    /**
     * Stored under the organization key by addSymbol, with no behaviour beyond ContactItem.
     */
    public static class OrganizationSymbol extends ContactItem
    {
        OrganizationSymbol(int id, String data, int type, String extra)
        {
            super(id, data, type, extra);
        }
    }
}
