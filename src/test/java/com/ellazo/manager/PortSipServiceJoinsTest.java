package com.ellazo.manager;

import static app.contacts.PbxTestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.ellazo.database.ContactDao;
import com.ellazo.database.PortDatabase;
import com.ellazo.ui.PortActivityContactDetail;
import com.portsip.PortSipStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.net.URI;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.contacts.ContactSyncManager;
import app.contacts.PbxContactSync;
import app.contacts.PbxTestServer;
import contacts.Contact;
import contacts.ContactHelper;
import contacts.ContactType;
import ng.stn.app.enterprise.R;
import org.java_websocket.handshake.ServerHandshake;
import pbxstub.PbxServer;

/** What registration success and the app's start set going: the PBX side, presence, call history rows. */
@RunWith(RobolectricTestRunner.class)
public class PortSipServiceJoinsTest {
    Application app = RuntimeEnvironment.getApplication();
    ServiceController<PortSipService> service;
    Account account;

    /** Extension 103 of the PBX stand-in (api version apiVersion), sent a message while offline, signs in. */
    void signIn(String apiVersion) throws Exception {
        stopDirectorySyncs();
        PbxServer pbx = PbxTestServer.start();
        pbx.setApiVersion(apiVersion);
        pbx.addMessage("102", "103", "text/plain", "Call me");
        account = PbxTestServer.addAccount(app, "103", "secret103");
        service = Robolectric.buildService(PortSipService.class).create()
                .withIntent(new Intent("ng.stn.app.enterprise.action.REGIEST")).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Stops the directory syncs' schedule and waits for a run under way (a run that failed keeps its flag: fresh
     * syncs then), so none writes into another test's provider.
     */
    static void stopDirectorySyncs() throws Exception {
        ContactSyncManager.getInstance().cancelRefresh();
        PbxContactSync.getInstance().cancelRefresh();
        Field v16 = ContactSyncManager.class.getDeclaredField("refreshing");
        Field v12 = PbxContactSync.class.getDeclaredField("syncing");
        v16.setAccessible(true);
        v12.setAccessible(true);
        if (!await(() -> !v16.getBoolean(ContactSyncManager.getInstance()) && !v12.getBoolean(PbxContactSync.getInstance()))) {
            for (Class<?> sync : new Class<?>[]{ContactSyncManager.class, PbxContactSync.class}) {
                Field instance = sync.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            }
        }
    }

    @After
    public void tearDown() throws Exception {
        service.destroy();
        CallManager.getInstance().release();
        stopDirectorySyncs();
        PbxTestServer.start(); // back to the seed's api version for later tests
    }

    int count(Uri uri, String where, String... args) {
        Cursor cursor = app.getContentResolver().query(uri, null, where, args, "_id");
        int n = cursor.getCount();
        cursor.close();
        return n;
    }

    boolean unreadFrom(String peer) {
        ChatSession session = ContactDao.findSessionByRemoteUri(app, account.getId(), peer + "@127.0.0.1");
        return session != null && count(PortDatabase.MessageColumns.contentUri, "session_id=?", "" + session.getId()) > 0;
    }

    @Test
    public void registrationLoadsFeatureCodesDirectoryExtensionsAndOfflineMessagesV16() throws Exception {
        signIn("16.2");
        assertTrue(await(() -> ContactDao.countExtensionsByDomain(app, "127.0.0.1", "") == 3));
        assertTrue(await(() -> count(PortDatabase.PbxContactColumns.contentUri, null) == 4));
        assertTrue(await(() -> unreadFrom("102")));
        // the feature codes' voicemail access code (*97) is kept apart: the sign-in's voicemail number (999) stays
        PortSipServiceTest.settlePbx();
        assertEquals("999", AccountManager.getDefaultAccount(app).getVoicemail());
        // the server's version picks the presence path (16.2 and later: the presence socket)
        assertEquals(16, CallManager2.getInstance().versionMajor);
    }

