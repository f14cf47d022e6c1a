/*
 * Pulls chat sessions and their messages from the PBX REST API page by page and hands each page of
 * messages to MessageParser for local storage. requestSessions lists sessions, and onSuccess, as
 * the default response listener, starts fetchMessagesAfter for every session id it receives. It
 * also asks for the next session page while the pages come back full. fetchMessagesAfter asks for
 * messages newer than the session's last sync time, or falls back to fetchLatestMessages when none
 * is known. Responses are routed by the action stored in their RequestContext, and message
 * responses recover the session id from the request path.
 */
package app.contacts;

import android.content.Context;
import android.text.TextUtils;

import com.ellazo.PortApplication;
import com.ellazo.database.ContactDao;
import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;
import com.ellazo.manager.ChatMessage;
import com.ellazo.manager.ChatSession;
import com.ellazo.manager.MessageParser;


import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Headers;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageSync extends ConnectionProvider implements HttpClient.ResponseListener, Callback2 {

    /**
     * Volatile, so a thread that reads a non-null value also sees the fully constructed object
     * under double-checked locking.
     */
    private static volatile MessageSync instance = null;

    /**
     * The second null check inside the lock stops two threads that both passed the first check
     * from creating two instances.
     */
    public static MessageSync getInstance() {
        if (instance == null) {
            synchronized (MessageSync.class) {
                if (instance == null) {
                    instance = new MessageSync();
                }
            }
        }
        return instance;
    }

    /**
     * The argument is used as the remote extension: with account user 100, domain d and argument
     * 200, the lookup uses "100@d" and "200@d". When the session has no stored sync time, the last
     * message's timestamp is formatted in GMT and written back to the session, so the next call
     * finds it directly. Returns null when there is no account, no session, or no message.
     */
    private String resolveLastSyncTime(String extension) {
        String lastSyncTime = null;
        Context context = PortApplication.getAppContext();
        Account account = AccountManager.getAccount(context);
        String domain = null;
        if (account != null) {
            domain = account.getDomain();
            String extensionNumber = account.getUserName();
            String sessionNumber = extensionNumber + "@" + domain;
            String remoteNumber = extension + "@" + domain;
            ChatSession session = ContactDao.findSessionByNumber(context, sessionNumber, remoteNumber);
            if (session != null) {
                lastSyncTime = session.getLastSyncTime();
                if (StringUtils.isEmpty(lastSyncTime)) {
                    ChatMessage lastMessage = ContactDao.findLastMessage(context, remoteNumber, sessionNumber);
                    if (lastMessage != null) {
                        lastSyncTime = DateFormatter.formatGmtTimestamp(lastMessage.getTimestamp());
                        ContactDao.updateSessionSyncTime(context, session.getId(), lastSyncTime);
                    }
                }
            }
        }
        return lastSyncTime;
    }

    @Override
    public void requestSessions(String statusFilter, int top, int skip, HttpClient.ResponseListener listener) {
        // A null listener routes the response to this object's onSuccess, which starts the
        // per-session message sync.
        HttpClient.ResponseListener responseListener = listener == null ? this : listener;
        String url = PbxApi.buildApiUrl("/api/user/chats/sessions");
        HashMap<String, String> headers = new HashMap<>();
        HashMap<String, String> formParams = new HashMap<>();
        // onSuccess reads top, skip and status back from the request, so they must be sent under
        // exactly these names.
        formParams.put("top", "" + top);
        formParams.put("skip", "" + skip);
        if (statusFilter != null) formParams.put("status", statusFilter);
        HttpClient.RequestContext requestContext = new HttpClient.RequestContext(PbxApi.ApiAction.PBX_MESSAGE_SESSIONS);
        HttpClient.getInstance().sendRequest(requestContext, url, 0, headers, formParams, responseListener);
    }

    @Override
    public void onSuccess(HttpClient.RequestContext requestContext, Request request, int code, Headers headers, String response) {
        Context context = PortApplication.getAppContext();
        Account account = AccountManager.getAccount(context);
        String domain = null;
        if (account != null) {
            domain = account.getDomain();
        }
        // With no signed-in account, every response is dropped unhandled, including file
        // downloads.
        if (account == null) return;
        String extension = account.getUserName();
        switch (requestContext.getAction()) {
            // Each session in the page starts its own recursive fetch of newer messages, with page
            // size 100.
            case PBX_MESSAGE_SESSIONS: {
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject json = new JSONObject(response);
                        JSONArray sessions = json.getJSONArray("items");
                        for (int i = 0; i < sessions.length(); i++) {
                            JSONObject session = sessions.getJSONObject(i);
                            String sessionId = session.getString("id");
                            fetchMessagesAfter(null, sessionId, 100, this, true);
                        }
                        int top = PbxApi.getIntParam(request, "top", 0);
                        int skip = PbxApi.getIntParam(request, "skip", 0);
                        boolean count = PbxApi.getBooleanParam(request, "count", false);
                        int total = count ? json.getInt("count") : 0;
                        String statusFilter = request.url().queryParameter("status");
                        // A page as long as top may not be the last one, so the next page is asked
                        // for: with top 50 and skip 0, a page of 50 items leads to skip 50, and a
                        // page of 30 ends the paging.
                        if (sessions.length() == top) {
                            requestSessions(statusFilter, top, skip + sessions.length(), this);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            break;
            case OFFLINE_LIST_BETWEEN: {
                if (!TextUtils.isEmpty(response)) {
                }
            }
            break;
            // Handles a single page from fetchLatestMessages; no further page is requested here.
            case OFFLINE_LIST_LATEST: {
                if (!TextUtils.isEmpty(response)) {
                    // Process result
                    try {
                        JSONObject json = new JSONObject(response);
                        int top = PbxApi.getIntParam(request, "top", 0);
                        boolean count = PbxApi.getBooleanParam(request, "count", false);
                        List<String> pathList = request.url().encodedPathSegments();
                        // The URL path ends in sessions/{id}/messages, so the second-to-last
                        // segment is the session id.
                        String sessionId = pathList.get(pathList.size() - 2);
                        int totalMessages = count ? json.getInt("count") : 0;
                        ChatSession session = ContactDao.obtainSessionWithExtension(context, account.getId(), sessionId, null, account.getDomain());

                        // A null session ends handling and nothing from the page is stored.
                        if (session == null) {
                            return;
                        }

                        List<ChatMessage> pendingMessageList = new ArrayList<>();
                        JSONArray items = json.getJSONArray("items");
                        // Passes true in this call, as in the AFTER and PBX_SESSION_MESSAGE cases,
                        // while the BEFORE cases pass false.
                        MessageParser.parseMessages(items, session, null, 16, true, pendingMessageList, this);
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                }
            }
            break;
            case OFFLINE_LIST_AFTER_PAGE: {
                if (!TextUtils.isEmpty(response)) {
                }
            }
            break;
            // The recursive form: after storing the page, a full page calls fetchMessagesAfter
            // again, and that call builds its filter from the session's stored sync time at that
            // moment.
            case OFFLINE_LIST_AFTER_ALL: {
                if (!TextUtils.isEmpty(response)) {
                    // Process result
                    try {
                        JSONObject json = new JSONObject(response);
                        int top = PbxApi.getIntParam(request, "top", 0);
                        boolean count = PbxApi.getBooleanParam(request, "count", false);
                        List<String> pathList = request.url().encodedPathSegments();
                        String sessionId = pathList.get(pathList.size() - 2);
                        int totalMessages = count ? json.getInt("count") : 0;
                        ChatSession session = ContactDao.obtainSessionWithExtension(context, account.getId(), sessionId, null, account.getDomain());

                        if (session == null) {
                            return;
                        }

                        List<ChatMessage> pendingMessageList = new ArrayList<>();
                        JSONArray items = json.getJSONArray("items");
                        MessageParser.parseMessages(items, session, null, 16, true, pendingMessageList, this);
                        // top comes from the request, so with page size 100 a page of 100 items
                        // triggers another fetch, and any smaller page stops the chain.
                        if (items.length() == top) {
                            fetchMessagesAfter(null, sessionId, 100, this, true);
                        }
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                }
            }
            break;
            // Stores one page of older messages with no follow-up request.
            case OFFLINE_LIST_BEFORE_PAGE: {
                if (!TextUtils.isEmpty(response)) {
                    // Process result
                    try {
                        JSONObject json = new JSONObject(response);
                        int top = PbxApi.getIntParam(request, "top", 0);
                        boolean count = PbxApi.getBooleanParam(request, "count", false);
                        List<String> pathList = request.url().encodedPathSegments();
                        String sessionId = pathList.get(pathList.size() - 2);
                        int totalMessages = count ? json.getInt("count") : 0;
                        ChatSession session = ContactDao.obtainSessionWithExtension(context, account.getId(), sessionId, null, account.getDomain());

                        if (session == null) {
                            return;
                        }

                        List<ChatMessage> pendingMessageList = new ArrayList<>();
                        JSONArray items = json.getJSONArray("items");
                        MessageParser.parseMessages(items, session, null, 16, false, pendingMessageList, this);
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                }
            }
            break;
            // Handled the same way as OFFLINE_LIST_AFTER_ALL, including the follow-up fetch when a
            // page is full.
            case PBX_SESSION_MESSAGE: {
                if (!TextUtils.isEmpty(response)) {
                    // Process result
                    try {
                        JSONObject json = new JSONObject(response);
                        int top = PbxApi.getIntParam(request, "top", 0);
                        boolean count = PbxApi.getBooleanParam(request, "count", false);
                        List<String> pathList = request.url().encodedPathSegments();
                        String sessionId = pathList.get(pathList.size() - 2);
                        int totalMessages = count ? json.getInt("count") : 0;
                        ChatSession session = ContactDao.obtainSessionWithExtension(context, account.getId(), sessionId, null, account.getDomain());

                        if (session == null) {
                            return;
                        }

                        List<ChatMessage> pendingMessageList = new ArrayList<>();
                        JSONArray items = json.getJSONArray("items");
                        MessageParser.parseMessages(items, session, null, 16, true, pendingMessageList, this);
                        if (items.length() == top) {
                            fetchMessagesAfter(null, sessionId, 100, this, true);
                        }
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                }
            }
            break;
            // Pages backwards: the message that parseMessages returns becomes the anchor, and the
            // next request asks for messages created before its timestamp.
            case OFFLINE_LIST_BEFORE_ALL: {
                if (!TextUtils.isEmpty(response)) {
                    // Process result
                    try {
                        JSONObject json = new JSONObject(response);
                        int top = PbxApi.getIntParam(request, "top", 0);
                        boolean count = PbxApi.getBooleanParam(request, "count", false);
                        List<String> pathList = request.url().encodedPathSegments();
                        String sessionId = pathList.get(pathList.size() - 2);
                        int totalMessages = count ? json.getInt("count") : 0;
                        ChatSession session = ContactDao.obtainSessionWithExtension(context, account.getId(), sessionId, null, account.getDomain());

                        if (session == null) {
                            return;
                        }

                        List<ChatMessage> pendingMessageList = new ArrayList<>();
                        JSONArray items = json.getJSONArray("items");
                        ChatMessage lastMessage = MessageParser.parseMessages(items, session, null, 16, false, pendingMessageList, this);
                        if (items.length() == top) {
                            fetchMessagesBefore(lastMessage, sessionId, 100, this, true);
                        }
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                }
            }
            break;
            // In this case the response string is a local file path rather than JSON, and it is
            // saved into the message's JSON content as filePath.
            case FILE_DOWNLOAD: {
                final String sessionId = requestContext.getSessionId();
                Long messageId = requestContext.getMessageId();
                // The request is marked handled before any checks, so it stays marked even when
                // the message is missing or its content fails to parse.
                requestContext.markHandled();
                if (!TextUtils.isEmpty(response)) {
                    ChatMessage message = ContactDao.findMessageById(context, messageId);
                    if (message == null) {
                        return;
                    }
                    JSONObject contentJson = message.getJsonData();
                    try {
                        int duration;
                        String messageType = contentJson.getString("type");
                        // Only audio and video keep a duration. A stored value of zero or less is
                        // replaced by FileUtils.getLength of the file divided by 1000 with integer
                        // division, so 65400 becomes 65.
                        if ("video".equals(messageType) || "audio".equals(messageType)) {
                            duration = contentJson.getInt("duration");
                            if (duration <= 0) {
                                duration = FileUtils.getLength(new File(response)) / 1000;
                            }
                        } else {
                            duration = 0;
                        }
                        contentJson.put("filePath", response);
                        String jsonData = contentJson.toString();
                        // Sets delivery status to SUCCESS and stores the updated JSON as bytes in
                        // the platform default charset, since getBytes is given no charset.
                        ContactDao.updateMessageContent(context, message.getSessionId(), message.getMessageId(), duration,
                                ChatMessage.DeliveryStatus.SUCCESS, jsonData.getBytes());
                    } catch (JSONException e) {
                        // A JSON error leaves the stored message unchanged.
                        return;
                    }
                }
            }
            break;
        }
    }

    @Override
    public void onProgress(HttpClient.RequestContext requestContext, String contentType, long done, long all) {
    }

    @Override
    public void onFailure(HttpClient.RequestContext requestContext, Request request, String message) {
        PbxApi.ApiAction action = requestContext.getAction();
        switch (action) {
        }
    }

    /**
     * With no known sync time, it falls back to fetchLatestMessages, which always uses page size
     * 100 and this object as listener. Otherwise it asks for up to pageSize messages created after
     * the sync time, oldest first, with a filter such as created_at gt '<sync time>'.
     */
    public void fetchMessagesAfter(ChatMessage message, String sessionId, int pageSize, HttpClient.ResponseListener responseListener, boolean recursive) {
        HttpClient.ResponseListener listener = responseListener == null ? this : responseListener;
        String lastSyncTime = resolveLastSyncTime(sessionId);
        if (StringUtils.isEmpty(lastSyncTime)) {
            fetchLatestMessages(sessionId, 100, 0, this);
        } else {
            String url = PbxApi.buildApiUrl(String.format("/api/user/chats/sessions/%s/messages", sessionId));
            HashMap<String, String> headers = new HashMap<>();
            HashMap<String, String> formParams = new HashMap<>();
            formParams.put("top", "" + pageSize);
            formParams.put("filter", String.format("created_at gt '%s'", lastSyncTime));
            formParams.put("orderby", "created_at asc");
            // recursive picks AFTER_ALL, which onSuccess keeps paging, over AFTER_PAGE, which it
            // stores once.
            HttpClient.RequestContext requestContext = recursive
                    ? new HttpClient.RequestContext(PbxApi.ApiAction.OFFLINE_LIST_AFTER_ALL)
                    : new HttpClient.RequestContext(PbxApi.ApiAction.OFFLINE_LIST_AFTER_PAGE);
            HttpClient.getInstance().sendRequest(requestContext, url, 0, headers, formParams, listener);
        }
    }

    /**
     * message must be non-null, because its timestamp, formatted in GMT, is the upper bound. The
     * request asks for up to pageSize messages created before that time, newest first.
     */
    public void fetchMessagesBefore(ChatMessage message, String sessionNumber, int pageSize, HttpClient.ResponseListener responseListener, boolean recursive) {
        HttpClient.ResponseListener listener = responseListener == null ? this : responseListener;
        String url = PbxApi.buildApiUrl(String.format("/api/user/chats/sessions/%s/messages", sessionNumber));
        HashMap<String, String> headers = new HashMap<>();
        HashMap<String, String> formParams = new HashMap<>();
        formParams.put("top", "" + pageSize);
        formParams.put("filter", String.format("created_at lt '%s'",
                DateFormatter.formatGmtTimestamp(message.getTimestamp())));
        formParams.put("orderby", "created_at desc");
        HttpClient.RequestContext requestContext = recursive
                ? new HttpClient.RequestContext(PbxApi.ApiAction.OFFLINE_LIST_BEFORE_ALL)
                : new HttpClient.RequestContext(PbxApi.ApiAction.OFFLINE_LIST_BEFORE_PAGE);
        HttpClient.getInstance().sendRequest(requestContext, url, 0, headers, formParams, listener);
    }

    /**
     * Pages through messages by skip offset, newest first, with no time filter, so it works even
     * before any sync time exists; the response is handled as OFFLINE_LIST_LATEST.
     */
    public void fetchLatestMessages(String sessionNumber, int pageSize, int offset, HttpClient.ResponseListener responseListener) {
        HttpClient.ResponseListener listener = responseListener == null ? this : responseListener;
        String url = PbxApi.buildApiUrl(String.format("/api/user/chats/sessions/%s/messages", sessionNumber));
        HashMap<String, String> headers = new HashMap<>();
        HashMap<String, String> formParams = new HashMap<>();
        formParams.put("top", "" + pageSize);
        formParams.put("skip", "" + offset);
        formParams.put("orderby", "created_at desc");
        HttpClient.RequestContext requestContext = new HttpClient.RequestContext(PbxApi.ApiAction.OFFLINE_LIST_LATEST);
        HttpClient.getInstance().sendRequest(requestContext, url, 0, headers, formParams, listener);
    }
}
