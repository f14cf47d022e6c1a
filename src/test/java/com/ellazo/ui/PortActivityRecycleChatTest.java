package com.ellazo.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ellazo.database.ContactDao;
import com.ellazo.database.EllazoProvider;
import com.ellazo.database.PortDatabase;
import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;
import com.ellazo.manager.ChatMessage;
import com.ellazo.manager.ChatSession;
import com.ellazo.manager.PortSipService;
import com.portsip.PortSipStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import app.contacts.FileUtils;
import app.contacts.HttpClient;
import emoji.EmojiParser;
import ng.stn.app.enterprise.R;

/** The chat screen sends text with emoticons as a SIP MESSAGE and shows it with its delivery state. */
@RunWith(RobolectricTestRunner.class)
public class PortActivityRecycleChatTest {
    Application app;
    Account account;

    /**
     * FileProvider keeps the folders of the first app it served for the JVM, but each test's app has its own:
     * they are forgotten before and after each test here, so this test and later ones get their own.
     */
    @Before
    @After
    public void forgetFileProviderRoots() throws Exception {
        // sCache is static, so get(null) reads it; clearing the map empties the cache in place.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Registers the provider under the authority that the content resolver's message queries
        // are sent to.
        Robolectric.setupContentProvider(EllazoProvider.class, "ng.stn.app.enterprise.data");
        account = new Account();
        account.setUserName("101");
        account.setPassword("secret101");
        account.setDomain("pbx.test");
        account.setDefault(true);
        AccountManager.addAccount(app, account);
        // Re-read from AccountManager after adding, so it carries the stored id that the session
        // lookups use.
        account = AccountManager.getCurrentAccount(app);
    }

