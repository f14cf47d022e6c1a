/*
 * Runs on an AsyncTask worker thread to link a stored ContactRecord to a contact and write the
 * resulting contact id and type back into that record. doInBackground loads the record by id, and
 * resolveContact tries the extension, local and network sources in the order given by a stored
 * priority preference; the first source that yields a contact wins. The local path chains several
 * strategies, from checking the contact id already stored on the record down to graded scans of
 * contact data tables. The network path searches the default account's contacts by the remote user
 * name. Match mode (off, exact, or suffix of a set length) is read from preferences on every call.
 */
package app.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.ellazo.PortApplication;
import com.ellazo.androidcontacts.ContactConstants;
import com.ellazo.database.ContactDao;
import com.ellazo.database.ContactRecord;
import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;

import contacts.AppPreferences;
import contacts.Contact;
import contacts.Contact2;
import contacts.ContactHelper;
import contacts.ContactType;
import contacts.CursorUtils;
import contacts.PermissionUtils;

import ng.stn.app.enterprise.R;

import static contacts.ContactType.CONTACT_TYPE_EXTENSION;
import static contacts.ContactType.CONTACT_TYPE_LOCAL;
import static contacts.ContactType.CONTACT_TYPE_NETWORK;
import static contacts.ContactType.CONTACT_TYPE_SYSTEM;
import static contacts.ContactType.NONE;

public class ContactLookupTask extends AsyncTask {
    /**
     * Sentinel record id: doInBackground starts with this value and skips the lookup while the id
     * still equals it, so a missing or non-Integer second parameter does nothing.
     */
    static int noContactId = -14321;

    /**
     * Maps the stored priority preference to the order in which resolveContact tries sources.
     * Values 0 to 5 give the six orderings of extension, local and network; for example 3 gives
     * network, extension, local. Any other value falls back to the order of 0. System type is
     * never listed; system contacts are reached through the local chain.
     */
    static ContactType[] getContactTypeOrder(int priority) {
        ContactType[] contactTypesOrder = {CONTACT_TYPE_EXTENSION, CONTACT_TYPE_LOCAL, CONTACT_TYPE_NETWORK};
        switch (priority) {
            case 0:
                return new ContactType[]{CONTACT_TYPE_EXTENSION, CONTACT_TYPE_LOCAL, CONTACT_TYPE_NETWORK};
            case 1:
                return new ContactType[]{CONTACT_TYPE_EXTENSION, CONTACT_TYPE_NETWORK, CONTACT_TYPE_LOCAL};
            case 2:
                return new ContactType[]{CONTACT_TYPE_NETWORK, CONTACT_TYPE_LOCAL, CONTACT_TYPE_EXTENSION};
            case 3:
                return new ContactType[]{CONTACT_TYPE_NETWORK, CONTACT_TYPE_EXTENSION, CONTACT_TYPE_LOCAL};
            case 4:
                return new ContactType[]{CONTACT_TYPE_LOCAL, CONTACT_TYPE_NETWORK, CONTACT_TYPE_EXTENSION};
            case 5:
                return new ContactType[]{CONTACT_TYPE_LOCAL, CONTACT_TYPE_EXTENSION, CONTACT_TYPE_NETWORK};
            default:
                return contactTypesOrder;
        }
    }

