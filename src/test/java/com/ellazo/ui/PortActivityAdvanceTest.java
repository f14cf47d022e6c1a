/*
 * Opens the advanced account screen with an account in the User extra and runs three checks. Back
 * must return the edited account as an OK result. Sharing the log must zip the log folder into a
 * non-empty log.zip and open a chooser. The about action must lead to a screen showing the version
 * text.
 */
package com.ellazo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.contacts.FileUtils;

import com.ellazo.manager.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;

import ng.stn.app.enterprise.R;

@RunWith(RobolectricTestRunner.class)
public class PortActivityAdvanceTest {

    PortActivityAdvance open() {
        // Only user name and domain are set; each test builds its own activity from a new account.
        Account account = new Account();
        account.setUserName("101");
        account.setDomain("127.0.0.1");
        return Robolectric.buildActivity(PortActivityAdvance.class,
                new Intent().putExtra("User", account)).setup().get();
    }

    @Test
    public void editedAccountGoesBack() {
        PortActivityAdvance advance = open();
        ((EditText) advance.findViewById(R.id.activity_advance_displayname)).setText("Alice");
        advance.findViewById(R.id.activity_advance_transport_tcp).performClick();
        // The result is set when the screen is left with back, so it is read only after this call.
        advance.onBackPressed();
        Intent result = shadowOf(advance).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(advance).getResultCode());
        Account user = (Account) result.getSerializableExtra("User");
        assertEquals("Alice", user.getDisplayName());
        // 2 is the transport value the TCP choice is expected to store.
        assertEquals(2, user.getTransport());
    }

    @Test
    public void shareLogZipsTheLogFolder() throws Exception {
        PortActivityAdvance advance = open();
        // A log file with content is written first so the archive has something to hold.
        File log = new File(FileUtils.getLogDir(advance), "app.log");
        log.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(log)) {
            out.write("log line");
        }
        ((ToggleButton) advance.findViewById(R.id.activity_advance_enablelog)).setChecked(true);
        advance.findViewById(R.id.activity_advance_logpath_ll).performClick();
        // A nonzero length shows the archive was written, not just created.
        assertTrue(new File(FileUtils.getSentDir(advance), "log.zip").length() > 0);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(advance).getNextStartedActivity().getAction());
    }

    @Test
    public void aboutShowsTheVersion() {
        PortActivityAdvance advance = open();
        // The click handler is called directly, with a null view.
        advance.onAdvanceAboutClick(null);
        Intent about = shadowOf(advance).getNextStartedActivity();
        // The captured intent builds the about screen, so the version is checked as that screen
        // shows it.
        Activity screen = Robolectric.buildActivity(PortActivityAbout.class, about).setup().get();
        assertEquals("Version 1.0", ((TextView) screen.findViewById(R.id.activity_about_version)).getText().toString());
    }
}
