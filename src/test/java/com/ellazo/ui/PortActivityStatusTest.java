package com.ellazo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.ListView;

import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;
import com.ellazo.manager.PortSipServiceTest;
import com.portsip.PortSipStandIn;

import contacts.AppPreferences;
import contacts.ContactHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ng.stn.app.enterprise.R;
import pbxstub.PbxServer;

/**
 * The presence status picker: the status chosen is kept on the account and published (to the PBX with the presence
 * agent, else to each subscriber); Do Not Disturb turns DND on.
 */
@RunWith(RobolectricTestRunner.class)
public class PortActivityStatusTest {

    @Test
    public void pickedStatusIsKeptAndShownAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PbxServer pbx = SignedIn.pbx();
        SignedIn.account(app);
        // the sign-in's feature-code answer writes the account row it read at sign-in: let it land first
        PortSipServiceTest.settlePbx();
        PortActivityStatus status = Robolectric.buildActivity(PortActivityStatus.class).setup().get();
        ListView list = status.findViewById(R.id.status_listview);
        assertEquals(0, list.getCheckedItemPosition());
        list.performItemClick(null, 2, 2);

        Account account = AccountManager.getDefaultAccount(app);
        assertEquals("Do Not Disturb", account.getStatus());
        assertTrue(account.isDoNotDisturbEnabled());
        // the presence agent (on by default) publishes it to the PBX, whose presence of 101 brings it back
        SignedIn.await(() -> ContactHelper.getInstance().getPresenceStatus("101@127.0.0.1") != null
                && "Do Not Disturb".equals(ContactHelper.getInstance().getPresenceStatus("101@127.0.0.1").getStatus()));
        status = Robolectric.buildActivity(PortActivityStatus.class).setup().get();
        assertEquals(2, ((ListView) status.findViewById(R.id.status_listview)).getCheckedItemPosition());
        pbx.setPresenceNote("101", "available"); // the seed's, for later tests

        // agent off: the status goes to each accepted subscription, kept until it ends
        AppPreferences.getInstance().putBoolean(app, "tewqt", false);
        long watcher = PortSipStandIn.raisePresenceSubscribe("sip:102@127.0.0.1", "Bob", "Hello me");
        shadowOf(Looper.getMainLooper()).idle();
        ((ListView) status.findViewById(R.id.status_listview)).performItemClick(null, 1, 1);
        assertEquals("Away", PortSipStandIn.getPresenceStatus(watcher));
        PortSipStandIn.raisePresenceSubscribeEnd(watcher);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SessionRegistry.getSessions().isEmpty());
    }
}
