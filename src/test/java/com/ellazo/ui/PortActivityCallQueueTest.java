/*
 * Opens the call-queue panel for a signed-in account on a local PBX, waits for two queues and
 * selects the first. It clicks the login toggle and waits for HTTP traffic to finish. It then
 * feeds an agent status event for queue 8001 straight into the presence manager, and expects login
 * to become checked and ready to become enabled but still unchecked.
 */
package com.ellazo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.ToggleButton;

import com.ellazo.manager.PresenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.contacts.HttpClient;
import ng.stn.app.enterprise.R;
import pbxstub.PbxServer;

/** The call-queue agent panel: queues from the PBX, log in, and the toggles following agent events. */
@RunWith(RobolectricTestRunner.class)
public class PortActivityCallQueueTest {

    @Test
    public void queuesAreListedAndTogglesFollowTheAgentStatus() throws Exception {
        PbxServer pbx = SignedIn.pbx();
        SignedIn.account(RuntimeEnvironment.getApplication());
        PortActivityCallQueue panel = Robolectric.buildActivity(PortActivityCallQueue.class).setup().get();
        ListView list = panel.findViewById(R.id.lv_calllqueues);
        // The queues load asynchronously, so the count is polled.
        SignedIn.await(() -> list.getAdapter().getCount() == 2);
        assertEquals("Support", panel.queues.get(0).getName());

        list.performItemClick(null, 0, 0);
        ToggleButton login = panel.findViewById(R.id.tg_loginqueue);
        ToggleButton ready = panel.findViewById(R.id.tg_setready);
        assertFalse(login.isChecked());
        // Before login the ready toggle cannot be used.
        assertFalse(ready.isEnabled());
        login.performClick();
        // Waits until no HTTP calls are in flight, so the login request has finished before the
        // status event is delivered.
        SignedIn.await(() -> HttpClient.getInstance().getOkHttpClient().dispatcher().runningCallsCount() == 0);

        // the PBX reports the agent's new status in the queue 8001 over presence
        PresenceManager.getInstance().onMessage("{\"event_type\":\"extension_agent_status\",\"extension\":\"101@127.0.0.1\","
                + "\"agent_status\":[{\"queue_number\":\"8001\",\"status\":\"NOT_READY\"}]}");
        // The toggle updates from the event asynchronously, so it is polled.
        SignedIn.await(() -> login.isChecked());
        assertTrue(ready.isEnabled());
        assertFalse(ready.isChecked());
    }
}
