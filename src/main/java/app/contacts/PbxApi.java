package app.contacts;

import android.content.Context;
import android.text.TextUtils;

import com.ellazo.PortApplication;
import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;
import com.ellazo.manager.ChatMessage;

import java.io.File;
import java.net.URLConnection;
import java.util.HashMap;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The PBX's REST API: the URL of each path on the current account's server and the requests the
 * app sends. Lists of API version 12 page with pagination (1-based) and pagesize, those of 16 with
 * skip and top.
 */
public class PbxApi {

    public enum ApiAction {
        PBX_BALANCE, PBX_USER_GET, PBX_FEATURE, PBX_MESSAGE_SESSIONS, PBX_SESSION_MESSAGE, OFFLINE_LIST_BETWEEN,
        OFFLINE_LIST_LATEST, OFFLINE_LIST_AFTER_PAGE, OFFLINE_LIST_AFTER_ALL, OFFLINE_LIST_BEFORE_PAGE,
        OFFLINE_LIST_BEFORE_ALL, OFFLINE_UPDATE, FILE_DOWNLOAD, PBX_CONTACT_GROUPS, PBX_GROUP_CONTACTS, PBX_EXTENSIONS,
        MATCH_PBX_EXTENSION, PBX_QUEUE, PBX_RING_GROUP, PBX_VIRTUAL_PRESENCE, PBX_EXTENSION_PARAMS, CALL_QUEUES,
        PBX_QUEUE_STATUS, FILE_UPLOAD
    }

    /**
     * https://<server of the current account><path>, or null when there is no account. The HTTPS
     * port is the default one unless the system property "pbx.apiPort" names another.
     */
    public static String buildApiUrl(String path) {
        Account account = AccountManager.getCurrentAccount(PortApplication.getAppContext());
        if (account == null || TextUtils.isEmpty(account.getServerHost())) {
            return null;
        }
        String port = System.getProperty("pbx.apiPort");
        return "https://" + account.getServerHost() + (TextUtils.isEmpty(port) ? "" : ":" + port) + path;
    }

    public static String buildFileDownloadUrl(String fileId) {
        return buildApiUrl("/api/files/" + fileId);
    }

    /**
     * Uploads a chat file: POST /api/files?name=<file name> with the bytes as the body, answered by {id},
     * the id the file is fetched by. The listener also hears the upload's progress.
     */
    public static void uploadFile(File file, HttpClient.ResponseListener listener) {
        HttpClient.RequestContext context = new HttpClient.RequestContext(ApiAction.FILE_UPLOAD);
        String url = buildApiUrl("/api/files");
        if (url == null) {
            listener.onFailure(context, null, "no server");
            return;
        }
        String type = URLConnection.guessContentTypeFromName(file.getName());
        String named = HttpUrl.get(url).newBuilder().addQueryParameter("name", file.getName()).build().toString();
        HttpClient.getInstance().post(context, named, new HashMap<String, String>(), new FileRequestBody(file,
                MediaType.parse(type == null ? "application/octet-stream" : type), context, listener), listener);
    }

