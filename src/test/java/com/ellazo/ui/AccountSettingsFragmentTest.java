/*
 * Signs an account in, opens the main screen and switches to the settings tab before each test,
 * then drives the controls with real clicks. One test checks that do-not-disturb is stored on the
 * default account and that the voicemail number is stored when its field loses focus. Another
 * checks that sign out starts the login screen and an unregister service command, which must bring
 * the login state to 0. The last checks that two rows open the PBX settings and call rules
 * screens.
 */
package com.ellazo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.ellazo.manager.AccountManager;
import com.ellazo.manager.PortSipService;
import com.portsip.PortSipStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ng.stn.app.enterprise.R;

/** The settings tab: do-not-disturb, voicemail number, sign out, and the rows opening the other settings. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsFragmentTest {
    Application app;
    PortActivityMain main;

    @Before
    public void openSettingsTab() {
        app = RuntimeEnvironment.getApplication();
        // The account must exist before the activity is built, because setup runs the screen's
        // creation against whatever account is stored then.
        SignedIn.account(app);
        main = Robolectric.buildActivity(PortActivityMain.class).setup().get();
        main.findViewById(R.id.activity_main_tab_settings).performClick();
    }

    @Test
    public void doNotDisturbTurnsCallsAwayAndVoicemailIsKept() {
        main.findViewById(R.id.fragment_account_nodistrub_switch).performClick();
        assertTrue(AccountManager.getDefaultAccount(app).isDoNotDisturbEnabled());
        // Elsewhere raiseIncomingCall returns the new session id, so 0 here means no session was
        // made for the call.
        assertEquals(0, PortSipStandIn.raiseIncomingCall("sip:102@127.0.0.1", "Bob", false));
        // A second click turns do-not-disturb off again, so the voicemail part runs with calls
        // allowed.
        main.findViewById(R.id.fragment_account_nodistrub_switch).performClick();

        EditText voicemail = main.findViewById(R.id.activity_main_fragment_setting_account_voicemail);
        voicemail.setText("*98");
        // The number is saved on focus loss, so the listener is called directly with hasFocus
        // false; setText alone is not what stores it.
        voicemail.getOnFocusChangeListener().onFocusChange(voicemail, false);
        assertEquals("*98", AccountManager.getDefaultAccount(app).getVoicemail());
    }

    @Test
    public void signOutUnregistersAndOpensLogin() {
        main.findViewById(R.id.activity_main_fragment_setting_account_unregister).performClick();
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(PortActivityLogin.class.getName(), login.getComponent().getClassName());
        assertEquals("ng.stn.app.enterprise.action.UNREGIEST", login.getAction());
        // no signed-out main screen stays under the login
        assertTrue(main.isFinishing());
        // Sign out hands the unregister to the service by starting it, so the captured intent is
        // run through a real service instance.
        Intent unregister = shadowOf(app).getNextStartedService();
        Robolectric.buildService(PortSipService.class, unregister).create().startCommand(0, 2);
        // Draining the main looper lets work posted by the service finish before the login state
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        // 0 is the login state expected once the unregister command has run.
        assertEquals(0, AccountManager.getInstance().getLoginState());
    }

    @Test
    public void rowsOpenTheOtherSettings() {
        main.findViewById(R.id.setting_open_pbx).performClick();
        // getNextStartedActivity consumes each started intent, so the next assertion sees only the
        // call rules screen.
        assertEquals(PortActivityPbxSettingTotal.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.activity_main_fragment_setting_account_callrule_rl).performClick();
        assertEquals(PortActivityCallRules.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
