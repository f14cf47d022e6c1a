package com.ellazo.ui;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.ellazo.database.EllazoProvider;
import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;
import com.ellazo.manager.PortSipService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.contacts.PbxApi;
import app.contacts.PbxTestServer;
import app.contacts.TokenManager;
import keystore.AndroidKeyStoreStandIn;
import pbxstub.PbxServer;

/** The settings tests' start: extension 101 of the PBX stand-in's seed signed in through the SIP stand-in. */
final class SignedIn {
    static Account account(Application app) {
        AndroidKeyStoreStandIn.install();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.POST_NOTIFICATIONS);
        Robolectric.setupContentProvider(EllazoProvider.class, "ng.stn.app.enterprise.data");
        Account account = new Account();
        account.setUserName("101");
        account.setPassword("secret101");
        account.setDomain("127.0.0.1");
        account.setDefault(true);
        AccountManager.addAccount(app, account);
        Robolectric.buildService(PortSipService.class).create()
                .withIntent(new Intent("ng.stn.app.enterprise.action.REGIEST")).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return AccountManager.getDefaultAccount(app);
    }

    /** The PBX stand-in shared by the test run as the account's server; a session of an earlier test is dropped. */
    static PbxServer pbx() throws Exception {
        PbxApi.resetSessions(RuntimeEnvironment.getApplication());
        TokenManager.getInstance(RuntimeEnvironment.getApplication());
        return PbxTestServer.start();
    }

    /** Lets the main looper run until done (answers of the stand-ins come from other threads), 10 s at most. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
