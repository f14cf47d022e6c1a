/*
 * Builds call history through the main screen from two outgoing calls to 104, and one missed and
 * one answered incoming call from 105. It then expects three history rows, with 105 at the top and
 * the two 104 calls merged into a counted row at the bottom. Opening that row's detail must list
 * both calls, and clicking one must start the record player. The recordings screen must then list
 * three entries, and back must close the detail. Time moves only when the paused main looper is
 * idled, so call lengths come from simulated milliseconds.
 */
package com.ellazo.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.ellazo.manager.CallManager;
import com.ellazo.manager.CallSession;
import com.portsip.PortSipStandIn;

import contacts.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import com.ellazo.PortApplication;

import ng.stn.app.enterprise.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = PortApplication.class)
public class CallHistoryTest {
    Application app = RuntimeEnvironment.getApplication();
    CallManager calls = CallManager.getInstance();

    /**
     * Runs main-looper tasks due within ms of simulated time and advances the clock that far;
     * idle(0) runs only what is already due.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** 104 (no one in the PBX stand-in's directory, so shown by number) dialled on the keypad answers, talks for 5 s and hangs up. */
    void call104(PortActivityMain main) {
        // Clicking 1, 0, 4 in order types the number 104.
        for (int key : new int[]{R.id.activity_main_fragment_dial_1, R.id.activity_main_fragment_dial_0,
                R.id.activity_main_fragment_dial_4}) {
            main.findViewById(key).performClick();
        }
        main.findViewById(R.id.activity_main_fragment_dial_audio_ll).performClick();
        // Five simulated seconds pass before the remote hangup, so each of these calls has a
        // nonzero talk time.
        idle(5000);
        PortSipStandIn.raiseRemoteHangup(calls.getForegroundCall().getSessionId());
        // Lets the hangup callbacks posted to the main looper run before the next call starts.
        idle(0);
    }

    @Test
    public void recordedCallsAreGroupedInHistoryAndTheDetailOpensTheirRecording() throws Exception {
        SignedIn.account(app);
        AppPreferences.getInstance().putBoolean(app, "ytryrey", true);
        PortActivityMain main = Robolectric.buildActivity(PortActivityMain.class).setup().get();
        call104(main);
        call104(main);
        // 105 calls twice: missed, then answered from the notification
        PortSipStandIn.raiseRemoteHangup(PortSipStandIn.raiseIncomingCall("sip:105@127.0.0.1", "105", false));
        idle(0);
        long ringing = PortSipStandIn.raiseIncomingCall("sip:105@127.0.0.1", "105", false);
        idle(0);
        Robolectric.buildActivity(PortIncallActivity.class, new Intent("ng.stn.app.enterprise.action.ACCEPT")
                .putExtra("CALL_TYPE", "NORMAL").putExtra("CALLID", (int) ringing)).setup();
        // Two simulated seconds give the accept time to bring the call to INCALL.
        idle(2000);
        assertEquals(CallSession.CallState.INCALL, calls.getCallBySessionId(ringing).getState());
        calls.getCallBySessionId(ringing).hangup();

        main.findViewById(R.id.activity_main_tab_history).performClick();
        idle(0);
        ListView list = main.findViewById(R.id.history_list);
        SignedIn.await(() -> list.getAdapter().getCount() == 3); // the loader reads on a background thread
        // Repeated after the wait so a timeout is reported with the actual row count.
        assertEquals(3, list.getAdapter().getCount());
        // The list is measured and laid out at 480x800 by hand; without layout it has no child
        // views and getChildAt returns null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals("105", ((TextView) list.getChildAt(0).findViewById(R.id.history_detail_call_name)).getText().toString());
        // Position 2 is the oldest row, and the two calls to the same number are shown once with
        // the count in parentheses.
        assertEquals("104(2)", ((TextView) list.getChildAt(2).findViewById(R.id.history_detail_call_name)).getText().toString());

        list.getChildAt(2).findViewById(R.id.history_detail_more).performClick();
        idle(0);
        ExpandableListView detail = main.findViewById(R.id.activity_main_history_fragment_call_detail);
        assertEquals(1, detail.getExpandableListAdapter().getGroupCount());
        // One group holding two children: the two calls to 104.
        assertEquals(2, detail.getExpandableListAdapter().getChildrenCount(0));
        // Flat position 0 is the group header, so position 1 is the first call under it.
        detail.performItemClick(null, 1, 0);
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(PortActivityRecordPlayer.class.getName(), play.getComponent().getClassName());
        // Recordings lists the recordings of the three answered calls
        ListView recordings = Robolectric.buildActivity(PortActivityRecords.class).setup().get()
                .findViewById(R.id.recordfiles_listview);
        assertEquals(3, recordings.getAdapter().getCount());

        main.onBackPressed();
        idle(0);
        // Once back has popped the detail, its view is gone and the lookup returns null.
        assertEquals(null, main.findViewById(R.id.activity_main_history_fragment_call_detail));
    }
}
