package com.ellazo.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.ellazo.database.EllazoProvider;
import com.ellazo.database.PortDatabase;
import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;
import com.ellazo.manager.CallRecord;
import com.ellazo.manager.ChatSession;
import com.ellazo.database.ContactDao;

import app.contacts.FileUtils;
import app.contacts.MediaType2;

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
public class CallHistoryTest {
    Application app = RuntimeEnvironment.getApplication();

    /** A call written as CallManager writes it: the row with its group, through the provider. */
    int addCall(ChatSession session, long start, boolean out, boolean connected) {
        ContentResolver resolver = app.getContentResolver();
        CallRecord call = new CallRecord(7, session.getLocalUri(), session.getId(), "", MediaType2.Audio, out);
        call.setStartTime(start);
        call.setInCallTime(start);
        call.setEndTime(start + 65000);
        call.setConnected(connected);
        ContentValues values = call.toContentValues();
        values.put("_group", call.computeGroup(resolver));
        Uri uri = resolver.insert(PortDatabase.NewHistoryColumns.contentUri, values);
        return Integer.parseInt(uri.getLastPathSegment());
    }

    @Test
    public void historyTabGroupsCallsAndDetailOpensTheirRecording() throws Exception {
        Robolectric.setupContentProvider(EllazoProvider.class, "ng.stn.app.enterprise.data");
        Account account = new Account();
        account.setUserName("101");
        account.setDomain("pbx.test");
        account.setDefault(true);
        AccountManager.addAccount(app, account);
        ChatSession session = ContactDao.obtainAccount(app, account.getId(), "102", "pbx.test");
        long now = System.currentTimeMillis();
        addCall(session, now - 3000000, true, true);
        int recorded = addCall(session, now - 2000000, true, true);
        addCall(session, now - 1000000, false, false);
        ContentValues hasRecords = new ContentValues();
        hasRecords.put("hasrecords", 1);
        app.getContentResolver().update(PortDatabase.NewHistoryColumns.contentUri, hasRecords, "_id=?", new String[]{"" + recorded});
        File wav = new File(FileUtils.getRecordDirectory(app), "call7.wav");
        wav.createNewFile();
        ContentValues record = new ContentValues();
        record.put("sessionid", 7);
        record.put("filename", wav.getPath());
        app.getContentResolver().insert(PortDatabase.RecordsColumns.contentUri, record);

        PortActivityMain main = Robolectric.buildActivity(PortActivityMain.class).setup().get();
        main.findViewById(R.id.activity_main_tab_history).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = main.findViewById(R.id.history_list);
        SignedIn.await(() -> list.getAdapter().getCount() == 2); // the loader reads on a background thread
        assertEquals(2, list.getAdapter().getCount());
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals("102(2)", ((TextView) list.getChildAt(1).findViewById(R.id.history_detail_call_name)).getText().toString());

        list.getChildAt(1).findViewById(R.id.history_detail_more).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ExpandableListView calls = main.findViewById(R.id.activity_main_history_fragment_call_detail);
        assertEquals(1, calls.getExpandableListAdapter().getGroupCount());
        assertEquals(2, calls.getExpandableListAdapter().getChildrenCount(0));
        calls.performItemClick(null, 1, 0);
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(PortActivityRecordPlayer.class.getName(), play.getComponent().getClassName());

        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, main.findViewById(R.id.activity_main_history_fragment_call_detail));
    }
}
