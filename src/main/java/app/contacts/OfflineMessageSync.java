/*
 * Downloads offline chat messages from the PBX message API into the local database, page by page,
 * and marks the unread ones it stores as read on the server. requestSessions fetches the
 * extensions that have messages. For each one, onSuccess either loads the latest page or pages
 * forward from the last stored message, and the _ALL actions keep requesting further pages while
 * each reply is full. Every load method sends through the shared HttpClient; given a null
 * callback, the reply comes back to this object's onSuccess or onFailure, which dispatch on the
 * request's ApiAction. The instance is a shared singleton created on first use.
 */
package app.contacts;

import android.content.Context;
import android.text.TextUtils;

import app.contacts.HttpClient.ResponseListener;
import app.contacts.StatusListener.RefreshState;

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
import okhttp3.HttpUrl;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfflineMessageSync extends ConnectionProvider implements ResponseListener {
    /**
     * Volatile so that the double-checked lock in getInstance hands other threads a fully
     * constructed object.
     */
    private static volatile OfflineMessageSync instance = null;
    int syncStatus = -1;
    boolean syncing = false;

    /**
     * The instance is created on the first call. The second null check inside the lock stops two
     * threads that both saw null from each creating one.
     */
    public static OfflineMessageSync getInstance() {
        if (instance == null) {
            synchronized (OfflineMessageSync.class) {
                if (instance == null) {
                    instance = new OfflineMessageSync();
                }
            }
        }
        return instance;
    }

    /**
     * Asks the server for the extensions that have messages with the given status, with pagination
     * sent as 0. With a null callback the reply reaches the PBX_MESSAGE_SESSIONS case of
     * onSuccess, which starts one message load per extension. Nothing is sent when buildApiUrl
     * returns null.
     */
    @Override
    public void requestSessions(String status, int top, int skip, ResponseListener callback) {
        ResponseListener httpCallback;
        String url;
        HashMap<String, String> headers;

        if (callback == null) {
            httpCallback = this;
        } else {
            httpCallback = callback;
        }

        url = PbxApi.buildApiUrl("/api/comm_message/contact_list");
        if (url != null) {
            headers = new HashMap<String, String>();
            HashMap<String, String> params = new HashMap<String, String>();

            params.put("pagination", String.valueOf(0));
            params.put("status", status);
            HttpClient.RequestContext apiRequest = new HttpClient.RequestContext(PbxApi.ApiAction.PBX_MESSAGE_SESSIONS);
            HttpClient.getInstance().sendRequest(apiRequest, url, 0,  headers, params, httpCallback);
        }
    }


    /**
     * Progress updates are ignored here.
     */
    @Override
    public void onProgress(HttpClient.RequestContext apiRequest, String body, long currBytes, long totalBytes) {

    }

    /**
     * Reports REFRESH_FAILED to the inherited listener, if one is set, for the session-list,
     * latest, after-all, before-page and before-all loads. Any other action, such as
     * OFFLINE_LIST_AFTER_PAGE, OFFLINE_LIST_BETWEEN or OFFLINE_UPDATE, ends in the default case
     * without a report.
     */
    @Override
    public void onFailure(HttpClient.RequestContext request, Request req, String error) {
        switch (request.getAction()) {
            case PBX_MESSAGE_SESSIONS:
                if (listener != null) {
                    listener.onStatusChanged(PbxApi.ApiAction.PBX_MESSAGE_SESSIONS, RefreshState.REFRESH_FAILED);
                }
                break;
            case OFFLINE_LIST_LATEST:
                if (listener != null) {
                    listener.onStatusChanged(PbxApi.ApiAction.OFFLINE_LIST_LATEST, RefreshState.REFRESH_FAILED);
                }
                break;
            case OFFLINE_LIST_AFTER_ALL:
                if (listener != null) {
                    listener.onStatusChanged(PbxApi.ApiAction.OFFLINE_LIST_AFTER_ALL, RefreshState.REFRESH_FAILED);
                }
                break;
            case OFFLINE_LIST_BEFORE_PAGE:
                if (listener != null) {
                    listener.onStatusChanged(PbxApi.ApiAction.OFFLINE_LIST_BEFORE_PAGE, RefreshState.REFRESH_FAILED);
                }
                break;
            case OFFLINE_LIST_BEFORE_ALL:
                if (listener != null) {
                    listener.onStatusChanged(PbxApi.ApiAction.OFFLINE_LIST_BEFORE_ALL, RefreshState.REFRESH_FAILED);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Requests up to limitCount messages from senderUri to the current user that come after
     * chatMessage, whose message id is the anchor, so chatMessage must not be null. With
     * pageRefresh the request is tagged OFFLINE_LIST_AFTER_ALL, whose success case keeps paging
     * while pages are full; otherwise OFFLINE_LIST_AFTER_PAGE fetches a single page. Returns
     * without sending when the URL can't be built or there is no current account.
     */
    public void loadMessagesAfter(ChatMessage chatMessage, String senderUri, int limitCount, ResponseListener callback, boolean pageRefresh) {
        ResponseListener httpCallback;
        String url;
        HashMap<String, String> headers;

        if (callback == null) {
            httpCallback = this;
        } else {
            httpCallback = callback;
        }

        url = PbxApi.buildApiUrl("/api/comm_message/list");
        if (url != null) {
            headers = new HashMap<String, String>();
            Context appContext = PortApplication.getAppContext();
            com.ellazo.database.ContactDao.findSessionById(appContext, chatMessage.getSessionId());
            Account account = AccountManager.getCurrentAccount(appContext);
            if (account == null) {
                return;
            }
            // The receiver is the account's bare user name. onSuccess normalizes both ends against
            // the account domain when the reply comes back.
            String receiverUri = account.getUserName();
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("sender_extension", senderUri);
            params.put("receiver_extension", receiverUri);
            params.put("specify_msg_id", chatMessage.getMessageId() + "");
            // onSuccess treats a count of exactly 100 as a full page, and its chained calls pass
            // 100 here. A different limitCount with pageRefresh therefore changes when that chain
            // stops, because the test is against the constant.
            params.put("limit_count", String.valueOf(limitCount));
            params.put("pagesize", String.valueOf(limitCount));
            params.put("list_mode", "SPECIFY_LIST_AFTER");

            HttpClient.RequestContext apiRequest;
            if (pageRefresh) {
                apiRequest = new HttpClient.RequestContext(PbxApi.ApiAction.OFFLINE_LIST_AFTER_ALL);
            } else {
                apiRequest = new HttpClient.RequestContext(PbxApi.ApiAction.OFFLINE_LIST_AFTER_PAGE);
            }
            HttpClient.getInstance().sendRequest(apiRequest, url, 0, headers, params, httpCallback);
        }
    }

    /**
     * Dispatches on the action stored in the request context. The list cases share one path: parse
     * the body, store nothing if count is 0 or less, recover sender and receiver from the request,
     * obtain the sender's chat session, store the messages through MessageParser, which fills
     * unReadMessages, and post those ids back as read. An empty body ends a case quietly. A
     * malformed body or a missing count or messages key throws JSONException, which is printed,
     * and no listener is told.
     */
    @Override
    public void onSuccess(HttpClient.RequestContext apiRequest, Request request, int statusCode, Headers headers, String responseBody) {
        Context appContext = PortApplication.getAppContext();
        switch (apiRequest.getAction()) {
            // A between-range reply is stored and marked read but never chained to a further page.
            case OFFLINE_LIST_BETWEEN:
                if (!TextUtils.isEmpty(responseBody)) {
                    try {
                        JSONObject jsonObject = new JSONObject(responseBody);
                        int count = jsonObject.getInt("count");
                        // A count of 0 or less means there is nothing to store, so no session is
                        // touched and no read update is sent.
                        if (count > 0) {
                            ArrayList<String> unReadMessages = new ArrayList<String>();
                            JSONArray messagesJson = jsonObject.getJSONArray("messages");
                            HttpUrl url = request.url();
                            // Sender and receiver come from the sender_extension and
                            // receiver_extension query parameters of the request that produced
                            // this reply, so the handler keeps no state about which conversation
                            // it asked for. If either is empty, the reply is dropped.
                            String sender = url.queryParameter("sender_extension");
                            String receiver = url.queryParameter("receiver_extension");
                            if (TextUtils.isEmpty(sender) || TextUtils.isEmpty(receiver)) {
                                return;
                            }
                            Account account = AccountManager.getCurrentAccount(appContext);
                            if (account == null) {
                                return;
                            }
                            String displayName = SipUriUtils.parseDisplayName(receiver, false);
                            String senderUri = SipUriUtils.normalizeUri(sender, account.getDomain());
                            String receiverUri = SipUriUtils.normalizeUri(receiver, account.getDomain());
                            String senderDisplayName = SipUriUtils.parseDisplayName(sender, false);
                            // The session is obtained by current account id and the sender's
                            // normalized URI. A null session drops the whole reply.
                            ChatSession session = ContactDao.obtainSessionWithExtension(appContext, account.getId(), senderUri, senderDisplayName, account.getDomain());
                            if (session == null) {
                                return;
                            }
                            ChatMessage chatMessage = MessageParser.parseMessages(messagesJson, session, null, 12, true, unReadMessages, this);
                            // Only the ids MessageParser put into unReadMessages are posted.
                            // markMessagesRead returns at once for an empty list, and passing this
                            // sends the update reply to the default case below.
                            markMessagesRead(senderUri, receiverUri, unReadMessages, "", this);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            // Reply to loadLatestMessages, used for a conversation with no stored messages. The
            // page is stored once and no follow-up request is made.
            case OFFLINE_LIST_LATEST:
                if (!TextUtils.isEmpty(responseBody)) {
                    try {
                        JSONObject jsonObject = new JSONObject(responseBody);
                        int count = jsonObject.getInt("count");
                        if (count > 0) {
                            ArrayList<String> unReadMessages = new ArrayList<String>();
                            JSONArray messagesJson = jsonObject.getJSONArray("messages");
                            HttpUrl url = request.url();
                            String sender = url.queryParameter("sender_extension");
                            String receiver = url.queryParameter("receiver_extension");
                            if (TextUtils.isEmpty(sender) || TextUtils.isEmpty(receiver)) {
                                return;
                            }
                            Account account = AccountManager.getCurrentAccount(appContext);
                            if (account == null) {
                                return;
                            }
                            String senderDisplayName = SipUriUtils.parseDisplayName(sender, false);
                            String senderUri = SipUriUtils.normalizeUri(sender, account.getDomain());
                            String receiverUri = SipUriUtils.normalizeUri(receiver, account.getDomain());
                            ChatSession session = ContactDao.obtainSessionWithExtension(appContext, account.getId(), senderUri, senderDisplayName, account.getDomain());
                            if (session == null) {
                                return;
                            }
                            MessageParser.parseMessages(messagesJson, session, null, 12, true, unReadMessages, this);
                            markMessagesRead(senderUri, receiverUri, unReadMessages, "", this);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            // Reply to requestSessions. Each entry of extensions names one peer, and the last
            // stored message between that peer and the current user decides how the peer is
            // synced.
            case PBX_MESSAGE_SESSIONS:
                if (!TextUtils.isEmpty(responseBody)) {
                    try {
                        JSONObject jsonObject = new JSONObject(responseBody);
                        int count = jsonObject.getInt("count");
                        if (count > 0) {
                            JSONArray extensionJsons = jsonObject.getJSONArray("extensions");

                            Account account = AccountManager.getCurrentAccount(PortApplication.getAppContext());
                            String domain = null;
                            if (account != null) {
                                domain = account.getDomain();
                            }
                            if (account == null) return;
                            // Both ids use the user@domain form with the account domain. With
                            // extension_number 1001 and account user 2000, for example, the lookup
                            // pairs 1001@domain with 2000@domain.
                            String current = account.getUserName() + "@" + domain;
                            for (int i = 0; i < extensionJsons.length(); i++) {
                                JSONObject extensionJson = extensionJsons.getJSONObject(i);
                                String extension = extensionJson.getString("extension_number");
                                String uri = extension + "@" + domain;
                                ChatMessage lastMessage = ContactDao.findLastMessage(PortApplication.getAppContext(), uri, current);
                                // With no local history, the latest 100 are fetched as page 0.
                                // Otherwise everything after the stored message is fetched with
                                // pageRefresh true, so OFFLINE_LIST_AFTER_ALL keeps paging until a
                                // short page arrives.
                                if (lastMessage == null) {
                                    loadLatestMessages(uri, 100, 0, this);
                                } else {
                                    loadMessagesAfter(lastMessage, uri, 100, this, true);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            // Handled the same way as OFFLINE_LIST_AFTER_ALL, including the chained forward load
            // on a full page.
            case PBX_SESSION_MESSAGE:
                if (!TextUtils.isEmpty(responseBody)) {
                    try {
                        JSONObject jsonObject = new JSONObject(responseBody);
                        int count = jsonObject.getInt("count");
                        if (count > 0) {
                            ArrayList<String> unReadMessages = new ArrayList<String>();
                            JSONArray messages = jsonObject.getJSONArray("messages");
                            HttpUrl url = request.url();
                            String sender = url.queryParameter("sender_extension");
                            String receiver = url.queryParameter("receiver_extension");
                            if (TextUtils.isEmpty(sender) || TextUtils.isEmpty(receiver)) {
                                return;
                            }
                            Account account = AccountManager.getCurrentAccount(appContext);
                            if (account == null) {
                                return;
                            }
                            String displayName = SipUriUtils.parseDisplayName(receiver, true);
                            String senderUri = SipUriUtils.normalizeUri(sender, account.getDomain());
                            String receiverUri = SipUriUtils.normalizeUri(receiver, account.getDomain());
                            String senderDisplayName = SipUriUtils.parseDisplayName(sender, true);
                            ChatSession session = ContactDao.obtainSessionWithExtension(appContext, account.getId(), senderUri, senderDisplayName, account.getDomain());
                            if (session == null) {
                                return;
                            }
                            ChatMessage chatMessage = MessageParser.parseMessages(messages, session, null, 12, true, unReadMessages, this);
                            markMessagesRead(senderUri, receiverUri, unReadMessages, "", this);

                            // A reply of exactly 100 counts as a full page, so the next page is
                            // requested after the message parseMessages returned. A shorter page
                            // ends the chain.
                            if (count == 100) {
                                loadMessagesAfter(chatMessage, senderUri, 100, this, true);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            // Reply to loadMessagesAfter with pageRefresh. It is stored and marked read, and it
            // may request the next page.
            case OFFLINE_LIST_AFTER_ALL:
                if (!TextUtils.isEmpty(responseBody)) {
                    try {
                        JSONObject jsonObject = new JSONObject(responseBody);
                        int count = jsonObject.getInt("count");
                        if (count > 0) {
                            ArrayList<String> unReadMessages = new ArrayList<String>();
                            JSONArray messages = jsonObject.getJSONArray("messages");
                            HttpUrl url = request.url();
                            String sender = url.queryParameter("sender_extension");
                            String receiver = url.queryParameter("receiver_extension");
                            if (TextUtils.isEmpty(sender) || TextUtils.isEmpty(receiver)) {
                                return;
                            }
                            Account account = AccountManager.getCurrentAccount(appContext);
                            if (account == null) {
                                return;
                            }
                            String displayName = SipUriUtils.parseDisplayName(receiver, true);
                            String senderUri = SipUriUtils.normalizeUri(sender, account.getDomain());
                            String receiverUri = SipUriUtils.normalizeUri(receiver, account.getDomain());
                            String senderDisplayName = SipUriUtils.parseDisplayName(sender, true);
                            ChatSession session = ContactDao.obtainSessionWithExtension(appContext, account.getId(), senderUri, senderDisplayName, account.getDomain());
                            if (session == null) {
                                return;
                            }
                            ChatMessage chatMessage = MessageParser.parseMessages(messages, session, null, 12, true, unReadMessages, this);
                            markMessagesRead(senderUri, receiverUri, unReadMessages, "", this);

                            // The chain re-enters this case until a page holds fewer than 100. For
                            // example, 230 new messages arrive as pages of 100, 100 and 30: each
                            // of the first two triggers another request, and the 30 stops it.
                            if (count == 100) {
                                loadMessagesAfter(chatMessage, senderUri, 100, this, true);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            // A single forward page. It is stored and marked read with no follow-up, whatever its
            // count.
            case OFFLINE_LIST_AFTER_PAGE:
                if (!TextUtils.isEmpty(responseBody)) {
                    try {
                        JSONObject jsonObject = new JSONObject(responseBody);
                        int count = jsonObject.getInt("count");
                        if (count > 0) {
                            ArrayList<String> unReadMessages = new ArrayList<String>();
                            JSONArray messages = jsonObject.getJSONArray("messages");
                            HttpUrl url = request.url();
                            String sender = url.queryParameter("sender_extension");
                            String receiver = url.queryParameter("receiver_extension");
                            if (TextUtils.isEmpty(sender) || TextUtils.isEmpty(receiver)) {
                                return;
                            }
                            Account account = AccountManager.getCurrentAccount(appContext);
                            if (account == null) {
                                return;
                            }
                            String displayName = SipUriUtils.parseDisplayName(receiver, true);
                            String senderUri = SipUriUtils.normalizeUri(sender, account.getDomain());
                            String receiverUri = SipUriUtils.normalizeUri(receiver, account.getDomain());
                            String senderDisplayName = SipUriUtils.parseDisplayName(sender, true);
                            ChatSession session = ContactDao.obtainSessionWithExtension(appContext, account.getId(), senderUri, senderDisplayName, account.getDomain());
                            if (session == null) {
                                return;
                            }
                            ChatMessage chatMessage = MessageParser.parseMessages(messages, session, null, 12, true, unReadMessages, this);
                            markMessagesRead(senderUri, receiverUri, unReadMessages, "", this);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            // Backward counterpart of OFFLINE_LIST_AFTER_ALL. parseMessages gets false where the
            // forward cases pass true, and a full page chains loadMessagesBefore from the returned
            // message.
            case OFFLINE_LIST_BEFORE_ALL:
                if (!TextUtils.isEmpty(responseBody)) {
                    try {
                        JSONObject jsonObject = new JSONObject(responseBody);
                        int count = jsonObject.getInt("count");
                        if (count > 0) {
                            ArrayList<String> unReadMessages = new ArrayList<String>();
                            JSONArray messages = jsonObject.getJSONArray("messages");
                            HttpUrl url = request.url();
                            String sender = url.queryParameter("sender_extension");
                            String receiver = url.queryParameter("receiver_extension");
                            if (TextUtils.isEmpty(sender) || TextUtils.isEmpty(receiver)) {
                                return;
                            }
                            Account account = AccountManager.getCurrentAccount(appContext);
                            if (account == null) {
                                return;
                            }
                            String displayName = SipUriUtils.parseDisplayName(receiver, true);
                            String senderUri = SipUriUtils.normalizeUri(sender, account.getDomain());
                            String receiverUri = SipUriUtils.normalizeUri(receiver, account.getDomain());
                            String senderDisplayName = SipUriUtils.parseDisplayName(sender, true);
                            ChatSession session = ContactDao.obtainSessionWithExtension(appContext, account.getId(), senderUri, senderDisplayName, account.getDomain());
                            if (session == null) {
                                return;
                            }
                            ChatMessage chatMessage = MessageParser.parseMessages(messages, session, null, 12, false, unReadMessages, this);
                            markMessagesRead(senderUri, receiverUri, unReadMessages, "", this);

                            // Each full page of 100 moves the anchor to the returned message and
                            // asks for the next older page, until a page holds fewer.
                            if (count == 100) {
                                loadMessagesBefore(chatMessage, senderUri, 100, this, true);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            // A single backward page with no follow-up. Like BEFORE_ALL, it parses with false.
            case OFFLINE_LIST_BEFORE_PAGE:
                if (!TextUtils.isEmpty(responseBody)) {
                    try {
                        JSONObject jsonObject = new JSONObject(responseBody);
                        int count = jsonObject.getInt("count");
                        if (count > 0) {
                            ArrayList<String> unReadMessages = new ArrayList<String>();
                            JSONArray messages = jsonObject.getJSONArray("messages");
                            HttpUrl url = request.url();
                            String sender = url.queryParameter("sender_extension");
                            String receiver = url.queryParameter("receiver_extension");
                            if (TextUtils.isEmpty(sender) || TextUtils.isEmpty(receiver)) {
                                return;
                            }
                            Account account = AccountManager.getCurrentAccount(appContext);
                            if (account == null) {
                                return;
                            }
                            String displayName = SipUriUtils.parseDisplayName(receiver, true);
                            String senderUri = SipUriUtils.normalizeUri(sender, account.getDomain());
                            String receiverUri = SipUriUtils.normalizeUri(receiver, account.getDomain());
                            String senderDisplayName = SipUriUtils.parseDisplayName(sender, true);
                            ChatSession session = ContactDao.obtainSessionWithExtension(appContext, account.getId(), senderUri, senderDisplayName, account.getDomain());
                            if (session == null) {
                                return;
                            }
                            ChatMessage chatMessage = MessageParser.parseMessages(messages, session, null, 12, false, unReadMessages, this);
                            markMessagesRead(senderUri, receiverUri, unReadMessages, "", this);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            // Reply to a file download. responseBody is taken as the local path of the downloaded
            // file, and the message id from the request context picks the stored message whose
            // JSON content receives that path.
            case FILE_DOWNLOAD:
                Long messageId = apiRequest.getMessageId();
                String sessionKey = apiRequest.getSessionId();
                String fileId =  apiRequest.getFileId();

                if (!TextUtils.isEmpty(responseBody)) {
                    String file = responseBody;
                    ChatMessage message = ContactDao.findMessageById(appContext, messageId);
                    // If no stored message has that id, nothing is updated.
                    if (message == null) {
                        return;
                    }
                    JSONObject jsonObject = message.getJsonData();
                    // A missing type, or a missing duration for media, throws JSONException. It is
                    // caught without output, and the stored message stays unchanged.
                    try {
                        String type = jsonObject.getString("type");
                        int duration = 0;
                        // Only video and audio read a duration; other types keep 0. A stored
                        // duration of 0 or less is replaced by the file length divided by 1000, so
                        // a length of 65000 gives 65.
                        if ("video".equals(type) || "audio".equals(type)) {
                            duration = jsonObject.getInt("duration");
                            if (duration <= 0) {
                                duration = FileUtils.getLength(new File(file)) / 1000;
                            }
                        }
                        // The path is added to the message's JSON, which is then serialized and
                        // stored as the new content bytes, together with the duration and delivery
                        // status SUCCESS.
                        jsonObject.put("filePath", file);

                        String contentString = jsonObject.toString();
                        // update db file path
                        ContactDao.updateMessageContent(appContext, message.getSessionId(), message.getMessageId(), duration, ChatMessage.DeliveryStatus.SUCCESS, contentString.getBytes());
                    } catch (JSONException e) {
                    }

                }
                break;
            // Other actions are ignored here, including OFFLINE_UPDATE replies to
            // markMessagesRead.
            default:
                break;
        }
    }

    /**
     * Mirror of loadMessagesAfter that lists messages older than chatMessage's id. pageRefresh
     * selects OFFLINE_LIST_BEFORE_ALL, which keeps paging backward on full pages, rather than a
     * single OFFLINE_LIST_BEFORE_PAGE. chatMessage must be non-null, and nothing is sent without a
     * URL or a current account.
     */
    public void loadMessagesBefore(ChatMessage chatMessage, String senderUri, int limitCount, ResponseListener callback, boolean pageRefresh) {
        ResponseListener httpCallback;
        String url;
        HashMap<String, String> headers;

        if (callback == null) {
            httpCallback = this;
        } else {
            httpCallback = callback;
        }
        url = PbxApi.buildApiUrl("/api/comm_message/list");
        if (url != null) {
            headers = new HashMap<String, String>();
            Context appContext = PortApplication.getAppContext();
            com.ellazo.database.ContactDao.findSessionById(appContext, chatMessage.getSessionId());
            Account account = AccountManager.getCurrentAccount(appContext);
            if (account == null) {
                return;
            }
            String receiverUri = account.getUserName();
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("sender_extension", senderUri);
            params.put("receiver_extension", receiverUri);
            params.put("specify_msg_id", chatMessage.getMessageId() + "");
            params.put("pagesize", String.valueOf(limitCount));
            params.put("limit_count", String.valueOf(limitCount));
            params.put("list_mode", "SPECIFY_LIST_BEFOR");
            HttpClient.RequestContext apiRequest;

            if (pageRefresh) {
                apiRequest = new HttpClient.RequestContext(PbxApi.ApiAction.OFFLINE_LIST_BEFORE_ALL);
            } else {
                apiRequest = new HttpClient.RequestContext(PbxApi.ApiAction.OFFLINE_LIST_BEFORE_PAGE);
            }
            HttpClient.getInstance().sendRequest(apiRequest, url, 0, headers, params, httpCallback);
        }
    }

    /**
     * Fetches the newest pageSize messages from senderUri to the current user, tagged
     * OFFLINE_LIST_LATEST, so onSuccess stores them once and marks them read. The session-list
     * handler calls it with size 100 and page 0.
     */
    public void loadLatestMessages(String senderUri, int pageSize, int page, ResponseListener callback) {
        ResponseListener httpCallback;
        String url;
        HashMap<String, String> headers;

        if (callback == null) {
            httpCallback = this;
        } else {
            httpCallback = callback;
        }

        url = PbxApi.buildApiUrl("/api/comm_message/list");
        if (url != null) {
            headers = new HashMap<String, String>();
            Account account = AccountManager.getCurrentAccount(PortApplication.getAppContext());
            if (account == null) {
                return;
            }
            String receiverUri = account.getUserName();
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("sender_extension", senderUri);
            params.put("receiver_extension", receiverUri);

            // page is sent as the pagination value, and pageSize fills both pagesize and
            // limit_count.
            params.put("pagination", "" + page);
            params.put("pagesize", String.valueOf(pageSize));
            params.put("limit_count", String.valueOf(pageSize));
            // listing before the largest possible id yields the latest messages
            params.put("specify_msg_id", "9223372036854775807");
            params.put("list_mode", "SPECIFY_LIST_BEFOR");
            HttpClient.RequestContext apiRequest = new HttpClient.RequestContext(PbxApi.ApiAction.OFFLINE_LIST_LATEST);
            HttpClient.getInstance().sendRequest(apiRequest, url, 0, headers, params, httpCallback);
        }
    }

    /**
     * Posts the ids as a JSON body of the form {"msg_ids": [...]} to the update endpoint, with no
     * extra headers, tagged OFFLINE_UPDATE. onSuccess and onFailure handle that action only in
     * their default cases.
     */
    public void markMessagesRead(String from, String to, List<String> msgIds, String sessId, ResponseListener callback) {
        ResponseListener httpCallback;
        if (callback == null) {
            httpCallback = this;
        } else {
            httpCallback = callback;
        }

        // A null or empty list returns before any request, so a batch with no unread messages
        // makes no network call.
        if (msgIds == null || msgIds.isEmpty()) {
            return;
        }

        HashMap<String, String> header = new HashMap<String, String>();
        JSONObject jsonObject = new JSONObject();
        JSONArray idArray = new JSONArray();
        try {
            // Ids go into the array in list order; duplicates are sent as given.
            for (String id : msgIds) {
                idArray.put(id);
            }
            jsonObject.put("msg_ids", idArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // When buildApiUrl returns null, the ids are not sent and nothing is reported.
        String url = PbxApi.buildApiUrl("/api/comm_message/update");
        if (url != null) {
            HttpClient.RequestContext apiRequest = new HttpClient.RequestContext(PbxApi.ApiAction.OFFLINE_UPDATE);
            HttpClient.getInstance().post(apiRequest, url, header, jsonObject, httpCallback);
        }
    }
}
