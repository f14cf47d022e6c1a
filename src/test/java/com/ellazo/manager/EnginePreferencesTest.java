package com.ellazo.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.portsip.PortSipSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import contacts.AccountStore;
import contacts.AppPreferences;

/** The preferences AdvancedSettingsFragment saves reach the SIP engine when the account registers. */
@RunWith(RobolectricTestRunner.class)
public class EnginePreferencesTest {

    @Test
    public void savedPreferencesReachTheEngineAtRegistration() {
        Application app = RuntimeEnvironment.getApplication();
        keystore.AndroidKeyStoreStandIn.install();
        Account account = new Account();
        account.setUserName("1001");
        account.setPassword("secret");
        account.setDomain("pbx.test");
        account.setDefault(true);
        AccountManager.addAccount(app, account);
        AppPreferences.getInstance().putInt(app, "tyuru", 1);
        AppPreferences.getInstance().putInt(app, "h5h4h", 1);
        AppPreferences.getInstance().putBoolean(app, "dsfhfa", true);
        AppPreferences.getInstance().putInt(app, "eurowquroqw", 3);
        ServiceController<PortSipService> service = Robolectric.buildService(PortSipService.class,
                new Intent("ng.stn.app.enterprise.action.REGIEST")).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        PortSipSdk sdk = AccountStore.getSipSdk();
        assertEquals(1, AccountManager.getInstance().getLoginState());
        assertEquals(1, sdk.settings.get("setSrtpPolicy"));
        assertEquals(1, sdk.settings.get("setDtmfMode"));
        assertEquals(true, sdk.settings.get("enableEarlyMedia"));
        assertEquals("1280x720", sdk.settings.get("setVideoResolution"));
        // unsaved ones go in at their defaults
        assertEquals(512, sdk.settings.get("setVideoBitrate"));
        service.destroy();
    }
}
