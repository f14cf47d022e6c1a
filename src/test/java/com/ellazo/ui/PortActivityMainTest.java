/*
 * Runs the main screen with a default account already registered. signIn saves account 101 with
 * voicemail 999, starts PortSipService with REGIEST and idles until the login state is 1; signOut
 * sends UNREGIEST and destroys the service after each test. Each test opens PortActivityMain, with
 * or without a CALL intent, and checks the dial pad, redial, the voicemail badge or the keypad,
 * reading call state from CallManager and PortSipStandIn.
 */
package com.ellazo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;

import com.ellazo.database.PortDatabase;
import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;
import com.ellazo.manager.CallManager;
import com.ellazo.manager.PortSipService;
import com.portsip.PortSipStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

import ng.stn.app.enterprise.R;

@RunWith(RobolectricTestRunner.class)
public class PortActivityMainTest {
    Application app;
    ServiceController<PortSipService> service;

    @After
    public void signOut() {
        service.get().onStartCommand(new Intent("ng.stn.app.enterprise.action.UNREGIEST"), 0, 9);
        service.destroy();
    }

    @Before
    public void signIn() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.POST_NOTIFICATIONS);
        Account account = new Account();
        account.setUserName("101");
        account.setPassword("secret101");
        account.setDomain("127.0.0.1");
        account.setDefault(true);
        account.setVoicemail("999");
        AccountManager.addAccount(app, account);
        service = Robolectric.buildService(PortSipService.class).create();
        service.get().onStartCommand(new Intent("ng.stn.app.enterprise.action.REGIEST"), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Asserting in setUp makes every test fail early if registration has not completed.
        assertEquals(1, AccountManager.getInstance().getLoginState());
    }

    @Test
    public void callIntentKeepsTheNumbersPlus() {
        // A tel: URI with a leading plus; the number field must keep the plus.
        Intent intent = new Intent("ng.stn.app.enterprise.action.CALL", Uri.parse("tel:+2348012345678"));
        PortActivityMain main = Robolectric.buildActivity(PortActivityMain.class, intent).setup().get();
        assertEquals("+2348012345678", ((EditText) main.findViewById(R.id.dialpad_phonenumber)).getText().toString());
    }

    @Test
    public void callIntentOpensDialPadThatPlacesTheCallAndRedialsIt() {
        Intent intent = new Intent("ng.stn.app.enterprise.action.CALL", Uri.parse("tel:102"));
        PortActivityMain main = Robolectric.buildActivity(PortActivityMain.class, intent).setup().get();
        // A CALL intent selects the dial pad tab and copies the number into its field.
        assertTrue(main.findViewById(R.id.activity_main_tab_dialpad).isSelected());
        EditText number = main.findViewById(R.id.dialpad_phonenumber);
        assertEquals("102", number.getText().toString());

        main.findViewById(R.id.activity_main_fragment_dial_audio_ll).performClick();
        // Idling lets the call be placed before the started activity is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PortIncallActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // once the call is over, the empty field's first tap fills in the last number and the second dials it
        idle(1100);
        // The remote side hangs up the foreground call by its session id, which ends the call.
        PortSipStandIn.raiseRemoteHangup(CallManager.getInstance().getForegroundCall().getSessionId());
        idle(1100);
        main.findViewById(R.id.activity_main_fragment_dial_audio_ll).performClick();
        assertEquals("102", number.getText().toString());
        // Null shows that this tap only filled in the number and started no call screen.
        assertNull(shadowOf(main).getNextStartedActivity());
        idle(1100);
        main.findViewById(R.id.activity_main_fragment_dial_audio_ll).performClick();
        assertEquals(PortIncallActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("102@127.0.0.1", PortSipStandIn.getCallee(CallManager.getInstance().getPendingCall().getSessionId()));
    }

    @Test
    public void voicemailBadgeShowsTheWaitingMessagesUntilVoicemailIsCalled() throws Exception {
        PortActivityMain main = Robolectric.buildActivity(PortActivityMain.class).setup().get();
        ImageView voicemail = main.findViewById(R.id.activity_main_fragment_dial_vm);
        PortSipStandIn.raiseWaitingVoiceMessage(2, 5, 1, 0);
        // The badge update is not immediate, so SignedIn.await is given the condition that the
        // drawable has a second layer.
        SignedIn.await(() -> ((LayerDrawable) voicemail.getDrawable()).getNumberOfLayers() == 2);
        // The account row is read by its id to check the stored mailcount.
        Cursor row = app.getContentResolver().query(ContentUris.withAppendedId(PortDatabase.AccountColumns.contentUri,
                AccountManager.getDefaultAccount(app).getId()), null, null, null, null);
        row.moveToFirst();
        assertEquals(3, row.getInt(row.getColumnIndex("mailcount"))); // urgent ones count as new
        row.close();
        assertEquals(2, ((LayerDrawable) voicemail.getDrawable()).getNumberOfLayers());

        // Tapping voicemail places a call, which leaves a pending call, and the badge drops back
        // to one layer.
        main.findViewById(R.id.activity_main_fragment_dial_vm_ll).performClick();
        SignedIn.await(() -> ((LayerDrawable) voicemail.getDrawable()).getNumberOfLayers() == 1);
        assertEquals(1, ((LayerDrawable) voicemail.getDrawable()).getNumberOfLayers());
        assertNotNull(CallManager.getInstance().getPendingCall());
    }

    /**
     * Moves the main looper's clock forward by ms and runs every task that falls due.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void keysTypeDigitsDeleteClearsAndSelectOpensThePicker() {
        PortActivityMain main = Robolectric.buildActivity(PortActivityMain.class).setup().get();
        main.findViewById(R.id.activity_main_fragment_dial_1).performClick();
        // A long press on 0 types a plus, so the field reads 1+.
        main.findViewById(R.id.activity_main_fragment_dial_0).performLongClick();
        EditText number = main.findViewById(R.id.dialpad_phonenumber);
        assertEquals("1+", number.getText().toString());
        // A long press on delete clears the whole field, not one digit.
        main.findViewById(R.id.dialpad_deletenumber).performLongClick();
        assertEquals("", number.getText().toString());
        shadowOf(app).checkActivities(true); // the contact picker must be declared
        main.findViewById(R.id.dialpad_selectnumber).performClick();
        assertEquals(PortActivityPhoneNumberSelect.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
