/*
 * Maps a row of the message table to a ChatMessage (fromCursor) and back (toContentValues).
 * prepare derives the searchable plain text and the one-line description. prepare must run before
 * toContentValues for a new message, since only it fills description. toContentValues omits rowId
 * and plainContent, so plainContent is read from a row when present but is not written here.
 */
package com.ellazo.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

import contacts.CursorUtils;

/**
 * A row of the message table. The DeliveryStatus ordinals are stored in mStatus and built into
 * the trigger SQL, so their order must not change.
 */
public class ChatMessage {

    public enum DeliveryStatus {
        SUCCESS, Failed, PROCESSING
    }

    long rowId;
    long timestamp;
    int length;
    boolean removed;
    long sessionId;
    boolean sendout;
    String displayName;
    /** Above 0 while the message is unread (the message triggers count these). */
    int seen;
    /**
     * A message stored without setting a status goes in as PROCESSING, ordinal 2.
     */
    DeliveryStatus status = DeliveryStatus.PROCESSING;
    String mime;
    String description;
    byte[] content;
    String messageId;
    String messageType;
    String plainContent;

    public static ChatMessage fromCursor(Cursor cursor) {
        ChatMessage m = new ChatMessage();
        m.rowId = cursor.getLong(CursorUtils.columnIndex(cursor, "_id"));
        m.timestamp = cursor.getLong(CursorUtils.columnIndex(cursor, "messagetime"));
        m.length = cursor.getInt(CursorUtils.columnIndex(cursor, "messagelen"));
        m.removed = cursor.getInt(CursorUtils.columnIndex(cursor, "removed")) != 0;
        m.sessionId = cursor.getLong(CursorUtils.columnIndex(cursor, "session_id"));
        m.sendout = cursor.getInt(CursorUtils.columnIndex(cursor, "sendout")) != 0;
        m.displayName = cursor.getString(CursorUtils.columnIndex(cursor, "Displayname"));
        m.seen = cursor.getInt(CursorUtils.columnIndex(cursor, "seen"));
        int status = cursor.getInt(CursorUtils.columnIndex(cursor, "mStatus"));
        // A stored value outside 0..2, such as -1 or 7, reads as Failed instead of throwing.
        m.status = status >= 0 && status < DeliveryStatus.values().length ? DeliveryStatus.values()[status] : DeliveryStatus.Failed;
        m.mime = cursor.getString(CursorUtils.columnIndex(cursor, "mime"));
        m.description = cursor.getString(CursorUtils.columnIndex(cursor, "description"));
        // May be null when the row has no blob. getJsonData and prepare handle that case.
        m.content = cursor.getBlob(CursorUtils.columnIndex(cursor, "content"));
        m.messageId = cursor.getString(CursorUtils.columnIndex(cursor, "messgeid"));
        m.messageType = cursor.getString(CursorUtils.columnIndex(cursor, "messagetype"));
        int plain = CursorUtils.columnIndex(cursor, "plainContent");
        // The plainContent column is optional in the cursor. When it is absent, plainContent stays
        // null.
        m.plainContent = plain >= 0 ? cursor.getString(plain) : null;
        return m;
    }

    /**
     * Fills plainContent (the text of a text message, searched by the message search) and the
     * description that the insert trigger copies to the session as its last line.
     */
    public void prepare(Context context) {
        // Decodes only when mime starts with "text", for example "text/plain", and content is
        // present.
        if (mime != null && mime.startsWith("text") && content != null) {
            plainContent = new String(content, StandardCharsets.UTF_8);
        }
        if (plainContent != null) {
            // A plainContent already read from the row is reused even when mime is not text.
            description = plainContent;
        } else {
            JSONObject json = getJsonData();
            // For a non-text message, a JSON type value such as "image" gives "[image]". Content
            // that is not JSON gives the mime in brackets, and a null mime gives "[null]".
            description = "[" + (json != null ? json.optString("type", mime) : mime) + "]";
        }
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("messagetime", timestamp);
        values.put("messagelen", length);
        values.put("removed", removed ? 1 : 0);
        values.put("session_id", sessionId);
        values.put("sendout", sendout ? 1 : 0);
        values.put("Displayname", displayName);
        values.put("seen", seen);
        // Stores the ordinal, which is why the enum order is fixed.
        values.put("mStatus", status.ordinal());
        values.put("mime", mime);
        values.put("description", description);
        values.put("content", content);
        values.put("messgeid", messageId);
        values.put("messagetype", messageType);
        return values;
    }

    /** The content as JSON (file, audio and video messages), or null when it is not JSON. */
    public JSONObject getJsonData() {
        try {
            // Null content or invalid JSON throws inside the try and ends as null.
            return new JSONObject(new String(content, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    public String getPlainContent() {
        return plainContent;
    }

    public long getRowId() {
        return rowId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getSessionId() {
        return sessionId;
    }

    public String getMessageId() {
        return messageId;
    }
}
