package com.ellazo.manager;

import android.content.Context;

import com.ellazo.PortApplication;
import com.ellazo.database.ContactDao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import app.contacts.DateFormatter;
import app.contacts.HttpClient;
import app.contacts.PbxApi;
import app.contacts.SipUriUtils;

/**
 * Stores chat messages: one arriving (SIP MESSAGE, push) or being sent through insertMessage, and the pages
 * the PBX message lists return (v12 /api/comm_message, v16 /api/user/chats) through parseMessages. A
 * message is {id, sender, receiver, created_at, mime_type, content, status}. A file message that comes in
 * (application/json with the file's id, file_id) is fetched from the PBX after it is stored.
 */
public class MessageParser {

    private final Context context;

    public MessageParser(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The server's id of a pushed message. */
    public static String getMessageId(Map<String, String> data) {
        return data.get("msg_id");
    }

    /**
     * Stores a message of the session. An outgoing one starts PROCESSING until the SIP answer; an incoming
     * one is delivered, unread unless seen.
     */
    public static ChatMessage insertMessage(ChatSession session, String displayName, String mime, byte[] content,
                                            int length, String description, String messageId, long time,
                                            boolean sendout, boolean seen, MessageParser parser) {
        ChatMessage message = new ChatMessage();
        message.sessionId = session.getId();
        message.displayName = displayName;
        message.mime = mime;
        message.content = content;
        message.length = length;
        message.description = description;
        message.messageId = messageId;
        message.timestamp = time;
        message.sendout = sendout;
        message.seen = sendout || seen ? 0 : 1;
        message.status = sendout ? ChatMessage.DeliveryStatus.PROCESSING : ChatMessage.DeliveryStatus.SUCCESS;
        JSONObject json = message.getJsonData();
        message.messageType = json != null ? json.optString("type", mime) : mime;
        message.rowId = ContactDao.saveMessage(parser.context, message);
        return message;
    }

    /**
     * Stores the messages of a page not stored yet and returns the last one of the page (the anchor of the
     * next page). out gets, for v12, the ids of the unread received ones (to report read) and, for v16, the
     * stored messages. A forward page (newer messages, oldest first) moves the session's sync point to its
     * newest message.
     */
    public static ChatMessage parseMessages(JSONArray items, ChatSession session, Object unused, int apiVersion,
                                            boolean forward, List out, HttpClient.ResponseListener listener)
            throws JSONException {
        Context context = PortApplication.getAppContext();
        Account account = AccountManager.getCurrentAccount(context);
        String me = account == null ? null : account.getUserName();
        String domain = account == null ? null : account.getDomain();
        ChatMessage last = null;
        String newest = null;
        long newestTime = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String id = item.getString("id");
            String createdAt = item.optString("created_at");
            long time = DateFormatter.parseGmtTimestamp(createdAt);
            if (time >= newestTime) {
                newestTime = time;
                newest = createdAt;
            }
            ChatMessage message = ContactDao.findMessageByIdAndSession(context, session.getId(), id);
            if (message == null) {
                String sender = item.optString("sender");
                boolean sendout = me != null && (me.equals(sender)
                        || me.equals(SipUriUtils.getUserName(SipUriUtils.normalizeUri(sender, domain))));
                boolean unread = !sendout && "unread".equals(item.optString("status"));
                byte[] content = item.optString("content").getBytes(StandardCharsets.UTF_8);
                message = insertMessage(session, sender, item.optString("mime_type", "text/plain"), content,
                        content.length, null, id, time, sendout, !unread, new MessageParser(context));
                if (sendout) {
                    // sent from elsewhere: the server has it, so it was sent
                    ContactDao.updateMessageStatusInSession(context, session.getId(), id, ChatMessage.DeliveryStatus.SUCCESS);
                }
                PbxApi.downloadFile(context, message, listener);
                if (apiVersion == 12) {
                    if (unread) {
                        out.add(id);
                    }
                } else {
                    out.add(message);
                }
            }
            last = message;
        }
        if (forward && newest != null) {
            ContactDao.updateSessionSyncTime(context, session.getId(), newest);
        }
        return last;
    }
}
