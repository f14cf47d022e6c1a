/*
 * Searches the plain text of stored chat messages while the user types and lists the matches,
 * newest first. Each edit of the input reaches afterTextChanged, which trims the text and calls
 * search; search refills the found list in place and then tells the adapter, which shows that same
 * list. Tapping a row opens that message's session chat and passes the message's row id, so the
 * chat screen can scroll to it.
 */
package com.ellazo.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.ellazo.database.PortDatabase;
import com.ellazo.manager.ChatMessage;

import java.util.ArrayList;
import java.util.List;

import app.contacts.adapter.MessageSearchAdapter;
import contacts.CursorUtils;
import ng.stn.app.enterprise.R;

/**
 * Searches the text of the stored messages as the user types, newest first; a found message opens its chat.
 */
public class PortActivityMessageSearch extends EllaZoBaseActivity implements TextWatcher, AdapterView.OnItemClickListener {

    /**
     * The adapter holds this same list, so search clears and refills it rather than replacing it.
     */
    final List<ChatMessage> found = new ArrayList<ChatMessage>();
    MessageSearchAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_search);
        setupToolbar(getString(R.string.search_messages_hint));
        ListView list = (ListView) findViewById(R.id.search_list);
        adapter = new MessageSearchAdapter(this, found);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        ((EditText) findViewById(R.id.search_input)).addTextChangedListener(this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Empty text leaves the list empty and runs no query. Otherwise typing "ab" queries
     * plainContent LIKE "%ab%", skips rows marked removed (a null removed counts as kept) and
     * sorts by messagetime, descending.
     */
    void search(String text) {
        found.clear();
        if (!TextUtils.isEmpty(text)) {
            Cursor cursor = getContentResolver().query(PortDatabase.MessageColumns.contentUri, null,
                    "plainContent LIKE ? AND ((removed<>1) OR (removed is null))", new String[]{"%" + text + "%"},
                    "messagetime DESC");
            while (CursorUtils.moveNext(cursor)) {
                found.add(ChatMessage.fromCursor(cursor));
            }
            CursorUtils.close(cursor);
        }
        // Runs in both cases, so clearing the input also clears the shown results.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Trimmed, so input made only of spaces counts as empty.
        search(s.toString().trim());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes found directly, because the adapter shows that list.
        ChatMessage message = found.get(position);
        // The row id becomes the chat's msg_id extra, which its loader uses to scroll to this
        // message.
        PortActivityRecycleChat.startChat(this, (int) message.getSessionId(), message.getRowId());
    }
}