    /**
     * Verifies the contact id the record already carries, and only for a positive numeric id with
     * system or local scope. It loads that contact's details and accepts the contact if any phone
     * or SIP value contains the remote user name or fully matches the country-code pattern.
     * Returns null when the details fail to load, nothing matches, or a system contact is asked
     * for without WRITE_CONTACTS.
     */
    private Contact matchContactByNumber(Context context, String remoteNumber, String contactid, ContactType contactScope) {
        boolean isValidMatch = false;
        if (StringUtils.parseLongOrDefault(contactid, -1) <= 0 || !(contactScope == CONTACT_TYPE_SYSTEM || contactScope == CONTACT_TYPE_LOCAL)) {
            return null;
        }
        String userName = SipUriUtils.getUserName(remoteNumber);
        String phone1RegEx = "";
        // For "+<code><rest>", the pattern makes the code optional, with or without "+": code 44
        // and "+447700" give ((\+44)|(44))?7700, which matches 447700, +447700 or 7700. Without a
        // leading "+" the pattern stays empty. matches() with an empty pattern accepts only an
        // empty value, and the loop skips empty values, so only the contains test can succeed.
        if (userName.startsWith("+")) {
            String countryCode = CountryCodes.getCountryCode(context, userName.substring(1));
            if (countryCode != null) {
                phone1RegEx = "((\\+" + countryCode + ")|(" + countryCode + "))?" + userName.substring(countryCode.length() + 1);
            }
        }
        Contact contact = new Contact(contactid);
        boolean found = false;
        if (contactScope == CONTACT_TYPE_SYSTEM) {
            if (PermissionUtils.hasPermission(context, "android.permission.WRITE_CONTACTS")) {
                found = ContactHelper.loadSystemContactDetails(context, contact);
            } else {
                return null;
            }
        } else if (contactScope == CONTACT_TYPE_LOCAL) {
            found = ContactHelper.loadLocalContactDetails(context, contact);
        }
        if (found) {
            for (Object item : contact.getPhoneAndSipNumbers()) {
                if (item != null && (item instanceof Contact.LabeledValue) && !TextUtils.isEmpty(((Contact.LabeledValue) item).getValue()) && (((Contact.LabeledValue) item).getValue().contains(userName) || ((Contact.LabeledValue) item).getValue().matches(phone1RegEx))) {
                    isValidMatch = true;
                    break;
                }
            }
        }
        return isValidMatch ? contact : null;
    }

    /**
     * Confirms a network contact hint by the remote user name. It is disabled when the match-type
     * preference is 0 and is only tried for network scope with a non-empty name. It fetches the
     * hinted contact for the given account and accepts it when a phone or SIP value equals the
     * name ignoring case (type 1) or ends with the trimmed name (type 2).
     */
    private Contact matchContactByName(Context context, String remoteNumber, String contactid, ContactType contactScope, int accountid) {
        int match_type = AppPreferences.getInstance().getInt(context, "9348qnjkdfs", context.getResources().getInteger(R.integer.prefrence_displayname_matchtype_default));
        String name = SipUriUtils.getUserName(remoteNumber);
        if (match_type == 0) {
            return null;
        }
        if (contactScope != CONTACT_TYPE_NETWORK || TextUtils.isEmpty(name)) {
            return null;
        }
        int match_len = AppPreferences.getInstance().getInt(context, "213498ewrih", context.getResources().getInteger(R.integer.prefrence_displayname_matchlen_default));
        // Type 2 keeps the last match_len characters, so "12345678" with match_len 3 must end in
        // "678".
        if (match_type == 2 && match_len > 0 && name.length() > match_len) {
            name = name.substring(name.length() - match_len);
        }
        boolean isValidMatch = false;
        Contact contact = ContactDao.findContactByContactId(context, contactid, accountid);
        if (contact != null) {
            for (Object item : contact.getPhoneAndSipNumbers()) {
                if ((item != null && (item instanceof Contact.LabeledValue)) && !TextUtils.isEmpty(((Contact.LabeledValue) item).getValue())) {
                    String displayname = ((Contact.LabeledValue) item).getValue();
                    if (match_type == 1 && displayname.equalsIgnoreCase(name)) {
                        isValidMatch = true;
                        break;
                    } else if (match_type == 2 && displayname.endsWith(name)) {
                        isValidMatch = true;
                        break;
                    }
                }
            }
        }
        return isValidMatch ? contact : null;
    }

