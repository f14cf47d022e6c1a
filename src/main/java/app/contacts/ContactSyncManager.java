/*
 * Keeps a local copy of the server's contact groups and contacts up to date. scheduleSync starts a
 * Timer whose task holds the groupCache lock and compares the server contact version with the one
 * stored for the account. When they differ, or an update is forced, it runs a blocking chain:
 * syncContactGroups pages through every group, syncContacts loads every contact into contactMap,
 * and syncAllGroupContacts fills each group and takes its members out of contactMap. The leftover
 * contacts form a "#" group, the groups are saved through ContactDao, and the cache is emptied
 * again. The HttpClient callbacks form a separate asynchronous path that reports status to the
 * listener.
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

public class ContactSyncManager extends PbxSyncBase implements HttpClient.ResponseListener {
    /**
     * volatile lets double-checked locking work, so a thread that sees a non-null instance also
     * sees it fully built.
     */
    private static volatile ContactSyncManager instance;
    int pendingSyncs = 0;
    int retryCount = 0;
    boolean syncEnabled = true;
    /**
     * Groups keyed by id, filled only while a sync runs and emptied at its end. The map is also
     * the lock that the timer task, clear, onRefresh and snapshotGroups share.
     */
    final ObservableMap<String, ContactGroup> groupCache = new ObservableMap<>(false);
    private Timer timer;
    private TimerTask placeholderTask = new TimerTask() {
        @Override
        public void run() {
        }
    };
    private boolean refreshing = false;
    /**
     * Every contact keyed by lookup key. After the group pass it holds only the contacts that are
     * in no group.
     */
    HashMap<String, Contact> contactMap = new HashMap<>();

    /**
     * The lock is taken only while instance is still null, so later calls read the field without
     * locking.
     */
    public static ContactSyncManager getInstance() {
        if (instance == null) {
            synchronized (ContactSyncManager.class) {
                if (instance == null) {
                    instance = new ContactSyncManager();
                }
            }
        }
        return instance;
    }

    /**
     * Loads one page of all contacts into contactMap and recurses while pages are full. A repeated
     * lookup key keeps the last contact read. Returns true without any request when no API URL can
     * be built. Returns false on an empty body, a JSON error or a failing later page.
     */
    private boolean syncContacts(int skip, int top) {
        String apiUrl = PbxApi.buildApiUrl("/api/contacts");
        if (apiUrl != null) {
            HashMap<String, String> headers = new HashMap<>();
            HashMap<String, String> params = new HashMap<>();
            params.put("skip", "" + skip);
            params.put("top", "" + top);
            // The response body comes back directly, so this call waits on the network and belongs
            // on the timer thread.
            String result = HttpClient.getInstance().executeSync(apiUrl, 0, headers, params);
            if (!TextUtils.isEmpty(result)) {
                try {
                    JSONArray json = new JSONObject(result).getJSONArray("items");
                    int resultSize = json.length();
                    for (int j = 0; j < json.length(); j++) {
                        JSONObject json2 = json.getJSONObject(j);
                        // A contact that fromJsonV16 cannot build is skipped, and the rest of the
                        // page still counts.
                        Contact contact = Contact.fromJsonV16(json2);
                        if (contact != null) {
                            contactMap.put(contact.getLookupKey(), contact);
                        }
                    }
                    // A full page means more may follow. For example, 250 contacts with top 100
                    // arrive as pages of 100, 100 and 50. The next skip is skip plus the page
                    // size, which matches the server offset.
                    if (resultSize == top) {
                        PortApplication.getEngine().log("pbxAllContactsListSyn",
                                "skip" + skip + "contactsCount" + resultSize);
                        if (!syncContacts(skip + resultSize, top)) {
                            return false;
                        }
                    }
                    PortApplication.getEngine().log("pbxAllContactsListSyn",
                            "skip" + skip + "contactsCount" + resultSize);
                    return true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Reached on an empty body or a JSON error, which makes the caller treat the whole
            // sync as failed.
            return false;
        }
        return true;
    }

    /**
     * Pages through all groups into groupCache. The last page then starts the contact and member
     * passes, and that page's result passes back up through each recursive call. No API URL gives
     * true with no request.
     */
    private boolean syncContactGroups(int skip, int top) {
        String apiUrl = PbxApi.buildApiUrl("/api/contact_groups");
        if (apiUrl != null) {
            HashMap<String, String> headers = new HashMap<>();
            HashMap<String, String> params = new HashMap<>();
            params.put("top", "" + top);
            params.put("skip", "" + skip);

            PortApplication.getEngine().log("pbxContactGroupsListsyn", "skip =" + skip
            );
            String result = HttpClient.getInstance().executeSync(apiUrl, 0, headers, params);
            if (!TextUtils.isEmpty(result)) {
                try {
                    // later pages add to the groups already loaded
                    if (skip == 0) {
                        // The maps are cleared only after a non-empty first page, so a failed
                        // first request leaves the previous contactMap in place.
                        groupCache.clear();
                        contactMap.clear();
                    }
                    JSONArray json = new JSONObject(result).getJSONArray("items");
                    int resultSize = json.length();
                    for (int i = 0; i < json.length(); i++) {
                        JSONObject json2 = json.getJSONObject(i);
                        // getString throws JSONException when id, name or description is missing,
                        // and that fails the whole sync.
                        String groupId = json2.getString("id");
                        String groupName = json2.getString("name");
                        String description = json2.getString("description");
                        ContactGroup groupEx = new ContactGroup(groupId, groupName, 0, description);
                        // A repeated group id replaces the earlier group.
                        groupCache.put(groupId, groupEx);
                    }
                    PortApplication.getEngine().log("pbxContactGroupsListsyn", "size =" + resultSize);

                    boolean synResult;
                    if (resultSize == top) {
                        synResult = syncContactGroups(skip + resultSize, top);
                        PortApplication.getEngine().log("pbxContactGroupsListsyn", "skip =" + skip
                                +"synResult" + synResult);
                    } else {
                        // Only a short page gets here, so contacts are fetched once, after all
                        // groups are known. syncContacts must come first: the member pass removes
                        // members from contactMap, and in the other order every contact would end
                        // up in the "#" group.
                        synResult = syncContacts(0, 100);
                        if (synResult) {
                            synResult = syncAllGroupContacts();
                        }
                        PortApplication.getEngine().log("pbxContactGroupsListsyn all", "skip =" + skip
                                +"synResult" + synResult);
                    }
                    return synResult;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                PortApplication.getEngine().log("pbxContactGroupsListsyn ", "empty");
            }
            return false;
        }
        return true;
    }

    /**
     * Pages through one group's members at the group's contacts path and adds each one to the
     * group. A null group or missing URL gives true with no request. An empty body or a parse
     * error gives false.
     */
    private boolean syncGroupContacts(ContactGroup group, int skip, int top) {
        String apiUrl = PbxApi.buildApiUrl("/api/contact_groups");
        if (apiUrl != null && group != null) {
            HashMap<String, String> headers = new HashMap<>();
            HashMap<String, String> params = new HashMap<>();
            params.put("skip", "" + skip);
            params.put("top", "" + top);

            String apiUrlGroup = apiUrl + "/" + group.getGroupId() + "/contacts";
            PortApplication.getEngine().log("pbxGroupContactsListSyn", "group" + group.getName() +"skip =" + skip);

            String result = HttpClient.getInstance().executeSync(apiUrlGroup, 0, headers, params);
            if (!TextUtils.isEmpty(result)) {
                try {
                    JSONArray json = new JSONObject(result).getJSONArray("items");
                    int resultSize = json.length();
                    for (int j = 0; j < json.length(); j++) {
                        JSONObject json2 = json.getJSONObject(j);
                        Contact contact = Contact.fromJsonV16(json2);
                        if (contact != null) {
                            // contacts left in contactMap go to the "#" group
                            contactMap.remove(contact.getLookupKey());
                            group.addItem(contact);
                        }
                    }
                    if (resultSize == top) {
                        // The next page starts after this one.
                        if (!syncGroupContacts(group, skip + resultSize, top)) {
                            return false;
                        }
                    }
                    return true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Walks groupCache by position and fetches each group's members from skip 0 in pages of 100.
     * It stops at the first group that fails and returns false. With no groups it returns true.
     */
    private boolean syncAllGroupContacts() {
        // The size is read once, so a group added during the loop is not visited.
        int groupSize = groupCache.size();
        PortApplication.getEngine().log("pullPbxGroupContacts", "getgroupsize =" + groupSize);
        boolean synResult = true;
        for (int i = 0; i < groupSize && synResult; i++) {
            ContactGroup group = groupCache.getAt(i);
            if (group != null) {
                synResult = syncGroupContacts(group, 0, 100);
                PortApplication.getEngine().log("pullPbxGroupContacts", "group =" + group.getName() + synResult);
            }
        }
        return synResult;
    }

    @Override
    public void onProgress(HttpClient.RequestContext apiRequest, String url, long done, long total) {
        switch (apiRequest.getAction()) {
            case PBX_CONTACT_GROUPS:
                break;
        }
    }

    @Override
    public void clear() {
        // Waits for a sync under way, which holds this lock while it reads the groups.
        synchronized (groupCache) {
            groupCache.clear();
        }
    }

    @Override
    public void onRefresh(Context context, String accountId) {
        // Setting the flag before onUpdate makes this one scheduling skip the version check.
        // onUpdate clears the flag again.
        forceRefresh = true;
        synchronized (groupCache) {
            groupCache.clear();
        }
        onUpdate(context, accountId);
    }

    @Override
    public void onUpdate(Context context, String accountId) {
        // The flag is passed by value into the timer task, so resetting it below has no effect on
        // runs already scheduled. Every repeat of a forced timer stays forced.
        scheduleSync(context, forceRefresh);
        forceRefresh = false;
    }

    @Override
    public void onFailure(HttpClient.RequestContext apiRequest, Request request, String error) {
        // Only these two actions are reported to the listener. Failures of other actions pass
        // silently.
        switch (apiRequest.getAction()) {
            case PBX_CONTACT_GROUPS:
                if (null != listener) {
                    listener.onStatusChanged(PbxApi.ApiAction.PBX_CONTACT_GROUPS,
                            StatusListener.RefreshState.REFRESH_FAILED);
                }
                break;
            case PBX_GROUP_CONTACTS:
                if (null != listener) {
                    listener.onStatusChanged(PbxApi.ApiAction.PBX_GROUP_CONTACTS,
                            StatusListener.RefreshState.REFRESH_FAILED);
                }
                break;
        }
    }

    @Override
    public void cancelRefresh() {
        // Timer.cancel stops future runs but lets a task that is already running finish.
        if (timer != null) {
            timer.cancel();
        }
        // Dropping the timer makes the next scheduleSync build a new one.
        timer = null;
    }

    @Override
    public void onSuccess(HttpClient.RequestContext apiRequest, Request request, int code, Headers headers, String result) {
        // Handles the asynchronous requests, which are separate from the blocking chain the timer
        // runs.
        switch (apiRequest.getAction()) {
            case PBX_CONTACT_GROUPS:
                if (!TextUtils.isEmpty(result)) {
                    // The page number comes from the request's "pagination" parameter. A missing or
                    // non-numeric value leaves page at -1 and skips the body.
                    String pageStr = request.url().queryParameter("pagination");
                    int page = -1;
                    try {
                        page = Integer.parseInt(pageStr);
                    } catch (Exception ex) {
                        // no usable page: the response is ignored
                    }
                    if (page >= 0) {
                        try {
                            JSONObject json = new JSONObject(result);
                            int count = json.getInt("count");
                            if (count > 0) {
                                JSONArray json2 = json.getJSONArray("contactGroups");
                                for (int i = 0; i < json2.length(); i++) {
                                    ContactGroup group = ContactGroup.fromJsonObject(json2.getJSONObject(i));
                                    if (group != null) {
                                        groupCache.put(group.getGroupId(), group);
                                    }
                                }
                            }
                            // A page of exactly 100 groups requests the next page number; for
                            // example, page 2 leads to a request for page 3 with size "100". A
                            // shorter page ends the paging. Every page also reaches the success
                            // report below, so the listener hears success once per page.
                            if (count == 100) {
                                PbxApi.getContactGroups(String.valueOf(page + 1), "100", this);
                            } else {
                                listContacts();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (null != listener) {
                                listener.onStatusChanged(PbxApi.ApiAction.PBX_CONTACT_GROUPS,
                                        StatusListener.RefreshState.REFRESH_FAILED);
                            }
                            break;
                        }
                    }
                }
                // Success is reported here unless the body failed to parse.
                if (null != listener) {
                    listener.onStatusChanged(PbxApi.ApiAction.PBX_CONTACT_GROUPS,
                            StatusListener.RefreshState.REFRESH_SUCCESS);
                }
                break;
            case PBX_GROUP_CONTACTS:
                if (!TextUtils.isEmpty(result)) {
                    PortApplication.getEngine().log("PBX_GROUP_CONTACTS", "result:" + result);
                    String groupId = null;
                    try {
                        // The group comes from the request's "contact_grpid" parameter. If it
                        // names no cached group, the returned contacts are dropped.
                        groupId = request.url().queryParameter("contact_grpid");
                        JSONObject json = new JSONObject(result);
                        int count = json.getInt("count");
                        if (count > 0) {
                            ContactGroup group = groupCache.get(groupId);
                            if (group != null) {
                                JSONArray json2 = json.getJSONArray("contacts");
                                for (int i = 0; i < json2.length(); i++) {
                                    Contact contact = Contact.fromJsonV16(json2.getJSONObject(i));
                                    if (contact != null) {
                                        group.addItem(contact);
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // Parse errors are only printed, and success is still reported below.
                        e.printStackTrace();
                    }
                }
                if (null != listener) {
                    listener.onStatusChanged(PbxApi.ApiAction.PBX_GROUP_CONTACTS,
                            StatusListener.RefreshState.REFRESH_SUCCESS);
                }
                break;
        }
    }

    @Override
    public void onAccountRemoved(Context context, String accountId) {
    }

    public List<Contact> listContacts(){
        return null;
    }

    /**
     * Copies the entries under the lock, in groupCache's iteration order. The ContactGroup objects
     * are shared rather than copied. Clearing groupCache later leaves this map intact.
     */
    public LinkedHashMap<String, ContactGroup> snapshotGroups() {
        LinkedHashMap<String, ContactGroup> copy = new LinkedHashMap<>();
        synchronized (groupCache) {
            for (Map.Entry<String, ContactGroup> e : groupCache.entrySet()) {
                copy.put(e.getKey(), e.getValue());
            }
        }
        return copy;
    }

    /**
     * Replaces any existing timer with one that first runs after 300 ms and then repeats every
     * syncIntervalMinutes minutes. While a run is in progress the call does nothing, and the old
     * timer keeps going.
     */
    public boolean scheduleSync(final Context context, final boolean forceUpdate) {
        // Minutes between runs, read from preferences, with the resource value as the default.
        int syncIntervalMinutes = contacts.AppPreferences.getInstance()
                .getInt(context, "lfkerhgm",
                        context.getResources().getInteger(R.integer.prefrence_displayname_syninterval_default));
        if (!refreshing) {
            if (null != timer) {
                timer.cancel();
            }
            // Example: 30 minutes gives a period of 30 * 60 * 1000 = 1,800,000 ms, and the 60L
            // keeps the product in long arithmetic. A zero or negative interval makes
            // Timer.schedule throw IllegalArgumentException.
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The lock is held for the whole run, so clear, onRefresh and snapshotGroups
                    // wait until the run ends.
                    synchronized (groupCache) {
                        refreshing = true;
                        boolean refreshOk = true;
                        // With no current account the id stays -1, so the version key ends in
                        // "-1".
                        int accountId = -1;
                        Account account = AccountManager.getCurrentAccount(context);
                        if (account != null) {
                            accountId = account.getId();
                        }
                        String pbxContactVersion = PbxApi.getContactVersion();
                        String localContactVersion = null;
                        // On a forced update the local version stays null. equalsIgnoreCase(null)
                        // is false, so the sync always runs.
                        if (!forceUpdate) {
                            localContactVersion = AppPreferences.getInstance().getString(context, "3fnfo83k" + "-" + accountId, "");
                        }
                        PortApplication.getEngine().log("getPbxGroupsAndContacts",
                                "forceUpdate =" + forceUpdate + "pbxContactVersion" + pbxContactVersion
                                        + "localContactVersion" + localContactVersion);
                        // Example: server "12" against stored "12" skips the fetch, and server
                        // "13" fetches. An empty server version fetches every time.
                        if (TextUtils.isEmpty(pbxContactVersion) || !pbxContactVersion.equalsIgnoreCase(localContactVersion)) {
                            boolean synResult = syncContactGroups(0, 100);
                            if (synResult) {
                                if(contactMap.size()>0) {
                                    // Contacts that no group claimed go into a "#" group whose id
                                    // is ContactGroup.maxId.
                                    ContactGroup group = new ContactGroup(ContactGroup.maxId,
                                            "#", contactMap.size(), "");
                                    for (Contact contact : contactMap.values()) {
                                        if (contact != null) {
                                            group.addItem(contact);
                                        }
                                    }
                                    groupCache.put(group.getGroupId(), group);
                                }
                                // The version is stored only after a successful fetch, so a failed
                                // run tries again on the next tick.
                                AppPreferences.getInstance().putString(context, "3fnfo83k" + "-" + accountId, pbxContactVersion);
                                PortApplication.getEngine().log("getPbxGroupsAndContacts",
                                        "save " + "3fnfo83k" + "-" + accountId + "pbxContactVersion" + pbxContactVersion);
                                ContactDao.saveGroupsAndContacts(context, snapshotGroups(), accountId);
                            } else {
                                PortApplication.getEngine().log("getPbxGroupsAndContacts", "failed");
                                refreshOk = false;
                            }
                            // The cache is emptied after saving, so it holds data only during a
                            // run. Between runs the saved copy lives in ContactDao.
                            groupCache.clear();
                        } else {
                            PortApplication.getEngine().log("getPbxGroupsAndContacts", "not update");
                            groupCache.clear();
                        }
                        refreshing = false;
                        // Reported as failed when the fetch failed.
                        if (null != listener) {
                            listener.onStatusChanged(PbxApi.ApiAction.PBX_CONTACT_GROUPS,
                                    refreshOk ? StatusListener.RefreshState.REFRESH_SUCCESS
                                            : StatusListener.RefreshState.REFRESH_FAILED);
                        }
                    }
                }
            }, 300, syncIntervalMinutes * 60L * 1000);
        }
        // Returns true even when a run in progress caused nothing to be scheduled.
        return true;
    }
}