    @Test
    public void registrationOnV12LeavesTheVoicemailNumberAndSyncsOfflineMessages() throws Exception {
        signIn("12.7");
        assertTrue(await(() -> unreadFrom("102")));
        // grouped contacts only
        assertTrue(await(() -> count(PortDatabase.PbxContactColumns.contentUri, null) == 3));
        // no feature codes on v12: the sign-in's voicemail number (none given: 999) stays
        assertEquals("999", AccountManager.getDefaultAccount(app).getVoicemail());
    }

    @Test
    public void presenceSocketOpensOnceOnline() throws Exception {
        signIn("16.2");
        assertTrue(await(() -> PresenceManager.getInstance().authenticated));
    }

    @Test
    public void callIsListedInHistoryUnderItsSession() throws Exception {
        signIn("16.2");
        // a remote party with no session: remote ids and session ids no longer coincide
        ContentValues remote = new ContentValues();
        remote.put("remote_uri", "900@127.0.0.1");
        app.getContentResolver().insert(PortDatabase.RemoteColumns.contentUri, remote);
        PortSipStandIn.raiseIncomingCall("sip:105@127.0.0.1", "105", false);
        shadowOf(Looper.getMainLooper()).idle();
        ChatSession session = ContactDao.findSessionByRemoteUri(app, account.getId(), "105@127.0.0.1");
        assertEquals(1, count(PortDatabase.HistoryColumns.contentUri, "sid=?", "" + session.getId()));
    }

    /** Lets the main looper run until done (the stand-ins answer from other threads), 10 s at most. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Below API 16.2 a friend's presence comes over SIP: the PBX's presence of 102 shows on the detail and follows. */
    @Test
    public void friendsPresenceComesOverSipBelowApi162() throws Exception {
        signIn("16.1");
        assertTrue(await(() -> CallManager2.getInstance().versionMinor == 1));
        Contact bob = new Contact("-1", "Bob");
        Contact.InstantMessage im = new Contact.InstantMessage(-1, "102", 0, null);
        im.setProtocol(-1);
        im.setCustomProtocol("ellazo_sip");
        bob.addInstantMessage(im);
        String id = "" + ContactHelper.findContactIdForRawContactLocal(app, ContactHelper.insertLocalContact(app, bob, null, true));
        CallManager2.getInstance().subscribePresence("102", "Hello me"); // what saving a friend sends
        Intent intent = new Intent(app, PortActivityContactDetail.class).putExtra("contact_id", id)
                .putExtra("contact_type", ContactType.CONTACT_TYPE_LOCAL.ordinal());
        TextView status = Robolectric.buildActivity(PortActivityContactDetail.class, intent).setup().get()
                .findViewById(R.id.activity_main_contact_fragment_detail_status);
        idleUntil(() -> "Offline".equals(status.getText().toString()));
        assertEquals("Offline", status.getText().toString());

        // 102 signs in on the PBX (its presence socket) and sets its status there
        PresenceSocket phone102 = new PresenceSocket(new URI("wss://127.0.0.1:8885"), null, null) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                send("{\"command\":\"auth\",\"extension_number\":\"102\",\"password\":\"secret102\",\"domain\":\"127.0.0.1\"}");
            }

            @Override
            public void onMessage(String message) {
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception ex) {
            }
        };
        phone102.connectBlocking();
        // its sign-in shows first, so a later note is not overtaken by the sign-in's event
        idleUntil(() -> !"Offline".equals(status.getText().toString()));
        PbxTestServer.start().setPresenceNote("102", "Away");
        idleUntil(() -> "Away".equals(status.getText().toString()));
        assertEquals("Away", status.getText().toString());
        phone102.closeBlocking();
        idleUntil(() -> "Offline".equals(status.getText().toString()));
        assertEquals("Offline", status.getText().toString());
        PbxTestServer.start().setPresenceNote("102", "busy"); // the seed's
    }
}
