package app.contacts;

import android.content.Context;

/**
 * A PBX contact-directory sync (groups and their contacts), one per API version.
 */
public abstract class PbxSyncBase {

    /**
     * Set for the next run only: the stored directory version is not compared.
     */
    protected boolean forceRefresh = false;

    public StatusListener listener;

    public abstract void clear();

    /**
     * Drops what is held and syncs again, whatever the stored version.
     */
    public abstract void onRefresh(Context context, String accountId);

    /**
     * (Re)starts the periodic sync.
     */
    public abstract void onUpdate(Context context, String accountId);

    public abstract void cancelRefresh();

    public abstract void onAccountRemoved(Context context, String accountId);
}
