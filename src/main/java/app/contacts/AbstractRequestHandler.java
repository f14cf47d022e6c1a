package app.contacts;

import android.content.Context;

import com.ellazo.manager.Account;

import java.util.HashMap;

/**
 * A request made for an account after sign-in. When responseHandler is set it gets the raw answer.
 */
public abstract class AbstractRequestHandler {

    public AccountEventListener responseHandler;

    public abstract void handleRequest(Account account, Context context, HashMap<String, String> authHeaders);
}