    /**
     * Fetches the file of a stored file message (file_id in its JSON) into the received folder. The
     * FILE_DOWNLOAD answer's body is the local path, which the listener stores under filePath. Nothing
     * is fetched for a message without a file id or when there is no server.
     */
    public static void downloadFile(Context context, ChatMessage message, HttpClient.ResponseListener listener) {
        JSONObject json = message.getJsonData();
        String fileId = json == null ? "" : json.optString("file_id");
        String url = buildFileDownloadUrl(fileId);
        if (fileId.isEmpty() || url == null || message.getRowId() <= 0) {
            return;
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("session_id", "" + message.getSessionId());
        params.put("message_id", message.getRowId());
        params.put("file_id", fileId);
        // the id and name come from the other side: only the last part of the path is kept
        File file = new File(FileUtils.getReceivedDir(context), new File(fileId + "_" + json.optString("file_name")).getName());
        HttpClient.getInstance().download(new HttpClient.RequestContext(ApiAction.FILE_DOWNLOAD, params), url, file.getPath(), listener);
    }

    public static int getIntParam(Request request, String name, int def) {
        try {
            return Integer.parseInt(request.url().queryParameter(name));
        } catch (Exception e) {
            return def;
        }
    }

    public static boolean getBooleanParam(Request request, String name, boolean def) {
        String value = request.url().queryParameter(name);
        return value == null ? def : Boolean.parseBoolean(value);
    }

    /**
     * Drops the access token of the account signed out, so the next request signs in again.
     */
    public static void resetSessions(Context context) {
        TokenManager.getInstance(context).reset();
    }

    /**
     * The server's contact-list version (v12.7 and later), read synchronously; null when unknown.
     */
    public static String getContactVersion() {
        String url = buildApiUrl("/api/contacts/version");
        String body = url == null ? null : HttpClient.getInstance().executeSync(url, 0, null, null);
        try {
            return body == null ? null : new JSONObject(body).optString("version", null);
        } catch (JSONException e) {
            return null;
        }
    }

    public static void getContactGroups(String page, String size, HttpClient.ResponseListener listener) {
        HashMap<String, String> params = pageParams(page, size);
        params.put("sort_by", "default");
        get(new HttpClient.RequestContext(ApiAction.PBX_CONTACT_GROUPS), "/api/contacts/group/list", params, listener);
    }

    /**
     * v12 extension list; the filter is free text matched against number and name.
     */
    public static void getExtensions(HttpClient.RequestContext context, String page, String size, String filter,
                                     HttpClient.ResponseListener listener) {
        HashMap<String, String> params = pageParams(page, size);
        if (!TextUtils.isEmpty(filter)) {
            params.put("filter", filter);
        }
        get(context, "/api/extensions/list", params, listener);
    }

    /**
     * v16 extension list from skip, with the total count.
     */
    public static void getUsers(HttpClient.RequestContext context, int skip, int top, String filter,
                                HttpClient.ResponseListener listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("skip", "" + skip);
        params.put("top", "" + top);
        params.put("count", "true");
        if (!TextUtils.isEmpty(filter)) {
            params.put("filter", filter);
        }
        get(context, "/api/users", params, listener);
    }

    public static void getCallQueueList(String page, String size, HttpClient.ResponseListener listener) {
        get(new HttpClient.RequestContext(ApiAction.PBX_QUEUE), "/api/callqueues/list", pageParams(page, size), listener);
    }

    public static void getRingGroups(String page, String size, HttpClient.ResponseListener listener) {
        get(new HttpClient.RequestContext(ApiAction.PBX_RING_GROUP), "/api/ringgroups/list", pageParams(page, size), listener);
    }

    public static void getVirtualReceptionists(String page, String size, HttpClient.ResponseListener listener) {
        get(new HttpClient.RequestContext(ApiAction.PBX_VIRTUAL_PRESENCE), "/api/virtual_receptionists/list",
                pageParams(page, size), listener);
    }

    /**
     * v16 call-queue list, page 0 first.
     */
    public static void getCallQueues(String page, String size, HttpClient.ResponseListener listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("skip", "" + Integer.parseInt(page) * Integer.parseInt(size));
        params.put("top", size);
        get(new HttpClient.RequestContext(ApiAction.CALL_QUEUES), "/api/call_queues", params, listener);
    }

    /**
     * Sets the agent's status in one queue: LOGGED_IN, LOGGED_OUT, READY or NOT_READY.
     */
    public static void updateCallQueueStatus(String queueId, String status, HttpClient.ResponseListener listener) {
        String url = buildApiUrl("/api/user/call_queues/" + queueId + "/agent_status");
        if (url != null) {
            try {
                HttpClient.getInstance().post(new HttpClient.RequestContext(ApiAction.PBX_QUEUE_STATUS), url,
                        new HashMap<String, String>(), new JSONObject().put("status", status), listener);
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Downloads an account config (QR code version 2) from any server, without an access token.
     */
    public static void fetchConfig(String url, HttpClient.ResponseListener listener) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("532xcjfhsasf", "no");
        HttpClient.getInstance().sendRequest(new HttpClient.RequestContext(null), url, 0, headers, null, listener);
    }

    private static HashMap<String, String> pageParams(String page, String size) {
        HashMap<String, String> params = new HashMap<>();
        params.put("pagination", page);
        params.put("pagesize", size);
        return params;
    }

    private static void get(HttpClient.RequestContext context, String path, HashMap<String, String> params,
                            HttpClient.ResponseListener listener) {
        String url = buildApiUrl(path);
        if (url != null) {
            HttpClient.getInstance().sendRequest(context, url, 0, new HashMap<String, String>(), params, listener);
        }
    }
}