    /**
     * Tries each source in preference order and returns the first contact found. Returns null when
     * the record is null or no source yields a contact. The record's stored contact id and type
     * serve as the hint for the local and network checks.
     */
    private Contact resolveContact(Context context, ContactRecord remoteRecord) {
        if (remoteRecord == null) {
            return null;
        }
        int order = AppPreferences.getInstance().getInt(context, "94kfy7nds", context.getResources().getInteger(R.integer.prefrence_displayname_synpriority_default));
        String retrievedDisplayname = remoteRecord.getDisplayName();
        String retrievedNumber = remoteRecord.getRemoteUri();
        String userName = SipUriUtils.getUserName(retrievedNumber);
        String domain = SipUriUtils.getDomain(retrievedNumber);
        String hint_contactid = remoteRecord.getContactId();
        ContactType hint_contactType = remoteRecord.getContactType();
        Contact contact = null;
        for (ContactType contactScope : getContactTypeOrder(order)) {
            if (contactScope == CONTACT_TYPE_LOCAL) {
                contact = findLocalContact(context, retrievedNumber, retrievedDisplayname, hint_contactid, hint_contactType);
            } else if (contactScope == CONTACT_TYPE_NETWORK) {
                contact = findNetworkContact(context, retrievedNumber, hint_contactid, hint_contactType);
            } else if (contactScope == CONTACT_TYPE_EXTENSION) {
                // Extension scope returns a cached extension at once, even a stale one. Staleness
                // or a cache miss only starts a background search by user name and domain, whose
                // result this call never sees. User names starting with "*" never trigger that
                // search.
                boolean needsSync = true;
                Contact2 pnContact = ContactDao.findExtensionByNumber(context, userName, domain);
                if (pnContact != null) {
                    contact = Contact.fromExtension(pnContact, retrievedDisplayname);
                    // cached extension data older than five minutes is refreshed
                    needsSync = System.currentTimeMillis() - pnContact.getLastUpdate() > 300000L;
                }
                if (needsSync && !userName.startsWith("*")) {
                    BaseExtensionSync pnSync = ProviderRegistry.getExtensionSync();
                    if (pnSync != null) {
                        pnSync.searchByNumber(userName, domain);
                    }
                }
            }
            if (contact != null) {
                return contact;
            }
        }
        return contact;
    }

    /**
     * Looks the remote number up as a SIP address through the local contact filter URI and builds
     * a local contact from the first row. When that row has no display name, the name comes from
     * the record. The cursor is closed after the lookup whether or not a row was found.
     */
    private Contact lookupSipContact(Context context, String remoteNumber, String retrievedDisplayname) {
        Cursor cursor = CursorUtils.query(context.getContentResolver(), ContactConstants.ContactFilterUris.CONTENT_FILTER_URI.buildUpon().appendPath(remoteNumber).appendQueryParameter("sip", "true").build(), null, null, null, null);
        Contact contact = null;
        if (CursorUtils.moveToNext(cursor)) {
            String contactid2 = cursor.getString(CursorUtils.getColumnIndex(cursor, "contact_id"));
            String displayname = cursor.getString(CursorUtils.getColumnIndex(cursor, "display_name"));
            if (TextUtils.isEmpty(displayname)) {
                displayname = retrievedDisplayname;
            }
            contact = new Contact(contactid2, displayname);
            contact.setContactType(CONTACT_TYPE_LOCAL);
            ContactHelper.loadLocalContactDetails(context, contact);
        }
        CursorUtils.close(cursor);
        return contact;
    }

