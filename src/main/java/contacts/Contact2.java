/*
 * Holds one contact built from a database row whose extJContent column holds JSON and whose
 * version column picks the layout. fromCursor reads both columns and hands them to parse. parse
 * sends version 12 to fromJsonV12 and version 16 to fromJsonV16, and any other version or
 * unparsable JSON yields null. getDisplayName and getInitial then turn whichever name fields that
 * layout filled into text for display.
 */
package contacts;

import android.database.Cursor;
import android.text.TextUtils;
import android.widget.Checkable;

import app.contacts.ChangeNotifier;

import org.json.JSONException;
import org.json.JSONObject;

public class Contact2 extends ChangeNotifier implements Checkable {
    String id;
    String firstName;
    String lastName;
    String displayName;
    String avatar;

    String status;
    String extensionNumber;
    String email;

    String userAgent;
    /**
     * No parser sets this, so it stays 0 until setLastUpdate is called.
     */
    long lastUpdate;

    public static Contact2 fromCursor(Cursor cursor) {
        String json = cursor.getString(CursorUtils.getColumnIndex(cursor, "extJContent"));
        int version = cursor.getInt(CursorUtils.getColumnIndex(cursor, "version"));
        return Contact2.parse(json, version);
    }

    public static Contact2 parse(String val, int version) {
        Contact2 contact = null;
        try {
            JSONObject jsonObject = new JSONObject(val);
            // Each layout fills a different set of fields. Version 12 has first and last name,
            // status and user agent. Version 16 has display name and avatar, and keeps its single
            // name in firstName, leaving lastName null.
            if (version == 12) {
                contact = fromJsonV12(jsonObject);
            } else if (version == 16) {
                contact = fromJsonV16(jsonObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return contact;
    }

    public static Contact2 fromJsonV12(JSONObject jsonObject) {
        Contact2 contact = new Contact2();
        try {
            contact.email = jsonObject.getString("email");
            contact.extensionNumber = jsonObject.getString("extension_number");
            contact.firstName = jsonObject.getString("first_name");
            contact.lastName = jsonObject.getString("last_name");
            contact.id = jsonObject.getString("id");
            contact.status = jsonObject.getString("status");
            contact.userAgent = jsonObject.getString("user_agent");
        } catch (JSONException e) {
            e.printStackTrace();
            contact = null;
        }
        return contact;
    }

    public static Contact2 fromJsonV16(JSONObject jsonObject) {
        Contact2 contact = new Contact2();
        try {
            contact.email = jsonObject.getString("email");
            contact.extensionNumber = jsonObject.getString("extension_number");
            contact.id = jsonObject.getString("id");
            contact.firstName = jsonObject.getString("name");
            contact.displayName = jsonObject.getString("display_name");
            contact.avatar = jsonObject.getString("avatar");
        } catch (JSONException e) {
            e.printStackTrace();
            contact = null;
        }
        return contact;
    }

    /**
     * Contacts keep no checked state: isChecked is always false, and setChecked and toggle do
     * nothing.
     */
    @Override
    public boolean isChecked() {
        return false;
    }

    @Override
    public void setChecked(boolean b) {

    }

    @Override
    public void toggle() {

    }

    public String getAvatar() {
        return avatar;
    }

    /**
     * Takes the first two characters of the display name. If those two encode to more than two
     * bytes in the default charset, as any non-ASCII character does under UTF-8, only the first is
     * kept. For example, "Ann Lee" gives "an", while a name starting with two CJK characters gives
     * just the first. A null name gives an empty string, and a one-character name is only
     * lowercased.
     */
    public String getInitial() {
        String name = getDisplayName();
        String lettter = name != null ? name : "";
        if (lettter.length() > 1) {
            lettter = lettter.substring(0, 2);
            if (lettter.getBytes().length > 2) {
                lettter = lettter.substring(0, 1);
            }
        }
        return lettter.toLowerCase();
    }

    /**
     * Fallback order: display_name, then first and last name joined with a space ("Ann" and "Lee"
     * give "Ann Lee"), then the extension number, which may be null.
     */
    public String getDisplayName() {
        String name = displayName;
        if (TextUtils.isEmpty(name)) {
            name = ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
            if (TextUtils.isEmpty(name)) {
                name = extensionNumber;
            }
        }
        return name;
    }

    public String getId() {
        return id;
    }

    public String getExtensionNumber() {
        return extensionNumber;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }
}
