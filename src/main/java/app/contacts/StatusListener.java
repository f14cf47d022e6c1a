package app.contacts;

/**
 * Told when a PBX list refresh ends.
 */
public interface StatusListener {

    enum RefreshState {
        REFRESH_SUCCESS, REFRESH_FAILED
    }

    void onStatusChanged(PbxApi.ApiAction action, RefreshState state);
}
