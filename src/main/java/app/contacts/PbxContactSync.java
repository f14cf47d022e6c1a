/*
 * Keeps an in-memory map of PBX contact groups with their contacts, filled from the server or from
 * the local database. scheduleRefresh starts a repeating timer task that, holding the map's lock,
 * compares the server's contact version with the one stored for the default account; on a match it
 * loads groups from ContactDao, otherwise it fetches all group pages and each group's contacts
 * with blocking calls, saves them, and falls back to the database on failure. onRefresh forces
 * that network load, while onUpdate lets the version check decide. The onSuccess and onFailure
 * callbacks handle asynchronous group and group-contact responses for the same map and report to
 * the inherited listener.
 */
package app.contacts;

import android.content.Context;
import android.text.TextUtils;

import com.ellazo.PortApplication;
import com.ellazo.database.ContactDao;
import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;

import contacts.AppPreferences;
import contacts.Contact;
import contacts.ContactGroup;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import ng.stn.app.enterprise.R;

import okhttp3.Headers;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PbxContactSync extends PbxSyncBase implements HttpClient.ResponseListener{

    /**
     * Holds groups by group id, and its own monitor serializes the timer task, clear, onRefresh
     * and copyGroups; a later entry with the same id replaces the earlier one.
     */
    final ObservableMap<String, ContactGroup> groups = new ObservableMap<>(false);

    private TimerTask refreshTask = new TimerTask() {
        @Override
        public void run() {

        }
    };

    private Timer refreshTimer;

    final int onValue = 1;

    final int unsetValue = -1;

    final int methodGet = 0;

    /**
     * True while a timer run is in progress; scheduleRefresh leaves the current timer alone while
     * it is set.
     */
    private boolean syncing = false;

    private static volatile PbxContactSync instance;

    public static PbxContactSync getInstance(){
        if(instance == null){
            // The lock is SyncLock.class, and the second null check inside it keeps two threads
            // from each creating an instance.
            synchronized (SyncLock.class){
                if(instance == null){
                    instance = new PbxContactSync();
                }
            }
        }
        return instance;
    }

    public PbxContactSync(){

    }

    public List<Contact> getContactList(){
        return null;
    }

    /**
     * Fetches group pages one after another from index, stopping when a page reports fewer than
     * pageSize groups, then loads the contacts of all groups. With 250 groups and a page size of
     * 100, pages 0, 1 and 2 report 100, 100 and 50, so the recursion stops at page 2. A missing
     * URL counts as success; an empty body or malformed JSON returns false.
     */
    private boolean loadGroups(int index, final int pageSize){
        final String url = PbxApi.buildApiUrl("/api/contacts/group/list");
        if(url == null)
            return true;
        String body = HttpClient.getInstance().executeSync(url, methodGet, new HashMap<String, String>(), new HashMap<String, String>(){{
            put("pagination", index + "");
            put("pagesize", pageSize + "");
            put("sort_by", "default");
        }});
        if(!TextUtils.isEmpty(body)){
            try {
                JSONObject jsonObject = new JSONObject(body);
                int count = jsonObject.getInt("count");
                if(count > 0){
                    JSONArray groupsArray = jsonObject.getJSONArray("contactGroups");
                    for(int i = 0; i < groupsArray.length(); i ++){
                        JSONObject templet = groupsArray.getJSONObject(i);
                        String id = templet.getString("id");
                        int groupCount = templet.getInt("count");
                        String name = templet.getString("name");
                        String description= templet.getString("description");
                        ContactGroup group = new ContactGroup(id, name, groupCount, description);
                        groups.put(id, group);
                    }
                }
                if(count == pageSize){
                    return loadGroups(index + 1, pageSize);
                }
                else{
                    return loadAllGroupContacts();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Adds one page of contacts to the group, then fetches later pages while pages come back full.
     * A null group or missing URL counts as success. The result reflects this page and every
     * later page.
     */
    private boolean loadContacts(final ContactGroup group, int index, final int pageSize){
        final String url = PbxApi.buildApiUrl("/api/contacts/list");
        if(url == null || group == null)
            return true;
        String body = HttpClient.getInstance().executeSync(url, methodGet, new HashMap<String, String>(), new HashMap<String, String>(){{
            put("pagination", index + "");
            put("pagesize", pageSize + "");
            // The group id goes into the contact_grpid query parameter, which narrows the list to
            // this group.
            put("contact_grpid", group.getGroupId() + "");
        }});
        if(TextUtils.isEmpty(body))
            return false;
        try {
            JSONObject jsonObject = new JSONObject(body);
            int count = jsonObject.getInt("count");
            if(count > 0){
                JSONArray contacts = jsonObject.getJSONArray("contacts");
                for(int i = 0; i < contacts.length(); i++) {
                    JSONObject templet = contacts.getJSONObject(i);
                    Contact contact = Contact.fromJsonV12(templet);
                    if(contact != null)
                        group.addItem(contact);
                }
            }
            if(count == pageSize){
                return loadContacts(group, index + 1, pageSize);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Loads contacts for each group in the map's order with pages of 100, stopping at the first
     * group whose load fails; groups after it are not requested and the result is false.
     */
    private boolean loadAllGroupContacts(){
        int count = groups.size();
        boolean rtn = true;
        for(int i = 0; i < count && rtn; i ++){
            rtn &= loadContacts(groups.getAt(i), 0, 100);
        }
        return rtn;
    }

    /**
     * Builds the copy under the groups lock so it reflects one consistent state; its ContactGroup
     * values are the same objects as in the map.
     */
    public LinkedHashMap<String, ContactGroup> copyGroups(){
        LinkedHashMap<String, ContactGroup> group = new LinkedHashMap<>();
        synchronized (groups){
            for(Map.Entry<String, ContactGroup> e : groups.entrySet()){
                group.put(e.getKey(), e.getValue());
            }
            return group;
        }
    }

    @Override
    public void onSuccess(HttpClient.RequestContext context, Request request, int code, Headers headers, String responseString) {
        switch (context.getAction()) {
            case PBX_CONTACT_GROUPS: {
                if (!TextUtils.isEmpty(responseString)) {
                    // The page index comes from the pagination query parameter. If it is absent or
                    // not a number it stays -1 and the whole page is ignored.
                    String index = request.url().queryParameter("pagination");
                    int indexInt = -1;
                    try {
                        indexInt = Integer.parseInt(index);
                    } catch (Exception e) {

                    }
                    if (indexInt >= 0) {
                        try {
                            JSONObject jsonObject = new JSONObject(responseString);
                            int count = jsonObject.getInt("count");
                            if (count > 0) {
                                JSONArray groupsArray = jsonObject.getJSONArray("contactGroups");
                                for (int i = 0; i < groupsArray.length(); i++) {
                                    JSONObject templet = groupsArray.getJSONObject(i);
                                    ContactGroup group = ContactGroup.fromJsonObject(templet);
                                    if(group == null)
                                        continue;
                                    groups.put(group.getGroupId(), group);
                                }
                            }
                            // A full page of 100 groups requests the next page asynchronously with
                            // this object as listener, so the chain ends only on a shorter page.
                            if (count == 100) {
                                PbxApi.getContactGroups(indexInt + 1 + "", "100", this);
                            } else {
                                getContactList();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The listener is told REFRESH_SUCCESS for every response in this case, including
                // an empty body, a missing page index or JSON that failed to parse.
                if (listener != null) {
                    listener.onStatusChanged(PbxApi.ApiAction.PBX_CONTACT_GROUPS, StatusListener.RefreshState.REFRESH_SUCCESS);
                }
                break;
            }
            case PBX_GROUP_CONTACTS:{
                if (!TextUtils.isEmpty(responseString)) {
                    try {
                        String groupId = request.url().queryParameter("contact_grpid");
                        JSONObject jsonObject = new JSONObject(responseString);
                        int count = jsonObject.getInt("count");
                        if(count > 0){
                            // Contacts are added only to a group already in the map; a response
                            // for an unknown group id is parsed but dropped.
                            ContactGroup group = groups.get(groupId);
                            if(null != group){
                                JSONArray contacts = jsonObject.getJSONArray("contacts");
                                for(int i = 0; i < contacts.length(); i++) {
                                    JSONObject templet = contacts.getJSONObject(i);
                                    Contact contact = Contact.fromJsonV12(templet);
                                    if(contact != null)
                                        group.addItem(contact);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (listener != null) {
                    listener.onStatusChanged(PbxApi.ApiAction.PBX_GROUP_CONTACTS, StatusListener.RefreshState.REFRESH_SUCCESS);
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
            case PBX_CONTACT_GROUPS:
            case PBX_GROUP_CONTACTS:
                break;
            default:
                break;
        }
    }

    @Override
    public void onFailure(HttpClient.RequestContext context, Request request, final String responseString) {
        // Failures are only reported to the listener; the groups map is left as it was.
        switch (context.getAction()){
            case PBX_CONTACT_GROUPS:
                if(listener != null){
                    listener.onStatusChanged(PbxApi.ApiAction.PBX_CONTACT_GROUPS, StatusListener.RefreshState.REFRESH_FAILED);
                }
                break;
            case PBX_GROUP_CONTACTS:
                if(listener != null){
                    listener.onStatusChanged(PbxApi.ApiAction.PBX_GROUP_CONTACTS, StatusListener.RefreshState.REFRESH_FAILED);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void clear(){
        // Waits for a load under way, which holds this lock while it reads the groups.
        synchronized (groups) {
            groups.clear();
        }
    }

    @Override
    public void onRefresh(final Context context, String accountId){
        // forceRefresh is set before onUpdate reads it, and the map is emptied first so no stale
        // groups survive a forced load.
        forceRefresh = true;
        synchronized (groups) {
            groups.clear();
        }
        onUpdate(context, accountId);
    }

    @Override
    public void onUpdate(final Context context, String accountId){
        // The flag is passed to scheduleRefresh and then reset, so only the scheduling right after
        // onRefresh is forced.
        scheduleRefresh(context, forceRefresh);
        forceRefresh = false;
    }

    public boolean scheduleRefresh(final Context context, final boolean forceUpdate) {
        int syncInterval = AppPreferences.getInstance().getInt(context, "lfkerhgm", context.getResources().getInteger(R.integer.prefrence_displayname_syninterval_default));
        // While a run is in progress the existing timer is kept and nothing new is scheduled,
        // though true is still returned.
        if (!syncing) {
            // Cancelling the previous timer leaves at most one timer from this object scheduling
            // refreshes.
            if (refreshTimer != null)
                refreshTimer.cancel();
            refreshTimer = new Timer();
            // The first run starts after 500 ms and then repeats every syncInterval minutes; 60L
            // makes the product a long, so 30 minutes gives 1,800,000 ms without int overflow, and
            // Timer.schedule throws IllegalArgumentException for a period of zero or less.
            refreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (groups) {
                        syncing = true;
                        Account savedAccount = AccountManager.getDefaultAccount(context);
                        int savedAccountId = -1;
                        if (null != savedAccount) {
                            savedAccountId = savedAccount.getId();
                        }
                        String apiVersion = TokenManager.getInstance(context).getApiVersion();
                        String pbxContactVersion = null;
                        String localPbxContactVersion = null;
                        // The server version is fetched only when getMajorVersion returns at least
                        // 12 and getMinorVersion at least 7; otherwise both versions stay null.
                        // With forceUpdate the local version is never read and stays null.
                        if(HttpClient.getInstance().getMajorVersion(apiVersion) >= 12 && HttpClient.getInstance().getMinorVersion(apiVersion) >= 7){
                            pbxContactVersion = PbxApi.getContactVersion();
                            if(!forceUpdate)
                                localPbxContactVersion = AppPreferences.getInstance().getString(context, "3fnfo83k-" + savedAccountId, "");
                        }
                        PortApplication.getEngine().log("getPbxGroupsAndContacts12", "forceUpdate =" + forceUpdate + "pbxContactVersion" + pbxContactVersion + "localContactVersion" + localPbxContactVersion);
                        // equalsIgnoreCase returns false for a null local version, so a match
                        // needs both versions present; then the map is replaced by the database
                        // copy without any network call.
                        if(!TextUtils.isEmpty(pbxContactVersion) && pbxContactVersion.equalsIgnoreCase(localPbxContactVersion)){
                            groups.clear();
                            groups.putAll(ContactDao.loadGroupsWithContacts(context, savedAccountId));
                        }
                        else {
                            // The stored version and the database are updated only when every
                            // group page and every group's contacts loaded; the database is
                            // written from a snapshot made by copyGroups.
                            if (loadGroups(0, 100)) {
                                AppPreferences.getInstance().putString(context, "3fnfo83k-" + savedAccountId, pbxContactVersion);
                                ContactDao.saveGroupsAndContacts(context, copyGroups(), savedAccountId);
                            } else{
                                // On failure the database copy is added on top of whatever the
                                // partial load already put in the map, with database entries
                                // replacing those of the same id.
                                groups.putAll(ContactDao.loadGroupsWithContacts(context, savedAccountId));
                            }
                        }
                        // The listener gets REFRESH_SUCCESS after each run, whether the data came
                        // from the server or from the database.
                        syncing = false;
                        if(listener != null){
                            listener.onStatusChanged(PbxApi.ApiAction.PBX_CONTACT_GROUPS, StatusListener.RefreshState.REFRESH_SUCCESS);
                        }
                    }
                }
            }, 500, syncInterval * 60L * 1000);
        }
        return true;
    }

    @Override
    public void cancelRefresh(){
        // Timer.cancel stops future runs but does not interrupt a run already executing, which
        // finishes and still notifies the listener.
        if(refreshTimer != null)
            refreshTimer.cancel();
        refreshTimer = null;
    }

    @Override
    public void onAccountRemoved(Context context, String id){

    }

}
