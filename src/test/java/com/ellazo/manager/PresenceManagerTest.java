/*
 * Drives the presence manager singleton against a PBX server started inside the test, with one
 * stored account for extension 101. The manager is registered, and then the first subscribe must
 * deliver an agent status to the listener. The second subscribe must put presence for 102 into the
 * shared contact helper. A call status set on the server afterwards must then reach that same
 * helper entry as ringing.
 */
package com.ellazo.manager;

import static app.contacts.PbxTestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ellazo.PortApplication;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.contacts.PbxTestServer;
import contacts.ContactHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import pbxstub.PbxServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = PortApplication.class)
public class PresenceManagerTest {

    @Test
    public void statusesReachContactHelperAndQueueAgentListener() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PbxServer server = PbxTestServer.start();
        PbxTestServer.addAccount(context, "101", "secret101");
        PresenceManager presence = PresenceManager.getInstance();
        presence.register(context);
        // The latch lets the test block until the listener has fired once, instead of polling for
        // it.
        CountDownLatch agent = new CountDownLatch(1);
        presence.setAgentListener(() -> {
            agent.countDown();
            return true;
        });
        // not yet signed in: opens the socket, signs in and subscribes the own extension
        presence.subscribe("102@127.0.0.1", null);
        // Ten seconds bounds the wait; a false return fails the test instead of hanging it.
        assertTrue(agent.await(10, TimeUnit.SECONDS));
        assertEquals("NOT_READY", presence.getAgentStatus("8002").getStatus());

        // This second subscribe runs while already signed in, so it does not take the sign-in path
        // described above.
        presence.subscribe("102@127.0.0.1", null);
        ContactHelper contacts = ContactHelper.getInstance();
        // The helper entry is polled until it exists, because presence arrives asynchronously over
        // the socket.
        assertTrue(await(() -> contacts.getPresenceStatus("102@127.0.0.1") != null));
        server.setCallStatus("102", "ringing");
        assertTrue(await(() -> "ringing".equals(contacts.getPresenceStatus("102@127.0.0.1").getStatus())));
        // Tears down the singleton so later tests do not inherit this test's session.
        PresenceManager.destroy();
    }
}
