/*
 * Loads the PBX extension list page by page into the local database and answers single-number
 * lookups. refreshExtensions picks the next page from how many extensions are already stored for
 * the default account's domain and current filter, then requests 100 entries; onSuccess saves them
 * through ContactDao and records whether the list is complete. searchByNumber sends a lookup
 * tagged MATCH_PBX_EXTENSION whose number and domain travel in the request context, and onSuccess
 * stores or deletes that one extension depending on the result.
 */
package app.contacts;

import android.content.Context;
import android.text.TextUtils;

import com.ellazo.PortApplication;
import com.ellazo.database.ContactDao;
import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;

import java.util.HashMap;
import java.util.Objects;

import okhttp3.Headers;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PbxExtensionSync extends BaseExtensionSync implements HttpClient.ResponseListener{

    /**
     * Set when a page came back with fewer than 100 entries; while set, refreshExtensions reports
     * success without asking the server.
     */
    boolean listComplete = false;

    /**
     * The filter of the last list request; a different filter restarts paging at page 1.
     */
    private String currentFilter;

    private static volatile PbxExtensionSync instance;

    public static PbxExtensionSync getInstance(){
        if(instance == null){
            synchronized (PbxExtensionSync.class){
                if(instance == null)
                    instance = new PbxExtensionSync();
            }
        }
        return instance;
    }

    public PbxExtensionSync(){

    }

    @Override
    public synchronized void onSuccess(HttpClient.RequestContext context, Request request, final int code, Headers headers, String responseString) {
        switch (context.getAction()){
            case PBX_EXTENSIONS:{
                if(!TextUtils.isEmpty(responseString)) {
                    PortApplication.getEngine().log("PbxExtension12", "success");
                    try {
                        JSONObject jsonObject = new JSONObject(responseString);
                        JSONArray array = jsonObject.getJSONArray("extensions");
                        int size = array.length();
                        // A page of exactly 100 leaves the list open, so the next refresh asks for
                        // the following page even if it turns out empty.
                        if(size < 100)
                            listComplete = true;
                        else
                            listComplete = false;
                        Context cx = PortApplication.getAppContext();
                        Account currentAccount = AccountManager.getDefaultAccount(cx);
                        // Without an app context or default account the page is not saved, though
                        // listComplete has already been updated and the listener is still told
                        // success.
                        if(currentAccount != null && null != cx) {
                            ContactDao.saveExtensions(cx, array, currentAccount.getDomain(), 12);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if(listener != null){
                    listener.onStatusChanged(PbxApi.ApiAction.PBX_EXTENSIONS, StatusListener.RefreshState.REFRESH_SUCCESS);
                }
                break;
            }
            case MATCH_PBX_EXTENSION:{
                if(!TextUtils.isEmpty(responseString)) {
                    PortApplication.getEngine().log("PbxExtension12", "success");
                    try {
                        JSONObject jsonObject = new JSONObject(responseString);
                        JSONArray array = jsonObject.getJSONArray("extensions");
                        Context cx = PortApplication.getAppContext();
                        String searchNumber = (String) context.getParams().get("number");
                        String domain = (String) context.getParams().get("domain");
                        // An empty result for the searched number removes any stored extension
                        // with that number in that domain; a missing domain skips both.
                        if(StringUtils.isNotEmpty(domain) && null != cx) {
                            if(array.length() > 0){
                                ContactDao.saveExtensions(cx, array, domain, 12);
                            } else {
                                ContactDao.deleteExtension(cx, searchNumber, domain);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onProgress(HttpClient.RequestContext context, String urlString, long bytesWritten, long totalSize) {
        switch (context.getAction()){
            case PBX_EXTENSIONS:
                break;
            default:
                break;
        }
    }

    @Override
    public void onFailure(HttpClient.RequestContext context, Request request, final String responseString) {
        // Only list failures are reported; a failed number lookup leaves the database as it was
        // and calls no listener.
        switch (context.getAction()){
            case PBX_EXTENSIONS:
                PortApplication.getEngine().log("PBXExtension", "onReqFailed 12" + responseString);
                if(listener != null) {
                    listener.onStatusChanged(PbxApi.ApiAction.PBX_EXTENSIONS, StatusListener.RefreshState.REFRESH_FAILED);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void clear(){
        listComplete = false;
    }

    @Override
    public void onAccountChanged(Context context, String filter){
        // Clearing first and deleting the account's stored extensions brings the count to zero, so
        // the refresh starts again from page 1.
        clear();
        Account savedAccount = AccountManager.getDefaultAccount(context);
        if(savedAccount != null){
            ContactDao.deleteExtensionsByDomain(context, savedAccount.getDomain());
        }
        refreshExtensions(context, filter);
    }

    @Override
    public void refreshExtensions(Context context, final String filter){
        String safFilter = TextUtils.isEmpty(filter) ? "" : filter;
        // currentFilter starts null; turning it into an empty string lets a first call with no
        // filter count as unchanged and read the stored count.
        if(TextUtils.isEmpty(currentFilter))
            currentFilter = "";
        int size = 0;
        if(!Objects.equals(currentFilter, safFilter)){
            currentFilter = safFilter;
            listComplete = false;
        } else {
            Account savedAccount = AccountManager.getDefaultAccount(context);
            if(savedAccount != null){
                size = ContactDao.countExtensionsByDomain(context, savedAccount.getDomain(), currentFilter);
            }
        }
        if(listComplete){
            if(listener != null){
                listener.onStatusChanged(PbxApi.ApiAction.PBX_EXTENSIONS, StatusListener.RefreshState.REFRESH_SUCCESS);
            }
        }
        else{
            // Pages are numbered from 1: with 0 stored the request is for page 1, and with 250
            // stored, 250 / 100 + 1 gives page 3. On a filter change size stays 0, so page 1 is
            // requested.
            int index = size / 100 + 1;
            PortApplication.getEngine().log("pbxExtensionListv16", "index" + index + " filter" + safFilter);
            PbxApi.getExtensions(new HttpClient.RequestContext(PbxApi.ApiAction.PBX_EXTENSIONS), index + "", "100", safFilter, this);
        }
    }

    @Override
    public void searchByNumber(final  String searchNumber, final String extensionDomain){
        HashMap<String, Object> params = new HashMap<>();
        params.put("number", searchNumber);
        params.put("domain", extensionDomain);
        // The number is also sent as the filter, and only the first page of up to 100 matches is
        // requested.
        PbxApi.getExtensions(new HttpClient.RequestContext(PbxApi.ApiAction.MATCH_PBX_EXTENSION, params), 1 + "", "100", searchNumber, this);
    }
}
