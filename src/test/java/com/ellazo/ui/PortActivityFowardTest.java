/*
 * Drives the call-forwarding screen after SignedIn.account has prepared the app, then checks both
 * the stored default account and the result PortSipStandIn gives for a raised incoming call. After
 * each change the default account is loaded again, so the Account object read earlier is not
 * relied on to update.
 */
package com.ellazo.ui;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;
import com.portsip.PortSipStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ng.stn.app.enterprise.R;

/** Call forwarding: mode, target and no-answer time go to the account and the SIP engine. */
@RunWith(RobolectricTestRunner.class)
public class PortActivityFowardTest {

    @Test
    public void forwardAllSendsCallsAwayAndNoAnswerTimeHasAMinimum() {
        Application app = RuntimeEnvironment.getApplication();
        SignedIn.account(app);
        PortActivityFoward forward = Robolectric.buildActivity(PortActivityFoward.class).setup().get();
        EditText target = forward.findViewById(R.id.fragment_setting_account_forward_editor);
        target.setText("103");
        // The focus-lost callback is fired by hand, so the screen's listener handles the typed
        // target as it would when the user leaves the field.
        target.getOnFocusChangeListener().onFocusChange(target, false);
        RadioGroup modes = forward.findViewById(R.id.fragment_account_foward);
        modes.check(R.id.fragment_account_foward_all);

        Account account = AccountManager.getDefaultAccount(app);
        // Choosing forward-all is stored as mode 3, and with it a raised incoming call returns 0,
        // unlike the positive result below.
        assertEquals(3, account.getForwardMode());
        assertEquals("103", account.getForwardTo());
        assertEquals(0, PortSipStandIn.raiseIncomingCall("sip:102@127.0.0.1", "Bob", false));

        modes.check(R.id.fragment_account_foward_noanswer);
        EditText seconds = forward.findViewById(R.id.fragment_setting_account_redirect_editor);
        seconds.setText("3");
        // Typing 3 seconds stores 5, so a no-answer time under that floor is raised to it.
        seconds.getOnFocusChangeListener().onFocusChange(seconds, false);
        account = AccountManager.getDefaultAccount(app);
        assertEquals(2, account.getForwardMode());
        assertEquals(5, account.getForwardTime());
        // no-answer forwarding is left to the app, so the engine lets the call ring
        assertEquals(true, PortSipStandIn.raiseIncomingCall("sip:102@127.0.0.1", "Bob", false) > 0);
    }
}
