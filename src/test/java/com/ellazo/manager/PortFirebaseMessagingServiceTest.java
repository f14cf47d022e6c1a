/*
 * Drives PortFirebaseMessagingService with hand-built RemoteMessage pushes and checks what each
 * push type causes. A new token or a call push starts PortSipService with a matching action, and
 * an im push stores a message row. A park-info push is forwarded to the service, and once its
 * state is terminated it posts a notice and closes the open park screen. The service is created
 * through Robolectric.setupService for each test instance, and started services are read back from
 * the application's shadow.
 */
package com.ellazo.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.ellazo.database.PortDatabase;
import com.ellazo.ui.PortParkActivity;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push: token upload, call wake-up and park notices. */
@RunWith(RobolectricTestRunner.class)
public class PortFirebaseMessagingServiceTest {
    Application app = RuntimeEnvironment.getApplication();
    PortFirebaseMessagingService fcm = Robolectric.setupService(PortFirebaseMessagingService.class);

    static RemoteMessage push(String type, String content) {
        // Builds a data-only push holding the msg_type and msg_content keys the service reads to
        // choose its handling.
        return new RemoteMessage.Builder("server@fcm.test").addData("msg_type", type).addData("msg_content", content).build();
    }

    @Test
    public void newTokenGoesToTheSipService() {
        fcm.onNewToken("tok-2");
        Intent sent = shadowOf(app).getNextStartedService();
        // The token reaches PortSipService as a TOKEN intent with the value in the token extra.
        assertEquals("ng.stn.app.enterprise.action.TOKEN", sent.getAction());
        assertEquals("tok-2", sent.getStringExtra("token"));
    }

    @Test
    public void callPushWakesTheRegistration() {
        fcm.onMessageReceived(push("call", ""));
        // A call push carries no content; it only starts the service with the registration action.
        assertEquals("ng.stn.app.enterprise.action.REGIEST", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void imPushStoresTheMessage() {
        keystore.AndroidKeyStoreStandIn.install();
        Account account = new Account();
        account.setUserName("1001");
        account.setDomain("pbx.test");
        account.setDefault(true);
        // The im push is stored against the default account, so one is added first, with the
        // keystore installed for its storage.
        AccountManager.addAccount(app, account);
        fcm.onMessageReceived(new RemoteMessage.Builder("server@fcm.test").addData("msg_type", "im")
                .addData("msg_content", "hello").addData("send_from", "1002").addData("send_to", "1001").build());
        Cursor stored = app.getContentResolver().query(PortDatabase.MessageColumns.contentUri, null, null, null, null);
        assertEquals(1, stored.getCount());
        stored.close();
    }

    @Test
    public void parkPushRegistersWithTheParkAndEndedParkIsShown() {
        // The state is a %s placeholder, so the same park can be sent first as parked and then as
        // terminated.
        String park = "{\"call_id\":\"p2\",\"parked_uri\":\"sip:1002@pbx.test\",\"parker_uri\":\"sip:1003@pbx.test\","
                + "\"state\":\"%s\",\"call_type\":\"audio\",\"retrieve_number\":\"*52\","
                + "\"parked_display_name\":\"Bob\",\"parker_display_name\":\"Ann\"}";
        fcm.onMessageReceived(push("park-info", String.format(park, "parked")));
        // The parked push's content is handed to the service unchanged, in the msg_content extra.
        assertEquals(String.format(park, "parked"), shadowOf(app).getNextStartedService().getStringExtra("msg_content"));
        // Opens the park screen for call p2, the call id the later terminated push also carries.
        PortParkActivity screen = Robolectric.buildActivity(PortParkActivity.class, new Intent(app, PortParkActivity.class)
                .putExtra("call-id", "p2").putExtra("state", "parked").putExtra("call-type", "audio")
                .putExtra("parked-identity", "sip:1002@pbx.test").putExtra("retrieve-number", "*52")).create().get();
        fcm.onMessageReceived(push("park-info", String.format(park, "terminated")));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notice's id is derived from the call id, here "p2".hashCode() plus 492376, so each
        // parked call gets its own notification.
        assertNotNull(shadowOf(nm).getNotification("p2".hashCode() + 492376));
        // the open park screen closes: *52 no longer holds the call
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }
}
