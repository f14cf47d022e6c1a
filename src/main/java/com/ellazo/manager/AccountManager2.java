/*
 * Lazily creates one shared AccountManager2 on the first getInstance call. The context argument is
 * not used, and the class holds no state.
 */
package com.ellazo.manager;

import android.content.Context;

/**
 * The application's account manager (PortApplication.getManager()).
 */
public class AccountManager2 {

    static AccountManager2 instance;

    public static synchronized AccountManager2 getInstance(Context context) {
        if (instance == null) {
            instance = new AccountManager2();
        }
        return instance;
    }
}
