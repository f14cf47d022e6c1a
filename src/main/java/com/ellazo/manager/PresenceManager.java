/*
 * Keeps a WebSocket connection on port 8885 of the account's server host and tracks the live
 * status of the extensions this app subscribes to. A broadcast receiver set up by register
 * connects while the app is in the foreground with login state 1 and disconnects otherwise; onOpen
 * sends the auth message, and a successful auth reply subscribes the account's own extension.
 * subscribe keeps an insertion-ordered map capped at 50 entries, moves the oldest entry into an
 * evicted map, and uses a 500 ms timer to batch one unsubscribe and one subscribe message.
 * Incoming events update the maps, push changes to ContactHelper and notify the single status or
 * agent listener. Socket close or error clears the status maps and the auth flag, and most of the
 * methods that touch this state lock the instance.
 */
package com.ellazo.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.ellazo.PortApplication;
import com.ellazo.javabean.Agent_status;
import com.ellazo.javabean.CallQueueStatus;
import com.ellazo.javabean.ExtensionCall;
import com.ellazo.javabean.ExtensionPrecense;
import com.ellazo.javabean.ExtensionStatus;
import com.ellazo.javabean.Status;

import app.contacts.SipUriUtils;
import contacts.ContactHelper;
import json.JsonParser;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PresenceManager implements PresenceSocket.PresenceSocketListener {
    @Override
    public void onOpen(ServerHandshake serverHandshake) {
        // Auth is sent as soon as the socket opens; the server's reply comes back through
        // onMessage, which sets authenticated.
        sendAuth();
    }

    public interface AgentStatusListener {
        /**
         * The boolean returned by either listener is not read by this class.
         */
        boolean onAgentStatusChanged();
    }

    interface StatusListener {
        boolean onStatusChanged(Status status);
    }
    final int MAX_SUBSCRIPTIONS = 500;
    /**
     * Upper bound on statusByExtension; subscribe evicts the oldest entry once the map grows past
     * it.
     */
    final int MAX_RECENT = 50;
    boolean started = false;
    private static PresenceManager instance;

    private PresenceManager() {
    }

    /**
     * Sends nothing when no account is stored. The socket is read into a local so the null check
     * and the send use the same object, and a JSONException is rethrown unchecked.
     */
    private void sendAuth() {
        JSONObject json = new JSONObject();
        try {
            Account account = AccountManager.getAccount(context);
            if (account != null) {
                json.put(COMMAND_KEY, AUTH_COMMAND);
                json.put(EXTENSION_NUMBER_KEY, account.getUserName());
                json.put(PASSWORD_KEY, account.getPassword());
                json.put(DOMAIN_KEY, account.domain);
                WebSocketClient ws = socket;
                if (ws != null)
                    ws.send(json.toString());
            }
        } catch(JSONException ex) { throw new RuntimeException(ex); }
    }
    /**
     * The topics array is filled once, when the instance is first created, and the same array goes
     * into every subscribe and unsubscribe message.
     */
    public static PresenceManager getInstance() {
        if(instance == null) {
            instance = new PresenceManager();
            instance.topics = new JSONArray();
            instance.topics.put("extension_events");
        }
            return instance;
    }

    /**
     * A missing key returns defaultValue instead of throwing, which lets onMessage tell command
     * replies from events.
     */
    private String optString(JSONObject json, String key, String defaultValue) {
        try {
            return json.getString(key);
        } catch (JSONException ex) {}
        return defaultValue;
    }

    /**
     * Does nothing when no instance exists. Timers are cancelled before the maps are
     * cleared so no pending batch runs against emptied state; dropping the instance makes the next
     * getInstance build a fresh one.
     */
    public static void destroy() {
        if (instance == null) return;
        if (instance.subscribeTimer != null) {
            instance.subscribeTimer.cancel();
            instance.subscribeTimer = null;
        }
        if(instance.unsubscribeTimer != null) {
            instance.unsubscribeTimer.cancel();
            instance.unsubscribeTimer = null;
        }
        instance.evictedStatuses.clear();
        instance.statusByExtension.clear();
        instance.agentStatuses.clear();
        if(instance.socket != null) {
            instance.socket.close();
            instance.socket = null;
        }
        instance.account = null;
        instance = null;
    }

    /**
     * A different account closes the old socket and connects a new one. For the same account, a
     * new socket is connected only when none exists or the last one closed. The port is always 8885.
     */
    private void connect(final Context context) {
        // instance.account starts null, so the first call always takes the new-account branch; it
        // is updated only on that branch. A server host that makes the URI malformed is rethrown
        // as a RuntimeException.
        try {
            Account account = AccountManager.getAccount(context);
            if (account == null) return;
            URI uri = new URI("wss://" + account.getServerHost() + ":" + "8885");
            if (!account.equals(instance.account)) {
                if(instance.socket != null) {
                    instance.socket.close();
                }
                instance.socket = new PresenceSocket(uri, null, instance);
                instance.socket.connect();
                instance.account = account;
                return;
            } else if(instance.socket == null || instance.socket.isClosed()) {
                instance.socket = new PresenceSocket(uri, null, instance);
                instance.socket.connect();
            }
        } catch (URISyntaxException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * The socket is closed but its reference and the stored account are kept, so the next connect
     * for the same account sees isClosed and opens a new socket. Agent statuses are cleared here
     * as well.
     */
    private void disconnect() {
        if(socket != null) {
            socket.close();
        }
        synchronized (this) {
            authenticated = false;
            instance.evictedStatuses.clear();
            instance.statusByExtension.clear();
            instance.agentStatuses.clear();
        }
    }

    JSONArray topics;

    /**
     * Non-null while a batch is pending; subscribe schedules a new timer only when this is null.
     */
    Timer subscribeTimer;

    Timer unsubscribeTimer;

    /**
     * The own extension URI is added to the map if absent, and then every key is sent, so each
     * message carries the full list rather than the change. Without an open socket and a completed
     * auth the message is built but not sent, and the map is kept.
     */
    private synchronized void sendSubscribe() {
        if (statusByExtension.size() > 0) {
            JSONObject json = new JSONObject();
            try {
                Account account = AccountManager.getAccount(context);
                if (account != null) {
                    String extension = account.getExtensionUri();
                    if (!statusByExtension.keySet().contains(extension))
                        statusByExtension.put(extension, null);
                }
                json.put(COMMAND_KEY, SUBSCRIBE_COMMAND);
                json.put(TOPICS_KEY, topics);
                JSONArray extensions = new JSONArray();
                for (String key : statusByExtension.keySet()) {
                    extensions.put(SipUriUtils.getUserName(key));
                }
                json.put(EXTENSIONS_KEY, extensions);
                WebSocketClient ws = socket;
                if (ws != null && authenticated)
                    ws.send(json.toString());
            } catch (JSONException ex) {
                throw new RuntimeException(ex);
            }
        }
    }
    /**
     * The own extension is matched by user name and left out, and the contact presence of every
     * other evicted extension is cleared even when nothing is sent. Entries leave the evicted map
     * only after a send, so unauthenticated batches carry over to the next one.
     */
    private synchronized void sendUnsubscribe() {
        if (evictedStatuses.size() > 0) {
            JSONObject json = new JSONObject();

            try {
                json.put(COMMAND_KEY, UNSUBSCRIBE_COMMAND);
                json.put(TOPICS_KEY, topics);
                JSONArray extensions = new JSONArray();
                ContactHelper contactHelper = ContactHelper.getInstance();
                Account account = AccountManager.getAccount(context);
                String excluded = "";
                if(account != null) {
                    excluded = account.getUserName();
                }
                // the own extension is never unsubscribed
                for (String key : evictedStatuses.keySet()) {
                    String extensionNumber = SipUriUtils.getUserName(key);
                    if (!excluded.equals(extensionNumber)) {
                        extensions.put(extensionNumber);
                        contactHelper.putPresence(key, null);
                    }
                }
                json.put(EXTENSIONS_KEY, extensions);
                WebSocketClient ws = socket;
                if (ws != null && authenticated) {
                    ws.send(json.toString());
                    evictedStatuses.clear();
                }
            }
            catch(JSONException ex) { throw new RuntimeException(ex); }
        }

    }

    @Override
    public synchronized void onClose(int code, String reason, boolean remote) {
        Log.d("PresenceManager", "onClose" + reason + remote);
        statusByExtension.clear();
        evictedStatuses.clear();
        authenticated = false;
    }

    @Override
    public synchronized void onMessage(String response) {
        if (!TextUtils.isEmpty(response)) {
            PortApplication.getEngine().log("PresenceManager", "onMessage STATUS" + response);
            try {
                JSONObject json = new JSONObject(response);
                String command = optString(json, COMMAND_KEY, null);
                String eventType = optString(json, EVENT_TYPE_KEY, null);
                if(! TextUtils.isEmpty(command)) {
                    int status = json.getInt(STATUS_TYPE_KEY);
                    if ("auth".equals(command)) {
                        // Status 0 marks the socket authenticated and subscribes the own
                        // extension; any other value clears the flag. Replies to subscribe and
                        // unsubscribe are not acted on.
                        if(status == 0) {
                            authenticated = true;
                            if(context != null) {
                                Account account = AccountManager.getAccount(context);
                                subscribe(account.getExtensionUri(), null);
                            }
                         } else {
                            authenticated = false;
                        }
                    } else if ("subscribe".equals(command)) {

                    } else if ("unsubscribe".equals(command)) {

                    }
                } else if(! TextUtils.isEmpty(eventType)) {
                    if(EVENT_EXTENSION_STATUS.equals(eventType)) {
                        // Each Status in the list replaces the stored entry for its address before
                        // ContactHelper and the listener are told.
                        ExtensionStatus extensionStatus = new JsonParser().fromJson(response, ExtensionStatus.class);
                        List<Status> status = extensionStatus.getStatus();
                        for (Status iter : status) {
                            String address = SipUriUtils.getAddress(iter.getExtension());
                            statusByExtension.put(address, iter);
                            if(context != null) {
                                ContactHelper.getInstance().updatePresence(context, address, iter);
                            }
                            if(statusListener != null) {
                                statusListener.onStatusChanged(iter);
                            }
                        }
                    } else if(EVENT_EXTENSION_PRESENCE.equals(eventType)) {
                        ExtensionPrecense extensionPrecense = new JsonParser().fromJson(response, ExtensionPrecense.class);
                        String address = SipUriUtils.getAddress(extensionPrecense.getExtension());
                        // For a known extension the stored Status object is edited in place, so
                        // its other fields keep their earlier values.
                        Status iter = statusByExtension.get(address);
                        if(iter == null) {
                            iter = new Status();
                        }
                        iter.setExtension(address);
                        iter.setPresence_note((extensionPrecense.getPresence_note()));
                        if(context != null) {
                            ContactHelper.getInstance().updatePresence(context, address, iter);
                        }
                        if(statusListener != null) {
                            statusListener.onStatusChanged(iter);
                        }
                    } else if(EVENT_EXTENSION_CALL.equals(eventType)) {
                        ExtensionCall extensionCall = new JsonParser().fromJson(response, ExtensionCall.class);
                        String address = SipUriUtils.getAddress(extensionCall.getExtension());
                        Status iter = statusByExtension.get(address);
                        if(iter == null) {
                            iter = new Status();
                        }
                        iter.setExtension(address);
                        iter.setCall_status((extensionCall.getCall_status()));
                        statusByExtension.put(address, iter);
                        if(context != null) {
                            ContactHelper.getInstance().updatePresence(context, address, iter);
                        }
                        if(statusListener != null) {
                            statusListener.onStatusChanged(iter);
                        }
                    } else if (EVENT_EXTENSION_AGENT_STATUS.equals(eventType)) {
                        // Entries are keyed by queue number, and a later event for the same queue
                        // overwrites the earlier one; the agent listener is notified even when the
                        // list is null.
                        CallQueueStatus agentStatus = new JsonParser().fromJson(response, CallQueueStatus.class);
                        List<Agent_status> caller_status = agentStatus.getAgent_status();
                        if(caller_status != null) {
                            for (Agent_status iter : caller_status) {
                                agentStatuses.put(iter.getQueue_number(), iter);
                            }
                        }
                        if(agentListener != null) {
                            this.agentListener.onAgentStatusChanged();
                        }
                    }
                }
            } catch (Exception ex) {
                Log.d("PresenceManager", "onMessage" + ex);
            }
        }
    }

    @Override
    public synchronized void onError(Exception e) {
        Log.d("PresenceManager", "onError" + e);
        statusByExtension.clear();
        evictedStatuses.clear();
        authenticated = false;
    }

    /**
     * Keys are the queue numbers from agent events; null is returned when no event for that key
     * has arrived.
     */
    public Agent_status getAgentStatus(String extension) {
        return agentStatuses.get(extension);
    }

    final String EXTENSION_NUMBER_KEY = "extension_number";
    final String DOMAIN_KEY = "domain";
    final String PASSWORD_KEY = "password";
    final String STATUS_KEY = "status";
    final String COMMAND_KEY = "command";
    final String STATUS_TYPE_KEY = "status";
    final String AUTH_COMMAND = "auth";
    final String SUBSCRIBE_COMMAND = "subscribe";
    final String UNSUBSCRIBE_COMMAND = "unsubscribe";
    final String TOPICS_KEY = "topics";
    final String QUEUE_EVENTS_TOPIC ="queue_events";
    final String CDR_EVENTS_TOPIC = "cdr_events";
    final String EXTENSIONS_KEY = "extensions";
    final String EVENT_TYPE_KEY = "event_type";
    final String EVENT_EXTENSION_STATUS = "extension_status";
    final String EVENT_EXTENSION_CALL = "extension_call";
    final String EVENT_EXTENSION_PRESENCE = "extension_presence";
    final String EVENT_EXTENSION_AGENT_STATUS = "extension_agent_status";
    final String AGENT_STATUS_KEY = "agent_status";
    final String QUEUE_NUMBER_KEY = "queue_number";
    final String STATUS_VALUE_KEY = "status";
    final String ON_CALL_VALUE = "on_call";
    final String PRESENCE_NOTE_KEY = "presence_note";
    final String ONLINE_VALUE = "online";
    final String PUSH_ONLINE_KEY = "push_online";
    final String TENANT_ID_KEY = "tenant_id";
    final String EXTENSION_ID_KEY = "extension_id";
    final String TIME_KEY = "time";
    /**
     * Insertion order makes the first key the oldest subscription; a value stays null until a
     * status or call event arrives.
     */
    LinkedHashMap<String, Status> statusByExtension = new LinkedHashMap<String, Status>();
    /**
     * Extensions pushed out of statusByExtension and waiting for the next unsubscribe; subscribe
     * can move an entry back before that message is sent.
     */
    LinkedHashMap<String, Status>evictedStatuses = new LinkedHashMap<String, Status>();
    LinkedHashMap<String, Agent_status> agentStatuses = new LinkedHashMap<String,Agent_status>();

    /**
     * Set by register and cleared by unregister; while it is null, subscribe does not reconnect
     * and no contact presence is updated.
     */
    Context context;
    PresenceSocket socket;
    Account account;
    private StatusListener statusListener;
    private AgentStatusListener agentListener;
    boolean authenticated = false;
    BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PortApplication app = (PortApplication) context.getApplicationContext();
            boolean inForeground = app.isAppInForeground();

            int status = AccountManager.getInstance().getLoginState();
            // both actions lead to the same connection check below
            if ("ng.stn.app.enterprise.action.APPSTATUS".equals(intent.getAction())) {
            } else if ("ng.stn.app.enterprise.action.USERSTATUS".equals(intent.getAction())) {
            }
            // Either action runs the same test: the app in the background, or any login state
            // other than 1, disconnects; otherwise connect runs.
            if(!inForeground || status != 1) {
                disconnect();
            } else {
                connect(context);
            }
        }
    };
    /**
     * The stored context is used for account lookups and contact updates. On API 33 and above, the
     * receiver is registered not exported, and below it behind the app's signature permission, so
     * only broadcasts from this app reach it.
     */
    public void register(Context context) {
        this.context = context;
        IntentFilter intentFilter = new IntentFilter("ng.stn.app.enterprise.action.APPSTATUS");
        intentFilter.addAction("ng.stn.app.enterprise.action.USERSTATUS");
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(statusReceiver, intentFilter,  Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(statusReceiver, intentFilter, "ng.stn.app.enterprise.permission.BROADCAST", null);
        }
    }

    public void setAgentListener(AgentStatusListener listener) {
        this.agentListener = listener;
    }

    public void setStatusListener(StatusListener listener) {
        this.statusListener = listener;
    }
    /**
     * Worked steps: an empty uri, or one already in the map, changes nothing. An evicted uri moves
     * back with its old status and needs no message, because it has not been unsubscribed yet.
     * Before auth, a connect is started and the uri is not recorded. With 50 entries, adding one
     * more gives 51, and the first key moves to the evicted map.
     */
    synchronized void subscribe(String uri, String note) {
        if(TextUtils.isEmpty(uri)) {
            return;
        }
        if(statusByExtension.keySet().contains(uri)) {
            return;
        }
        if(evictedStatuses.keySet().contains(uri)) {
            Status status = evictedStatuses.get(uri);
            evictedStatuses.remove(uri);
            statusByExtension.put(uri, status);
            return;
        }
        if(!authenticated && context != null) {
            connect(context);
            return;
        }
        statusByExtension.put(uri, null);
        if(statusByExtension.size() > MAX_RECENT) {
            String oldest = (String)statusByExtension.keySet().toArray()[0];
            evictedStatuses.put(oldest, statusByExtension.get(oldest));
            statusByExtension.remove(oldest);
        }
        // batch pending subscription changes and send them after a short delay
        if(subscribeTimer == null) {
            final Timer timer = new Timer();
            subscribeTimer = timer;
            // The task clears subscribeTimer before it sends, so a subscribe made while it runs
            // starts a new batch; unsubscribe goes out before subscribe.
            subscribeTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    subscribeTimer = null;
                    timer.cancel();
                    sendUnsubscribe();
                    sendSubscribe();
                }
            }, 500);
        }
    }

    /**
     * The exception thrown when the receiver was never registered is ignored, so disconnect still
     * runs; clearing the context stops later subscribe calls from reconnecting.
     */
    public void unregister(Context context) {
        try {
           context.unregisterReceiver(statusReceiver);
        } catch (Exception ex) {}
        disconnect();
        this.context = null;
    }
}
