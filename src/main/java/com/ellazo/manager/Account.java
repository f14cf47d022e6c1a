/*
 * Holds one SIP account's settings and converts them between a database row (fromCursor,
 * toContentValues), a scanned or downloaded provisioning JSON (fromQrCode, fromJsonText) and plain
 * getters and setters. The password is decrypted when a row is read, unless raw is asked for, and
 * encrypted when it is written. Empty or null passwords pass through unchanged in both directions.
 * Identity rests on domain plus user name: compareTo, equals and hashCode all use only those two,
 * so rows with different ids but the same domain and user are equal. setDomain and setProxyServer
 * both go through splitPort, which can overwrite the single shared port field.
 */
package com.ellazo.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Locale;

import app.contacts.KeyStoreCipher;
import contacts.CursorUtils;

/**
 * A SIP account: a row of the account table. The password is kept in plain text in memory and
 * stored encrypted with KeyStoreCipher.
 */
public class Account implements Serializable, Comparable<Account> {

    int id;
    String userName;
    String displayName;
    String password;
    String authName;
    String domain;
    /**
     * A single port serves both the domain and the proxy. splitPort writes it from either one, and
     * getPort and getProxyPort both return it.
     */
    int port = 5060;
    /**
     * Index into the order UDP, TLS, TCP as fromQrCode assigns it, so 0 is UDP, 1 TLS and 2 TCP.
     */
    int transport;
    boolean isDefault;
    boolean rememberPassword = true;
    boolean stunEnabled;
    String stunServer;
    int stunPort = 5060;
    int forwardMode;
    int forwardTime = 20;
    String forwardTo;
    int doNotDisturb;
    String voicemail;
    /** The PBX's voicemail feature code (feature codes, v16), kept apart from the voicemail number. */
    String voicemailAccessCode;
    int availability = 5;
    String status;
    String proxyServer;

    /**
     * Always decrypts a non-empty stored password.
     */
    public static Account fromCursor(Cursor cursor) {
        return fromCursor(cursor, false);
    }

    /** raw keeps the stored password as it is instead of decrypting it. */
    public static Account fromCursor(Cursor cursor, boolean raw) {
        Account a = new Account();
        a.id = cursor.getInt(CursorUtils.columnIndex(cursor, "_id"));
        a.userName = cursor.getString(CursorUtils.columnIndex(cursor, "name"));
        a.displayName = cursor.getString(CursorUtils.columnIndex(cursor, "disname"));
        String pwd = cursor.getString(CursorUtils.columnIndex(cursor, "pwd"));
        // A null or empty stored value skips the cipher, matching toContentValues, which also
        // stores empty passwords unencrypted.
        a.password = raw || TextUtils.isEmpty(pwd) ? pwd : KeyStoreCipher.getInstance().decryptString(pwd);
        a.authName = cursor.getString(CursorUtils.columnIndex(cursor, "author"));
        a.domain = cursor.getString(CursorUtils.columnIndex(cursor, "domain"));
        a.port = cursor.getInt(CursorUtils.columnIndex(cursor, "port"));
        a.transport = cursor.getInt(CursorUtils.columnIndex(cursor, "transport"));
        // Flags are stored as integers, and only the value 1 reads as true, so 2 or -1 would read
        // as false.
        a.isDefault = cursor.getInt(CursorUtils.columnIndex(cursor, "defaul")) == 1;
        a.rememberPassword = cursor.getInt(CursorUtils.columnIndex(cursor, "rememberme")) == 1;
        a.stunEnabled = cursor.getInt(CursorUtils.columnIndex(cursor, "enablestun")) == 1;
        a.stunServer = cursor.getString(CursorUtils.columnIndex(cursor, "stunserver"));
        a.stunPort = cursor.getInt(CursorUtils.columnIndex(cursor, "stunport"));
        a.forwardMode = cursor.getInt(CursorUtils.columnIndex(cursor, "fowardmode"));
        a.forwardTime = cursor.getInt(CursorUtils.columnIndex(cursor, "fowardtime"));
        a.forwardTo = cursor.getString(CursorUtils.columnIndex(cursor, "fowardto"));
        a.doNotDisturb = cursor.getInt(CursorUtils.columnIndex(cursor, "distrubmode"));
        a.voicemail = cursor.getString(CursorUtils.columnIndex(cursor, "voicemail"));
        a.availability = cursor.getInt(CursorUtils.columnIndex(cursor, "presence"));
        a.status = cursor.getString(CursorUtils.columnIndex(cursor, "presence_status"));
        int server = CursorUtils.columnIndex(cursor, "serverip");
        // The serverip column may be missing from the cursor. A negative index leaves proxyServer
        // null instead of reading a bad column.
        a.proxyServer = server >= 0 ? cursor.getString(server) : null;
        return a;
    }

