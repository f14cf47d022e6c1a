package com.ellazo.manager;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.util.Observable;

import contacts.CursorUtils;

/**
 * The stored accounts (the account table; the default one is the account in use) and the login
 * state of the SIP registration: 0 offline, 1 online, 2 in progress. Observers hear every state
 * change and every account change.
 */
public class AccountManager extends Observable {

    public static final String KEY_QRCODE_VERSION = "version";
    public static final String KEY_CONFIG_URL = "url";

    /** PortDatabase.AccountColumns.contentUri */
    static final Uri ACCOUNT_URI = Uri.parse("content://ng.stn.app.enterprise.data/account");

    static AccountManager instance;

    int loginState;
    String loginError;

    public static synchronized AccountManager getInstance() {
        if (instance == null) {
            instance = new AccountManager();
        }
        return instance;
    }

    public static void init() {
        getInstance();
    }

    public int getLoginState() {
        return loginState;
    }

    public boolean isOnline() {
        return loginState == 1;
    }

    public String getLoginError() {
        return loginError;
    }

    public void setLoginError(String error) {
        loginError = error;
    }

    /** Sets the login state, tells the observers and broadcasts USERSTATUS inside the app. */
    public void setStatus(Context context, ServiceManager serviceManager, int state) {
        loginState = state;
        onAccountChanged(context, null);
        Intent intent = new Intent("ng.stn.app.enterprise.action.USERSTATUS");
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    public void onAccountChanged(Context context, Account account) {
        setChanged();
        notifyObservers(account);
    }

    static Account queryOne(Context context, String where, String[] args) {
        Cursor cursor = CursorUtils.query(context.getContentResolver(), ACCOUNT_URI, null, where, args, null);
        Account account = CursorUtils.hasRows(cursor) ? Account.fromCursor(cursor) : null;
        CursorUtils.close(cursor);
        return account;
    }

    /** The default account, the one signed in; null when there is none. */
    public static Account getDefaultAccount(Context context) {
        return queryOne(context, "defaul=1", null);
    }

    public static Account getCurrentAccount(Context context) {
        return getDefaultAccount(context);
    }

    public static Account getAccount(Context context) {
        return getDefaultAccount(context);
    }

    public static Account findAccount(Context context, String userName, String domain) {
        return queryOne(context, "name=? AND domain=?", new String[]{userName, domain});
    }

    /** Inserts the account and sets its new id. */
    public static void addAccount(Context context, Account account) {
        Uri uri = context.getContentResolver().insert(ACCOUNT_URI, account.toContentValues());
        if (uri != null) {
            account.setId((int) ContentUris.parseId(uri));
        }
        getInstance().onAccountChanged(context, account);
    }

    /** Writes the account to its row; notify tells the observers. */
    public static void updateAccount(Context context, Account account, boolean notify) {
        context.getContentResolver().update(ContentUris.withAppendedId(ACCOUNT_URI, account.getId()), account.toContentValues(), null, null);
        if (notify) {
            getInstance().onAccountChanged(context, account);
        }
    }

    /** Updates a stored account, adds a new one. */
    public static void saveAccount(Context context, Account account, boolean notify) {
        if (account.getId() > 0) {
            updateAccount(context, account, notify);
        } else {
            addAccount(context, account);
        }
    }

    public static void deleteAccount(Context context, Account account) {
        context.getContentResolver().delete(ContentUris.withAppendedId(ACCOUNT_URI, account.getId()), null, null);
        getInstance().onAccountChanged(context, account);
    }

    /** Sets the account's voicemail count (the dial pad's badge). */
    public static void setMailCount(Context context, int accountId, int mailCount) {
        ContentValues values = new ContentValues();
        values.put("mailcount", mailCount);
        context.getContentResolver().update(ContentUris.withAppendedId(ACCOUNT_URI, accountId), values, null, null);
    }
}