    /**
     * Last fallback of the local chain. It scans the local contact data table for phone and SIP
     * rows whose data1 loosely resembles the number and grades each row against URI-shaped
     * patterns. It then loads the contact owning the best raw contact row as a local contact.
     * Returns null for an empty number or when no row reaches a level.
     */
    private Contact findContactByPhoneData(Context context, String remoteNumber, String retrievedDisplayname) {
        if (TextUtils.isEmpty(remoteNumber)) {
            return null;
        }
        ContentResolver cr = context.getContentResolver();
        String contactId = null;
        String name = "";
        new SipUriUtils();
        String scheme = null;
        String domain = null;
        String port = null;
        String identifiedRemoteNumber = remoteNumber;
        // Only a SIP URI supplies scheme, domain and port; for a plain number they stay null,
        // which raises matchLevel below.
        if (SipUriUtils.isSipUri(remoteNumber)) {
            scheme = SipUriUtils.getScheme(remoteNumber);
            identifiedRemoteNumber = SipUriUtils.getUserName(remoteNumber);
            domain = SipUriUtils.getDomain(remoteNumber);
            port = SipUriUtils.getPort(remoteNumber);
        }
        // Puts % between characters so the LIKE query tolerates separators: "5551234" becomes
        // 5%5%5%1%2%3%4, which matches a stored "555-1234". Numbers of two characters or fewer are
        // used as they are.
        if (identifiedRemoteNumber.length() > 2) {
            name = identifiedRemoteNumber.substring(0, 1);
            for (int i = 1; i < identifiedRemoteNumber.length(); i++) {
                name = name + "%" + identifiedRemoteNumber.charAt(i);
            }
        } else {
            name = identifiedRemoteNumber;
        }
        // With a leading "+", the LIKE term is replaced by the national part without % separators,
        // and the number becomes a pattern with the code optional; for example "+447700" with code
        // 44 gives the term 7700. When no code entry matched, the code is empty and the term is
        // every digit after "+".
        if (identifiedRemoteNumber.startsWith("+")) {
            String countrycode = CountryCodes.getCountryCode(context, identifiedRemoteNumber.substring(1));
            if (countrycode != null) {
                name = identifiedRemoteNumber.substring(countrycode.length() + 1);
                identifiedRemoteNumber = "((\\+" + countrycode + ")|(" + countrycode + "))?" + name;
            }
        }
        // The term is wrapped in % so it may sit anywhere in data1; the two MIME types limit rows
        // to SIP addresses and phone numbers.
        String[] whereParams = {"%" + name + "%", "vnd.android.cursor.item/sip_address", "vnd.android.cursor.item/phone_v2"};
        String phone1RegEx = "(^((sip|tel)+(s)?+:))?" + identifiedRemoteNumber + "$";
        String phone2RegEx = "(^((sip|tel)+(s)?+:))?" + identifiedRemoteNumber + "@" + domain + "$";
        String phone3RegEx = "(^((sip|tel)+(s)?+:))?" + identifiedRemoteNumber + "@" + domain + ":" + port + "$";
        String phone4RegEx = "^" + scheme + identifiedRemoteNumber + "@" + domain + "$";
        String phone5RegEx = "^" + scheme + ":" + identifiedRemoteNumber + "@" + domain + "$:" + port + "$";
        // the more URI parts are missing, the higher the level an exact match needs
        int matchLevel = (TextUtils.isEmpty(scheme) ? 1 : 0) + 10 + (TextUtils.isEmpty(domain) ? 4 : 0) + (TextUtils.isEmpty(port) ? 2 : 0);
        // Worked values: a plain number has no scheme, domain or port, so matchLevel is 1+10+4+2 =
        // 17. A SIP URI with scheme and domain but no port gives 10+2 = 12.
        String matchedContactId = null;
        int bestMatchedLevel = 0;
        Cursor cursor = CursorUtils.query(cr, ContactConstants.ContactDataUris.CONTENT_URI, null, "data1 like ? AND (mimetype=? OR mimetype=?)", whereParams, null);
        // A row that reaches exactly matchLevel ends the scan at once. Otherwise the row with the
        // highest level so far is kept, and the strict comparison means ties keep the earlier row.
        // For matchLevel 12 no check equals 12, so every row is scanned and the first row at level
        // 10 wins.
        while (CursorUtils.moveToNext(cursor)) {
            String id = cursor.getString(CursorUtils.getColumnIndex(cursor, "raw_contact_id"));
            String phone = cursor.getString(CursorUtils.getColumnIndex(cursor, "data1"));
            // Phone rows are also tried with spaces and dashes removed, so "555 12-34" can match a
            // pattern built for 5551234; SIP rows are compared only as stored.
            String strippedPhone = phone.replace(" ", "").replace("-", "");
            String mimetype = cursor.getString(CursorUtils.getColumnIndex(cursor, "mimetype"));
            // Each later check that passes overwrites this level, so a row keeps the level of the
            // last check it passed in this order.
            int currentItemMatchLevel = 0;
            boolean isPhoneNumber = "vnd.android.cursor.item/phone_v2".equals(mimetype);
            if (matchLevel >= 17 && (phone.matches(phone5RegEx) || (isPhoneNumber && strippedPhone.matches(phone5RegEx)))) {
                currentItemMatchLevel = 17;
                if (17 == matchLevel) {
                    matchedContactId = id;
                    break;
                }
            }
            if (matchLevel >= 16 && (phone.matches(phone3RegEx) || (isPhoneNumber && strippedPhone.matches(phone3RegEx)))) {
                currentItemMatchLevel = 16;
                if (16 == matchLevel) {
                    matchedContactId = id;
                    break;
                }
            }
            // The 14 and 10 checks sit in else branches and run only when matchLevel is below 15.
            // For a plain number (17), only the 17, 16 and 15 checks apply.
            if (matchLevel >= 15) {
                if (phone.matches(phone4RegEx) || (isPhoneNumber && strippedPhone.matches(phone4RegEx))) {
                    currentItemMatchLevel = 15;
                    if (15 == matchLevel) {
                        matchedContactId = id;
                        break;
                    }
                }
            } else if (matchLevel >= 14) {
                if (phone.matches(phone2RegEx) || (isPhoneNumber && strippedPhone.matches(phone2RegEx))) {
                    currentItemMatchLevel = 14;
                    if (14 == matchLevel) {
                        matchedContactId = id;
                        break;
                    }
                }
            } else if (matchLevel >= 10 && (phone.matches(phone1RegEx) || (isPhoneNumber && strippedPhone.matches(phone1RegEx)))) {
                currentItemMatchLevel = 10;
                if (10 == matchLevel) {
                    matchedContactId = id;
                    break;
                }
            }
            if (currentItemMatchLevel > bestMatchedLevel) {
                bestMatchedLevel = currentItemMatchLevel;
                matchedContactId = id;
            }
        }
        CursorUtils.close(cursor);
        // The scan yields a raw contact row id. A null or non-numeric id parses to -1 and gives no
        // contact; a positive one is mapped to its contact id through ContactHelper, and that
        // contact's details are loaded.
        long rowid = StringUtils.parseLongOrDefault(matchedContactId, -1);
        Contact contact = null;
        if (rowid > 0) {
            contactId = "" + ContactHelper.findContactIdForRawContactLocal(context, rowid);
            contact = new Contact(contactId);
            contact.setContactType(CONTACT_TYPE_LOCAL);
            ContactHelper.loadLocalContactDetails(context, contact);
        }
        return contact;
    }

