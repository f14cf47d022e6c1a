package com.ellazo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.ListView;

import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ng.stn.app.enterprise.R;

/** The presence status picker: the status chosen is kept on the account; Do Not Disturb turns DND on. */
@RunWith(RobolectricTestRunner.class)
public class PortActivityStatusTest {

    @Test
    public void pickedStatusIsKeptAndShownAgain() {
        Application app = RuntimeEnvironment.getApplication();
        contacts.ContactHelper.getInstance().clearPresences(); // presence an earlier test heard would win
        SignedIn.account(app);
        PortActivityStatus status = Robolectric.buildActivity(PortActivityStatus.class).setup().get();
        ListView list = status.findViewById(R.id.status_listview);
        assertEquals(0, list.getCheckedItemPosition());
        list.performItemClick(null, 2, 2);

        Account account = AccountManager.getDefaultAccount(app);
        assertEquals("Do Not Disturb", account.getStatus());
        assertTrue(account.isDoNotDisturbEnabled());
        status = Robolectric.buildActivity(PortActivityStatus.class).setup().get();
        assertEquals(2, ((ListView) status.findViewById(R.id.status_listview)).getCheckedItemPosition());
    }
}
