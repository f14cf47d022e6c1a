/*
 * Runs the contact editor in Robolectric for one remote party, types a family name, a title and
 * one phone of a chosen type, saves, and then reads the result back three ways: through
 * ContactRecord, through ContactHelper and through a raw query on the contact data URI. The remote
 * party's ContactRecord is created first, so that its id can go into the intent as remoteid. After
 * saving, the same record is loaded again to find the local contact id it now holds.
 */
package com.ellazo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.ellazo.androidcontacts.ContactConstants;
import com.ellazo.database.ContactRecord;
import com.ellazo.database.EllazoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.contact.widget.PhoneItemView;
import contacts.Contact;
import contacts.ContactHelper;
import contacts.ContactType;
import ng.stn.app.enterprise.R;

/** Add a contact for a call's remote party: name, a typed number, saved locally and linked. */
@RunWith(RobolectricTestRunner.class)
public class PortActivityContactEditTest {

    @Test
    public void newContactIsSavedLocallyAndLinkedToTheRemoteParty() {
        Context context = RuntimeEnvironment.getApplication();
        // Registers EllazoProvider under this authority before the first resolver call, because
        // ContactRecord reads and writes through the content resolver.
        Robolectric.setupContentProvider(EllazoProvider.class, "ng.stn.app.enterprise.data");
        ContactRecord remote = ContactRecord.findOrCreateByUri(context.getContentResolver(), "300@pbx.test");
        // An empty contactid opens the screen in add mode, and the toolbar title check below
        // confirms it; remoteid is put as an int, the same narrowed value that findById takes
        // later.
        Intent intent = new Intent(context, PortActivityContactEdit.class).putExtra("contactid", "")
                .putExtra("remoteid", (int) remote.getId()).putExtra("contactphone", "300@pbx.test");
        PortActivityContactEdit activity = Robolectric.buildActivity(PortActivityContactEdit.class, intent).setup().get();
        Toolbar toolbar = activity.findViewById(R.id.toolBar);
        assertEquals("Add contact", toolbar.getTitle().toString());
        assertNotNull(toolbar.getMenu().findItem(R.id.menu_contact_savelocoal));

        ((EditText) activity.findViewById(R.id.activity_main_contact_fragment_edit_familyname)).setText("Zed");
        ((EditText) activity.findViewById(R.id.activity_main_contact_fragment_edit_userdepartment)).setText("Boss"); // "Title"
        ListView phones = activity.findViewById(R.id.activity_main_contact_fragment_phones);
        // The add-phone button is looked up under the list view rather than the activity, since
        // the list is where it lives.
        phones.findViewById(R.id.contact_linkman_editor_add_phone).performClick();
        // Idling the main looper lets the list lay out the new row, so getChildAt(0) returns it as
        // a PhoneItemView.
        shadowOf(Looper.getMainLooper()).idle();
        PhoneItemView row = (PhoneItemView) phones.getChildAt(0);
        ((EditText) row.findViewById(R.id.activity_main_contact_fragment_lvitem_phone)).setText("5550001");
        // Tapping the type label opens an AlertDialog chooser; item 1 is picked, and the label
        // then reads Mobile, which is saved as Phone.TYPE_MOBILE.
        row.findViewById(R.id.activity_main_contact_fragment_lvitem_type).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        assertEquals("Mobile", ((TextView) row.findViewById(R.id.activity_main_contact_fragment_lvitem_type)).getText().toString());

        // Saving finishes the activity; after that, the record found by the remote id must point
        // at a local contact.
        shadowOf(activity).clickMenuItem(R.id.menu_contact_savelocoal);
        assertTrue(activity.isFinishing());
        ContactRecord linked = ContactRecord.findById(context.getContentResolver(), (int) remote.getId());
        assertEquals(ContactType.CONTACT_TYPE_LOCAL, linked.getContactType());
        // The linked record keeps the contact id as a string, so it is parsed to long for the
        // lookup.
        Contact saved = ContactHelper.findLocalContactById(context, Long.parseLong(linked.getContactId()));
        assertEquals("Zed", ((Contact.StructuredName) saved.getNames().get(0)).getFamilyName());
        assertEquals(Phone.TYPE_MOBILE, saved.getPhones().get(0).getType());
        // The SIP address is never typed; it comes from the contactphone extra.
        assertEquals("300@pbx.test", saved.getSipAddresses().get(0).getValue());
        // The title is checked by querying the Organization data row of that contact directly, not
        // through the Contact object.
        Cursor org = context.getContentResolver().query(ContactConstants.ContactDataUris.CONTENT_URI, new String[]{"data4"},
                "contact_id=? AND mimetype=?", new String[]{linked.getContactId(), Organization.CONTENT_ITEM_TYPE}, null);
        org.moveToFirst();
        assertEquals("Boss", org.getString(0)); // the platform's title column
        org.close();
    }
}