    /**
     * Local chain, cheapest step first: verify the hinted id, then the system phone lookup, the
     * system data scan, the local filter URI lookup, and finally the local data scan. The first
     * non-null result is returned. Despite the scope name, this chain can return contacts typed as
     * system.
     */
    private Contact findLocalContact(Context context, String remoteNumber, String retrievedDisplayname, String contactid2, ContactType contactScope) {
        Contact contact = matchContactByNumber(context, remoteNumber, contactid2, contactScope);
        if (contact == null) {
            contact = findSystemContact(context, remoteNumber, retrievedDisplayname);
        }
        if (contact == null) {
            contact = findSystemContactByData(context, remoteNumber, retrievedDisplayname);
        }
        if (contact == null && (contact = lookupSipContact(context, remoteNumber, retrievedDisplayname)) == null) {
            return findContactByPhoneData(context, remoteNumber, retrievedDisplayname);
        }
        return contact;
    }

    /**
     * Searches the default account's contacts by the remote user name. Returns null when the
     * match-type preference is 0 or no default account exists. A network hint is checked first
     * through matchContactByName. Then the account is searched by the full user name (type 1) or
     * by its last match_len characters (type 2), so "0801234567" with match_len 4 searches "4567".
     * Other type values rely on the hint check alone.
     */
    private Contact findNetworkContact(Context context, String remoteNumber, String contactid2, ContactType contactScope) {
        int match_len = AppPreferences.getInstance().getInt(context, "213498ewrih", context.getResources().getInteger(R.integer.prefrence_displayname_matchlen_default));
        int match_type = AppPreferences.getInstance().getInt(context, "9348qnjkdfs", context.getResources().getInteger(R.integer.prefrence_displayname_matchtype_default));
        if (match_type == 0) {
            return null;
        }
        String remoteUserName = SipUriUtils.getUserName(remoteNumber);
        Contact contact = null;
        Account account = AccountManager.getDefaultAccount(context);
        if (contactScope == CONTACT_TYPE_NETWORK && account != null) {
            contact = matchContactByName(context, remoteNumber, contactid2, contactScope, account.getId());
        }
        if (contact == null && account != null) {
            if (match_type == 1) {
                contact = ContactDao.findContactByPhoneNumber(context, remoteUserName, true, account.getId());
            } else if (match_type == 2) {
                String partialRemoteUserName = remoteUserName;
                if (remoteUserName.length() > match_len) {
                    partialRemoteUserName = remoteUserName.substring(remoteUserName.length() - match_len);
                }
                contact = ContactDao.findContactByPhoneNumber(context, partialRemoteUserName, false, account.getId());
            }
        }
        return contact;
    }

