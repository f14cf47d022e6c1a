package app.contacts;

import android.content.Context;

import java.util.HashMap;

/**
 * Reads the account's balance from the PBX; the last value read is kept in balance.
 */
public abstract class BillingRequest {

    public static String balance;

    public String getBalance() {
        return balance;
    }

    public abstract void fetch(HttpClient.ResponseListener listener, Context context, HashMap<String, String> headers);
}
