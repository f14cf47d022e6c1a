package com.ellazo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ellazo.androidcontacts.ContactConstants;
import com.ellazo.database.ContactRecord;
import com.ellazo.database.EllazoProvider;
import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;

import contacts.Contact;
import contacts.ContactHelper;
import contacts.ContactType;
import ng.stn.app.enterprise.R;

/** Detail of a local contact: name and numbers, favourite, avatar through the cropper, call. */
@RunWith(RobolectricTestRunner.class)
public class PortActivityContactDetailTest {

    @Test
    public void localContactShowsFavouritesAvatarAndCalls() throws Exception {
        // Runs AsyncTasks inline on the calling thread, so the screen's background loads finish
        // before the next line.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Context context = RuntimeEnvironment.getApplication();
        // Registers the provider under its authority so the contact insert and the starred query
        // reach a real database.
        Robolectric.setupContentProvider(EllazoProvider.class, "ng.stn.app.enterprise.data");
        Account account = new Account();
        account.setUserName("101");
        account.setDomain("pbx.test");
        account.setDefault(true);
        AccountManager.addAccount(context, account);
        Contact zed = new Contact("-1");
        Contact.StructuredName name = new Contact.StructuredName(-1, null, 0, null);
        name.setFamilyName("Zed");
        zed.addName(name);
        zed.addSipAddress(new Contact.SipAddress(-1, "300@pbx.test", 1, ""));
        // The insert returns a raw contact id, from which the contact id is found; it is kept as a
        // string because contact_id is passed as a string extra.
        String id = "" + ContactHelper.findContactIdForRawContactLocal(context, ContactHelper.insertLocalContact(context, zed, null, true));

        Intent intent = new Intent(context, PortActivityContactDetail.class).putExtra("contact_id", id)
                .putExtra("contact_type", ContactType.CONTACT_TYPE_LOCAL.ordinal());
        PortActivityContactDetail activity = Robolectric.buildActivity(PortActivityContactDetail.class, intent).setup().get();
        // Drains posted work so the fragment's views are filled before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        View footer = ((ContactDetailFragment) activity.getFragmentManager().findFragmentById(R.id.conten_fragment)).footerView;
        assertEquals("Zed", ((TextView) footer.findViewById(R.id.fragment_detail_familyname)).getText().toString());
        ListView numbers = activity.findViewById(R.id.activity_main_contact_fragment_detail_phone);
        // The first entry of the numbers list is the single SIP address.
        assertEquals("300@pbx.test", ((Contact.LabeledValue) numbers.getItemAtPosition(0)).getValue());
        assertNotNull(((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolBar)).getMenu().findItem(R.id.menu_contact_detail_edit));

        ((CheckBox) footer.findViewById(R.id.fragment_detail_favorite)).setChecked(true);
        // Reads the starred column straight from the provider, so the assertion checks storage and
        // not the view.
        Cursor cursor = context.getContentResolver().query(ContentUris.withAppendedId(ContactConstants.ContactUriHolder.CONTENT_URI, Long.parseLong(id)), new String[]{"starred"}, null, null, null);
        cursor.moveToFirst();
        assertEquals(1, cursor.getInt(0));
        cursor.close();

        // There is no photo before the avatar is changed.
        assertNull(ContactHelper.loadLocalPhoto(context, id));
        activity.findViewById(R.id.user_avatar_text).performClick();
        // Tapping the avatar must start the cropper for a result.
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        File file = new File(context.getCacheDir(), "crop.jpg");
        // An 8x8 JPEG is written so the returned URI points at a readable image.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(file));
        // The crop result carries the file URI under the extra key the screen reads.
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("CROP_IMAGE_EXTRA_RESULT", Uri.fromFile(file)));
        assertNotNull(ContactHelper.loadLocalPhoto(context, id));

        activity.findViewById(R.id.fragment_detail_audio).performClick();
        // Finds or creates the record for the called address; an existing link from the call shows
        // up as the contact id and type checked below.
        ContactRecord remote = ContactRecord.findOrCreateByUri(context.getContentResolver(), "300@pbx.test");
        assertEquals(id, remote.getContactId());
        assertEquals(ContactType.CONTACT_TYPE_LOCAL, remote.getContactType());
    }
}