    /**
     * Queries the platform PhoneLookup enterprise filter URI with the number as a SIP address and
     * builds a system contact from the first row, using the record's display name when the row has
     * none. Returns null without WRITE_CONTACTS or when nothing is found.
     */
    private Contact findSystemContact(Context context, String remoteNumber, String retrievedDisplayname) {
        if (!PermissionUtils.hasPermission(context, "android.permission.WRITE_CONTACTS")) {
            return null;
        }
        Cursor cursor = CursorUtils.query(context.getContentResolver(), ContactsContract.PhoneLookup.ENTERPRISE_CONTENT_FILTER_URI.buildUpon().appendPath(remoteNumber).appendQueryParameter("sip", "true").build(), null, null, null, null);
        Contact contact = null;
        if (CursorUtils.moveToNext(cursor)) {
            String contactid2 = cursor.getString(CursorUtils.getColumnIndex(cursor, "contact_id"));
            String displayname = cursor.getString(CursorUtils.getColumnIndex(cursor, "display_name"));
            if (TextUtils.isEmpty(displayname)) {
                displayname = retrievedDisplayname;
            }
            contact = new Contact(contactid2, displayname);
            contact.setContactType(CONTACT_TYPE_SYSTEM);
            ContactHelper.loadSystemContactDetails(context, contact);
        }
        CursorUtils.close(cursor);
        return contact;
    }

