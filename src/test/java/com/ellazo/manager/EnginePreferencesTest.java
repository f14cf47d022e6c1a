/*
 * Checks that values saved in AppPreferences are passed to the SIP engine when PortSipService
 * handles a registration intent, and that registration depends on the active network. Each test
 * starts the service with the REGIEST action and idles the main looper so the queued registration
 * work runs. It then reads either the engine's recorded settings map from AccountStore.getSipSdk()
 * or the login state from AccountManager. The account added before each test is the default one
 * the service registers.
 */
package com.ellazo.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.portsip.PortSipSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import contacts.AccountStore;
import contacts.AppPreferences;

/**
 * The preferences AdvancedSettingsFragment and PortActivityAdvance save reach the SIP engine when the
 * account registers.
 */
@RunWith(RobolectricTestRunner.class)
public class EnginePreferencesTest {
    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void addAccount() {
        // Installed before the account is added, since adding it stores its password encrypted.
        keystore.AndroidKeyStoreStandIn.install();
        Account account = new Account();
        account.setUserName("101");
        account.setPassword("secret101");
        account.setDomain("pbx.test");
        account.setDefault(true);
        // Transport 1 is set on the account, so the setTransport value asserted later comes from
        // the account rather than from a preference.
        account.setTransport(1);
        AccountManager.addAccount(app, account);
    }

    @Test
    public void savedPreferencesReachTheEngineAtRegistration() {
        // Keys are used exactly as the app stores them. The service reads these values at
        // registration, and their effect shows in the engine settings asserted below.
        AppPreferences.getInstance().putBoolean(app, "qewgf", true);
        AppPreferences.getInstance().putInt(app, "wqet", 600);
        AppPreferences.getInstance().putInt(app, "tyuru", 1);
        AppPreferences.getInstance().putInt(app, "h5h4h", 1);
        AppPreferences.getInstance().putBoolean(app, "dsfhfa", true);
        AppPreferences.getInstance().putInt(app, "eurowquroqw", 3);
        // Start id 1 for the first start command; the network test reuses the same controller with
        // start id 2.
        ServiceController<PortSipService> service = Robolectric.buildService(PortSipService.class,
                new Intent("ng.stn.app.enterprise.action.REGIEST")).create().startCommand(0, 1);
        // Running the main looper lets the registration work posted by the start command finish
        // before the assertions read its results.
        shadowOf(Looper.getMainLooper()).idle();

        PortSipSdk sdk = AccountStore.getSipSdk();
        // Login state 1 is what these tests treat as registered, and 0 as not registered.
        assertEquals(1, AccountManager.getInstance().getLoginState());
        assertEquals(1, sdk.settings.get("setSrtpPolicy"));
        assertEquals(1, sdk.settings.get("setDtmfMode"));
        assertEquals(true, sdk.settings.get("enableEarlyMedia"));
        assertEquals("1280x720", sdk.settings.get("setVideoResolution"));
        assertEquals(1, sdk.settings.get("setTransport"));
        assertEquals(true, sdk.settings.get("enableTlsCertificateCheck"));
        assertEquals(600, sdk.settings.get("setDefaultSubscriptionTime"));
        // unsaved ones go in at their defaults
        assertEquals(512, sdk.settings.get("setVideoBitrate"));
        assertEquals(300, sdk.settings.get("setDefaultPublicationTime"));
        service.destroy();
    }

    @Test
    public void noRegistrationOnAMobileNetworkWithMobileDataOff() {
        // With this preference false and the active network of mobile type, the service leaves the
        // account unregistered. The same setup on Wi-Fi registers it, as the two halves of the
        // test check.
        AppPreferences.getInstance().putBoolean(app, "ofjsidf", false);
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        ServiceController<PortSipService> service = Robolectric.buildService(PortSipService.class,
                new Intent("ng.stn.app.enterprise.action.REGIEST")).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, AccountManager.getInstance().getLoginState());

        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // A second start command re-runs registration once the active network has switched to
        // Wi-Fi.
        service.startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, AccountManager.getInstance().getLoginState());
        service.destroy();
    }
}