    /** The row values, with the password encrypted. The id is not included. */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("name", userName);
        values.put("disname", displayName);
        values.put("pwd", TextUtils.isEmpty(password) ? password : KeyStoreCipher.getInstance().encryptString(password));
        values.put("author", authName);
        values.put("domain", domain);
        values.put("port", port);
        values.put("transport", transport);
        values.put("defaul", isDefault ? 1 : 0);
        values.put("rememberme", rememberPassword ? 1 : 0);
        values.put("enablestun", stunEnabled ? 1 : 0);
        values.put("stunserver", stunServer);
        values.put("stunport", stunPort);
        values.put("fowardmode", forwardMode);
        values.put("fowardtime", forwardTime);
        values.put("fowardto", forwardTo);
        values.put("distrubmode", doNotDisturb);
        values.put("voicemail", voicemail);
        values.put("presence", availability);
        values.put("presence_status", status);
        // Always written, even though fromCursor accepts a cursor without this column.
        values.put("serverip", proxyServer);
        return values;
    }

    /** Scanned account (QR code versions 0 and 1): the Account fields of the provisioning config as JSON keys. */
    public static Account fromQrCode(JSONObject json, int version) {
        String user = json.optString("ExtensionNumber");
        String domain = json.optString("Domain");
        // Returns null when either the extension number or the domain is missing or empty.
        if (TextUtils.isEmpty(user) || TextUtils.isEmpty(domain)) {
            return null;
        }
        Account a = new Account();
        a.setUserName(user);
        // Goes through splitPort, so "host:5080" stores "host" and sets port to 5080.
        a.setDomain(domain);
        // optString gives "" for a missing key, so password becomes empty rather than null.
        // displayName and voicemail fall back to null instead.
        a.password = json.optString("Password");
        a.displayName = json.optString("DisplayName", null);
        a.voicemail = json.optString("Voicemail", null);
        // Passing -1 lets a port inside SIPServer overwrite one already taken from Domain, because
        // both write the same port field and Domain is handled first.
        a.setProxyServer(json.optString("SIPServer", null), -1);
        // Transports.PreferTransport "UDP", "TLS" or "TCP" (transports_type); another one stays UDP
        JSONObject transports = json.optJSONObject("Transports");
        if (transports != null) {
            // indexOf gives -1 for an unknown or missing value, and max turns that into 0 (UDP).
            // For example, "tcp" upper-cases to "TCP", index 2. Without a Transports object the
            // field keeps its default of 0.
            a.transport = Math.max(0, Arrays.asList("UDP", "TLS", "TCP").indexOf(transports.optString("PreferTransport").toUpperCase(Locale.ROOT)));
        }
        return a;
    }

    /** Downloaded provisioning config (QR code version 2): {"root":{"Account":{...}}}; null when unreadable. */
    public static Account fromJsonText(String jsonText) {
        try {
            // Any parse failure, or a missing root or Account object, ends in the catch and
            // returns null. fromQrCode can also return null for a missing user or domain.
            return fromQrCode(new JSONObject(jsonText).getJSONObject("root").getJSONObject("Account"), 2);
        } catch (Exception e) {
            return null;
        }
    }

    /** A user name and a domain are set. */
    public boolean isValid() {
        return !TextUtils.isEmpty(userName) && !TextUtils.isEmpty(domain);
    }

    /** Orders by domain, then user name. */
    @Override
    public int compareTo(Account other) {
        // String.valueOf turns a null field into the text "null", so null domains or user names
        // compare without throwing.
        int c = String.valueOf(domain).compareTo(String.valueOf(other.domain));
        return c != 0 ? c : String.valueOf(userName).compareTo(String.valueOf(other.userName));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Account && compareTo((Account) o) == 0;
    }

    @Override
    public int hashCode() {
        // Consistent with equals, because string concatenation also renders null as "null". Two
        // accounts that compare equal therefore build the same key text.
        return (domain + "/" + userName).hashCode();
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getAuthName() { return authName; }
    public void setAuthName(String authName) { this.authName = authName; }
    public String getDomain() { return domain; }
    public int getPort() { return port; }
    public int getTransport() { return transport; }
    public void setTransport(int transport) { this.transport = transport; }
    public void setDefault(boolean isDefault) { this.isDefault = isDefault; }
    public boolean isRememberPassword() { return rememberPassword; }
    public void setRememberPassword(boolean rememberPassword) { this.rememberPassword = rememberPassword; }
    public boolean isStunEnabled() { return stunEnabled; }
    public void setStunEnabled(boolean stunEnabled) { this.stunEnabled = stunEnabled; }
    public String getStunServer() { return stunServer; }
    public void setStunServer(String stunServer) { this.stunServer = stunServer; }
    public int getStunPort() { return stunPort; }
    public void setStunPort(int stunPort) { this.stunPort = stunPort; }
    public int getForwardMode() { return forwardMode; }
    public void setForwardMode(int forwardMode) { this.forwardMode = forwardMode; }
    public int getForwardTime() { return forwardTime; }
    public void setForwardTime(int forwardTime) { this.forwardTime = forwardTime; }
    public String getForwardTo() { return forwardTo; }
    public void setForwardTo(String forwardTo) { this.forwardTo = forwardTo; }
    public int getDoNotDisturb() { return doNotDisturb; }
    public void setDoNotDisturb(int doNotDisturb) { this.doNotDisturb = doNotDisturb; }
    public boolean isDoNotDisturbEnabled() { return doNotDisturb == 1; }
    public String getVoicemail() { return voicemail; }
    public void setVoicemail(String voicemail) { this.voicemail = voicemail; }
    public void setVoicemailAccessCode(String voicemailAccessCode) { this.voicemailAccessCode = voicemailAccessCode; }
    public void setAvailability(int availability) { this.availability = availability; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getProxyServer() { return proxyServer; }
    /**
     * Returns the shared port, which may have come from the domain rather than the proxy.
     */
    public int getProxyPort() { return port; }

    /** "host:port" sets the port too. */
    public void setDomain(String domain) {
        this.domain = splitPort(domain, -1);
    }

    /** port -1 takes the port from "host:port" when there is one. */
    public void setProxyServer(String server, int port) {
        this.proxyServer = splitPort(server, port);
    }

    /**
     * Returns the trimmed host and may update this.port as a side effect; a null host returns
     * null.
     */
    String splitPort(String host, int port) {
        // Splits only when the caller passes no port and a colon sits after the first character.
        // The last colon is used, so "a:b:5080" gives host "a:b".
        if (host != null && port < 0 && host.lastIndexOf(':') > 0) {
            int i = host.lastIndexOf(':');
            try {
                // Surrounding spaces are tolerated: "host: 5080 " sets port 5080 and returns
                // "host".
                this.port = Integer.parseInt(host.substring(i + 1).trim());
                return host.substring(0, i).trim();
            } catch (NumberFormatException e) {
                // A non-numeric suffix such as "host:abc" keeps the whole trimmed text as the host
                // and leaves port unchanged.
                return host.trim();
            }
        }
        // An explicit positive port wins over the current one. Zero or -1 without a colon leaves
        // port as it was.
        if (port > 0) {
            this.port = port;
        }
        return host == null ? null : host.trim();
    }

    /** The SIP server: the outbound proxy when one is set, else the domain. */
    public String getServerHost() {
        // An empty proxy counts as unset, so the domain is used.
        return TextUtils.isEmpty(proxyServer) ? domain : proxyServer;
    }

    /** user@domain, the key of this account's extension in presence. */
    public String getExtensionUri() {
        // A null part shows as "null" in the result.
        return userName + "@" + domain;
    }
}
