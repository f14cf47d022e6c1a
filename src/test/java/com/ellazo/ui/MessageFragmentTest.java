/*
 * Sets up the content provider, a default account 101 and the SIP service started with the REGIEST
 * action. It then stores one received message each for sessions with 102 (time 1000) and 103 (time
 * 2000) and opens the messages tab. Tests click, long-press and use the bottom bar against those
 * two rows, and they read unread counts back from storage. The adapter reloads asynchronously, so
 * each row count is checked through the polling helper rows.
 */
package com.ellazo.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;

import com.ellazo.database.ContactDao;
import com.ellazo.database.EllazoProvider;
import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;
import com.ellazo.manager.ChatSession;
import com.ellazo.manager.MessageParser;
import com.ellazo.manager.PortSipService;
import com.ellazo.view.SlideMenuListView;
import com.portsip.PortSipStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

import ng.stn.app.enterprise.R;

/** The conversations tab lists the sessions, opens one, marks the selected read and deletes them. */
@RunWith(RobolectricTestRunner.class)
public class MessageFragmentTest {
    Application app;
    ServiceController<PortSipService> service;
    ChatSession bob, carol;
    SlideMenuListView list;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Registers the provider under its authority so the DAO and ChatSession calls below reach
        // a real database.
        Robolectric.setupContentProvider(EllazoProvider.class, "ng.stn.app.enterprise.data");
        Account account = new Account();
        account.setUserName("101");
        account.setPassword("secret101");
        account.setDomain("127.0.0.1");
        account.setDefault(true);
        AccountManager.addAccount(app, account);
        // The service is created and registered before the sessions are made, because they use the
        // account read back from storage.
        service = Robolectric.buildService(PortSipService.class).create();
        service.get().onStartCommand(new Intent("ng.stn.app.enterprise.action.REGIEST"), 0, 1);
        // Re-read after storing, so the id passed to the sessions is the one the storage holds.
        account = AccountManager.getCurrentAccount(app);
        bob = ContactDao.obtainSessionByNumber(app, account.getId(), "102", "127.0.0.1");
        carol = ContactDao.obtainSessionByNumber(app, account.getId(), "103", "127.0.0.1");
        MessageParser parser = new MessageParser(app);
        MessageParser.insertMessage(bob, "102", "text/plain", "hi".getBytes(), 2, null, "m1", 1000, false, false, parser);
        // Carol's message has the later time, 2000 against 1000, which puts her session first in
        // the list.
        MessageParser.insertMessage(carol, "103", "text/plain", "yo".getBytes(), 2, null, "m2", 2000, false, false, parser);
        PortActivityMain main = Robolectric.buildActivity(PortActivityMain.class).setup().get();
        main.findViewById(R.id.activity_main_tab_messages).performClick();
        list = main.findViewById(R.id.messages_listView);
        // Both rows must be present before any test starts.
        rows(2);
    }

    @After
    public void tearDown() {
        // Destroys the service so its registration does not carry into the next test.
        service.destroy();
    }

    /**
     * Up to 50 rounds, each advancing the main looper 100 ms and sleeping 50 ms of real time for
     * background loaders, for at most about 2.5 s of real time. The loop stops early once the
     * count matches, then asserts the count and returns the adapter.
     */
    ListAdapter rows(int count) {
        for (int i = 0; i < 50 && list.getAdapter().getCount() != count; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(50); } catch (InterruptedException e) { }
        }
        assertEquals(count, list.getAdapter().getCount());
        return list.getAdapter();
    }

    void longPress(int position) {
        // A row view is built from the adapter because the list is never laid out; the long-click
        // listener is then called directly to select that position.
        View row = list.getAdapter().getView(position, null, list);
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getAdapter().getItemId(position));
    }

    @Test
    public void opensTheNewestSessionFirst() {
        assertEquals(carol.getId(), list.getAdapter().getItemId(0));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals(PortActivityRecycleChat.class.getName(), chat.getComponent().getClassName());
        // The -1 default makes a missing session_id extra fail the comparison.
        assertEquals(carol.getId(), chat.getIntExtra("session_id", -1));
    }

    @Test
    public void marksTheSelectedSessionRead() {
        // The single inserted message leaves bob with one unread.
        assertEquals(1, ChatSession.load(app, bob.getId()).getUnreadCount());
        // Position 1 is bob, since carol sorts first.
        longPress(1);
        list.getRootView().findViewById(R.id.bottombar_left).performClick();
        assertEquals(0, ChatSession.load(app, bob.getId()).getUnreadCount());
        // Only the selected session is marked; carol keeps her unread.
        assertEquals(1, ChatSession.load(app, carol.getId()).getUnreadCount());
        // select mode ended with the read mark: a delete takes only the session selected now
        longPress(0);
        list.getRootView().findViewById(R.id.bottombar_right).performClick();
        assertEquals(bob.getId(), rows(1).getItemId(0));
    }

    @Test
    public void aFirstMessageFromSomeoneNewShowsItsSession() {
        // The sender has no session yet, so this message must create one.
        assertEquals(0, PortSipStandIn.raiseIncomingMessage("sip:5550111@127.0.0.1", "", "text", "plain", "new".getBytes()));
        rows(3);
        // The new session sorts first because its message is the newest.
        assertEquals(ContactDao.findSessionByRemoteUri(app, bob.getAccountId(), "5550111@127.0.0.1").getId(),
                list.getAdapter().getItemId(0));
    }

    @Test
    public void deletesTheSelectedSessions() {
        // Position 0 is carol, so the delete should leave only bob.
        longPress(0);
        list.getRootView().findViewById(R.id.bottombar_right).performClick();
        assertEquals(bob.getId(), rows(1).getItemId(0));
    }
}
