/*
 * Exercises the login screen under Robolectric: form checks, the progress dialog, registration
 * through PortSipService, remembered accounts, QR-code setup and the permission gate. Robolectric
 * only records the services that screens start, so startService() hands each recorded intent to
 * the single service built in setUp, and idling the main looper delivers the engine's events. The
 * tests read the login state from AccountManager: 2 while the progress dialog shows, 1 once
 * registered, and 0 after a refusal or a cancel. Each opened controller is kept, so tearDown can
 * destroy them before the service gets UNREGIEST and is destroyed.
 */
package com.ellazo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;
import com.ellazo.manager.PortSipService;
import com.portsip.PortSipStandIn;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.contacts.PbxTestServer;
import contacts.AccountStore;
import ng.stn.app.enterprise.R;

@RunWith(RobolectricTestRunner.class)
public class PortActivityLoginTest {
    Application app;
    /**
     * The one service instance that receives every replayed intent;
     * comingBackAfterTheIdleStopRegistersAgain swaps it for a new one.
     */
    ServiceController<PortSipService> service;
    /**
     * Every controller made through open() or added by hand, destroyed in tearDown so that no
     * screen outlives its test.
     */
    final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted up front so logins take the normal path; missingPermissionsOpenTheGate denies
        // CAMERA to reach the permission screen.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.POST_NOTIFICATIONS);
        // signed out, whatever an earlier test left
        service = Robolectric.buildService(PortSipService.class).create();
        service.get().onStartCommand(new Intent("ng.stn.app.enterprise.action.UNREGIEST"), 0, 0);
    }

    @After
    public void tearDown() {
        // Puts PortSipStandIn's server status back to 200 before the next test.
        PortSipStandIn.setServerStatus(200);
        for (ActivityController<?> controller : opened) {
            controller.destroy();
        }
        // Signs out with the same UNREGIEST intent that setUp uses, and only then destroys the
        // service.
        service.get().onStartCommand(new Intent("ng.stn.app.enterprise.action.UNREGIEST"), 0, 9);
        service.destroy();
    }

    /**
     * setup() runs the activity through create, start and resume, and the controller is recorded
     * for tearDown.
     */
    PortActivityLogin open() {
        ActivityController<PortActivityLogin> controller = Robolectric.buildActivity(PortActivityLogin.class).setup();
        opened.add(controller);
        return controller.get();
    }

    /**
     * Fills the three form fields as given; an empty string leaves a field blank, which
     * emptyFieldShowsTips uses for the domain.
     */
    static void type(Activity login, String user, String password, String domain) {
        ((EditText) login.findViewById(R.id.activity_login_username)).setText(user);
        ((EditText) login.findViewById(R.id.activity_login_pwd)).setText(password);
        ((EditText) login.findViewById(R.id.activity_login_domain)).setText(domain);
    }

    /** Android runs the service with the intents the screens started; the SIP events come on idle. */
    void startService() {
        Intent intent;
        // getNextStartedService removes each intent it returns, so the loop handles each started
        // intent once and stops when the queue is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service.get().onStartCommand(intent, 0, 1);
        }
    }

    /**
     * The order matters: the intents are handled first, so that the events they post are queued
     * when the looper is idled.
     */
    void runService() {
        startService();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String next(Activity activity) {
        // Takes the next started activity off the queue and returns its class name, or null if
        // nothing was started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void logInShowsProgressThenOpensMain() {
        PortActivityLogin login = open();
        type(login, "101", "secret101", "127.0.0.1");
        login.findViewById(R.id.activity_login_login).performClick();
        // peek leaves the REGIEST intent queued, so startService still hands it to the service.
        assertEquals("ng.stn.app.enterprise.action.REGIEST", shadowOf(app).peekNextStartedService().getAction());
        startService();
        // With the intent handled but the looper not idled, registration is still pending: state 2
        // with the progress dialog showing.
        assertEquals(2, AccountManager.getInstance().getLoginState());
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals(app.getString(R.string.login_login_tips), shadowOf(progress).getMessage().toString());

        // Idling delivers the registration result, which moves the state to 1 and opens
        // PortActivityMain.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, AccountManager.getInstance().getLoginState());
        assertEquals(PortActivityMain.class.getName(), next(login));
        assertTrue(login.isFinishing());
    }

    @Test
    public void comingBackAfterTheIdleStopRegistersAgain() {
        PortActivityLogin login = open();
        type(login, "101", "secret101", "127.0.0.1");
        login.findViewById(R.id.activity_login_login).performClick();
        runService();
        ActivityController<PortActivityMain> main = Robolectric.buildActivity(PortActivityMain.class).setup();
        opened.add(main);
        // to the background: 2.5 s later the app stops the service and leaves state 2
        foreground(false);
        // Main goes to the background while foreground(false) reports the process as
        // IMPORTANCE_SERVICE.
        main.pause().stop();
        // Moving the clock 2.5 s runs the delayed stop, which Robolectric records as a stopped
        // service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(PortSipService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // A recorded stop does not destroy anything, so the test destroys the service and builds a
        // fresh one itself; the state stays 2.
        service.destroy();
        service = Robolectric.buildService(PortSipService.class).create();
        assertEquals(2, AccountManager.getInstance().getLoginState());

        // Back in the foreground, a new login screen with nothing typed starts whatever it needs,
        // and runService brings the state to 1 and opens main.
        foreground(true);
        PortActivityLogin again = open();
        runService();
        assertEquals(1, AccountManager.getInstance().getLoginState());
        assertEquals(PortActivityMain.class.getName(), next(again));
    }

    void foreground(boolean shown) {
        // One process entry for the app's own package, with pid 1, whose importance depends on
        // shown; setProcesses replaces the list that the activity manager reports.
        ActivityManager.RunningAppProcessInfo own = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, new String[]{app.getPackageName()});
        own.importance = shown ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(own));
    }

    @Test
    public void emptyFieldShowsTips() {
        PortActivityLogin login = open();
        type(login, "101", "secret101", "");
        login.findViewById(R.id.activity_login_login).performClick();
        TextView tips = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_tips);
        assertEquals(app.getString(R.string.login_input_tips), tips.getText().toString());
        // No service was started, so the empty domain is caught before any registration begins.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void rejectedPasswordShowsErrorAndForm() throws Exception {
        // the PBX holding extension 101 refuses its REGISTER with a wrong password
        PbxTestServer.start();
        PortActivityLogin login = open();
        type(login, "101", "wrong", "127.0.0.1");
        login.findViewById(R.id.activity_login_login).performClick();
        runService();
        // The refusal leaves state 0, a toast that mentions 403, a visible form and no next
        // activity.
        assertEquals(0, AccountManager.getInstance().getLoginState());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("403"));
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_input_dlg).getVisibility());
        assertNull(next(login));
        // no login is in progress any more, so back leaves
        login.onBackPressed();
        assertTrue(login.isFinishing());
    }

    @Test
    public void rememberedAccountsPickAndDelete() {
        // Two accounts that are not the default, both on domain 127.0.0.1.
        addAccount("101", "secret101", false);
        addAccount("102", "secret102", false);
        PortActivityLogin login = open();
        // Idling lets the suggestion adapter load the saved accounts before its count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, login.suggestionAdapter.getCount());
        // the drop-down shows while the user name field has the focus
        shadowOf(login).setCurrentFocus(login.findViewById(R.id.activity_login_username));
        // Builds row 1 by hand with a FrameLayout parent; the user name is read from the delete
        // button's Account tag, so the test does not rely on the adapter's order.
        View row = login.suggestionAdapter.getView(1, null, new FrameLayout(login));
        String picked = ((Account) row.findViewById(R.id.activity_login_item_user_del).getTag()).getUserName();
        // saved without a display name: the row shows the user name
        assertEquals(picked, ((TextView) row.findViewById(R.id.activity_login_item_user_name)).getText().toString());
        // Tapping the row copies that user name into the user name field.
        row.findViewById(R.id.activity_login_item_user).performClick();
        assertEquals(picked, ((EditText) login.findViewById(R.id.activity_login_username)).getText().toString());

        // The delete button removes the account, so findAccount on the same user and domain
        // returns null.
        row.findViewById(R.id.activity_login_item_user_del).performClick();
        assertNull(AccountManager.findAccount(app, picked, "127.0.0.1"));
    }

    @Test
    public void rememberedPasswordIsFilledAndAutoLogsIn() {
        PortActivityLogin login = open();
        type(login, "101", "secret101", "127.0.0.1");
        ((CheckBox) login.findViewById(R.id.activity_login_rememberme)).setChecked(true);
        // Logging in with remember me checked saves isRememberPassword on the default account once
        // the service has run.
        login.findViewById(R.id.activity_login_login).performClick();
        runService();
        assertTrue(AccountManager.getDefaultAccount(app).isRememberPassword());
        // Signs out through the service directly, so the next login screen starts signed out but
        // still has the saved account.
        service.get().onStartCommand(new Intent("ng.stn.app.enterprise.action.UNREGIEST"), 0, 2);

        // The new screen shows the box checked and logs in without a click: runService alone ends
        // on PortActivityMain.
        PortActivityLogin again = open();
        assertTrue(((CheckBox) again.findViewById(R.id.activity_login_rememberme)).isChecked());
        runService();
        assertEquals(PortActivityMain.class.getName(), next(again));
    }

    @Test
    public void backCancelsLogin() {
        PortActivityLogin login = open();
        type(login, "101", "secret101", "127.0.0.1");
        login.findViewById(R.id.activity_login_login).performClick();
        // Back is pressed after the service has handled REGIEST but before idling delivers the
        // result.
        startService();
        login.onBackPressed();
        runService();
        // The cancel leaves state 0 with no next activity, and this first back keeps the screen
        // open, unlike the back after a refusal.
        assertEquals(0, AccountManager.getInstance().getLoginState());
        assertNull(next(login));
        assertFalse(login.isFinishing());
    }

    @Test
    public void qrCodeV1FillsAccountAndLogsIn() {
        PortActivityLogin login = open();
        login.findViewById(R.id.activity_login_qrscanner).performClick();
        // The scanner button starts ActivityQRScanner; receiveResult returns RESULT_OK with a
        // version 1 payload that carries the account fields inline.
        Intent scan = shadowOf(login).getNextStartedActivity();
        assertEquals(ActivityQRScanner.class.getName(), scan.getComponent().getClassName());
        shadowOf(login).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT",
                "{\"version\":1,\"ExtensionNumber\":\"102\",\"Password\":\"secret102\",\"Domain\":\"127.0.0.1\"}"));
        assertEquals("102", ((EditText) login.findViewById(R.id.activity_login_username)).getText().toString());
        // No login click is needed: after the scan, runService alone reaches PortActivityMain.
        runService();
        assertEquals(PortActivityMain.class.getName(), next(login));
    }

    @Test
    public void qrCodeV2DownloadsConfig() throws Exception {
        // The JDK HttpServer binds port 0, so the system picks a free port, which is read back
        // through getAddress().getPort().
        HttpServer config = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        config.createContext("/config", exchange -> {
            byte[] body = "{\"root\":{\"Account\":{\"ExtensionNumber\":\"101\",\"Password\":\"secret101\",\"Domain\":\"127.0.0.1\",\"Transports\":{\"PreferTransport\":\"TCP\"}}}}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        config.start();
        PortActivityLogin login = open();
        login.findViewById(R.id.activity_login_qrscanner).performClick();
        // A version 2 payload holds only the URL, and the account is fetched from it.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra(
                "SCAN_RESULT", "{\"version\":2,\"url\":\"http://127.0.0.1:" + config.getAddress().getPort() + "/config\"}"));
        EditText user = login.findViewById(R.id.activity_login_username);
        // The download finishes off the main thread, so the test polls up to 50 rounds of a 100 ms
        // sleep plus an idle, about 5 s, and stops once the user name is filled.
        for (int i = 0; i < 50 && user.getText().length() == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The server stops before the assertion, so a failing check does not leave it running.
        config.stop(0);
        assertEquals("101", user.getText().toString());
        // the config's transport reaches the SIP engine (2 = TCP)
        runService();
        assertEquals(2, AccountStore.getSipSdk().settings.get("setTransport"));
    }

    @Test
    public void missingPermissionsOpenTheGate() {
        // With CAMERA denied and a default account saved, opening the screen leads to the
        // permission gate instead of the form.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        addAccount("101", "secret101", true);
        PortActivityLogin login = open();
        // The form stays invisible while the gate is open.
        assertEquals(View.INVISIBLE, login.findViewById(R.id.login_input_dlg).getVisibility());
        Intent gate = shadowOf(login).getNextStartedActivity();
        assertEquals(PortActivityPermission.class.getName(), gate.getComponent().getClassName());
        // The permission activity is built from the exact intent the login screen started, and it
        // shows a dialog on setup.
        ActivityController<PortActivityPermission> controller = Robolectric.buildActivity(PortActivityPermission.class, gate).setup();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // force-quit mode also waits for the overlay permission
        controller.pause().resume();
        // Granting CAMERA alone is not enough: resuming still leaves the gate open.
        assertFalse(controller.get().isFinishing());
        ShadowSettings.setCanDrawOverlays(true);
        controller.pause().resume();
        // Once overlays are allowed, the gate finishes on the next resume with result code 0.
        assertTrue(controller.get().isFinishing());
        assertEquals(0, shadowOf(controller.get()).getResultCode());
        // granted: the status check runs again and logs the default account in
        shadowOf(login).receiveResult(gate, 0, null);
        // The returned result makes the login screen start REGIEST for the default account.
        assertEquals("ng.stn.app.enterprise.action.REGIEST", shadowOf(app).getNextStartedService().getAction());
    }

    void addAccount(String user, String password, boolean isDefault) {
        Account account = new Account();
        account.setUserName(user);
        account.setPassword(password);
        account.setDomain("127.0.0.1");
        account.setDefault(isDefault);
        AccountManager.addAccount(app, account);
    }
}
