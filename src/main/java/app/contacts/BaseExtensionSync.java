package app.contacts;

import android.content.Context;

/**
 * A PBX extension-list sync into the provider, one per API version.
 */
public abstract class BaseExtensionSync {

    public StatusListener listener;

    public abstract void clear();

    /**
     * Drops the stored extensions of the account's domain and loads them again.
     */
    public abstract void onAccountChanged(Context context, String filter);

    /**
     * Loads the next page of extensions matching filter.
     */
    public abstract void refreshExtensions(Context context, String filter);

    /**
     * Stores the extension with this number, or removes it when the server has none.
     */
    public abstract void searchByNumber(String number, String domain);
}
