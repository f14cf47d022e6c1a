package com.ellazo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import contacts.AppPreferences;
import ng.stn.app.enterprise.R;

/** Preferences: switches and list choices are stored under the keys the app reads them by. */
@RunWith(RobolectricTestRunner.class)
public class PortActivityPrefrenceTest {

    @Test
    public void switchesAndChoicesAreStoredWhereTheAppReadsThem() {
        Application app = RuntimeEnvironment.getApplication();
        AppPreferences prefs = AppPreferences.getInstance();
        SignedIn.account(app);
        PortActivityPrefrence screen = Robolectric.buildActivity(PortActivityPrefrence.class).setup().get();

        // vibrate (read by RingerController and NotificationHelper)
        ToggleButton vibrate = screen.findViewById(R.id.activity_main_fragment_setting_advance_foreground_vibrate_switch);
        boolean was = vibrate.isChecked();
        vibrate.performClick();
        assertEquals(!was, prefs.getBoolean(app, "sgfdty", was));
        // caller-name match by suffix (read by ContactLookupTask)
        screen.findViewById(R.id.activity_main_fragment_setting_advance_displayname_match_suffix_switch).performClick();
        assertEquals(2, prefs.getInt(app, "9348qnjkdfs", -1));
        // PRACK and early media exclude each other
        ToggleButton prack = screen.findViewById(R.id.activity_main_fragment_setting_advance_prack_switch);
        ToggleButton early = screen.findViewById(R.id.activity_main_fragment_setting_advance_earlymedia_switch);
        prack.setChecked(true);
        early.setChecked(true);
        assertFalse(prack.isChecked());
        assertFalse(prefs.getBoolean(app, "treytry", true));

        // a list row opens the selector with its id as the request code; the choice is stored
        screen.findViewById(R.id.activity_main_fragment_setting_advance_record_expires).performClick();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(R.id.activity_main_fragment_setting_advance_record_expires, request.requestCode);
        PortActivityPrefrenceSelector selector = Robolectric.buildActivity(PortActivityPrefrenceSelector.class,
                request.intent).setup().get();
        ListView list = (ListView) ((ViewGroup) selector.findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(null, 2, 2);
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(selector).getResultIntent());
        assertEquals(2, prefs.getInt(app, "39djffj", -1));
    }
}
