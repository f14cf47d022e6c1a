/*
 * Keeps the locally stored PBX extensions of the current account in step with the server through
 * one shared instance. refreshExtensions compares the local row count for the current filter with
 * the total the server last reported. It then either reports success at once or asks PbxApi for
 * users, with this object receiving the response. onSuccess saves returned items under the
 * account's domain and replaces the whole domain when one response holds a complete short
 * unfiltered list; single-number lookups save or delete one extension. The last server total, the
 * dirty flag and the filter persist between calls, and status goes to the inherited listener.
 */
package app.contacts;

import android.content.Context;
import android.text.TextUtils;

import com.ellazo.PortApplication;
import com.ellazo.database.ContactDao;
import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;

import java.util.HashMap;

import okhttp3.Headers;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncLock extends BaseExtensionSync implements HttpClient.ResponseListener {
    private String filter;

    /**
     * volatile makes the double-checked creation in getInstance publish a fully built object to
     * other threads.
     */
    private static volatile SyncLock instance = null;

    public static SyncLock getInstance() {
        if (instance == null) {
            synchronized (SyncLock.class) {
                if (instance == null) {
                    instance = new SyncLock();
                }
            }
        }
        return instance;
    }

    /**
     * This holds the server total from the last response that asked for a count. It is -1 until
     * then, so the first refresh fetches whenever the local count is zero or more.
     */
    int lastCount = -1;
    /**
     * Set by clear. It makes the next load skip counting local rows and use 0 instead.
     */
    boolean dirty = false;

    @Override
    public void clear() {
        dirty = true;
    }

    @Override
    public void onAccountChanged(Context context, String filter) {
        // Marking the cache dirty first makes the refresh below use 0 as the local count instead
        // of counting rows.
        clear();
        Account account = AccountManager.getCurrentAccount(context);

        if (account != null) {
            ContactDao.deleteExtensionsByDomain(context, account.getDomain());
        }
        refreshExtensions(context, filter);
    }

    @Override
    public void onSuccess(HttpClient.RequestContext mainReqContext, Request request, int code, Headers headers, String body) {
        // Responses are handled one at a time per instance, so saves and deletes from overlapping
        // callbacks do not interleave.
        synchronized (this) {
            switch (mainReqContext.getAction()) {
                case PBX_EXTENSIONS:
                case MATCH_PBX_EXTENSION: {
                    if (!TextUtils.isEmpty(body)) {
                        PortApplication.getEngine().log("PbxExtension" + 16, "success");
                        try {
                            JSONObject json = new JSONObject(body);
                            switch (mainReqContext.getAction()) {
                                case PBX_EXTENSIONS:
                                    String fltr = request.url().queryParameter("filter");
                                    PbxApi.getIntParam(request, "top", 0);
                                    // count is read back from the request URL, so only requests
                                    // that asked for a total update lastCount.
                                    boolean count = PbxApi.getBooleanParam(request, "count", false);
                                    Context ctx = PortApplication.getAppContext();

                                    Account account = AccountManager.getCurrentAccount(ctx);
                                    if (account != null && ctx != null) {
                                        if (count) {
                                            int lastSize = json.getInt("count");
                                            lastCount = lastSize;
                                            // When the total is under 100, no filter was used and
                                            // this response carries every item, the domain's rows
                                            // are cleared before saving so entries gone from the
                                            // server disappear locally. For example, count 40 with
                                            // 40 items triggers the clear, but count 40 with 30
                                            // items does not.
                                            if (lastSize < 100 && TextUtils.isEmpty(fltr)
                                                    && json.getJSONArray("items").length() == lastSize)
                                                ContactDao.deleteExtensionsByDomain(ctx, account.getDomain());

                                        }
                                        ContactDao.saveExtensions(ctx, json.getJSONArray("items"), account.getDomain(), 16);
                                    }
                                    break;
                                case MATCH_PBX_EXTENSION:
                                    JSONArray arr = json.getJSONArray("items");
                                    // number and domain come from the params map built by
                                    // searchByNumber.
                                    String ext = (String) mainReqContext.getParams().get("number");
                                    String domain = (String) mainReqContext.getParams().get("domain");
                                    Context context = PortApplication.getAppContext();
                                    if (StringUtils.isNotEmpty(domain) && context != null) {
                                        // A lookup that finds nothing deletes that single
                                        // extension locally, so a number absent on the server
                                        // stops matching.
                                        if (arr.length() > 0)
                                            ContactDao.saveExtensions(context, arr, domain, 16);
                                        else {
                                            ContactDao.deleteExtension(context, ext, domain);
                                        }
                                    }
                                    break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // The list refresh is reported as done even for an empty or unreadable response
                    if (mainReqContext.getAction() == PbxApi.ApiAction.PBX_EXTENSIONS && listener != null)
                        listener.onStatusChanged(PbxApi.ApiAction.PBX_EXTENSIONS, StatusListener.RefreshState.REFRESH_SUCCESS);
                }
            }
        }
    }

    @Override
    public void onFailure(HttpClient.RequestContext mainReqContext, Request request, String error) {
        // Only list refreshes report failure. A failed number lookup leaves local data and the
        // listener untouched.
        switch (mainReqContext.getAction()) {
            case PBX_EXTENSIONS:
                PortApplication.getEngine().log("PBXExtension", "onReqFailed 16" + error);
                if (listener != null)
                    listener.onStatusChanged(PbxApi.ApiAction.PBX_EXTENSIONS, StatusListener.RefreshState.REFRESH_FAILED);
                break;
            default:
                break;
        }
    }

    @Override
    public void onProgress(HttpClient.RequestContext mainReqContext, String url, long done, long total) {

    }

    @Override
    public void refreshExtensions(Context context, String filter) {

        this.filter = filter;

        int size = 0;
        // The dirty flag is consumed by one refresh: it is reset here, and that refresh uses 0
        // without querying the database.
        if (dirty)
            dirty = false;
        else {
            Account account = AccountManager.getCurrentAccount(context);
            if (account != null)
                size = ContactDao.countExtensionsByDomain(context, account.getDomain(), this.filter);
        }
        // Equal counts mean the stored rows already match the last server total, so no request is
        // sent. For example, with lastCount 25, 25 stored rows report success at once, while 20
        // stored rows trigger a fetch.
        if (lastCount == size) {
            if (listener != null)
                listener.onStatusChanged(PbxApi.ApiAction.PBX_EXTENSIONS, StatusListener.RefreshState.REFRESH_SUCCESS);
        } else {
            PortApplication.getEngine().log("pbxExtensionListv" + 16, "getsize" + size + " filter" + filter);
            // The local count and 100 are passed to getUsers, and the reply comes back through
            // onSuccess or onFailure of this instance.
            PbxApi.getUsers(new HttpClient.RequestContext(PbxApi.ApiAction.PBX_EXTENSIONS), size, 100, filter, this);
            PortApplication.getEngine().log("pbxExtensionListv" + 16 + " 2", "getsize" + size + " filter" + filter);
        }
    }

    /**
     * The number itself serves as the filter, and number and domain travel in the request context
     * so onSuccess knows which row to save or delete.
     */
    @Override
    public void searchByNumber(String ext, String domain) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("number", ext);
        params.put("domain", domain);
        PbxApi.getUsers(new HttpClient.RequestContext(PbxApi.ApiAction.MATCH_PBX_EXTENSION, params), 0, 100, ext, this);
    }
}