    /**
     * Runs the same graded scan as findContactByPhoneData, but over the platform contacts data
     * table. It maps the winning raw contact through findContactIdForRawContact and returns it as
     * a system contact. Requires WRITE_CONTACTS and a non-empty number.
     */
    private Contact findSystemContactByData(Context context, String remoteNumber, String retrievedDisplayname) {
        if (!PermissionUtils.hasPermission(context, "android.permission.WRITE_CONTACTS")) {
            return null;
        }
        if (TextUtils.isEmpty(remoteNumber)) {
            return null;
        }
        ContentResolver cr = context.getContentResolver();
        String contactId = null;
        String name = "";
        new SipUriUtils();
        String scheme = null;
        String domain = null;
        String port = null;
        String identifiedRemoteNumber = remoteNumber;
        if (SipUriUtils.isSipUri(remoteNumber)) {
            scheme = SipUriUtils.getScheme(remoteNumber);
            identifiedRemoteNumber = SipUriUtils.getUserName(remoteNumber);
            domain = SipUriUtils.getDomain(remoteNumber);
            port = SipUriUtils.getPort(remoteNumber);
        }
        if (identifiedRemoteNumber.length() > 2) {
            name = identifiedRemoteNumber.substring(0, 1);
            for (int i = 1; i < identifiedRemoteNumber.length(); i++) {
                name = name + "%" + identifiedRemoteNumber.charAt(i);
            }
        } else {
            name = identifiedRemoteNumber;
        }
        if (identifiedRemoteNumber.startsWith("+")) {
            String countrycode = CountryCodes.getCountryCode(context, identifiedRemoteNumber.substring(1));
            if (countrycode != null) {
                name = identifiedRemoteNumber.substring(countrycode.length() + 1);
                identifiedRemoteNumber = "((\\+" + countrycode + ")|(" + countrycode + "))?" + name;
            }
        }
        String[] whereParams = {"%" + name + "%", "vnd.android.cursor.item/sip_address", "vnd.android.cursor.item/phone_v2"};
        String phone1RegEx = "(^((sip|tel)+(s)?+:))?" + identifiedRemoteNumber + "$";
        String phone2RegEx = "(^((sip|tel)+(s)?+:))?" + identifiedRemoteNumber + "@" + domain + "$";
        String phone3RegEx = "(^((sip|tel)+(s)?+:))?" + identifiedRemoteNumber + "@" + domain + ":" + port + "$";
        String phone4RegEx = "^" + scheme + identifiedRemoteNumber + "@" + domain + "$";
        String phone5RegEx = "^" + scheme + ":" + identifiedRemoteNumber + "@" + domain + "$:" + port + "$";
        // the more URI parts are missing, the higher the level an exact match needs
        int matchLevel = (TextUtils.isEmpty(scheme) ? 1 : 0) + 10 + (TextUtils.isEmpty(domain) ? 4 : 0) + (TextUtils.isEmpty(port) ? 2 : 0);
        String matchedContactId = null;
        int bestMatchedLevel = 0;
        // Unlike the local scan, this query reads the platform data table, so only device contacts
        // are graded here.
        Cursor cursor = CursorUtils.query(cr, ContactsContract.Data.CONTENT_URI, null, "data1 like ? AND (mimetype=? OR mimetype=?)", whereParams, null);
        while (CursorUtils.moveToNext(cursor)) {
            String id = cursor.getString(CursorUtils.getColumnIndex(cursor, "raw_contact_id"));
            String phone = cursor.getString(CursorUtils.getColumnIndex(cursor, "data1"));
            String strippedPhone = phone.replace(" ", "").replace("-", "");
            String mimetype = cursor.getString(CursorUtils.getColumnIndex(cursor, "mimetype"));
            int currentItemMatchLevel = 0;
            boolean isPhoneNumber = "vnd.android.cursor.item/phone_v2".equals(mimetype);
            if (matchLevel >= 17 && (phone.matches(phone5RegEx) || (isPhoneNumber && strippedPhone.matches(phone5RegEx)))) {
                currentItemMatchLevel = 17;
                if (17 == matchLevel) {
                    matchedContactId = id;
                    break;
                }
            }
            if (matchLevel >= 16 && (phone.matches(phone3RegEx) || (isPhoneNumber && strippedPhone.matches(phone3RegEx)))) {
                currentItemMatchLevel = 16;
                if (16 == matchLevel) {
                    matchedContactId = id;
                    break;
                }
            }
            if (matchLevel >= 15) {
                if (phone.matches(phone4RegEx) || (isPhoneNumber && strippedPhone.matches(phone4RegEx))) {
                    currentItemMatchLevel = 15;
                    if (15 == matchLevel) {
                        matchedContactId = id;
                        break;
                    }
                }
            } else if (matchLevel >= 14) {
                if (phone.matches(phone2RegEx) || (isPhoneNumber && strippedPhone.matches(phone2RegEx))) {
                    currentItemMatchLevel = 14;
                    if (14 == matchLevel) {
                        matchedContactId = id;
                        break;
                    }
                }
            } else if (matchLevel >= 10 && (phone.matches(phone1RegEx) || (isPhoneNumber && strippedPhone.matches(phone1RegEx)))) {
                currentItemMatchLevel = 10;
                if (10 == matchLevel) {
                    matchedContactId = id;
                    break;
                }
            }
            if (currentItemMatchLevel > bestMatchedLevel) {
                bestMatchedLevel = currentItemMatchLevel;
                matchedContactId = id;
            }
        }
        CursorUtils.close(cursor);
        long rowid = StringUtils.parseLongOrDefault(matchedContactId, -1);
        Contact contact = null;
        // A null or non-numeric best id parses to -1, and no contact is built.
        if (StringUtils.parseLongOrDefault(matchedContactId, -1) > 0) {
            contactId = "" + ContactHelper.findContactIdForRawContact(context, rowid);
            contact = new Contact(contactId);
            contact.setContactType(CONTACT_TYPE_SYSTEM);
            ContactHelper.loadSystemContactDetails(context, contact);
        }
        return contact;
    }

