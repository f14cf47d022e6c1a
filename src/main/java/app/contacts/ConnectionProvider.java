package app.contacts;

import android.content.Context;

import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;

/**
 * The offline-message sync of one API version.
 */
public abstract class ConnectionProvider {

    public StatusListener listener;

    /**
     * Requests one page of chat sessions (status "unread" for unread ones only).
     */
    public abstract void requestSessions(String status, int top, int skip, HttpClient.ResponseListener listener);

    /**
     * Pulls the data of the user's extension from the PBX into the provider.
     */
    public void refreshExtension(Context context, String user) {
        Account account = AccountManager.getCurrentAccount(context);
        BaseExtensionSync sync = ProviderRegistry.getExtensionSync();
        if (account != null && sync != null) {
            sync.searchByNumber(user, account.getDomain());
        }
    }
}
