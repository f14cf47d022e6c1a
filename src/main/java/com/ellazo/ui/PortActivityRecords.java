/*
 * Lists recorded audio and video files, newest first, and lets the user open, share or delete
 * them. The paths come either from an intent extra keyed "sdfaf" or from a scan of the record
 * directory by listRecordPaths. collectRecords wraps them as CheckableItem entries in records,
 * which backs the RecordAdapter. openRecords plays a single audio file in
 * PortActivityRecordPlayer, sends a single video to an external viewer, or relaunches this
 * activity for several paths. A long press switches the list into multiple-choice mode, which
 * serves as the selection-mode flag read by clicks, the home button and the back key.
 */
package com.ellazo.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.contacts.CheckableItem;
import app.contacts.CheckableUtils;
import app.contacts.FileUtils;
import app.contacts.adapter.RecordAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import ng.stn.app.enterprise.R;

public class PortActivityRecords extends EllaZoBaseActivity
        implements View.OnClickListener, ListView.OnItemClickListener, ListView.OnItemLongClickListener {

    /**
     * Backing list handed to RecordAdapter. Each change to it is followed by
     * adapter.notifyDataSetChanged(), either directly or through enterSelectionMode or
     * exitSelectionMode.
     */
    ArrayList<CheckableItem<File>> records = new ArrayList<>();

    RecordAdapter adapter = null;
    ListView listView;
    Toolbar toolbar = null;

    /**
     * Paths this screen was built from: either the "sdfaf" extra or the result of the directory
     * scan.
     */
    ArrayList<String> filePaths;

    /**
     * Returns the absolute paths of files in dir that end in "avi", ".mp4", ".mp3" or ".wav",
     * newest first, and skips directories. A directory that cannot be listed gives an empty list,
     * and any exception returns the paths gathered up to that point.
     */
    public static ArrayList<String> listRecordPaths(String dir){
        ArrayList<String> paths = new ArrayList<>();
        try {
            File directory = new File(dir);
            File[] files = directory.listFiles();
            if (files == null) return paths;
            // Orders by last-modified time, newest first.
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    // Example: f1 modified at 2000 and f2 at 1000 give diff 1000, which is negated
                    // to -1000, so signum returns -1 and f1 sorts before f2.
                    long diff = f1.lastModified() - f2.lastModified();
                    diff = Math.negateExact(diff);

                    return Long.signum(diff);
                }
            });
            for (int i = 0; i < files.length; i++) {
                File f = files[i];
                String path = f.getAbsolutePath();
                if (f.isDirectory()) continue;
                // The suffix test runs on the absolute path string, so only the file name's ending
                // decides inclusion, not its content.
                if (! path.endsWith("avi")
                        && ! path.endsWith(".mp4")
                        && ! path.endsWith(".mp3")
                        && ! path.endsWith(".wav")) continue;
                paths.add(path);
            }
        } catch (Exception e) {
        }
        return paths;
    }
    /**
     * Routes by count. One path is opened according to its extension. More than one path opens a
     * new PortActivityRecords with them under "sdfaf". An empty list shows the record_cannot_find
     * toast.
     */
    public static  void openRecords(Activity act, ArrayList<String> infos){
        if (infos.size() == 1) {
            String path = infos.get(0);
            if (path != null && path.endsWith(".wav") || path.endsWith(".mp3")){
                // Audio goes to PortActivityRecordPlayer with the whole list as "play_set" and 0
                // as the starting "item".
                Intent intent = new Intent(act, PortActivityRecordPlayer.class);
                intent.putExtra("play_set", infos);
                intent.putExtra("item", 0);
                act.startActivity(intent);
            }
            else if (path.endsWith(".mp4") || path.endsWith("avi")) {
                try {
                    // Video goes to an external viewer through a content Uri with read permission
                    // granted. Any failure shows a toast.
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri uri = FileUtils.getUriForFile(act, new File(path));
                    act.grantUriPermission(act.getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(uri, act.getContentResolver().getType(uri));
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    act.startActivity(intent);
                }
                catch (Exception e) {
                    Toast.makeText(act, R.string.record_cannot_find, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (infos.size() > 1) {
            // The "sdfaf" key must match the one read in onCreate, which then shows only these
            // paths instead of scanning the directory.
            Intent intent = new Intent(act, PortActivityRecords.class);
            intent.putExtra("sdfaf", infos);
            act.startActivity(intent);
        }
        else {
            Toast.makeText(act, R.string.record_cannot_find, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Wraps each path ending in "avi", ".mp4", ".wav" or ".mp3" in a CheckableItem appended to
     * records and skips directories. It then sorts the whole list newest first. The sort also
     * applies to paths from the extra, which arrive in whatever order the caller chose.
     */
    private void collectRecords(ArrayList<CheckableItem<File>> records, ArrayList<String> paths){
        if (records == null) return;
        for (int i = 0; i < paths.size(); i ++) {
            String path = paths.get(i);
            File f;
            try {
                f = new File(path);
            }
            catch (Exception e){
                f = null;
            }
            if (f.isDirectory()) continue;

            // Video suffixes take the else branch and audio suffixes the nested check. Any other
            // suffix is dropped.
            if (! path.endsWith("avi")
                    && ! path.endsWith(".mp4")) {
                if (path.endsWith(".wav") || path.endsWith(".mp3")) {
                    records.add(new CheckableItem<>(f));
                }
            }
            else {
                records.add((new CheckableItem<>(f)));
            }
        }
        Collections.sort(records, new Comparator<CheckableItem<File>>() {
            @Override
            public int compare(CheckableItem<File> file, CheckableItem<File> file2) {
                File f1 = file.getValue();
                File f2 = file2.getValue();
                // Items without a File compare as equal to anything, so they are not moved by
                // date.
                if (f1 == null || f2 == null) return 0;
                long diff = f1.lastModified() - f2.lastModified();
                diff = Math.negateExact(diff);
                return Long.signum(diff);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recordfiles);

        toolbar = (Toolbar) findViewById(R.id.toolBar);

        adapter = new RecordAdapter(this, records);
        listView = findViewById(R.id.recordfiles_listview);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        filePaths = getIntent().getStringArrayListExtra("sdfaf");
        // Without the "sdfaf" extra, the directory from FileUtils.getRecordDirectory is scanned
        // instead.
        if (filePaths == null) {
            filePaths = listRecordPaths(FileUtils.getRecordDirectory(this));
        }
        collectRecords(records, filePaths);
        adapter.notifyDataSetChanged();

        if (toolbar != null) {
            toolbar.setBackgroundColor(getResources().getColor(R.color.ellazo_color_toobar_gray));
            toolbar.setTitle(R.string.title_record);
            toolbar.setTitleTextAppearance(this, R.style.ToolBarTextAppearance);
            toolbar.setNavigationIcon(R.drawable.nav_back_ico);
            toolbar.setTitleMarginStart(0);

            // Making this toolbar the action bar is what puts the menu from onCreateOptionsMenu
            // and the home arrow on it.
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_records, menu);
        return true;
    }

    /**
     * Switching to multiple-choice mode sets the selection-mode flag read by onItemClick,
     * onItemLongClick, onOptionsItemSelected and onKeyDown. It shows the bottom bar, routes its
     * share (left) and delete (right) buttons to onClick, and reveals the select-all menu item.
     */
    void enterSelectionMode() {
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        findViewById(R.id.recordfiles_bootombar).setVisibility(View.VISIBLE);
        // share
        TextView textView = (TextView)findViewById(R.id.bottombar_left);
        textView.setVisibility(View.VISIBLE);
        textView.setText(R.string.share_record);
        textView.setOnClickListener(this);

        findViewById(R.id.bottombar_right).setOnClickListener(this);
        toolbar.getMenu().findItem(R.id.menu_records_select).setVisible(true);
        adapter.notifyDataSetChanged();
    }
    /**
     * Leaves selection mode by switching to CHOICE_MODE_NONE and hiding the bottom bar and the
     * select-all item. It also unchecks every record, so the next selection starts empty.
     */
    void exitSelectionMode() {
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        findViewById(R.id.recordfiles_bootombar).setVisibility(View.GONE);
        toolbar.getMenu().findItem(R.id.menu_records_select).setVisible(false);
        CheckableUtils.setAllChecked(records, false);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bottombar_left: {
                ArrayList<CheckableItem<File>> files = new ArrayList<>();
                for (CheckableItem<File> item : records) {
                    if (item.isChecked()) {
                        files.add(item);
                    }
                }
                // Sharing works on exactly one file. One checked item is shared and ends selection
                // mode, more than one shows the share_one toast, and none does nothing.
                if (files.size() == 1) {
                    File file = null;;
                    CheckableItem<File> item = files.get(0);
                    if (item != null) file = item.getValue();
                    if (file != null) {
                        FileUtils.shareFile(this, file);
                        exitSelectionMode();
                    }
                }
                else if (files.size() > 1) {
                    Toast.makeText(this, R.string.share_one,
                            Toast.LENGTH_SHORT).show();
                }
            } break;
            case R.id.bottombar_right: {
                ArrayList<CheckableItem<File>> files = new ArrayList<>();
                for (CheckableItem<File> item : records) {
                    if (item.isChecked()) {
                        files.add(item);
                    }
                }
                // Entries are removed from records before their files are deleted.
                // exitSelectionMode then refreshes the adapter and clears the remaining checks.
                records.removeAll(files);
                for (CheckableItem<File> item : files) {
                    File f = item.getValue();
                    f.delete();
                }
                files.clear();
                exitSelectionMode();
            } break;
            default:break;
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        // A long press enters selection mode only from outside it, pre-checking the pressed row.
        // Returning true consumes the event, so no normal item click follows.
        if (listView.getChoiceMode() != ListView.CHOICE_MODE_MULTIPLE) {
            CheckableItem<File> item = records.get(position);
            item.setChecked(true);
            enterSelectionMode();
        }
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        CheckableItem<File> item = records.get(position);
        File file = item.getValue();
        // In selection mode a tap toggles the row and retitles the select-all item: clear_all when
        // every record is checked, select_all otherwise. Outside selection mode the tapped file is
        // opened through openRecords.
        if (listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
            item.toggle();
            if (records != null && CheckableUtils.isAllChecked(records)) {
                toolbar.getMenu().findItem(R.id.menu_records_select).setTitle(R.string.clear_all);
            }
            else {
                toolbar.getMenu().findItem(R.id.menu_records_select).setTitle(R.string.select_all);
            }
            adapter.notifyDataSetChanged();
        }
        else {
            ArrayList<String> infos = new ArrayList<>();
            infos.add(file.getAbsolutePath());
            openRecords(this, infos);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home leaves selection mode if it is active and otherwise finishes the activity.
        if (id == android.R.id.home) {
            if (listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
                exitSelectionMode();
            }
            else {
                finish();
            }
        }
        else if (id == R.id.menu_records_select) {
            // Checks every record unless all are already checked, in which case it unchecks them,
            // and flips its own title to match.
            if (records != null && CheckableUtils.isAllChecked(records)) {
                CheckableUtils.setAllChecked(records, false);
                item.setTitle(R.string.select_all);
            }
            else {
                CheckableUtils.setAllChecked(records, true);
                item.setTitle(R.string.clear_all);
            }
            adapter.notifyDataSetChanged();
        }

        return super.onOptionsItemSelected(item);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back leaves selection mode instead of closing the activity. Outside selection mode the
        // default handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
            exitSelectionMode();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
