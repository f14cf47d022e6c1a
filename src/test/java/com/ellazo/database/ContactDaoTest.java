package com.ellazo.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.content.Context;

import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;
import com.ellazo.manager.ChatMessage;
import com.ellazo.manager.ChatSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import contacts.Contact;
import contacts.ContactGroup;
import contacts.ContactType;
import keystore.AndroidKeyStoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class ContactDaoTest {

    Context context;
    Account account;

    @Before
    public void setUp() {
        // Installed before AccountManager.addAccount, as PbxTestServer.addAccount also does.
        AndroidKeyStoreStandIn.install();
        context = RuntimeEnvironment.getApplication();
        account = new Account();
        account.setUserName("101");
        account.setDomain("pbx.test");
        account.setDefault(true);
        AccountManager.addAccount(context, account);
    }

    /**
     * Inserts a message row straight through the resolver with only the columns the assertions
     * need; its message id is "m" plus the time, so time 3000 gives m3000.
     */
    void addMessage(ChatSession session, long time, int sendout, ChatMessage.DeliveryStatus status) {
        ContentValues values = new ContentValues();
        values.put("session_id", session.getId());
        values.put("messagetime", time);
        values.put("sendout", sendout);
        values.put("mStatus", status.ordinal());
        values.put("messgeid", "m" + time);
        context.getContentResolver().insert(PortDatabase.MessageColumns.contentUri, values);
    }

    @Test
    public void messageFromExtensionOpensSessionLinkedToIt() throws Exception {
        ContactDao.saveExtensions(context, new JSONArray("[{\"id\":\"e102\",\"extension_number\":\"102\",\"name\":\"Bob\","
                + "\"display_name\":\"Bob B\",\"email\":\"\",\"avatar\":\"\"}]"), "pbx.test", 16);

        ChatSession session = ContactDao.obtainSessionWithExtension(context, account.getId(), "sip:102@pbx.test", "Bobby", "pbx.test");
        ChatSession loaded = ContactDao.findSessionById(context, session.getId());
        assertEquals("Bobby", loaded.getRemoteName());
        // The session stores the extension's id e102 as its rcontact id, not its number 102.
        assertEquals("e102", loaded.getRcontactId());
        assertEquals(ContactType.CONTACT_TYPE_EXTENSION, loaded.getType());

        // A second call for the same URI reuses the session and replaces the remote name with the
        // newer one.
        ContactDao.obtainSessionWithExtension(context, account.getId(), "sip:102@pbx.test", "Robert", "pbx.test");
        assertEquals("Robert", ContactDao.findSessionById(context, session.getId()).getRemoteName());

        // Three messages: received at 1000, sent and delivered at 2000, sent and failed at 3000.
        addMessage(loaded, 1000, 0, ChatMessage.DeliveryStatus.SUCCESS);
        addMessage(loaded, 2000, 1, ChatMessage.DeliveryStatus.SUCCESS);
        addMessage(loaded, 3000, 1, ChatMessage.DeliveryStatus.Failed);
        // a SIP answer under a message id used again leaves the message no longer in flight as it is
        ContactDao.updateMessageStatusBySendout(context, true, "m3000", "m3000", ChatMessage.DeliveryStatus.SUCCESS);
        // findLastMessage returns the message at 2000, so the one at 3000 is skipped even though
        // it is newer.
        assertEquals(2000, ContactDao.findLastMessage(context, loaded.getRemoteUri(), "101@pbx.test").getTimestamp());
    }

    @Test
    public void directoryRoundTrip() throws Exception {
        // The group name holds double quotes, Sales "EU", which must get through saving.
        ContactGroup group = ContactGroup.fromJson("{\"id\":\"g1\",\"name\":\"Sales \\\"EU\\\"\",\"count\":1,\"description\":\"\"}");
        group.addItem(Contact.fromJsonV16(new JSONObject("{\"company\":\"\",\"id\":\"c1\",\"name\":\"Ann Lee\",\"business\":\"\","
                + "\"business2\":\"\",\"home_phone\":\"\",\"home_phone2\":\"\",\"mobile_phone\":\"5551234\",\"mobile_phone2\":\"\","
                + "\"email\":\"\",\"home_fax\":\"\",\"business_fax\":\"\",\"pager\":\"\",\"other\":\"\"}")));
        HashMap<String, ContactGroup> groups = new HashMap<>();
        groups.put("g1", group);
        ContactDao.saveGroupsAndContacts(context, groups, account.getId());

        HashMap<String, ContactGroup> loaded = ContactDao.loadGroupsWithContacts(context, account.getId());
        assertEquals("Ann Lee", loaded.get("g1").getItems().get(0).getDisplayName());
        // With false, the digits 1234 find c1 even though c1's number is 5551234; with true the
        // same digits find nothing.
        assertEquals("c1", ContactDao.findContactByPhoneNumber(context, "1234", false, account.getId()).getLookupKey());
        assertNull(ContactDao.findContactByPhoneNumber(context, "1234", true, account.getId()));
    }
}
