/*
 * Robolectric test of the recordings screen: files with set modification times are placed in the
 * app's record directory, then the test checks the list's order and filtering, the player launch,
 * the multi-select menu and deletion.
 */
package com.ellazo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import app.contacts.CheckableItem;
import app.contacts.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import com.ellazo.PortApplication;

import ng.stn.app.enterprise.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = PortApplication.class)
public class PortActivityRecordsTest {

    /**
     * createNewFile fails the assert if the name already exists, so each name is used once per
     * run; the set time is what the list orders by.
     */
    static File record(String name, long time) throws Exception {
        File file = new File(FileUtils.getRecordDirectory(RuntimeEnvironment.getApplication()), name);
        assertTrue(file.createNewFile());
        assertTrue(file.setLastModified(time));
        return file;
    }

    @Test
    public void listsNewestFirstPlaysSelectsAllAndDeletes() throws Exception {
        File old = record("old.wav", 1000000L);
        File same = record("same.wav", 1000000L);
        File video = record("new.mp4", 2000000L);
        // note.txt is the newest file but is left out, so only three rows appear, with new.mp4 on
        // top.
        record("note.txt", 3000000L);
        PortActivityRecords screen = Robolectric.buildActivity(PortActivityRecords.class).setup().get();
        ListView list = screen.findViewById(R.id.recordfiles_listview);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(video, ((CheckableItem<File>) list.getAdapter().getItem(0)).getValue());

        list.performItemClick(null, 1, 1);
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(PortActivityRecordPlayer.class.getName(), play.getComponent().getClassName());
        // Row 1 opens the player with item 0, so the player's index is not the list position.
        assertEquals(0, play.getIntExtra("item", -1));

        // A long press checks its row; tapping the others checks all, and the menu then offers to clear.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        MenuItem select = ((Toolbar) screen.findViewById(R.id.toolBar)).getMenu().findItem(R.id.menu_records_select);
        // After the long press has checked row 0, tapping row 1 still leaves one row unchecked and
        // the menu keeps offering select all; tapping row 2 completes the set.
        list.performItemClick(null, 1, 1);
        assertEquals(screen.getString(R.string.select_all), select.getTitle().toString());
        list.performItemClick(null, 2, 2);
        assertEquals(screen.getString(R.string.clear_all), select.getTitle().toString());

        // The right bottom-bar button removes the checked rows from the list and deletes their
        // files from disk.
        screen.findViewById(R.id.bottombar_right).performClick();
        assertEquals(0, list.getAdapter().getCount());
        assertFalse(old.exists() || same.exists() || video.exists());
    }
}
