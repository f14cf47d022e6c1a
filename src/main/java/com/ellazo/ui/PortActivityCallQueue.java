/*
 * Lists the call queues fetched through PbxApi and lets the user select one. The two toggles then
 * log the agent in or out and set ready or not ready on the selected queue through PbxApi status
 * updates. The state of each toggle is derived from the PresenceManager agent status of the
 * selected queue's extension number. PresenceManager calls back through onAgentStatusChanged to
 * redraw. HTTP results arrive in the HttpClient callbacks, and list changes are applied on the UI
 * thread.
 */
package com.ellazo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.ellazo.PortApplication;
import com.ellazo.javabean.Agent_status;
import com.ellazo.manager.PresenceManager;

import app.contacts.HttpClient;
import app.contacts.PbxApi;
import app.contacts.StringUtils;
import app.contacts.adapter.CallQueueAdapter;
import contacts.CallQueue2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import ng.stn.app.enterprise.R;

import okhttp3.Headers;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PortActivityCallQueue extends EllaZoBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, HttpClient.ResponseListener, CompoundButton.OnCheckedChangeListener, CallQueueAdapter.AgentStatusProvider, PresenceManager.AgentStatusListener {


    ListView queueListView;
    CallQueueAdapter queueAdapter;
    ToggleButton loginToggle;
    ToggleButton readyToggle;

    /**
     * Keyed by queue id, keeping insertion order and the first entry seen for each id; queues is
     * the adapter's list and is rebuilt from this map.
     */
    LinkedHashMap<String, CallQueue2> queueMap = new LinkedHashMap();
    List<CallQueue2> queues = new ArrayList();
    String logTag = "fsd2344";


    /**
     * Sends one status update for each checked queue; checkQueueById leaves only the queue with
     * the matching id checked.
     */
    private void updateLoginState(boolean loggedIn) {

        for (CallQueue2 queue : queues) {
            if(queue == null)
                continue;

            if( queue.isChecked() == true ) {
                PbxApi.updateCallQueueStatus(queue.getId(), (loggedIn ? "LOGGED_IN" : "LOGGED_OUT"), this);
            }
        }
    }

    /**
     * Returns the last checked queue in list order, or null when none is checked or the list is
     * empty.
     */
    private CallQueue2 getCheckedQueue() {

        CallQueue2 aq = null;
        if (null != queues && queues.size() > 0) {
            for (CallQueue2 queue : queues) {
                if(queue == null) continue;
                if( queue.isChecked() == true ) {
                    aq = queue;
                }
            }
        }
        return aq;
    }

    private void updateReadyState(boolean ready) {
        for (CallQueue2 queue : queues) {
            if (queue == null) continue;
            if (queue.isChecked() == true) {
                PbxApi.updateCallQueueStatus(queue.getId(), (ready ? "READY" : "NOT_READY"),this);
            }
        }
    }

    /**
     * Listeners are removed while the toggles are set, so changing them from code does not send
     * status updates, and they are reattached afterwards. NOTREADY and WRAPUP mean logged in but
     * not ready, while READY, QUEUECALL and OTHERCALL mean logged in and ready. A null queue, a
     * null status or any other value leaves both toggles off. The ready toggle is enabled only
     * while logged in.
     */
    private void updateToggles(CallQueue2 queue) {

        boolean ready = false, login = false;

        readyToggle.setOnCheckedChangeListener(null);
        loginToggle.setOnCheckedChangeListener(null);

        if (queue != null) {

            Agent_status status = getAgentStatus(queue.getExtension_number());
            if (status != null) {
                switch (status.getStatusEnum()) {
                    case CALLQUEUE_STATUS_READY:
                        ready = true;
                        login = true;
                        break;
                    case CALLQUEUE_STATUS_NOTREADY:
                        ready = false;
                        login = true;
                        break;
                    case CALLQUEUE_STATUS_WRAPUP:
                        ready = false;
                        login = true;
                        break;
                    case CALLQUEUE_STATUS_QUEUECALL:
                        ready = true;
                        login = true;
                        break;
                    case CALLQUEUE_STATUS_OTHERCALL:
                        ready = true;
                        login = true;
                        break;
                }
            }
        }

        readyToggle.setChecked(ready);
        loginToggle.setChecked(login);
        readyToggle.setEnabled(login);

        readyToggle.setOnCheckedChangeListener(this);
        loginToggle.setOnCheckedChangeListener(this);
    }


    /**
     * Runs its work on the UI thread, so the presence listener may call it from any thread; it
     * does nothing before the adapter exists.
     */
    void refreshQueueList() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (queueAdapter != null) {
                    queueAdapter.notifyDataSetChanged();

                    CallQueue2 aq = getCheckedQueue();
                    updateToggles( aq );
                }
            }
        });
    }

    /**
     * An empty or null id unchecks every queue; otherwise only ids equal to it, ignoring case, are
     * checked.
     */
    public void checkQueueById(String id) {
        if (null != queues && queues.size() > 0) {
            for (CallQueue2 queue : queues) {
                if (TextUtils.isEmpty(id) || !id.equalsIgnoreCase(queue.getId())) {
                    queue.setChecked(false);
                } else{
                    queue.setChecked(true);
                }
            }
        }
    }



    @Override
    public void onProgress(HttpClient.RequestContext context, String url, long total, long now) {
        switch (context.getAction()) {
            case CALL_QUEUES:
            {
                PortApplication.getEngine().log( logTag, "current" + now + "total" + total);
            }break;
            default:
                break;
        }
    }

    @Override
    public Agent_status getAgentStatus(String extension) {
        PresenceManager agentName = PresenceManager.getInstance();
        return agentName.getAgentStatus(extension);
    }

    @Override
    public void onFailure(HttpClient.RequestContext context, Request request, String response) {
        switch (context.getAction()) {
            case CALL_QUEUES:{
                PortApplication.getEngine().reportError(logTag, response);
                break;
            }

            default:
                break;
        }
    }

    @Override
    public void onSuccess(HttpClient.RequestContext context, Request request, int code, Headers headers, String content) {
        // Each entry of the "items" array becomes a CallQueue2; entries that fromJson returns as
        // null are skipped, and ids already present are not replaced. The list is rebuilt on the
        // UI thread. A JSON error is rethrown unchecked.
        switch (context.getAction()) {
            case CALL_QUEUES:
            {
                if(StringUtils.isNotEmpty(content)) {
                    try {
                        JSONObject jsonObject = new JSONObject(content);
                        JSONArray array = jsonObject.getJSONArray("items");
                        for (int ii = 0; ii< array.length(); ii++) {
                            JSONObject jsonResult = array.getJSONObject(ii);
                            CallQueue2 results = CallQueue2.fromJson(jsonResult);
                            if(results != null) {
                                String id = results.getId();
                                if(false == queueMap.containsKey(id)) {
                                    queueMap.put(id, results);
                                }
                            }
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                queues.clear();
                                queues.addAll(queueMap.values());
                                queueAdapter.notifyDataSetChanged();
                            }
                        });

                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }

                break;
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Reached only when the user flips a toggle, because updateToggles removes this listener
        // while it sets them.
        switch (buttonView.getId()) {
            case R.id.tg_loginqueue:   // login toggle button
                updateLoginState(isChecked);
                break;
            case R.id.tg_setready:     // ready toggle button
                updateReadyState(isChecked);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_callqueue);

        queueListView = (ListView) findViewById(R.id.lv_calllqueues);
        loginToggle = (ToggleButton) findViewById(R.id.tg_loginqueue);
        readyToggle = (ToggleButton) findViewById(R.id.tg_setready);

        loginToggle.setOnCheckedChangeListener(this);
        readyToggle.setOnCheckedChangeListener(this);

        queueListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        queueListView.setOnItemClickListener(this);

        queueAdapter = new CallQueueAdapter(this, queues);
        queueAdapter.setStatusProvider(this);
        queueListView.setAdapter(queueAdapter);

        setupToolbar(getString(R.string.title_queue));

        PresenceManager pm = PresenceManager.getInstance();
        pm.setAgentListener(this);

        // With an empty map, size()/100 is 0, so this request passes "0" and "100".
        PbxApi.getCallQueues(""+queueMap.size()/100, "100", this);
    }

    /**
     * Clears the adapter's status provider and the PresenceManager listener, so neither keeps a
     * reference to this destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        queueAdapter.setStatusProvider(null);
        PresenceManager.getInstance().setAgentListener(null);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Selecting a row checks only that queue and sets the toggles from its agent status before
        // redrawing the list.
        Object item = queueAdapter.getItem(position);
        if (item != null) {
            CallQueue2 aq = (CallQueue2) item;
            checkQueueById(aq.getId());
            updateToggles(aq);
            queueAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            // The up arrow closes the screen; true is returned for every menu item.
            finish();;
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }



    @Override
    public boolean onAgentStatusChanged() {
        refreshQueueList();
        return  false;
    }
}
