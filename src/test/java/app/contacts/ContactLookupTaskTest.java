package app.contacts;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.ellazo.database.ContactDao;
import com.ellazo.database.ContactRecord;
import com.ellazo.database.EllazoProvider;
import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;
import com.ellazo.manager.ChatSession;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.HashMap;

import contacts.AppPreferences;
import contacts.Contact;
import contacts.ContactGroup;
import contacts.ContactHelper;
import contacts.ContactType;

/** Caller-name lookup: a new remote party gets linked to the contact behind its number. */
@RunWith(RobolectricTestRunner.class)
public class ContactLookupTaskTest {
    Context context;
    Account account;

    @Before
    public void setUp() throws Exception {
        // Runs every AsyncTask body on the calling thread, so work started while a session is
        // opened has finished before the next line reads the record.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        context = RuntimeEnvironment.getApplication();
        // Registers EllazoProvider under this authority so ContactDao and the content resolver
        // calls in these tests reach its database.
        Robolectric.setupContentProvider(EllazoProvider.class, "ng.stn.app.enterprise.data");
        account = new Account();
        account.setUserName("101");
        account.setDomain("pbx.test");
        account.setDefault(true);
        AccountManager.addAccount(context, account);
        ContactGroup group = ContactGroup.fromJson("{\"id\":\"g1\",\"name\":\"Sales\",\"count\":1,\"description\":\"\"}");
        group.addItem(Contact.fromJsonV16(new JSONObject("{\"company\":\"\",\"id\":\"c1\",\"name\":\"Ann Lee\",\"business\":\"\","
                + "\"business2\":\"\",\"home_phone\":\"\",\"home_phone2\":\"\",\"mobile_phone\":\"5551234\",\"mobile_phone2\":\"\","
                + "\"email\":\"\",\"home_fax\":\"\",\"business_fax\":\"\",\"pager\":\"\",\"other\":\"\"}")));
        HashMap<String, ContactGroup> groups = new HashMap<>();
        groups.put("g1", group);
        // Stores the group and its one contact under this account's id; c1's number 5551234 is
        // what the network-contact test matches against.
        ContactDao.saveGroupsAndContacts(context, groups, account.getId());
    }

    /**
     * Opens or finds the session for the number at pbx.test, then loads the ContactRecord named by
     * the session's remote id, which is where the link result lands.
     */
    ContactRecord remoteOf(String number) {
        ChatSession session = ContactDao.obtainSessionByUri(context, account.getId(), number, "pbx.test");
        return ContactRecord.findById(context.getContentResolver(), session.getRemoteId());
    }

    @Test
    public void newRemotePartyIsLinkedToLocalContactBySipAddress() {
        AppPreferences.getInstance().putInt(context, "94kfy7nds", 4); // local first
        Contact zed = new Contact("-1");
        zed.addSipAddress(new Contact.SipAddress(-1, "300@pbx.test", 1, ""));
        // The insert returns a raw contact id, which is turned into the contact id the linked
        // record is expected to carry.
        long id = ContactHelper.findContactIdForRawContactLocal(context, ContactHelper.insertLocalContact(context, zed, null, true));

        ContactRecord record = remoteOf("300");
        assertEquals(ContactType.CONTACT_TYPE_LOCAL, record.getContactType());
        // getContactId holds text, so the long id is compared as its decimal string.
        assertEquals("" + id, record.getContactId());
    }

    @Test
    public void networkContactMatchesExactlyOrBySuffix() {
        AppPreferences.getInstance().putInt(context, "94kfy7nds", 2); // PBX directory first
        AppPreferences.getInstance().putInt(context, "9348qnjkdfs", 1); // exact
        // In exact mode 5551234 equals c1's mobile number, while 9995551234 only ends with it and
        // stays unlinked.
        assertEquals("c1", remoteOf("5551234").getContactId());
        assertEquals(ContactType.NONE, remoteOf("9995551234").getContactType());

        AppPreferences.getInstance().putInt(context, "9348qnjkdfs", 2); // last 4 digits
        AppPreferences.getInstance().putInt(context, "213498ewrih", 4);
        // In suffix mode 8881234 shares the last four digits 1234 with 5551234 and links as a
        // network contact, while 5554321 ends in 4321 and links to nothing.
        assertEquals(ContactType.CONTACT_TYPE_NETWORK, remoteOf("8881234").getContactType());
        assertEquals(ContactType.NONE, remoteOf("5554321").getContactType());
    }
}
