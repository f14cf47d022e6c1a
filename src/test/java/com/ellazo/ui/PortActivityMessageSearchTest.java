/*
 * Seeds the database with a default account and two messages in one chat session, then drives the
 * message search screen and checks its results and the chat it opens. The provider is registered
 * before AccountManager and ContactDao use the resolver. The session is looked up by number and
 * domain under the stored account's id, and both messages go into it through MessageParser.
 */
package com.ellazo.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.ellazo.database.ContactDao;
import com.ellazo.database.EllazoProvider;
import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;
import com.ellazo.manager.ChatSession;
import com.ellazo.manager.MessageParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ng.stn.app.enterprise.R;

/** The message search finds stored text as it is typed and opens the found message's chat. */
@RunWith(RobolectricTestRunner.class)
public class PortActivityMessageSearchTest {

    @Test
    public void findsMessagesByTextAndOpensTheirChat() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(EllazoProvider.class, "ng.stn.app.enterprise.data");
        Account account = new Account();
        account.setUserName("101");
        account.setPassword("x");
        account.setDomain("127.0.0.1");
        account.setDefault(true);
        AccountManager.addAccount(app, account);
        // The account is loaded again, so account.getId() comes from the stored record before the
        // session is looked up.
        account = AccountManager.getCurrentAccount(app);
        ChatSession bob = ContactDao.obtainSessionByNumber(app, account.getId(), "102", "127.0.0.1");
        MessageParser parser = new MessageParser(app);
        // Two text messages from 102 with the ids m1 and m2 and the times 1000 and 2000; only the
        // first contains price.
        MessageParser.insertMessage(bob, "102", "text/plain", "price list".getBytes(), 10, null, "m1", 1000, false, true, parser);
        MessageParser.insertMessage(bob, "102", "text/plain", "call me".getBytes(), 7, null, "m2", 2000, false, true, parser);

        PortActivityMessageSearch search = Robolectric.buildActivity(PortActivityMessageSearch.class).setup().get();
        ((EditText) search.findViewById(R.id.search_input)).setText("PRICE");
        ListView list = search.findViewById(R.id.search_list);
        // The query PRICE matches price list, so the search ignores case, and only one of the two
        // messages is listed.
        assertEquals(1, list.getAdapter().getCount());
        ((EditText) search.findViewById(R.id.search_input)).setText("");
        // Clearing the query empties the list instead of showing every message.
        assertEquals(0, list.getAdapter().getCount());

        ((EditText) search.findViewById(R.id.search_input)).setText("call");
        // With the query call, row 0 is the one match; clicking it opens a chat whose session_id
        // extra must equal bob's session id.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        Intent chat = shadowOf(search).getNextStartedActivity();
        assertEquals(bob.getId(), chat.getIntExtra("session_id", -1));
    }
}