    PortActivityRecycleChat open(Intent intent) {
        PortActivityRecycleChat chat = Robolectric.buildActivity(PortActivityRecycleChat.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return chat;
    }

    Cursor messages() {
        return app.getContentResolver().query(PortDatabase.MessageColumns.contentUri, null, null, null, "messagetime ASC");
    }

    /**
     * The caret goes to the end so the emoticon is appended after the text, then send is clicked;
     * the returned input is empty when the message went out and still holds the text when it was
     * kept. For "hi " the stored content is "hi [smile]".
     */
    String typeAndSend(PortActivityRecycleChat chat, String text) {
        EditText input = chat.findViewById(R.id.chat_input);
        input.setText(text);
        input.setSelection(text.length());
        chat.onEmotionClick(EmojiParser.getInstance().getEmojiGroup().getEmotions().get(0), null, 0);
        chat.findViewById(R.id.chat_send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ((EditText) chat.findViewById(R.id.chat_input)).getText().toString();
    }

    @Test
    public void sendsTextWithEmoticonAsSipMessage() {
        // setServerStatus(200) makes the engine answer with 200, which this test expects to mark
        // the message sent.
        PortSipStandIn.setServerStatus(200);
        // Starting the service with the register action as spelled signs the account in before the
        // chat opens.
        Robolectric.buildService(PortSipService.class, new Intent("ng.stn.app.enterprise.action.REGIEST"))
                .create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // obtainSessionByNumber gives a session for 1002 at pbx.test under this account, and its
        // id opens the chat.
        ChatSession session = ContactDao.obtainSessionByNumber(app, account.getId(), "1002", "pbx.test");
        Intent intent = new Intent(app, PortActivityRecycleChat.class).putExtra("session_id", session.getId());
        PortActivityRecycleChat chat = open(intent);

        assertEquals("", typeAndSend(chat, "hi "));
        Cursor cursor = messages();
        cursor.moveToFirst();
        assertEquals(1, cursor.getCount());
        assertEquals("hi [smile]", new String(cursor.getBlob(cursor.getColumnIndex("content")), StandardCharsets.UTF_8));
        assertEquals(1, cursor.getInt(cursor.getColumnIndex("sendout")));
        assertEquals(session.getId(), cursor.getInt(cursor.getColumnIndex("session_id")));
        // the SIP answer (200) marks it sent
        assertEquals(ChatMessage.DeliveryStatus.SUCCESS.ordinal(), cursor.getInt(cursor.getColumnIndex("mStatus")));
        cursor.close();
    }

    @Test
    public void refusedMessageShowsNotSent() {
        // the engine is offline (an earlier test may have left it registered): it refuses the message
        Robolectric.buildService(PortSipService.class, new Intent("ng.stn.app.enterprise.action.UNREGIEST"))
                .create().startCommand(0, 1);
        ChatSession session = ContactDao.obtainSessionByNumber(app, account.getId(), "1002", "pbx.test");
        PortActivityRecycleChat chat = open(new Intent(app, PortActivityRecycleChat.class).putExtra("session_id", session.getId()));
        typeAndSend(chat, "x");
        ListView list = chat.findViewById(R.id.chat_list);
        // Up to 50 rounds, each advancing the main looper 100 ms and sleeping 50 ms of real time,
        // give the background send and the list's loader time to produce the row.
        for (int i = 0; i < 50 && list.getAdapter().getCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            try { Thread.sleep(50); } catch (InterruptedException e) { }
        }
        assertEquals(1, ((android.widget.CursorAdapter) list.getAdapter()).getCursor().getCount());
        // getView builds a row on demand so its state text can be read without a layout pass.
        TextView state = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.chat_item_state);
        assertEquals(app.getString(R.string.chat_state_failed), state.getText().toString());
    }

    @Test
    public void holdToTalkSendsAVoiceMessage() throws Exception {
        // The audio permission and mounted external storage are set up before the recorder is
        // used.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        ChatSession session = ContactDao.obtainSessionByNumber(app, account.getId(), "1002", "pbx.test");
        PortActivityRecycleChat chat = open(new Intent(app, PortActivityRecycleChat.class).putExtra("session_id", session.getId()));
        chat.findViewById(R.id.chat_voice).performClick();
        android.view.View talk = chat.findViewById(R.id.press_to_talk);
        long t = android.os.SystemClock.uptimeMillis();
        talk.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Three seconds of main-looper time pass between press and release, which the message
        // records as duration 3.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(3000));
        talk.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 3000, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
        String json = (String) fileMessage(session, 1)[1];
        assertEquals(true, json.contains("\"type\":\"audio\"") && json.contains("\"duration\":3") && json.contains(".amr"));
        // pbx.test is no PBX: the upload fails, so the message is not sent
        SignedIn.await(() -> (int) fileMessage(session, 1)[0] == ChatMessage.DeliveryStatus.Failed.ordinal());
        assertEquals(ChatMessage.DeliveryStatus.Failed.ordinal(), fileMessage(session, 1)[0]);
    }

    /** The last file message of the session, sent (1) or received (0): {mStatus, content, _id}. */
    Object[] fileMessage(ChatSession session, int sendout) {
        // Newest first by _id and limited to JSON rows of one session and direction, so
        // moveToFirst gives the last file message.
        Cursor c = app.getContentResolver().query(PortDatabase.MessageColumns.contentUri, null,
                "session_id=? AND sendout=? AND mime='application/json'", new String[]{"" + session.getId(), "" + sendout}, "_id DESC");
        // With no row the result is {-1, "{}", -1L}, so waiting conditions stay false instead of
        // throwing; -1 equals no delivery status ordinal.
        Object[] row = c.moveToFirst() ? new Object[]{c.getInt(c.getColumnIndex("mStatus")),
                new String(c.getBlob(c.getColumnIndex("content")), StandardCharsets.UTF_8), c.getLong(c.getColumnIndex("_id"))}
                : new Object[]{-1, "{}", -1L};
        c.close();
        return row;
    }

    @Test
    public void sendsAPictureThroughThePbxAndOpensOneReceivedById() throws Exception {
        // SignedIn.pbx starts the local PBX server and SignedIn.account signs in against it, so
        // 102 is reached at 127.0.0.1.
        SignedIn.pbx();
        ChatSession bob = ContactDao.obtainSessionByNumber(app, SignedIn.account(app).getId(), "102", "127.0.0.1");
        PortActivityRecycleChat chat = open(new Intent(app, PortActivityRecycleChat.class).putExtra("session_id", bob.getId()));
        // Only these exact bytes matter: the copy fetched back at the end must equal them.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        File picture = new File(FileUtils.getStorageRoot(app), "logo.png");
        Files.write(picture.toPath(), png);
        // onActivityResult is called with REQUEST_FILE and a select_result list, the form in which
        // the screen reads a file pick.
        chat.onActivityResult(PortActivityRecycleChat.REQUEST_FILE, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra("select_result", new ArrayList<>(Collections.singletonList(picture.getPath()))));
        // uploaded to the PBX first, then sent with the file's id
        SignedIn.await(() -> (int) fileMessage(bob, 1)[0] == ChatMessage.DeliveryStatus.SUCCESS.ordinal());
        JSONObject sent = new JSONObject((String) fileMessage(bob, 1)[1]);
        assertEquals("image", sent.getString("type"));

        // Bob sends it back: it comes in by that id, is fetched from the PBX and opens
        sent.remove("filePath");
        // Without filePath the incoming copy names the file only by its id, so the screen has to
        // fetch it from the PBX before it can open.
        PortSipStandIn.raiseIncomingMessage("sip:102@127.0.0.1", "Bob", "application", "json", sent.toString().getBytes(StandardCharsets.UTF_8));
        SignedIn.await(() -> ((String) fileMessage(bob, 0)[1]).contains("filePath"));
        ListView list = chat.findViewById(R.id.chat_list);
        long id = (long) fileMessage(bob, 0)[2];
        // A one-element array lets the waiting lambda record the matching row position.
        int[] row = {-1};
        // the list's row shows the fetched file once its loader has read the stored path
        SignedIn.await(() -> {
            // Each pass scans every row and keeps the last one whose id matches and whose JSON has
            // filePath; until the loader has the stored path it stays -1.
            for (int i = 0; i < list.getCount(); i++) {
                row[0] = list.getItemIdAtPosition(i) == id && ChatMessage.fromCursor((Cursor) list.getItemAtPosition(i))
                        .getJsonData().has("filePath") ? i : row[0];
            }
            return row[0] >= 0;
        });
        // The row view is built for the click so the item's click handler receives a real view.
        list.performItemClick(list.getAdapter().getView(row[0], null, list), row[0], id);
        // The started intent carries the ACTION_VIEW intent in EXTRA_INTENT, so the inner one is
        // checked.
        Intent view = shadowOf(chat).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        File received = new File(new JSONObject((String) fileMessage(bob, 0)[1]).getString("filePath"));
        // The data is the FileUtils content URI of the fetched file, not a plain file path.
        assertEquals(FileUtils.getUriForFile(app, received), view.getData());
        assertArrayEquals(png, Files.readAllBytes(received.toPath()));
        // Waiting for OkHttp's running calls to end keeps this test's requests from running into
        // the next test.
        SignedIn.await(() -> HttpClient.getInstance().getOkHttpClient().dispatcher().runningCallsCount() == 0);
    }

    @Test
    public void newChatNeedsANumber() {
        // A plain Activity hosts startNewChat so the intent it starts can be caught.
        android.app.Activity main = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        PortActivityRecycleChat.startNewChat(main, null, "-1", contacts.ContactType.NONE, null);
        Intent started = shadowOf(main).getNextStartedActivity();
        PortActivityRecycleChat chat = open(started);
        // With no number the text stays in the input with its emoticon, and no session for 1003
        // exists yet.
        assertEquals("x[smile]", typeAndSend(chat, "x"));
        assertNull(ContactDao.findSessionByRemoteUri(app, account.getId(), "1003@pbx.test"));

        ((EditText) chat.findViewById(R.id.chat_to_number)).setText("1003");
        // Once a number is typed the send clears the input, and a session for 1003 on the
        // account's domain now exists.
        assertEquals("", typeAndSend(chat, "y"));
        assertNotNull(ContactDao.findSessionByRemoteUri(app, account.getId(), "1003@pbx.test"));
    }
}
