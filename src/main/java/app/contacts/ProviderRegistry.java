package app.contacts;

import com.ellazo.PortApplication;

/**
 * Picks the PBX syncs that match the server's API version (read at sign-in): those of version 16
 * from 16 on, else those of version 12.
 */
public class ProviderRegistry {

    static boolean isVersion16() {
        String apiVersion = TokenManager.getInstance(PortApplication.getAppContext()).getApiVersion();
        return HttpClient.getInstance().getMajorVersion(apiVersion) >= 16;
    }

    public static BillingRequest createBillingRequest() {
        return new BalanceFetcher();
    }

    public static ConnectionProvider createSession() {
        return isVersion16() ? MessageSync.getInstance() : OfflineMessageSync.getInstance();
    }

    public static PbxSyncBase createStatusSource() {
        return isVersion16() ? ContactSyncManager.getInstance() : PbxContactSync.getInstance();
    }

    public static BaseExtensionSync getExtensionSync() {
        return isVersion16() ? SyncLock.getInstance() : PbxExtensionSync.getInstance();
    }
}
