package contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ExpandableListView;

import com.ellazo.androidcontacts.DeviceContactsProvider;
import com.ellazo.ui.PortActivityPhoneNumberSelect;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ng.stn.app.enterprise.R;

/** ContactHelper on device and local contacts, and the phone number picker (dial pad). */
@RunWith(RobolectricTestRunner.class)
public class NumberPickerTest {
    /**
     * Set again in each setUp; count() queries through it.
     */
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        Robolectric.setupContentProvider(DeviceContactsProvider.class, ContactsContract.AUTHORITY);
        keystore.AndroidKeyStoreStandIn.install();
        com.ellazo.manager.Account account = new com.ellazo.manager.Account();
        account.setUserName("100");
        account.setDomain("pbx.test");
        account.setDefault(true);
        com.ellazo.manager.AccountManager.addAccount(app, account);
    }

    /**
     * Builds an unsaved contact with the id "-1", one given name and one mobile number. When
     * friend is true it also adds an IM entry whose handle is the number and whose protocol is -1,
     * the platform's custom-protocol value, named "ellazo_sip"; the contacts tests treat such
     * contacts as friends.
     */
    static Contact person(String name, String number, boolean friend) {
        Contact c = new Contact("-1", name);
        Contact.StructuredName n = new Contact.StructuredName(-1, null, 0, null);
        n.givenName = name;
        c.addName(n);
        c.addPhone(new Contact.PhoneNumber(-1, number, Phone.TYPE_MOBILE, null));
        if (friend) {
            Contact.InstantMessage im = new Contact.InstantMessage(-1, number, 0, null);
            im.protocol = -1;
            im.customProtocol = "ellazo_sip";
            c.addInstantMessage(im);
        }
        return c;
    }

    /**
     * Runs every due main-looper task twenty times with a 20 ms sleep between rounds, about 400 ms
     * in all, so tasks that other threads post during the sleeps are run too.
     */
    static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Asks the adapter for a fresh child view instead of reading an on-screen one, so it works for
     * rows that have not been laid out.
     */
    static View child(ExpandableListView list, int group, int child) {
        return list.getExpandableListAdapter().getChildView(group, child, false, null, list);
    }

    /**
     * Packs the group and child indexes and converts them into the flat position that
     * performItemClick and the long-click listener expect.
     */
    static int flat(ExpandableListView list, int group, int child) {
        return list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
    }

    int count(android.net.Uri uri, String where) {
        // Counts the rows matching the where clause (null counts all) and closes the cursor before
        // returning.
        Cursor c = app.getContentResolver().query(uri, null, where, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void phonePickerReturnsThePickedNumber() throws Exception {
        ContactHelper.insertLocalContact(app, person("Gus", "401", false), null, false);
        ContactHelper.insertSystemContact(app, person("Hal", "402", false), null);
        Activity picker = Robolectric.buildActivity(PortActivityPhoneNumberSelect.class).setup().get();
        ExpandableListView numbers = picker.findViewById(R.id.phone_select_list);
        // From two one-number contacts, the picker is expected to show four groups, with Hal's
        // number in the first child of the last group.
        assertEquals(4, numbers.getExpandableListAdapter().getGroupCount());
        numbers.performItemClick(child(numbers, 3, 0), flat(numbers, 3, 0), 0);
        assertEquals("402", shadowOf(picker).getResultIntent().getStringExtra("number"));
        // Picking a number is expected to return it as the "number" extra and finish the picker.
        assertTrue(picker.isFinishing());
    }

    @Test
    public void deviceContactFoundBySipAddress() {
        Contact c = person("Kim", "601", false);
        c.addSipAddress(new Contact.SipAddress(-1, "601@pbx.test", 1, null));
        ContactHelper.insertSystemContact(app, c, null);
        assertEquals("Kim", ContactHelper.findSystemContactByPhone(app, "601@pbx.test").getDisplayName());
    }
}
