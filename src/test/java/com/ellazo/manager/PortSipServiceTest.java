/*
 * Exercises PortSipService and CallManager through PortSipStandIn. It covers registration and
 * refusal, outgoing and incoming calls, the in-call screen's controls, transfer, dial rules,
 * forwarding, Telecom connections, messages, push tokens, park notices, the background stop and
 * boot auto-login. setUp adds a default account 101, has the engine answer registration with 200
 * and registers through the service, so every test starts online. Helpers wrap the repeated steps:
 * action builds the app's intent actions, idle advances the main looper, call places a call and
 * lets it connect, and ring raises an incoming call. tearDown destroys the service, releases
 * CallManager and waits in settlePbx for background PBX work before the next test.
 */
package com.ellazo.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.HandlerThread;
import android.os.Looper;
import android.telecom.Connection;
import android.telecom.TelecomManager;
import android.view.ViewGroup;

import com.ellazo.BootBroadcastReceiver;
import com.ellazo.PortApplication;
import com.ellazo.database.ContactDao;
import com.ellazo.database.PortDatabase;
import com.ellazo.ui.PortActivityAlterDialog;
import com.ellazo.ui.PortIncallActivity;
import com.ellazo.ui.PortParkActivity;
import com.ellazo.ui.PortActivityTransferNumberSelect;
import com.portsip.PortSipEnumDefine.AudioDevice;
import com.portsip.PortSipStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelecomManager;

import okhttp3.Dispatcher;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import app.contacts.HttpClient;
import app.contacts.PbxTestServer;
import contacts.AppPreferences;
import exceptions.CallException;
import ng.stn.app.enterprise.R;

