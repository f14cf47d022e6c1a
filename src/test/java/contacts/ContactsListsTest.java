/*
 * Drives the contacts tabs of the main screen and the transfer picker against the providers and
 * the default account that NumberPickerTest.setUp installs, reusing its helpers person, idle,
 * child, flat and count. Each test adds contacts through ContactHelper and opens a tab with
 * openTab. It then acts through list listeners, toolbar menu items and the bottom-bar buttons. It
 * checks either the intents started or the rows left in the providers. Because the class extends
 * NumberPickerTest, JUnit also runs the inherited tests here, under PortApplication.
 */
package contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.ellazo.androidcontacts.ContactConstants;
import com.ellazo.androidcontacts.DeviceContactsProvider;
import com.ellazo.javabean.Status;
import com.ellazo.ui.PortActivityMain;
import com.ellazo.ui.PortActivityRecycleChat;
import com.ellazo.ui.PortActivityPhoneNumberSelect;
import com.ellazo.ui.PortActivityTransferNumberSelect;
import com.google.android.material.tabs.TabLayout;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.ellazo.PortApplication;

import ng.stn.app.enterprise.R;

/** The contacts lists and the number pickers, on device and local contacts. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PortApplication.class)
public class ContactsListsTest extends NumberPickerTest {
    /**
     * Builds a new main activity for each call, switches to the contacts section and selects the
     * tab. It idles the looper after each click so the page has loaded before the caller looks up
     * its views; index 0 holds the contacts list, 1 favourites, 2 friends and 3 the PBX directory.
     */
    PortActivityMain openTab(int tab) throws InterruptedException {
        PortActivityMain main = Robolectric.buildActivity(PortActivityMain.class).setup().get();
        main.findViewById(R.id.activity_main_tab_contacts).performClick();
        idle();
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        tabs.getTabAt(tab).select();
        idle();
        return main;
    }

    /** The toolbar of the contacts tabs (the dial pad has one too). */
    static Toolbar toolbar(Activity activity) {
        // Starting from the tab layout's parent picks the contacts toolbar; a plain findViewById
        // on the activity could return the dial pad's toolBar instead.
        return ((View) activity.findViewById(R.id.tabLayout).getParent()).findViewById(R.id.toolBar);
    }

    /**
     * Sets the query without submitting it, then idles so that filtering posted to the main looper
     * has finished before the caller asserts.
     */
    static void search(Activity activity, int item, String text) throws InterruptedException {
        ((SearchView) toolbar(activity).getMenu().findItem(item).getActionView()).setQuery(text, false);
        idle();
    }

    @Test
    public void allContactsGroupedSearchOpenAndDelete() throws Exception {
        // Alice goes into the app's own store and Bob into the device contacts, so the list must
        // merge both sources.
        int alice = ContactHelper.insertLocalContact(app, person("Alice", "201", false), null, false);
        ContactHelper.insertSystemContact(app, person("Bob", "202", false), null);
        PortActivityMain main = openTab(0);
        // the page shown owns the toolbar: Add makes a contact, not a friend
        toolbar(main).getMenu().performIdentifierAction(R.id.menu_contact_add, 0);
        assertFalse(shadowOf(main).getNextStartedActivity().hasExtra("friend"));
        ExpandableListView list = main.findViewById(R.id.contacts_listView);
        // One group per initial letter is expected, A for Alice and B for Bob, in that order.
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        assertEquals("A", list.getExpandableListAdapter().getGroup(0).toString().substring(0, 1));
        // "Bo" is expected to leave only Bob's group, and the empty query restores both.
        search(main, R.id.menu_contact_search, "Bo");
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        search(main, R.id.menu_contact_search, "");
        // Long-clicking Bob (group 1, child 0) selects him; the left bottom-bar button is then
        // expected to open the chat screen.
        list.getOnItemLongClickListener().onItemLongClick(list, child(list, 1, 0), flat(list, 1, 0), 0);
        main.findViewById(R.id.bottombar_left).performClick();
        assertEquals(PortActivityRecycleChat.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // A plain click on Alice opens her detail page; the intent is expected to carry her local
        // row id as a string and the contact type as the enum's ordinal.
        list.performItemClick(child(list, 0, 0), flat(list, 0, 0), 0);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals("" + alice, detail.getStringExtra("contact_id"));
        assertEquals(ContactType.CONTACT_TYPE_LOCAL.ordinal(), detail.getIntExtra("contact_type", -1));

        // With Alice selected, the right button deletes her. The app store is then expected to be
        // empty and only Bob's group left.
        list.getOnItemLongClickListener().onItemLongClick(list, child(list, 0, 0), flat(list, 0, 0), 0);
        main.findViewById(R.id.bottombar_right).performClick();
        idle();
        assertEquals(0, count(ContactConstants.ContactUriHolder.CONTENT_URI, null));
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void favouritesUnstarAndFriendsWithPresenceRemoved() throws Exception {
        int carol = ContactHelper.insertLocalContact(app, person("Carol", "203", false), null, false);
        int dave = ContactHelper.insertSystemContact(app, person("Dave", "204", false), null);
        // Carol is starred in the app store and Dave in the device store, so the favourites tab
        // must read stars from both.
        ContactHelper.setLocalStarred(app, "" + carol, true);
        ContactHelper.setSystemStarred(app, "" + dave, true);
        PortActivityMain main = openTab(1);
        ExpandableListView favourites = main.findViewById(R.id.favorites_listView);
        assertEquals(2, favourites.getExpandableListAdapter().getGroupCount());
        favourites.getOnItemLongClickListener().onItemLongClick(favourites, child(favourites, 0, 0), flat(favourites, 0, 0), 0);
        // After the long click, the select item runs before the delete button; no starred row is
        // then expected in either store, so the favourites are unstarred rather than deleted.
        toolbar(main).getMenu().performIdentifierAction(R.id.menu_contact_select, 0);
        main.findViewById(R.id.bottombar_right).performClick();
        idle();
        assertEquals(0, count(ContactConstants.ContactUriHolder.CONTENT_URI, "starred=1"));
        assertEquals(0, count(ContactsContract.Contacts.CONTENT_URI, "starred=1"));

        // Passing true makes Eve and Fay friends: person() gives each an IM entry with the custom
        // protocol "ellazo_sip".
        int eve = ContactHelper.insertLocalContact(app, person("Eve", "301", true), null, false);
        int fay = ContactHelper.insertLocalContact(app, person("Fay", "302", true), null, false);
        // presence (as the socket or SIP hears it) writes the status rows the list sorts on; IM "302" is 302@pbx.test
        Status online = new Status();
        online.setOnline(true);
        ContactHelper.getInstance().updatePresence(app, "sip:302@pbx.test", online);
        main = openTab(2);
        ListView friends = main.findViewById(R.id.friend_listView);
        assertEquals(2, friends.getAdapter().getCount());
        // Only Fay has presence, and she is expected first with "Available" shown, so online
        // friends sort ahead of offline ones.
        assertEquals("Fay", ((Contact) friends.getAdapter().getItem(0)).getDisplayName());
        assertEquals("Available", ((TextView) friends.getAdapter().getView(0, null, friends)
                .findViewById(R.id.friend_item_textView_presence)).getText().toString());
        search(main, R.id.menu_contact_search, "Fa");
        assertEquals(1, friends.getAdapter().getCount());
        // The friends list is a plain ListView, so position 0 is Fay, the only row left after the
        // "Fa" search.
        friends.getOnItemLongClickListener().onItemLongClick(friends, friends.getAdapter().getView(0, null, friends), 0, 0);
        main.findViewById(R.id.bottombar_right).performClick();
        idle();
        // Only Fay's row is expected to go; Eve, who was filtered out of the search, stays.
        assertEquals(1, count(ContactConstants.ContactUriHolder.CONTENT_URI, "_id=" + eve));
        assertEquals(0, count(ContactConstants.ContactUriHolder.CONTENT_URI, "_id=" + fay));

        // a device friend whose id an app friend has too is checked and deleted on its own
        int gus = ContactHelper.insertSystemContact(app, person("Gus", "303", true), null);
        // Guards the premise of the next steps: the device id of Gus equals Eve's local id, so a
        // selection keyed only by id would catch both.
        assertEquals(eve, gus);
        main = openTab(2);
        friends = main.findViewById(R.id.friend_listView);
        assertEquals("Gus", ((Contact) friends.getAdapter().getItem(1)).getDisplayName());
        // Gus is expected at index 1 behind Eve. Selecting row 0 and deleting must remove Eve's
        // local row only, while Gus's device row stays.
        friends.getOnItemLongClickListener().onItemLongClick(friends, friends.getAdapter().getView(0, null, friends), 0, 0);
        main.findViewById(R.id.bottombar_right).performClick();
        idle();
        assertEquals(0, count(ContactConstants.ContactUriHolder.CONTENT_URI, "_id=" + eve));
        assertEquals(1, count(ContactsContract.Contacts.CONTENT_URI, "_id=" + gus));
    }

    @Test
    public void directoryListsPbxNumbersAndSearches() throws Exception {
        // Rows go straight into the PBX phone table. "100" is the account's own extension from
        // NumberPickerTest.setUp, and the directory is expected to list only the other two.
        for (String[] row : new String[][]{{"Ivy", "501"}, {"Jon", "502"}, {"Me", "100"}}) {
            android.content.ContentValues values = new android.content.ContentValues();
            values.put("displayname", row[0]);
            values.put("phonenumber", row[1]);
            app.getContentResolver().insert(com.ellazo.database.PortDatabase.PbxPhoneColumns.contentUri, values);
        }
        PortActivityMain main = openTab(3);
        ListView directory = main.findViewById(R.id.extenson_listView);
        assertEquals(2, directory.getAdapter().getCount());
        // The search is expected to ignore case: "ivy" matches Ivy.
        search(main, R.id.menu_contact_search, "ivy");
        assertEquals(1, directory.getAdapter().getCount());
    }

    @Test
    public void transferPickerReturnsThePickedNumber() throws Exception {
        // Hal is the only contact, so the picker's row 0 is expected to carry his number, "402".
        ContactHelper.insertSystemContact(app, person("Hal", "402", false), null);
        Activity picker = Robolectric.buildActivity(PortActivityTransferNumberSelect.class).setup().get();
        idle();
        ListView phones = picker.findViewById(R.id.extenson_listView);
        phones.performItemClick(phones.getAdapter().getView(0, null, phones), 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("402", shadowOf(picker).getResultIntent().getStringExtra("number"));
    }
}
