package app.contacts;

/**
 * Requests one page of chat sessions: a status filter, the page size and the offset.
 */
public interface Callback2 {
    void requestSessions(String status, int top, int skip, HttpClient.ResponseListener responseListener);
}
