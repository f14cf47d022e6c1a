/*
 * Holds one chat session row: the local and remote party, the remote name, the unread count, a
 * link to the contact and a removal flag. fromCursor turns a row of the session view into an
 * instance. load looks a row up by id and, if it is marked removed, clears that mark in the
 * database. The fields are package-private; only type and remoteName have setters.
 */
package com.ellazo.manager;

import android.content.Context;
import android.database.Cursor;

import com.ellazo.PortApplication;
import com.ellazo.database.ContactDao;
import com.ellazo.database.PortDatabase;

import contacts.ContactType;
import contacts.CursorUtils;

import app.contacts.StringUtils;
import app.contacts.SipUriUtils;

public class ChatSession {
    String localUri;
    String remoteUri;
    String remoteName;
    String status;
    int unreadCount;
    int accountId;
    int remoteId;
    String rcontactId;
    ContactType type;
    String lastSyncTime;
    long lastConnectTime;
    boolean removed;
    int id;

    /**
     * Every field except id keeps its default until fromCursor fills it.
     */
    public ChatSession(int sessionId) {
        this.id = sessionId;
    }

    /**
     * Reads one row; the cursor must already be positioned, and it is neither moved nor closed
     * here.
     */
    public static ChatSession fromCursor(Cursor cursor) {
        int id = cursor.getInt(CursorUtils.getColumnIndex(cursor, "_id"));
        String sessionLocalUri = cursor.getString(CursorUtils.getColumnIndex(cursor, "name"));
        String domain = cursor.getString(CursorUtils.getColumnIndex(cursor, "domain"));
        String status = cursor.getString(CursorUtils.getColumnIndex(cursor, "status"));
        int unread_count = cursor.getInt(CursorUtils.getColumnIndex(cursor, "unread_count"));
        int accountId = cursor.getInt(CursorUtils.getColumnIndex(cursor, "account_id"));
        PortApplication.getEngine().log("ChatSession", "SESSION_LOCAL_URI = " + sessionLocalUri + " SESSION_LOCAL=" + accountId);
        long last_time_connect = cursor.getLong(CursorUtils.getColumnIndex(cursor, "last_time_connect"));
        String remote_uri = cursor.getString(CursorUtils.getColumnIndex(cursor, "remote_uri"));
        String remote_name = cursor.getString(CursorUtils.getColumnIndex(cursor, "remote_display_name"));
        String rcontactId = cursor.getString(CursorUtils.getColumnIndex(cursor, "rcontact_id"));
        int rcontact_type = cursor.getInt(CursorUtils.getColumnIndex(cursor, "rcontact_type"));
        int remoteId = cursor.getInt(CursorUtils.getColumnIndex(cursor, "remote_id"));
        int removed = cursor.getInt(CursorUtils.getColumnIndex(cursor, "removed"));

        ChatSession session = new ChatSession(id);
        // The local URI is built from the name and domain columns, so it carries the domain even
        // when the stored name lacks it.
        session.localUri = SipUriUtils.normalizeUri(sessionLocalUri, domain);
        session.remoteUri = remote_uri;
        session.status = status;
        session.unreadCount = unread_count;
        session.remoteName = remote_name;
        session.lastConnectTime = last_time_connect;
        session.remoteId = remoteId;
        session.rcontactId = rcontactId;
        session.setType(ContactType.fromIndex(rcontact_type));
        session.accountId = accountId;
        // Any positive value counts as removed.
        session.removed = removed > 0;
        // last_time_syn is read only when its lookup gives a non-negative index; otherwise
        // lastSyncTime stays null.
        int index = CursorUtils.getColumnIndex(cursor, "last_time_syn");
        if (index >= 0) {
            session.lastSyncTime = cursor.getString(index);
        }
        return session;

    }

    /**
     * Returns null when no row has this id.
     */
    public static ChatSession load(Context context, long sessionId) {
        ChatSession session = null;
        Cursor cursor = CursorUtils.query(context.getContentResolver(), PortDatabase.ViewSessionColumns.contentUri, null, "_id=?", new String[]{"" + sessionId}, null);
        if (CursorUtils.moveToFirst(cursor)) {
            session = ChatSession.fromCursor(cursor);
        }
        CursorUtils.close(cursor);
        // Only the database row is updated; the returned instance still reports removed as true.
        if (session != null && session.isDeleted()) {
            ContactDao.updateSessionRemoved(context, sessionId, false);
        }

        return session;
    }

    public ContactType getType() {
        return type;
    }


    public String getRcontactId() {
        return rcontactId;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public int getId() {
        return this.id;
    }

    public int getAccountId() {
        return accountId;
    }

    public String getLocalUri() {
        return localUri;
    }

    public long getLastConnectTime() {
        return lastConnectTime;
    }

    public String getRemoteName() {
        return remoteName;
    }

    /**
     * Falls back to the user part of the remote URI when no remote name is stored.
     */
    public String getDisplayName() {
        if (StringUtils.isEmpty(remoteName)) {
            return SipUriUtils.getUserName(getRemoteUri());
        } else
            return remoteName;
    }

    public int getRemoteId() {
        return remoteId;
    }

    public String getRemoteUri() {
        return remoteUri;
    }

    public final String getStatus() {
        return status;
    }

    public String getLastSyncTime() {
        return lastSyncTime;
    }

    public boolean isRemoved() {
        return removed;
    }

    /**
     * Reads the same field as isRemoved.
     */
    public boolean isDeleted() {
        return removed;
    }

    /**
     * Returns its argument, so callers can assign and use the type in one step.
     */
    public ContactType setType(ContactType contactType) {
        this.type = contactType;
        return contactType;
    }

    public void setRemoteName(String remoteName) {
        this.remoteName = remoteName;
    }
}
