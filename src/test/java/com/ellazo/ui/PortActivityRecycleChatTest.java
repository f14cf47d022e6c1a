package com.ellazo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

import emoji.EmojiParser;
import ng.stn.app.enterprise.R;

/** Job 27: the chat screen sends text with emoticons as a SIP MESSAGE and shows it with its delivery state. */
@RunWith(RobolectricTestRunner.class)
public class PortActivityRecycleChatTest {
    Application app;
    Account account;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(EllazoProvider.class, "ng.stn.app.enterprise.data");
        account = new Account();
        account.setUserName("101");
        account.setPassword("secret101");
        account.setDomain("pbx.test");
        account.setDefault(true);
        AccountManager.addAccount(app, account);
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

    String typeAndSend(PortActivityRecycleChat chat, String text) {
        EditText input = (EditText) chat.findViewById(R.id.chat_input);
        input.setText(text);
        input.setSelection(text.length());
        chat.onEmotionClick(EmojiParser.getInstance().getEmojiGroup().getEmotions().get(0), null, 0);
        chat.findViewById(R.id.chat_send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ((EditText) chat.findViewById(R.id.chat_input)).getText().toString();
    }

    @Test
    public void sendsTextWithEmoticonAsSipMessage() {
        PortSipStandIn.setServerStatus(200);
        Robolectric.buildService(PortSipService.class, new Intent("ng.stn.app.enterprise.action.REGIEST"))
                .create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        ChatSession session = ContactDao.obtainAccount(app, account.getId(), "1002", "pbx.test");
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
        ChatSession session = ContactDao.obtainAccount(app, account.getId(), "1002", "pbx.test");
        PortActivityRecycleChat chat = open(new Intent(app, PortActivityRecycleChat.class).putExtra("session_id", session.getId()));
        typeAndSend(chat, "x");
        ListView list = (ListView) chat.findViewById(R.id.chat_list);
        for (int i = 0; i < 50 && list.getAdapter().getCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            try { Thread.sleep(50); } catch (InterruptedException e) { }
        }
        assertEquals(1, ((android.widget.CursorAdapter) list.getAdapter()).getCursor().getCount());
        TextView state = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.chat_item_state);
        assertEquals(app.getString(R.string.chat_state_failed), state.getText().toString());
    }

    @Test
    public void holdToTalkSendsAVoiceMessage() {
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        ChatSession session = ContactDao.obtainAccount(app, account.getId(), "1002", "pbx.test");
        PortActivityRecycleChat chat = open(new Intent(app, PortActivityRecycleChat.class).putExtra("session_id", session.getId()));
        chat.findViewById(R.id.chat_voice).performClick();
        android.view.View talk = chat.findViewById(R.id.press_to_talk);
        long t = android.os.SystemClock.uptimeMillis();
        talk.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(3000));
        talk.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 3000, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
        Cursor cursor = messages();
        cursor.moveToFirst();
        String json = new String(cursor.getBlob(cursor.getColumnIndex("content")), StandardCharsets.UTF_8);
        assertEquals("application/json", cursor.getString(cursor.getColumnIndex("mime")));
        assertEquals(true, json.contains("\"type\":\"audio\"") && json.contains("\"duration\":3") && json.contains(".amr"));
        cursor.close();
    }

    @Test
    public void newChatNeedsANumber() {
        android.app.Activity main = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        PortActivityRecycleChat.startNewChat(main, null, "-1", contacts.ContactType.NONE, null);
        Intent started = shadowOf(main).getNextStartedActivity();
        PortActivityRecycleChat chat = open(started);
        assertEquals("x[smile]", typeAndSend(chat, "x"));
        assertNull(ContactDao.findSessionByRemoteUri(app, account.getId(), "1003@pbx.test"));

        ((EditText) chat.findViewById(R.id.chat_to_number)).setText("1003");
        assertEquals("", typeAndSend(chat, "y"));
        assertNotNull(ContactDao.findSessionByRemoteUri(app, account.getId(), "1003@pbx.test"));
    }
}
