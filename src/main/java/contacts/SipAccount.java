/*
 * Holds one SIP login read from a cursor row, with the password optionally decrypted. Both factory
 * methods look up columns by name through CursorUtils and copy username, domain, password, active
 * flag and four retained values. Accounts order by the text username@domain, and toString shows
 * only the username.
 */
package contacts;

import android.database.Cursor;
import android.text.TextUtils;

import app.contacts.KeyStoreCipher;

import java.io.Serializable;

public class SipAccount implements Comparable<SipAccount>, Cloneable, Serializable {
    public int retainOne;
    public int retainTwo;
    public String retainThree = "";
    public String retainFour = "";
    /**
     * These empty defaults only hold for an account built directly; the cursor factory overwrites
     * them with whatever the row holds, nulls included.
     */
    String username = "";
    String password = "";
    String domain = "";
    int active = 0;


    public static SipAccount fromCursor(Cursor cursor) {
        // Passes false, so a non-empty stored password comes back decrypted.
        return fromCursorMaybeDecrypt(cursor, false);
    }

    /**
     * With keepEncrypted true, the stored password is kept as read. Otherwise a non-empty value is
     * decrypted through the key store cipher. An empty or null value is always kept as is.
     */
    public static SipAccount fromCursorMaybeDecrypt(Cursor cursor, boolean keepEncrypted) {
        SipAccount account = new SipAccount();
        int column_username = CursorUtils.columnIndex(cursor, "username");
        int column_userpwd = CursorUtils.columnIndex(cursor, "userpwd");
        int column_userdomain = CursorUtils.columnIndex(cursor, "userdomain");
        int column_active = CursorUtils.columnIndex(cursor, "active");
        int column_retain1 = CursorUtils.columnIndex(cursor, "retain1");
        int column_retain2 = CursorUtils.columnIndex(cursor, "retain2");
        int column_retain3 = CursorUtils.columnIndex(cursor, "retain3");
        int column_retain4 = CursorUtils.columnIndex(cursor, "retain4");

        account.username = cursor.getString(column_username);
        account.domain = cursor.getString(column_userdomain);
        String pwdEnc = cursor.getString(column_userpwd);
        // Checking for empty first keeps a missing password away from the cipher in both modes.
        if (TextUtils.isEmpty(pwdEnc) || keepEncrypted) {
            account.password = pwdEnc;
        } else {
            account.password = KeyStoreCipher.getInstance().decryptString(pwdEnc);
        }
        account.active = cursor.getInt(column_active);
        account.retainOne = cursor.getInt(column_retain1);
        account.retainTwo = cursor.getInt(column_retain2);
        account.retainThree = cursor.getString(column_retain3);
        account.retainFour = cursor.getString(column_retain4);
        return account;
    }

    @Override
    public int compareTo(SipAccount another) {
        // Compares the joined text, so "alice@b" sorts before "bob@a" because the usernames differ
        // first, and a null field joins as the word null.
        String newId = another.username + "@" + another.domain;
        String currId = username + "@" + domain;

        return currId.compareTo(newId);
    }

    public String getUsername() {
        return username;
    }

    public String getDomain() {
        return domain;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public String toString() {
        // Leaves out the domain, so accounts sharing a username print alike.
        return username;
    }
}
