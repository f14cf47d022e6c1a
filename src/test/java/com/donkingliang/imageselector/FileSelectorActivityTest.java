/*
 * Drives FileSelectorActivity through Robolectric. It creates docs/a.txt under the app's storage
 * root, opens docs, selects a.txt, and checks that Volume Up leaves the list in the folder while
 * Back goes up. It then confirms and checks the returned path list. Finally it reopens the
 * activity with that list under "selected" and checks that confirming returns the same list.
 */
package com.donkingliang.imageselector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

import app.contacts.FileUtils;
import ng.stn.app.enterprise.R;

/** Picking files to send: open a folder, select a file, go back up with Back only, confirm. */
@RunWith(RobolectricTestRunner.class)
public class FileSelectorActivityTest {

    /**
     * Measures and lays out the list at 480×800 so the RecyclerView binds its rows; without a
     * layout pass getChildAt would have no children to return.
     */
    View row(RecyclerView list, int i) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.getChildAt(i);
    }

    @Test
    public void picksAFileFromASubfolder() throws Exception {
        File docs = new File(FileUtils.getStorageRoot(RuntimeEnvironment.getApplication()), "docs");
        docs.mkdirs();
        File file = new File(docs, "a.txt");
        file.createNewFile();
        FileSelectorActivity activity = Robolectric.buildActivity(FileSelectorActivity.class).setup().get();
        RecyclerView files = activity.findViewById(R.id.rv_files);

        row(files, 0).performClick(); // docs
        assertEquals("a.txt", ((TextView) row(files, 0).findViewById(R.id.tv_file_name)).getText().toString());
        row(files, 0).performClick(); // select a.txt
        // The select label ends with the count of picked files, 1 here.
        assertTrue(((TextView) activity.findViewById(R.id.tv_select)).getText().toString().endsWith("1"));

        // A key other than Back must leave the list in docs, still showing a.txt.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals("a.txt", ((TextView) row(files, 0).findViewById(R.id.tv_file_name)).getText().toString());
        // onKeyDown returns true for Back, meaning the activity used the key to go up one folder
        // rather than close.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("docs", ((TextView) row(files, 0).findViewById(R.id.tv_file_name)).getText().toString());

        activity.findViewById(R.id.btn_confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // "select_result" carries absolute paths.
        ArrayList<String> paths = shadowOf(activity).getResultIntent().getStringArrayListExtra("select_result");
        assertEquals(file.getAbsolutePath(), paths.get(0));

        // opened again with that selection, it is kept and can be confirmed as it is
        activity = Robolectric.buildActivity(FileSelectorActivity.class, new Intent()
                .putStringArrayListExtra("selected", paths)).setup().get();
        activity.findViewById(R.id.btn_confirm).performClick();
        // List equality compares the paths in order.
        assertEquals(paths, shadowOf(activity).getResultIntent().getStringArrayListExtra("select_result"));
    }
}