    /**
     * Expects params as a Context, an Integer record id and the remote number String. Fewer than
     * three params, a wrong type in the first or third slot, or the sentinel id leave every record
     * untouched. Always returns null; the outcome is written only to the record.
     */
    protected Object doInBackground(Object[] params) {
        Context context;
        String RemoteNumber;
        Integer Id = noContactId;
        if (params == null || params.length < 3) {
            RemoteNumber = null;
            context = null;
        } else {
            if (params[0] instanceof Context) {
                context = (Context) params[0];
            } else {
                context = null;
            }
            if (params[1] instanceof Integer) {
                Id = (Integer) params[1];
            }
            if (params[2] instanceof String) {
                RemoteNumber = (String) params[2];
            } else {
                RemoteNumber = null;
            }
        }
        if (Id == null) {
            PortApplication.getEngine().log("RemoteRecord", "RemoteRecord");
        }
        // RemoteNumber only gates the lookup; the number actually matched is the remote URI stored
        // in the record.
        if (context != null && Id != null && Id.intValue() != noContactId && RemoteNumber != null) {
            ContentResolver cr = context.getContentResolver();
            ContactRecord remoteRecord = ContactRecord.findById(cr, Id);
            if (remoteRecord != null) {
                Contact remoteContact = resolveContact(context, remoteRecord);
                // Write-back precedence: first the resolved contact's lookup key and type, then
                // the record's own id and type when both are set. Failing both, the record gets an
                // empty id with NONE, which clears a partial hint.
                String contactid = "";
                ContactType contacttype = NONE;
                if (remoteContact != null) {
                    contactid = remoteContact.getLookupKey();
                    contacttype = remoteContact.getContactType();
                } else if (!TextUtils.isEmpty(remoteRecord.getContactId()) && remoteRecord.getContactType() != NONE) {
                    contactid = remoteRecord.getContactId();
                    contacttype = remoteRecord.getContactType();
                }
                ContactRecord.updateContactInfo(cr, remoteRecord.getId(), contactid, contacttype);
            }
        }
        return null;
    }
}
