/*
 * Robolectric tests that open the preferences screen with a signed-in account and check results
 * where other code reads them: AppPreferences keys, and the codec lists the SIP engine is given on
 * registration. The second test also reopens the screen to see that codec order and switch states
 * were kept.
 */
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

import java.util.Arrays;

import com.ellazo.manager.CallManager2;
import com.ellazo.view.DragListView;

import app.contacts.PriorityItem;
import contacts.AccountStore;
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
        // The switch may start either way, so its state is read first; that old state is also the
        // default passed to getBoolean, so a key that was never written fails too.
        boolean was = vibrate.isChecked();
        vibrate.performClick();
        assertEquals(!was, prefs.getBoolean(app, "sgfdty", was));
        // caller-name match by suffix (read by ContactLookupTask)
        screen.findViewById(R.id.activity_main_fragment_setting_advance_displayname_match_suffix_switch).performClick();
        // -1 as the default makes a missing key fail; 2 is the int the suffix choice stores.
        assertEquals(2, prefs.getInt(app, "9348qnjkdfs", -1));
        // PRACK and early media exclude each other
        ToggleButton prack = screen.findViewById(R.id.activity_main_fragment_setting_advance_prack_switch);
        ToggleButton early = screen.findViewById(R.id.activity_main_fragment_setting_advance_earlymedia_switch);
        prack.setChecked(true);
        // Checking early media after PRACK turns PRACK back off and its key then holds false; the
        // default true makes a missing key fail.
        early.setChecked(true);
        assertFalse(prack.isChecked());
        assertFalse(prefs.getBoolean(app, "treytry", true));

        // a list row opens the selector with its id as the request code; the choice is stored
        screen.findViewById(R.id.activity_main_fragment_setting_advance_record_expires).performClick();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(R.id.activity_main_fragment_setting_advance_record_expires, request.requestCode);
        PortActivityPrefrenceSelector selector = Robolectric.buildActivity(PortActivityPrefrenceSelector.class,
                request.intent).setup().get();
        // The selector's list is the first child of its content view; picking position 2 stores
        // the int 2, so the position itself is what is kept.
        ListView list = (ListView) ((ViewGroup) selector.findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(null, 2, 2);
        // Handing the selector's result back under the original request runs the screen's result
        // handling, which writes the key.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(selector).getResultIntent());
        assertEquals(2, prefs.getInt(app, "39djffj", -1));
    }

    @Test
    public void codecsSwitchedAndSortedReachTheEngineInThatOrder() {
        Application app = RuntimeEnvironment.getApplication();
        SignedIn.account(app);
        PortActivityPrefrence screen = Robolectric.buildActivity(PortActivityPrefrence.class).setup().get();
        DragListView audio = screen.findViewById(R.id.activity_main_fragment_setting_advance_audio_codecs);
        // G722 (second row) off by its toggle; in sort mode PCMA (fourth) is dragged to the top
        audio.getChildAt(1).findViewById(R.id.activity_main_fragment_setting_codec_itemtoggle).performClick();
        // The sort button enters sort mode, where moveItem(3, 0) reorders rows A, G722, B, PCMA
        // into PCMA, A, G722, B.
        screen.findViewById(R.id.activity_main_fragment_setting_advance_codec_sort).performClick();
        audio.getAdapter().moveItem(3, 0);
        // onDragEnd is called directly because no real drag happens; the reopened screen below
        // shows that it saved the new order.
        screen.preferenceFragment.onDragEnd();

        // registerServer reads the saved codec choices into the engine's settings, where each add
        // call is kept as a list in call order.
        CallManager2.getInstance().registerServer(app);
        // Each list is compared whole, so the dropped G722 and the new order are checked together;
        // the video codecs were not touched by the edits.
        assertEquals(Arrays.asList(8, 105, 0, 18), AccountStore.getSipSdk().settings.get("addAudioCodec"));
        assertEquals(Arrays.asList(125, 120, 122), AccountStore.getSipSdk().settings.get("addVideoCodec"));
        screen = Robolectric.buildActivity(PortActivityPrefrence.class).setup().get();
        audio = screen.findViewById(R.id.activity_main_fragment_setting_advance_audio_codecs);
        assertEquals("PCMA", ((PriorityItem) audio.getAdapter().getItem(0)).getLabel());
        // After the move G722 sits at row 2 (see the order above), and its toggle stays off.
        assertFalse(((ToggleButton) audio.getChildAt(2).findViewById(R.id.activity_main_fragment_setting_codec_itemtoggle)).isChecked());
    }
}
