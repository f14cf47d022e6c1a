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

import com.ellazo.database.ContactDao;
import com.ellazo.database.PortDatabase;
import com.portsip.PortSipStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;

import app.contacts.ContactSyncManager;
import app.contacts.PbxContactSync;
import app.contacts.PbxTestServer;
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
}
