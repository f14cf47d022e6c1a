/*
 * Shows and sends the messages of one chat session. The session comes from the session_id extra,
 * or obtainSession makes it on demand from the typed number. Once a session exists, a CursorLoader
 * feeds its messages to MessageAdapter, and onLoadFinished marks new ones seen and scrolls to a
 * requested message. Text goes straight out through send. Voice recordings, picked files and
 * camera captures go through sendFile, which stores the message first, uploads the file and then
 * sends the file's id. The static startChat, startNewChat and showNumberChooser helpers let other
 * screens open this one.
 */
package com.ellazo.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.donkingliang.imageselector.FileSelectorActivity;
import com.ellazo.database.ContactDao;
import com.ellazo.database.ContactRecord;
import com.ellazo.database.PortDatabase;
import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;
import com.ellazo.manager.ChatMessage;
import com.ellazo.manager.ChatSession;
import com.ellazo.manager.MessageParser;
import com.ellazo.view.ChatToolBox;
import com.ellazo.view.EmotionEditText;
import com.ellazo.view.VoiceRecordFragment;
import com.ellazo.view.emotion.EmotionView;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import app.contacts.DateFormatter;
import app.contacts.FileUtils;
import app.contacts.HttpClient;
import app.contacts.PbxApi;
import contacts.ContactType;
import emoji.EmojiParser;
import emotion.Emotion;
import ng.stn.app.enterprise.R;
import okhttp3.Headers;
import okhttp3.Request;

/**
 * The chat screen of one session: its messages from the provider (oldest first, with the delivery state of
 * those sent), and a bar to send text with emoticons, a voice message, a picture or file, or a camera
 * capture, each as a SIP MESSAGE to the remote party. Opened for a new chat it first asks for the number.
 */
public class PortActivityRecycleChat extends EllaZoBaseActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener, EmotionView.OnEmotionClickListener, VoiceRecordFragment.VoiceRecordListener {

    /**
     * Intent extra keys: the session's id, and the row id of a message to scroll to.
     */
    static final String EXTRA_SESSION = "session_id";
    static final String EXTRA_MESSAGE = "msg_id";
    /**
     * Request codes that tell onActivityResult whether a result came from the file picker or from
     * the camera screen.
     */
    static final int REQUEST_FILE = 1;
    static final int REQUEST_CAMERA = 2;

    /**
     * Null while a new chat has no number yet; obtainSession fills it in and then starts the
     * loader.
     */
    ChatSession session;
    Account account;
    EditText toNumber;
    EmotionEditText input;
    ListView list;
    View emotionView, toolBox, voiceContainer;
    MessageAdapter adapter;

    /** Opens the session's chat; msgId (-1 = none) is the message to show. */
    public static void startChat(Context context, int sessionId, long msgId) {
        Intent intent = new Intent(context, PortActivityRecycleChat.class);
        intent.putExtra(EXTRA_SESSION, sessionId);
        intent.putExtra(EXTRA_MESSAGE, msgId);
        context.startActivity(intent);
    }

    /** Opens the chat with number (a session of the current account), linked to the contact. */
    public static void startChat(Context context, String number, String lookupKey, ContactType type, String name) {
        Account account = AccountManager.getCurrentAccount(context);
        if (account == null || TextUtils.isEmpty(number)) {
            return;
        }
        // Finds or creates the session for this number under the current account's id and domain;
        // with no session, nothing opens.
        ChatSession session = ContactDao.obtainSessionByNumber(context, account.getId(), number, account.getDomain());
        if (session == null) {
            return;
        }
        // An empty lookup key or "-1" counts as no contact, so the session's remote record is not
        // linked to one.
        if (!TextUtils.isEmpty(lookupKey) && !"-1".equals(lookupKey)) {
            ContactRecord.updateContactInfo(context.getContentResolver(), session.getRemoteId(), lookupKey, type);
        }
        startChat(context, session.getId(), -1L);
    }

    /** Opens the chat with number, or an empty chat that asks for the number when there is none. */
    public static void startNewChat(Context context, String number, String lookupKey, ContactType type, String name) {
        if (!TextUtils.isEmpty(number)) {
            startChat(context, number, lookupKey, type, name);
        } else {
            context.startActivity(new Intent(context, PortActivityRecycleChat.class));
        }
    }

