/*
 * Robolectric tests that sign in against the PBX server from SignedIn, open the extension settings
 * screen and wait for its loading mask to hide before touching the form. The first test edits a
 * name and two forwarding rules (one through the ring-group picker), finishes the screen so it
 * saves, then reopens it so a fresh load proves what was stored. The second feeds a spinner report
 * to the screen before its form is bound and checks that the loaded rule is kept. Both read the
 * screen's userConfig field and call its onItemSelected callback directly.
 */
package com.ellazo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import app.contacts.HttpClient;
import ng.stn.app.enterprise.R;
import pbxstub.PbxServer;

/** PBX extension settings: loaded from the PBX, edited, a forwarding target picked, saved back. */
@RunWith(RobolectricTestRunner.class)
public class PortActivityPbxSettingTotalTest {

    /**
     * setup() runs create through resume; the mask turning GONE is taken as the sign that the PBX
     * answer has been bound, so callers may read fields at once.
     */
    PortActivityPbxSettingTotal open() throws InterruptedException {
        PortActivityPbxSettingTotal screen = Robolectric.buildActivity(PortActivityPbxSettingTotal.class).setup().get();
        SignedIn.await(() -> screen.findViewById(R.id.mask).getVisibility() == View.GONE);
        return screen;
    }

    @Test
    public void settingsLoadAndGoBackWithThePickedTarget() throws Exception {
        PbxServer pbx = SignedIn.pbx();
        SignedIn.account(RuntimeEnvironment.getApplication());
        PortActivityPbxSettingTotal screen = open();
        // Each expected value comes from the configuration the PBX returns for the signed-in
        // extension, so a failure here points at loading or binding rather than saving.
        assertEquals("secret101", ((EditText) screen.findViewById(R.id.pbx_general_pw_et)).getText().toString());
        assertEquals("en-US", ((Spinner) screen.findViewById(R.id.pbx_vm_language_sp)).getSelectedItem());
        assertEquals("NEVER", ((Spinner) screen.findViewById(R.id.pbx_vm_readnum_sp)).getSelectedItem());
        assertTrue(((ToggleButton) screen.findViewById(R.id.pbx_options_audiorec_sw)).isChecked());
        assertFalse(((ToggleButton) screen.findViewById(R.id.pbx_options_videorec_sw)).isChecked());
        // the forwarding rules show as loaded, which opens no picker
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Extension", ((Spinner) screen.findViewById(R.id.pbx_fr_noanswer_sp)).getSelectedItem());
        assertEquals("Ring group", ((Spinner) screen.findViewById(R.id.pbx_fr_outoffice_sp)).getSelectedItem());
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        // "Hang up" on the office-hours rule needs no picker
        ((Spinner) screen.findViewById(R.id.pbx_fr_office_sp)).setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(screen).getNextStartedActivityForResult());

        ((EditText) screen.findViewById(R.id.pbx_general_fn_et)).setText("Alicia");
        // "Ring group" on the busy rule opens the ring-group picker
        screen.onItemSelected((Spinner) screen.findViewById(R.id.pbx_fr_busy_sp), null, 2, 2);
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(886, request.requestCode);
        // The picker is built from the very intent the screen sent, so it receives whatever extras
        // the screen put on it.
        PortActivityRingGroupSelect picker = Robolectric.buildActivity(PortActivityRingGroupSelect.class,
                request.intent).setup().get();
        ListView groups = (ListView) ((ViewGroup) picker.findViewById(R.id.conten_fragment)).getChildAt(0);
        // Groups load asynchronously from the PBX, so the test waits for both rows; item 1 is the
        // group the reload later reports as 6002.
        SignedIn.await(() -> groups.getCount() == 2);
        groups.performItemClick(null, 1, 1);
        // The picker's result intent is handed back under the original request, as the system
        // would when the picker finishes.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        screen.finish();
        // Finishing the screen sends the settings; waiting for OkHttp's running calls to reach
        // zero keeps the reopen from racing that save.
        SignedIn.await(() -> HttpClient.getInstance().getOkHttpClient().dispatcher().runningCallsCount() == 0);

        // A new instance loads from the PBX again, so every value read below has gone through a
        // save and a load.
        PortActivityPbxSettingTotal again = open();
        assertEquals("Alicia", ((EditText) again.findViewById(R.id.pbx_general_fn_et)).getText().toString());
        assertEquals("RING_GROUP", again.userConfig.getForward_rules().getAvailable().getBusy_fwdto_type());
        assertEquals("6002", again.userConfig.getForward_rules().getAvailable().getBusy_extension_number());
        assertEquals("Hang up", ((Spinner) again.findViewById(R.id.pbx_fr_office_sp)).getSelectedItem());
    }

    @Test
    public void aSpinnerReportBeforeTheFormIsBoundChangesNoRule() throws Exception {
        SignedIn.pbx();
        SignedIn.account(RuntimeEnvironment.getApplication());
        // Only create() runs, so no layout pass has happened yet and the main-looper work that
        // binds the form stays queued.
        ActivityController<PortActivityPbxSettingTotal> controller = Robolectric.buildActivity(PortActivityPbxSettingTotal.class).create();
        PortActivityPbxSettingTotal screen = controller.get();
        // the PBX answers before the first layout: the rules are loaded, bindConfig still waits on the main looper
        for (int i = 0; i < 200 && screen.userConfig == null; i++) {
            // Polls up to 200 times at 50 ms, about ten seconds, for the background load to set
            // userConfig.
            Thread.sleep(50);
        }
        Spinner noAnswer = screen.findViewById(R.id.pbx_fr_noanswer_sp);
        // the spinner's first report, position 0 (Voicemail), lands before bindConfig
        screen.onItemSelected(noAnswer, null, 0, 0);
        // Moving on to start, resume and visible lets the queued binding run after the early
        // report.
        controller.start().resume().visible();
        SignedIn.await(() -> screen.findViewById(R.id.mask).getVisibility() == View.GONE);
        // Both the spinner and the model keep the loaded Extension rule, and no picker was
        // requested.
        assertEquals("Extension", noAnswer.getSelectedItem());
        assertEquals("EXTENSION", screen.userConfig.getForward_rules().getAvailable().getNo_answer_fwdto_type());
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
    }
}
