/*
 * A ContactSubExtension of type GUARD that holds two strings, doorPwd and visitorPwd, and persists
 * them as a small JSON object in the content column. fromCursor rebuilds one from a database row
 * and passes the content text to setContent, which parses the JSON back into the two fields.
 * getContentValues goes the other way, writing the ids, the type ordinals and getContent's JSON
 * for storage.
 */
package com.ellazo.javabean;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import contacts.ContactType;
import contacts.CursorUtils;

import json.JsonNode;
import json.JsonTextParser;

public class ContactExtensionGuard extends ContactSubExtension {

    private String doorPwd;
    private String visitorPwd;

    public ContactExtensionGuard() {
        setExtensionType(ExTensionType.GUARD);
    }

    public static ContactExtensionGuard fromCursor(Cursor cursor) {
        // Indexes below zero are treated as absent columns and skipped, so a missing column leaves
        // that field at its default.
        int _id = CursorUtils.getColumnIndex(cursor, "_id");
        int contactId = CursorUtils.getColumnIndex(cursor, "contactId");
        int contactType = CursorUtils.getColumnIndex(cursor, "contactType");
        int content = CursorUtils.getColumnIndex(cursor, "content");
        int extensionSubId = CursorUtils.getColumnIndex(cursor, "extensionSubId");
        int extensionSubType = CursorUtils.getColumnIndex(cursor, "extensionSubType");
        CursorUtils.getColumnIndex(cursor, "removed");

        ContactExtensionGuard extensionGuard = new ContactExtensionGuard();
        if (_id >= 0) {
            extensionGuard.setId(cursor.getInt(_id));
        }

        if (contactType >= 0) {
            ContactType type = ContactType.fromIndex(cursor.getInt(contactType));
            extensionGuard.setAttachContactType(type);
        }

        if (contactId >= 0) {
            extensionGuard.setAttachContactId(cursor.getInt(contactId));
        }

        if (extensionSubId >= 0) {
            extensionGuard.setExtensionId(cursor.getInt(extensionSubId));
        }

        if (extensionSubType >= 0) {
            // A stored subtype overrides the GUARD set by the constructor, and fromOrdinal turns
            // an unknown ordinal into CONTACT.
            extensionGuard.setExtensionType(ExTensionType.fromOrdinal(cursor.getInt(extensionSubType)));
        }

        if (content >= 0) {
            final String contentStr = cursor.getString(content);
            // Empty or null content is skipped, which leaves both passwords null.
            if(!TextUtils.isEmpty(contentStr)){
                extensionGuard.setContent(contentStr);
            }
        }

        return extensionGuard;
    }

    @Override
    public boolean contentAvailable() {
        return !TextUtils.isEmpty(doorPwd) || !TextUtils.isEmpty(visitorPwd);
    }

    @Override
    public String getContent() {
        // A null password is concatenated as the word null inside quotes, giving "doorPwd":"null",
        // and setContent reads that back as the string null, not as a null value.
        return "{\"doorPwd\":\"" + doorPwd + "\", " +
                "\"visitorPwd\":\"" + visitorPwd +
                "\"}";
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        // Ordinals are stored, so reordering ExTensionType or ContactType would change the meaning
        // of existing rows. The row id itself is not put into the values.
        values.put("extensionSubType", getExtensionType().ordinal());
        values.put("extensionSubId", getExtensionId());

        values.put("contactType", getAttachContactType().ordinal());
        values.put("contactId", getAttachContactId());
        values.put("content", getContent());
        return values;
    }

    public String getDoorPwd() {
        return doorPwd;
    }

    public String getVisitorPwd() {
        return visitorPwd;
    }

    /**
     * Keys missing from the JSON leave the current value unchanged, and any parse or type failure
     * is swallowed. A failure before the first assignment therefore changes nothing, while a
     * failure on visitorPwd keeps a doorPwd already set.
     */
    public void setContent(String content) {
        try {
            JsonNode object = JsonTextParser.parse(content).asObject();

            if (object.has("doorPwd")) {
                doorPwd = object.get("doorPwd").asString();
            }

            if (object.has("visitorPwd")) {
                visitorPwd = object.get("visitorPwd").asString();
            }
        }catch (Exception e){
            // malformed content is ignored
        }
    }

    public void setDoorPwd(String doorPwd) {
        this.doorPwd = doorPwd;
    }

    public void setVisitorPwd(String visitorPwd) {
        this.visitorPwd = visitorPwd;
    }

    @Override
    public String toString() {
        return "ContactExtensionGuard{" +
                "doorPwd='" + doorPwd + '\'' +
                ", visitorPwd='" + visitorPwd + '\'' +
                ", attachContactId ='" + getAttachContactId() + '\'' +
                ", attachContactType='" + getAttachContactType() + '\'' +
                ", extensionType='" + getExtensionType() + '\'' +
                '}';
    }
}