    /** Lets the user pick which of a contact's numbers to chat with; returns the dialog shown. */
    public static Dialog showNumberChooser(final Activity activity, Dialog dialog, final String[] numbers, String name,
                                          final String lookupKey, final ContactType type) {
        // Only one chooser stays open: a previous one that is still showing is closed first.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        final List<String> items = new ArrayList<String>();
        // Null entries are dropped, so the index which given by the dialog points into items, not
        // into numbers.
        for (String number : numbers) {
            if (number != null) {
                items.add(number);
            }
        }
        final String title = name;
        return new AlertDialog.Builder(activity)
                .setTitle(TextUtils.isEmpty(name) ? activity.getString(R.string.chat_choose_number) : name)
                .setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // Each picked number goes through startChat, which returns without opening
                        // anything when there is no account or no session.
                        startChat(activity, items.get(which), lookupKey, type, title);
                    }
                }).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recycle_chat);
        account = AccountManager.getCurrentAccount(this);
        // A missing extra gives -1, so the screen opens as a new chat with no session.
        int sessionId = getIntent().getIntExtra(EXTRA_SESSION, -1);
        session = sessionId < 0 ? null : ChatSession.load(this, sessionId);
        setupToolbar(session == null ? "" : session.getDisplayName());
        EmojiParser.getInstance().init(this);

        toNumber = (EditText) findViewById(R.id.chat_to_number);
        // The number field shows only while there is no session to send to.
        toNumber.setVisibility(session == null ? View.VISIBLE : View.GONE);
        input = (EmotionEditText) findViewById(R.id.chat_input);
        list = (ListView) findViewById(R.id.chat_list);
        adapter = new MessageAdapter(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only file messages carry JSON data; for a text row openFile gets null and does
                // nothing.
                openFile(ChatMessage.fromCursor((Cursor) adapter.getItem(position)).getJsonData());
            }
        });
        emotionView = findViewById(R.id.chat_emotion);
        toolBox = findViewById(R.id.chat_toolbox);
        voiceContainer = findViewById(R.id.chat_voice_container);
        for (int id : new int[]{R.id.chat_send, R.id.chat_voice, R.id.chat_emotion_button, R.id.chat_more}) {
            findViewById(id).setOnClickListener(this);
        }
        ((EmotionView) emotionView).setEmotionGroups(
                Collections.singletonList(EmojiParser.getInstance().getEmojiGroup()), this);
        setupToolBox();

        // After recreation the fragment manager already holds the recorder fragment, so a new one
        // is added only the first time. The listener is set in both cases because it must point at
        // this activity instance.
        VoiceRecordFragment voice = (VoiceRecordFragment) getFragmentManager().findFragmentById(R.id.chat_voice_container);
        if (voice == null) {
            voice = new VoiceRecordFragment();
            getFragmentManager().beginTransaction().add(R.id.chat_voice_container, voice).commit();
        }
        voice.setRecordListener(this);

        // Without a session the list stays empty until obtainSession starts the loader.
        if (session != null) {
            getLoaderManager().initLoader(0, null, this);
        }
    }

    void setupToolBox() {
        List<ChatToolBox.ToolBoxItem> tools = new ArrayList<ChatToolBox.ToolBoxItem>();
        tools.add(new Tool(R.string.chat_tool_file) {
            @Override
            public void onSelected() {
                Intent intent = new Intent(PortActivityRecycleChat.this, FileSelectorActivity.class);
                // The picker lets up to nine files be chosen at once; onActivityResult sends each
                // one as its own message.
                intent.putExtra("max_select_count", 9);
                startActivityForResult(intent, REQUEST_FILE);
            }
        });
        tools.add(new Tool(R.string.chat_tool_camera) {
            @Override
            public void onSelected() {
                startActivityForResult(new Intent(PortActivityRecycleChat.this,
                        RecordedActivity.class), REQUEST_CAMERA);
            }
        });
        ((ChatToolBox) toolBox).setData(tools);
    }

    /**
     * Toolbox entries that look up their string resource through the activity on each getName call
     * and all share one icon; each concrete tool supplies only onSelected.
     */
    abstract class Tool implements ChatToolBox.ToolBoxItem {
        final int name;

        Tool(int name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return getString(name);
        }

        @Override
        public int getIcon() {
            return R.drawable.sticker_style;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (session != null) {
            // Coming back to the chat marks its messages seen; onLoadFinished handles the ones
            // that arrive while the chat is resumed.
            ContactDao.markSessionMessagesSeen(this, session.getId());
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.chat_send:
                String text = input.getText().toString();
                // The text is cleared only when send returns true, which happens when a session
                // exists; with no number the typed text stays.
                if (!TextUtils.isEmpty(text) && send("text/plain", text.getBytes(StandardCharsets.UTF_8))) {
                    input.setText("");
                }
                break;
            case R.id.chat_voice:
                // Toggles between recording and typing. The recorder's container and the text
                // field are never shown together, and the button label names the other mode.
                boolean voice = voiceContainer.getVisibility() != View.VISIBLE;
                voiceContainer.setVisibility(voice ? View.VISIBLE : View.GONE);
                input.setVisibility(voice ? View.GONE : View.VISIBLE);
                ((TextView) v).setText(voice ? R.string.chat_keyboard : R.string.chat_voice);
                break;
            case R.id.chat_emotion_button:
                // The emoticons and the toolbox share the same space, so opening one hides the
                // other.
                toolBox.setVisibility(View.GONE);
                emotionView.setVisibility(emotionView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
            case R.id.chat_more:
                emotionView.setVisibility(View.GONE);
                toolBox.setVisibility(toolBox.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
        }
    }

    @Override
    public void onEmotionClick(Emotion emotion, View view, int groupId) {
        // getSelectionStart is negative when the field has no caret, and the emoticon then goes in
        // at the start.
        int start = Math.max(input.getSelectionStart(), 0);
        input.getEditableText().insert(start, EmojiParser.getInstance().convertToSpannable(emotion.getCode(), input));
    }

    /** The unique key of the emoji group deletes the character (or emoji code) before the caret. */
    @Override
    public void onUniqueEmotionClick(Emotion emotion, View view, int groupId) {
        int end = input.getSelectionStart();
        if (end <= 0) {
            return;
        }
        String before = input.getText().toString().substring(0, end);
        // A bracketed emoji code is removed whole. With "hi[smile]" and the caret at 9, start is 2
        // and all of "[smile]" goes; with "abc" and the caret at 3, only "c" goes.
        int start = before.endsWith("]") && before.lastIndexOf('[') >= 0 ? before.lastIndexOf('[') : end - 1;
        input.getEditableText().delete(start, end);
    }

    @Override
    public boolean canRecord() {
        // Starting a recording in a new chat creates the session from the typed number, or refuses
        // it and shows a hint.
        return obtainSession() != null;
    }

    @Override
    public void onRecordFinished(String path, int duration, String extra) {
        // The recorder's duration is divided by 1000 with integer division, so 4500 becomes 4.
        sendFile("audio", path, duration / 1000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, or a result with no data, sends nothing.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_FILE) {
            ArrayList<String> paths = data.getStringArrayListExtra("select_result");
            for (int i = 0; paths != null && i < paths.size(); i++) {
                // Picked files carry no duration. sendFile works one out only for .amr files,
                // which fileType calls audio.
                sendFile(fileType(paths.get(i)), paths.get(i), 0);
            }
        } else if (requestCode == REQUEST_CAMERA) {
            // The camera screen returns the captured file's path and its duration under its own
            // extra names.
            String path = data.getStringExtra("fdsafasa");
            if (!TextUtils.isEmpty(path)) {
                sendFile(fileType(path), path, data.getIntExtra("durantion", 0));
            }
        }
    }

    /**
     * Picks the message type from the extension, ignoring case. "Photo.JPG" gives image,
     * "clip.3gp" gives video and "note.amr" gives audio; anything else, including a name with no
     * extension, gives file.
     */
    static String fileType(String path) {
        String name = path.toLowerCase();
        if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png") || name.endsWith(".gif")) {
            return "image";
        }
        if (name.endsWith(".mp4") || name.endsWith(".3gp")) {
            return "video";
        }
        return name.endsWith(".amr") ? "audio" : "file";
    }

    /**
     * A file message: {type, file_name, file_size, duration, filePath} as application/json. It shows at once
     * (Sending) while the file goes up to the PBX; then it goes out as a SIP MESSAGE with the file's id
     * (file_id) in place of the local path, which the other side can't read. A failed upload leaves it not sent.
     */
    void sendFile(String type, String path, int duration) {
        final ChatSession chat = obtainSession();
        if (chat == null) {
            return;
        }
        final Context context = getApplicationContext();
        File file = new File(path);
        try {
            final JSONObject json = new JSONObject();
            json.put("type", type);
            json.put("file_name", file.getName());
            json.put("file_size", file.length());
            // Audio given no duration is measured from the file with FileUtils.getLength divided
            // by 1000. Other types keep the duration passed in, which is 0 for picked files.
            json.put("duration", duration > 0 || !"audio".equals(type) ? duration : FileUtils.getLength(file) / 1000);
            json.put("filePath", path);
            final byte[] content = json.toString().getBytes(StandardCharsets.UTF_8);
            // A random local id keys the stored row until updateMessageStatusBySendout swaps it
            // for the SIP message id.
            final String localId = UUID.randomUUID().toString();
            // Stored as sent before the upload starts, so the row appears at once with the local
            // path.
            MessageParser.insertMessage(chat, account.getDisplayName(), "application/json", content, content.length, null,
                    localId, new Date().getTime(), true, true, new MessageParser(this));
            PbxApi.uploadFile(file, new HttpClient.ResponseListener() {
                @Override
                public void onSuccess(HttpClient.RequestContext tag, Request request, int code, Headers headers, String body) {
                    try {
                        // The upload's JSON answer must hold an id; a body that isn't JSON, or
                        // lacks the id, is handled as a failed upload.
                        json.put("file_id", new JSONObject(body).getString("id"));
                    } catch (JSONException e) {
                        onFailure(tag, request, e.getMessage());
                        return;
                    }
                    // on the main thread, so the SIP answer comes after the stored id is the SIP one
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The stored copy is taken before filePath is removed. The local row
                            // keeps both the path, for openFile, and file_id, while the sent copy
                            // has only file_id.
                            byte[] stored = json.toString().getBytes(StandardCharsets.UTF_8);
                            json.remove("filePath");
                            String id = sipManager.sendMessage(chat.getRemoteUri(), "application/json", false,
                                    json.toString().getBytes(StandardCharsets.UTF_8));
                            // The stored content is replaced first. Then the row's id changes from
                            // localId to the SIP id, and its state becomes Failed when that id
                            // isn't positive.
                            ContactDao.updateMessageContent(context, chat.getId(), localId, stored.length,
                                    ChatMessage.DeliveryStatus.PROCESSING, stored);
                            ContactDao.updateMessageStatusBySendout(context, true, localId, id, Long.parseLong(id) > 0
                                    ? ChatMessage.DeliveryStatus.PROCESSING : ChatMessage.DeliveryStatus.Failed);
                        }
                    });
                }

                @Override
                public void onFailure(HttpClient.RequestContext tag, Request request, String error) {
                    // Passes localId as both the old and the new id, so the row keeps its local id
                    // and only its state becomes Failed.
                    ContactDao.updateMessageStatusBySendout(context, true, localId, localId, ChatMessage.DeliveryStatus.Failed);
                }

                @Override
                public void onProgress(HttpClient.RequestContext tag, String url, long done, long total) {
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** Opens the file of a file message (its filePath, once sent or fetched) in an app the user picks. */
    void openFile(JSONObject json) {
        // A missing filePath gives an empty path, which isFile rejects, so nothing opens.
        File file = json == null ? null : new File(json.optString("filePath"));
        if (file != null && file.isFile()) {
            // A content URI from FileUtils, with read permission granted, so the chosen app can
            // open the file.
            Uri uri = FileUtils.getUriForFile(this, file);
            Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, getContentResolver().getType(uri))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(view, file.getName()));
        }
    }

    /** The session, made from the typed number in a new chat; null (with a hint) when there is none. */
    ChatSession obtainSession() {
        // Only a new chat with an account does any work here; otherwise the current session,
        // possibly null, is returned.
        if (session == null && account != null) {
            String number = toNumber.getText().toString().trim();
            if (TextUtils.isEmpty(number)) {
                Toast.makeText(this, R.string.chat_no_number, Toast.LENGTH_SHORT).show();
                return null;
            }
            // Once a session exists, the number field hides, the title changes and the loader
            // starts, so later calls skip this block.
            session = ContactDao.obtainSessionByNumber(this, account.getId(), number, account.getDomain());
            if (session != null) {
                toNumber.setVisibility(View.GONE);
                setupToolbar(session.getDisplayName());
                getLoaderManager().initLoader(0, null, this);
            }
        }
        return session;
    }

    /**
     * Sends the content as a SIP MESSAGE and stores it as sent, PROCESSING until the SIP answer arrives
     * (Failed at once when the engine refuses it). The SDK's message id is the stored message id.
     */
    boolean send(String mime, byte[] content) {
        ChatSession chat = obtainSession();
        if (chat == null) {
            return false;
        }
        // Sent before the row is stored, because the returned id becomes the stored message's id.
        String id = sipManager.sendMessage(chat.getRemoteUri(), mime, false, content);
        MessageParser.insertMessage(chat, account.getDisplayName(), mime, content, content.length, null, id,
                new Date().getTime(), true, true, new MessageParser(this));
        // A non-positive id means the engine refused the message, and the row is marked Failed.
        // true is still returned, so the input is cleared and the failed message stays in the
        // list.
        if (Long.parseLong(id) <= 0) {
            ContactDao.updateMessageStatusBySendout(this, true, id, id, ChatMessage.DeliveryStatus.Failed);
        }
        return true;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only this session's messages that are not removed, oldest first, so the newest sit at
        // the bottom of the list.
        return new CursorLoader(this, PortDatabase.MessageColumns.contentUri, null,
                "session_id=? AND ((removed<>1) OR (removed is null))", new String[]{"" + session.getId()},
                "messagetime ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A message that came in while the chat is shown is seen at once (marking nothing would
        // still notify and reload, so only when there is one).
        boolean unread = false;
        int shown = -1;
        long messageId = getIntent().getLongExtra(EXTRA_MESSAGE, -1L);
        // Starts from before the first row, so every row is scanned whatever position the cursor
        // was left at.
        for (cursor.moveToPosition(-1); cursor.moveToNext(); ) {
            unread |= cursor.getInt(cursor.getColumnIndex("seen")) > 0;
            if (cursor.getLong(cursor.getColumnIndex("_id")) == messageId) {
                shown = cursor.getPosition();
            }
        }
        // The loader owns the cursor; swapCursor gives it to the adapter without closing the old
        // one.
        adapter.swapCursor(cursor);
        if (shown >= 0) {
            // the message the chat was opened for (from the search) is scrolled to, once
            getIntent().removeExtra(EXTRA_MESSAGE);
            // From here on, a data change scrolls to the bottom only while the last row is already
            // visible.
            list.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
            list.setSelection(shown);
        }
        // Only while resumed, since onResume marks the session seen when the user comes back
        // anyway.
        if (unread && isResumed()) {
            ContactDao.markSessionMessagesSeen(this, session.getId());
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The loader is about to close the cursor, so the adapter must let go of it.
        adapter.swapCursor(null);
    }

    /** A message row: time, content (emoji shown as pictures, files by type and name), and for a sent one its state. */
    static class MessageAdapter extends CursorAdapter {
        MessageAdapter(Context context) {
            // Starts with no cursor, which the loader supplies later; flags 0 turns off automatic
            // requery.
            super(context, null, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return View.inflate(context, R.layout.item_chat_message, null);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ChatMessage message = ChatMessage.fromCursor(cursor);
            // Sent messages align to the end and show a delivery state; received ones align to the
            // start and hide it.
            boolean sendout = cursor.getInt(cursor.getColumnIndex("sendout")) != 0;
            int status = cursor.getInt(cursor.getColumnIndex("mStatus"));
            ((android.widget.LinearLayout) view).setGravity(sendout ? android.view.Gravity.END : android.view.Gravity.START);
            ((TextView) view.findViewById(R.id.chat_item_time)).setText(
                    DateFormatter.formatDateTime(new Date(message.getTimestamp()), context));
            TextView content = (TextView) view.findViewById(R.id.chat_item_content);
            JSONObject json = message.getJsonData();
            // Messages without JSON data are text: the content blob is decoded as UTF-8, and emoji
            // codes are turned into pictures.
            if (json == null) {
                String text = new String(cursor.getBlob(cursor.getColumnIndex("content")), StandardCharsets.UTF_8);
                content.setText(EmojiParser.getInstance().parse(text, content));
            } else if ("audio".equals(json.optString("type"))) {
                content.setText(context.getString(R.string.chat_voice_message, json.optInt("duration")));
            } else {
                content.setText(context.getString(R.string.chat_file_message, json.optString("type"), json.optString("file_name")));
            }
            TextView state = (TextView) view.findViewById(R.id.chat_item_state);
            state.setVisibility(sendout ? View.VISIBLE : View.GONE);
            // The stored status is compared by ordinal. SUCCESS shows sent, Failed shows failed,
            // and any other value, such as PROCESSING, shows sending.
            state.setText(status == ChatMessage.DeliveryStatus.SUCCESS.ordinal() ? R.string.chat_state_sent
                    : status == ChatMessage.DeliveryStatus.Failed.ordinal() ? R.string.chat_state_failed
                    : R.string.chat_state_sending);
        }
    }
}