/** Calls, messages and presence through PortSipService and the SDK stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PortSipServiceTest {
    Application app;
    Account account;
    ServiceController<PortSipService> service;
    /**
     * A shared instance across tests; tearDown releases it, so calls left by one test do not count
     * in the next.
     */
    CallManager calls = CallManager.getInstance();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Audio and camera permissions are granted before any call, so the audio and video call
        // paths run without depending on a permission request.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.CAMERA);
        keystore.AndroidKeyStoreStandIn.install();
        account = new Account();
        account.setUserName("101");
        account.setPassword("secret101");
        account.setDomain("pbx.test");
        account.setDefault(true);
        AccountManager.addAccount(app, account);
        // The engine answers registration with 200 here. refusedRegistrationIsOffline switches it
        // to 403 before registering again.
        PortSipStandIn.setServerStatus(200);
        // Every media player reports a 1000 ms duration, so any sound the app plays can be
        // prepared without a real media file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Registration runs as start id 1; later start commands in the tests use 2 and 3.
        service = Robolectric.buildService(PortSipService.class, action("REGIEST")).create().startCommand(0, 1);
        // Runs what the registration posted to the main looper, so tests begin with login state 1.
        idle(0);
    }

    @After
    public void tearDown() throws Exception {
        service.destroy();
        calls.release();
        settlePbx();
    }

    /**
     * Lets the PBX requests that registration set going (to a host that doesn't exist here) fail
     * while the app is still up: their listeners run on the HTTP client's one worker thread, which
     * a listener failing after the test's app is gone would end for every later test.
     */
    public static void settlePbx() throws Exception {
        // Waits up to 5 s for each thread whose stack trace text contains startPbx, one thread at
        // a time.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (Arrays.toString(thread.getValue()).contains("startPbx")) {
                thread.getKey().join(5000);
            }
        }
        Dispatcher http = HttpClient.getInstance().getOkHttpClient().dispatcher();
        // Then waits until the shared OkHttp client has no running or queued calls left.
        PbxTestServer.await(() -> http.runningCallsCount() + http.queuedCallsCount() == 0);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Finally runs whatever is pending on handler threads named zauc, so that work also
            // ends while the app is still up.
            if (thread instanceof HandlerThread && "zauc".equals(thread.getName())) {
                shadowOf(((HandlerThread) thread).getLooper()).idle();
            }
        }
    }

    static Intent action(String name) {
        // All service commands share this prefix. For example, action("REJECT") gives
        // ng.stn.app.enterprise.action.REJECT.
        return new Intent("ng.stn.app.enterprise.action." + name);
    }

    static void idle(long ms) {
        // Advances the main looper's clock by ms and runs everything due in that window; idle(0)
        // runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    ChatSession chat(String number) {
        // Finds or creates the chat session for the number on the test account's domain; each
        // placed call is tied to that session.
        return ContactDao.obtainSessionByUri(app, account.getId(), number, account.getDomain());
    }

    CallSession call(String number, int type) throws CallException {
        // Places the call through CallManager2 for the test account. The 1100 ms that follow give
        // it time to reach INCALL, as outgoingAudioAndVideoCalls checks.
        CallSession call = calls.createCall(app, CallManager2.getInstance(), account.getId(), chat(number), number, type);
        idle(1100);
        return call;
    }

    long ring(String caller) {
        // Returns the engine's session id for the incoming call.
        // forwardAllSendsCallsAwayInTheEngine expects 0 when the engine forwards the call itself.
        long id = PortSipStandIn.raiseIncomingCall("sip:" + caller + "@pbx.test", caller, true);
        idle(0);
        return id;
    }

    @Test
    public void registersAndUnregisters() {
        assertEquals(1, AccountManager.getInstance().getLoginState());
        // The unregister command takes effect inside the start command, without idling the looper.
        service.withIntent(action("UNREGIEST")).startCommand(0, 2);
        assertEquals(0, AccountManager.getInstance().getLoginState());
    }

    @Test
    public void refusedRegistrationIsOffline() {
        PortSipStandIn.setServerStatus(403);
        service.withIntent(action("REGIEST")).startCommand(0, 2);
        idle(0);
        assertEquals(0, AccountManager.getInstance().getLoginState());
        // The error is kept as status code and reason, so a 403 reads back as "403 Forbidden".
        assertEquals("403 Forbidden", AccountManager.getInstance().getLoginError());
    }

    @Test
    public void outgoingAudioAndVideoCalls() throws Exception {
        CallSession audio = call("1002", CallSession.CALL_TYPE_AUDIO);
        assertEquals(CallSession.CallState.INCALL, audio.getState());
        assertFalse(audio.isVideo());
        CallSession video = call("1003", CallSession.CALL_TYPE_VIDEO);
        assertTrue(video.isVideo());
        assertEquals(2, calls.getCallCount());
    }

    @Test
    public void twoCallsAtMost() throws Exception {
        call("1002", CallSession.CALL_TYPE_AUDIO);
        call("1003", CallSession.CALL_TYPE_AUDIO);
        try {
            call("1004", CallSession.CALL_TYPE_AUDIO);
            // Reaching this line means a third outgoing call was accepted while two were up.
            fail();
        } catch (CallException expected) {
        }
        // An incoming call in the same state is not offered either: the count stays 2 and there is
        // no incoming call.
        ring("1005");
        assertEquals(2, calls.getCallCount());
        assertNull(calls.getIncomingCall());
    }

    @Test
    public void incomingCallRingsAndIsAnsweredFromTheNotification() throws Exception {
        long id = ring("1002");
        CallSession call = calls.getIncomingCall();
        assertEquals(id, call.getSessionId());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The ringing call's notification is posted under id 492375; its full-screen intent is
        // what a locked phone opens.
        Notification ringing = shadowOf(nm).getNotification(492375);
        // what its body opens (a locked phone shows it at once) leaves the call ringing
        Intent body = shadowOf(ringing.fullScreenIntent).getSavedIntent();
        // Launches whichever activity the full-screen intent names, then checks that showing it
        // does not answer the call.
        Robolectric.buildActivity(Class.forName(body.getComponent().getClassName()).asSubclass(Activity.class), body).setup();
        idle(200);
        assertEquals(CallSession.CallState.INCOMING, call.getState());
        // ACCEPT carries the call id narrowed to int in CALLID, with video requested.
        Intent accept = action("ACCEPT").setClass(app, PortIncallActivity.class)
                .putExtra("CALL_TYPE", "NORMAL").putExtra("CALLID", (int) id).putExtra("video", true);
        ActivityController<PortIncallActivity> screen = Robolectric.buildActivity(PortIncallActivity.class, accept).setup();
        idle(0);
        assertEquals(CallSession.CallState.INCALL, call.getState());
        // the screen stays for the answered call when it comes back to the front
        screen.pause().resume();
        // Pausing and resuming the screen must not finish it while the answered call is up.
        assertFalse(screen.get().isFinishing());
    }

    @Test
    public void answeringASecondCallHoldsTheFirst() throws Exception {
        CallSession first = call("1002", CallSession.CALL_TYPE_AUDIO);
        ring("1003");
        // Answering the second call puts the first on hold and makes the new one the foreground
        // call.
        calls.getIncomingCall().answer(app, null, false);
        idle(0);
        assertTrue(first.isHeld());
        assertEquals(CallSession.CallState.INCALL, calls.getForegroundCall().getState());
    }

    @Test
    public void incomingCallIsRejected() {
        long id = ring("1002");
        // Rejection goes through the service with the same CALL_TYPE and CALLID extras, and no
        // call is left afterwards.
        service.withIntent(action("REJECT").putExtra("CALL_TYPE", "NORMAL").putExtra("CALLID", (int) id)).startCommand(0, 2);
        assertEquals(0, calls.getCallCount());
    }

    @Test
    public void inCallScreenHoldsMutesSendsDtmfSwitchesSpeakerAndHangsUp() throws Exception {
        CallSession call = call("1002", CallSession.CALL_TYPE_AUDIO);
        // Two audio devices are reported, so the screen's device list has a second entry to pick.
        PortSipStandIn.raiseAudioDevices(AudioDevice.EARPIECE, AudioDevice.SPEAKER_PHONE);
        idle(0);
        PortIncallActivity screen = Robolectric.buildActivity(PortIncallActivity.class).setup().get();
        screen.findViewById(R.id.incall_hold).performClick();
        assertTrue(call.isHeld());
        screen.findViewById(R.id.incall_hold).performClick();
        assertFalse(call.isHeld());
        screen.findViewById(R.id.incall_mute).performClick();
        assertTrue(call.isMuted());
        ViewGroup keys = screen.findViewById(R.id.incall_dtmf);
        // The keypad child at index 11 sends DTMF code 11, the only code recorded for the call.
        keys.getChildAt(11).performClick();
        assertEquals(Arrays.asList(11), PortSipStandIn.getDtmf(call.getSessionId()));
        ViewGroup devices = screen.findViewById(R.id.incall_audio_devices);
        // Picking the entry at index 1 selects SPEAKER_PHONE, the second device in the order
        // raised above.
        devices.getChildAt(1).performClick();
        idle(0);
        assertEquals(AudioDevice.SPEAKER_PHONE, calls.getAudioDevice());
        screen.findViewById(R.id.incall_hangup).performClick();
        assertEquals(0, calls.getCallCount());
        // Hanging up from the screen ends the only call and closes the screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void inCallScreenTransfersToThePickedNumber() throws Exception {
        CallSession call = call("1002", CallSession.CALL_TYPE_AUDIO);
        PortIncallActivity screen = Robolectric.buildActivity(PortIncallActivity.class).setup().get();
        // With checkActivities on, Robolectric fails on starting an activity the manifest does not
        // declare.
        shadowOf(app).checkActivities(true); // the picker must be declared
        screen.findViewById(R.id.incall_transfer).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(PortActivityTransferNumberSelect.class.getName(), picker.intent.getComponent().getClassName());
        // Returning number 1005 from the picker transfers the call there and removes it from
        // CallManager.
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("number", "1005"));
        idle(0);
        assertEquals("1005", PortSipStandIn.getTransferTarget(call.getSessionId()));
        assertEquals(0, calls.getCallCount());
    }

    @Test
    public void remoteHangupOfARingingCallShowsTheMissedCallAlert() {
        long id = ring("1002");
        // The caller hangs up while the call is still ringing: no call is left, and the next
        // started activity is PortActivityAlterDialog.
        PortSipStandIn.raiseRemoteHangup(id);
        idle(0);
        assertEquals(0, calls.getCallCount());
        Intent alert = shadowOf(app).getNextStartedActivity();
        assertEquals(PortActivityAlterDialog.class.getName(), alert.getComponent().getClassName());
    }

    @Test
    public void dialPrefixRuleRewritesTheDialledNumber() throws Exception {
        // A rule for the account that matches numbers starting with 0, deletes that 0 and adds 99.
        // Dialling 0123 therefore reaches the engine as 99123.
        ContentValues rule = new ContentValues();
        rule.put("accountid", account.getId());
        rule.put("rulename", "zero");
        rule.put("rulematcher", "0");
        rule.put("delprefix", "0");
        rule.put("addprefix", "99");
        rule.put("rulepriority", 1);
        app.getContentResolver().insert(PortDatabase.CallRuleColumns.contentUri, rule);
        CallSession call = call("0123", CallSession.CALL_TYPE_AUDIO);
        assertEquals("99123", PortSipStandIn.getCallee(call.getSessionId()));
    }

    @Test
    public void unansweredCallIsForwarded() throws Exception {
        // Forward mode 2 with a forward time of 1, which the test expects to pass on an unanswered
        // call after about a second.
        account.setForwardMode(2);
        account.setForwardTime(1);
        account.setForwardTo("1009");
        AccountManager.updateAccount(app, account, false);
        ring("1002");
        // Waits in real time past the forward time before idling; afterwards no call remains in
        // CallManager.
        Thread.sleep(1500);
        idle(0);
        assertEquals(0, calls.getCallCount());
    }

    @Test
    public void forwardAllSendsCallsAwayInTheEngine() {
        account.setForwardMode(3);
        account.setForwardTo("1009");
        AccountManager.updateAccount(app, account, false);
        // Registering again after the mode 3 change lets the engine forward calls itself, so the
        // raised call gets session id 0.
        service.withIntent(action("REGIEST")).startCommand(0, 2);
        idle(0);
        assertEquals(0, ring("1002"));
    }

    @Test
    public void nativeDialerTakesTheOutgoingCall() throws Exception {
        // With this preference on and Telecom allowing outgoing calls, the placed call gets a
        // PortConnection that follows its state.
        AppPreferences.getInstance().putBoolean(app, "ruoewr", true);
        ShadowTelecomManager telecom = shadowOf((TelecomManager) app.getSystemService(Context.TELECOM_SERVICE));
        telecom.setIsOutgoingCallPermitted(true);
        telecom.setCallRequestMode(ShadowTelecomManager.CallRequestMode.ALLOW_ALL);
        CallSession call = call("1002", CallSession.CALL_TYPE_AUDIO);
        PortConnection connection = ConnectionManager.getInstance().findConnection(call.getSessionId());
        // A connected call's connection is STATE_ACTIVE. Holding moves it to STATE_HOLDING and
        // unholding back to active.
        assertEquals(Connection.STATE_ACTIVE, connection.getState());
        // hold and unhold on the call screen take the Telecom connection along
        PortIncallActivity screen = Robolectric.buildActivity(PortIncallActivity.class).setup().get();
        screen.findViewById(R.id.incall_hold).performClick();
        assertEquals(Connection.STATE_HOLDING, connection.getState());
        screen.findViewById(R.id.incall_hold).performClick();
        assertEquals(Connection.STATE_ACTIVE, connection.getState());
    }

    @Test
    public void incomingSipMessageIsStoredAndNotified() {
        // An incoming SIP text from 1002 is written to the message table and notified under id
        // 492374.
        PortSipStandIn.raiseIncomingMessage("sip:1002@pbx.test", "Bob", "text", "plain", "hi".getBytes());
        idle(0);
        Cursor stored = app.getContentResolver().query(PortDatabase.MessageColumns.contentUri, null, null, null, null);
        assertEquals(1, stored.getCount());
        stored.close();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(492374));
    }

    @Test
    public void pushTokenGoesWithTheRegistration() {
        service.withIntent(action("TOKEN").putExtra("token", "tok-1")).startCommand(0, 2);
        // The token is sent in the X-Push register header, as the device-uid parameter.
        assertTrue(PortSipStandIn.getRegisterHeader("X-Push").contains("device-uid=tok-1"));
    }

    @Test
    public void parkPushShowsTheParkNoticeAfterRegistration() {
        String park = "{\"call_id\":\"p1\",\"parked_uri\":\"sip:1002@pbx.test\",\"parker_uri\":\"sip:1003@pbx.test\","
                + "\"state\":\"parked\",\"call_type\":\"audio\",\"retrieve_number\":\"*51\","
                + "\"parked_display_name\":\"Bob\",\"parker_display_name\":\"Ann\"}";
        // Park content passed with a registration intent is shown as a notice keyed by call id
        // once registration completes.
        service.withIntent(action("REGIEST").putExtra("msg_content", park)).startCommand(0, 2);
        idle(0);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification("p1".hashCode() + 492376));
        Intent retrieve = new Intent(app, PortParkActivity.class).putExtra("call-id", "p1").putExtra("state", "parked")
                .putExtra("parked-identity", "sip:1002@pbx.test").putExtra("retrieve-number", "*51");
        // Pressing accept on the park screen places a call to the retrieve number, *51 here.
        Robolectric.buildActivity(PortParkActivity.class, retrieve).create().get().findViewById(
                ng.stn.app.enterprise.R.id.park_accept).performClick();
        // 1100 ms, as in call(), for the retrieve call to be placed before its callee is read.
        idle(1100);
        assertEquals("*51", PortSipStandIn.getCallee(calls.getForegroundCall().getSessionId()));
    }

    @Test
    public void idleAppInTheBackgroundStopsTheService() {
        // A plain activity drives the application's lifecycle callbacks.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        ((PortApplication) app).onActivityResumed(activity);
        ActivityManager.RunningAppProcessInfo own = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        // The app's own process is reported at IMPORTANCE_SERVICE, meaning it is no longer in
        // front when the activity stops.
        own.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(own));
        ((PortApplication) app).onActivityStopped(activity);
        // After 2.5 s in the background the login state is 2 and PortSipService has been stopped.
        idle(2500);
        assertEquals(2, AccountManager.getInstance().getLoginState());
        assertEquals(PortSipService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // back in front, the app registers again
        shadowOf(app).clearStartedServices();
        ((PortApplication) app).onActivityResumed(activity);
        // Resuming an activity starts the service again with the registration action.
        assertEquals("ng.stn.app.enterprise.action.REGIEST", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void bootStartsAutoLogin() {
        // Unregistering first means the state checked at the end comes only from the auto-login.
        service.withIntent(action("UNREGIEST")).startCommand(0, 2);
        new BootBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("ng.stn.app.enterprise.action.AUTOLOGIN", started.getAction());
        // The AUTOLOGIN intent the boot receiver started is passed to the service by hand, since
        // the shadow application only records started services.
        service.withIntent(started).startCommand(0, 3);
        idle(0);
        assertEquals(1, AccountManager.getInstance().getLoginState());
    }
}
