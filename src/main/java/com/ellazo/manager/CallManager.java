/*
 * Keeps the process-wide list of call sessions together with the audio routing state those calls
 * share. Calls enter through placeCall, createCall or createIncomingCall: each checks capacity
 * against maxCalls, writes a history row, and adds the session to the list with this object
 * registered as its observer. update then follows each session's state and drops terminated ones.
 * Iteration over the list and changes to it lock on the list itself. Audio routing goes through
 * the telecom Connection of the foreground call on Android O and later when one exists, and
 * through AccountStore otherwise; getCallCount also clears the pending route whenever the list is
 * empty.
 */
package com.ellazo.manager;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.text.TextUtils;
import android.util.Log;

import com.portsip.PortSIPVideoRenderer;
import com.portsip.PortSipEnumDefine;

import com.ellazo.database.ContactDao;
import com.ellazo.database.PortDatabase;

import contacts.AccountStore;
import contacts.CursorUtils;

import app.contacts.CollectionUtils;
import app.contacts.DelayedCallTask;
import app.contacts.MediaType2;
import app.contacts.ObservableList;
import app.contacts.PrefixRule;
import app.contacts.RingerController;
import app.contacts.SipUriUtils;

import exceptions.CallException;
import exceptions.PendingCallException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

public class CallManager implements Observer {
    /**
     * Created eagerly; the constructor is private, so getInstance is the only way to reach this
     * object.
     */
    private static CallManager instance = new CallManager();
    /**
     * Set only together with onHold through setActiveCall; volatile so readers on other threads
     * see the latest value without locking.
     */
    volatile CallSession lastCall;
    /**
     * Changed through setBusy, which refuses to set it to true while the call list is at capacity.
     */
    volatile boolean busy;
    /**
     * Maps a session id to the start time given to putCallStartTime, which callers pass in
     * nanoseconds. Entries leave only through the remove methods or clearCallStartTimes, not when
     * a call ends here.
     */
    protected HashMap<Integer, Long> callStartTimes = new HashMap<>();
    /**
     * Capacity limit read by createCall, createIncomingCall and setBusy. With 2, a third call is
     * refused because the count of 2 is already >= 2. It is public and non-final, so other code
     * can change it at runtime.
     */
    public static int maxCalls = 2;
    /**
     * Sessions in the order they were added; every method that iterates or changes the list locks
     * on this object.
     */
    protected ObservableList<CallSession> calls;
    volatile boolean onHold = false;

    /**
     * Available audio devices such as Wired Headset, Bluetooth, etc.
     */
    Set<PortSipEnumDefine.AudioDevice> audioDevices = new HashSet<PortSipEnumDefine.AudioDevice>();

    /**
     * The current audio device.
     */
    PortSipEnumDefine.AudioDevice audioDevice = PortSipEnumDefine.AudioDevice.EARPIECE;

    /**
     * Set whenever the available devices change or no calls remain.
     */
    boolean routeReset = true;

    boolean speakerDefault = true;

    /**
     * The call the user last focused.
     */
    CallSession focusCall = null;

    /**
     * Audio device to route to once it is available; NONE when no choice is pending.
     */
    PortSipEnumDefine.AudioDevice pendingDevice = PortSipEnumDefine.AudioDevice.NONE;

    /**
     * Whether a call has reached the in-call state.
     */
    boolean inCallState = false;

    /**
     * calls is still null when this runs, so createCallSet always builds the list here.
     */
    private CallManager() {
        if (this.calls == null) {
            this.calls = createCallSet();
        }
    }

    public static CallManager getInstance() {
        return instance;
    }

    /**
     * Returns the newest history row whose localparty equals uri (rows are sorted by starttime
     * descending, so the first is the newest), or null when none match. The cursor is closed in
     * both cases.
     */
    public static CallRecord findLatestCall(Context context, String uri) {
        CallRecord mostRecentCall = null;
        Cursor cursor = CursorUtils.query(context.getContentResolver(), PortDatabase.HistoryColumns.contentUri, null, "localparty=?", new String[]{uri}, "starttime DESC");
        if (CursorUtils.moveToFirst(cursor)) {
            mostRecentCall = CallRecord.fromJoinedCursor(cursor);
        }
        CursorUtils.close(cursor);
        return mostRecentCall;
    }

    public static int getMaxCalls() {
        return maxCalls;
    }

    public boolean isOnHold() {
        return this.onHold;
    }

    /**
     * Places an outgoing call to the destination address.
     *
     * @param context The context.
     * @param uri     The destination address URI.
     * @return The new CallSession for the outgoing call.
     * @throws CallException if the call has failed.
     */
    public CallSession placeCall(Context context, String uri, int videoLevel) throws CallException {
        CallSession session = null;
        AccountManager.init();
        Account account = AccountManager.getAccount(context);
        // With no account the method returns null and places nothing. The normalized URI is used
        // only to find or create the chat session; the raw uri is what is passed on as the remote
        // URI.
        if (account != null) {
            String normalized = SipUriUtils.normalizeUri(uri, account.getDomain());
            ChatSession chatSession = ContactDao.obtainSessionByUri(context, account.getId(),
                    normalized, account.getDomain());
            // create new session
            session = createCall(context,
                    CallManager2.getInstance(),
                    account.getId(),
                    chatSession,
                    uri,
                    videoLevel);
        }
        return session;
    }

    public CallSession createIncomingCall(Context context,
                                          CallManager2 callManager, DelayedCallTask callTask, long sessionId, ChatSession session,
                                          int videoLevel) throws CallException, PendingCallException {
        CallSession call = new CallSession(context, callManager, callTask, sessionId, null, MediaType2.fromIndex(videoLevel), session);
        call.setHandle(call.getHandle());
        CallRecord callRecord = call.getCallRecord();
        ContentValues callValues = callRecord.toContentValues();
        callValues.put("_group", callRecord.computeGroup(context.getContentResolver()));
        // The history row is written before the checks below, so a refused incoming call is still
        // recorded after being discarded. setRecordId runs only when the insert returns a URI.
        Uri uri = context.getContentResolver().insert(PortDatabase.NewHistoryColumns.contentUri, callValues);
        if (uri != null) {
            long id = ContentUris.parseId(uri);
            callRecord.setRecordId((int) id);
        }
        // A pending call takes precedence: PendingCallException is thrown before capacity is
        // considered. Only a call that passes both checks is added to the list and flagged
        // incoming.
        if (getPendingCall() != null) {
            call.discard(context);
            throw new PendingCallException();
        } else if (maxCalls <= getCallCount()) {
            call.discard(context);
            throw new CallException();
        }
        addCall(call);
        call.setIncoming(true);
        return call;

    }

    /**
     * Creates a new call session handler and adds it to the active call collection.
     *
     * @param context   The context.
     * @param accountId The account the call is placed from.
     * @return The newly created CallSession.
     * @throws CallException if the maximum number of calls is already reached.
     */
    public CallSession createCall(Context context, CallManager2 callManager, int accountId, ChatSession session, String remoteUri, int videoLevel) throws CallException {
        // Prefix matching uses the chat session's remote URI, not the remoteUri argument, which
        // goes only to the CallSession constructor.
        String uri = session.getRemoteUri();
        PrefixRule rule = null;
        // Rules for the account arrive highest priority first, and the first rule with a prefix
        // whose matcher is empty or begins the URI wins. Example: rules "9" (priority 5) and ""
        // (priority 1); URI "9123" takes "9", while URI "123" falls through to "". Rules without a
        // prefix are skipped, and rule stays null when nothing matches.
        Cursor cursor = CursorUtils.query(context.getContentResolver(), PortDatabase.CallRuleColumns.contentUri, null, "accountid=?", new String[]{"" + accountId}, "rulepriority DESC");
        while (CursorUtils.moveToNext(cursor)) {
            PrefixRule candidate = PrefixRule.fromCursor(cursor);
            String dialRule = candidate.getRuleMatcher();
            if (candidate.hasPrefix()) {
                if (!TextUtils.isEmpty(dialRule) && uri.startsWith(dialRule)) {
                    rule = candidate;
                    break;
                } else if (TextUtils.isEmpty(dialRule)) {
                    rule = candidate;
                    break;
                }
            }
        }
        CursorUtils.close(cursor);
        CallSession call = null;
        // At or above capacity the session is still built, ended undialled and written to history so
        // the attempt is recorded. It is never added to the list before the exception.
        if (maxCalls <= getCallCount()) {
            call = new CallSession(context, callManager, null, -1, rule, MediaType2.fromIndex(videoLevel), session, remoteUri);
            call.discard(context);
            CallRecord callRecord = call.getCallRecord();
            ContentValues callValues = callRecord.toContentValues();
            callValues.put("_group", callRecord.computeGroup(context.getContentResolver()));
            Uri historyUri = context.getContentResolver().insert(PortDatabase.NewHistoryColumns.contentUri, callValues);
            if (historyUri != null) {
                long historyId = ContentUris.parseId(historyUri);
                callRecord.setRecordId((int) historyId);
            }
            throw new CallException();
        }
        call = new CallSession(context, callManager, null, -1, rule, MediaType2.fromIndex(videoLevel), session, remoteUri);
        addCall(call);
        // The session is built with -1 as its id, so connect runs when the constructor left the id
        // negative.
        if (call.getSessionId() < 0) {
            call.connect(context);
        }
        // Calls made here are flagged false and those from createIncomingCall true.
        call.setIncoming(false);
        // Unlike the refused path, the history row here is written only after the call has been
        // added to the list and connected.
        CallRecord callRecord = call.getCallRecord();
        ContentValues callValues = callRecord.toContentValues();
        callValues.put("_group", callRecord.computeGroup(context.getContentResolver()));
        Uri historyUri = context.getContentResolver().insert(PortDatabase.NewHistoryColumns.contentUri, callValues);
        if (historyUri != null) {
            long historyId = ContentUris.parseId(historyUri);
            callRecord.setRecordId((int) historyId);
        }
        return call;

    }

    /**
     * Replaces any time stored earlier for the same session id.
     */
    public void putCallStartTime(long nanoseconds, int sessionId) {
        callStartTimes.put(sessionId, nanoseconds);
    }

    /**
     * Stops tones, hangs up active sessions and releases each one, but leaves them in the list.
     * Removal happens in update on TERMINATED or through release().
     */
    public void releaseCalls() {
        synchronized (calls) {
            for (CallSession call : calls.getItems()) {
                call.stopTone();
                if (call.isActive()) {
                    call.hangup();
                }
                call.release();
            }
        }
    }

    public void removeCallStartTime(int id) {
        callStartTimes.remove(id);
    }

    /**
     * Linear scan for the first entry whose value equals value; key goes back to -1 after every
     * miss, so only a match survives the loop. Example: with {3:100, 5:200}, value 200 removes key
     * 5 and value 300 removes nothing. Because of the key >= 0 guard, a negative session id cannot
     * be removed this way.
     */
    public void removeCallStartTimeByValue(long value) {
        Iterator<Map.Entry<Integer, Long>> iter = callStartTimes.entrySet().iterator();
        int key = -1;
        while (iter.hasNext()) {
            Map.Entry<Integer, Long> pairs = iter.next();
            key = pairs.getKey();
            if (value == pairs.getValue()) {
                break;
            } else {
                key = -1;
            }
        }
        if (key >= 0)
            callStartTimes.remove(key);
    }

    /**
     * The same sessionId and digit are passed to every session in the list, not only to the one
     * with that id.
     */
    public void sendDtmf(int sessionId, char dtmf, boolean dtmfMethod) {
        synchronized (calls) {
            for (CallSession call : calls.getItems()) {
                if (call != null) {
                    call.sendDtmf(sessionId, dtmf, dtmfMethod);
                }
            }
        }
    }

    /**
     * Example: with maxCalls 2 and two calls listed, setBusy(true) returns false and busy keeps
     * its old value. setBusy(false) always succeeds.
     */
    public boolean setBusy(boolean busy) {
        if (busy && getCallCount() >= getMaxCalls())
            return false;
        this.busy = busy;
        return true;
    }

    public void setFocusCall(CallSession focusCall) {
        this.focusCall = focusCall;
    }

    /**
     * Targets the foreground call's telecom Connection when it exists and the platform is O or
     * later; otherwise the device is handed to AccountStore.
     */
    public void applyAudioDevice(PortSipEnumDefine.AudioDevice device) {
        AccountStore accountStore = AccountStore.getInstance();
        CallSession session = getForegroundCall();
        Connection conn = null;
        if (session != null) {
            conn = ConnectionManager.getInstance().findConnection(session.getSessionId());
        }
        if (conn != null && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int mask;
            switch (device) {
                case SPEAKER_PHONE:
                    mask = CallAudioState.ROUTE_SPEAKER;
                    break;
                case BLUETOOTH:
                    mask = CallAudioState.ROUTE_BLUETOOTH;
                    break;
                case EARPIECE:
                    mask = CallAudioState.ROUTE_EARPIECE;
                    break;
                // Any other device, such as WIRED_HEADSET, becomes ROUTE_WIRED_OR_EARPIECE, and
                // the platform then chooses between the two.
                default:
                    mask = CallAudioState.ROUTE_WIRED_OR_EARPIECE;
            }
            conn.setAudioRoute(mask);
        } else {
            // When AccountStore is not available, nothing is routed and no error is reported.
            if (accountStore.isAvailable()) {
                accountStore.setAudioDevice(device);
            }
        }

    }

    public void onAudioDevicesChanged(PortSipEnumDefine.AudioDevice newDevice, Set<PortSipEnumDefine.AudioDevice> availableDevices) {
        // An empty report is ignored, leaving the stored set, audioDevice and pendingDevice
        // unchanged.
        if (availableDevices.size() <= 0) {
            return;
        }
        int currentCall = this.getCallCount();

        // Changes should be applied regardless of the number of active calls.
        if (currentCall >= 0) {
            if (!sameDevices(this.audioDevices, availableDevices)) {
                routeReset = true;
            }

            // The previous set is compared with the new one in this order: headset plugged in,
            // Bluetooth connected, Bluetooth lost, headset unplugged. Only the first match sets
            // pendingDevice. When none match, pendingDevice keeps its earlier value.
            if (!this.audioDevices.contains(PortSipEnumDefine.AudioDevice.WIRED_HEADSET) && availableDevices.contains(PortSipEnumDefine.AudioDevice.WIRED_HEADSET)) {
                pendingDevice = PortSipEnumDefine.AudioDevice.WIRED_HEADSET;
                Log.d("setAudioDevices", "HEADSET IN");
            } else if (!this.audioDevices.contains(PortSipEnumDefine.AudioDevice.BLUETOOTH) && availableDevices.contains(PortSipEnumDefine.AudioDevice.BLUETOOTH)) {
                pendingDevice = PortSipEnumDefine.AudioDevice.BLUETOOTH;
                Log.d("setAudioDevices", "BLUETOOTH IN");
            } else if (this.audioDevices.contains(PortSipEnumDefine.AudioDevice.BLUETOOTH) && !availableDevices.contains(PortSipEnumDefine.AudioDevice.BLUETOOTH)) {
                pendingDevice = PortSipEnumDefine.AudioDevice.EARPIECE;
                Log.d("setAudioDevices", "BLUETOOTH OUt");
            } else if (this.audioDevices.contains(PortSipEnumDefine.AudioDevice.WIRED_HEADSET) && !availableDevices.contains(PortSipEnumDefine.AudioDevice.WIRED_HEADSET)) {
                pendingDevice = PortSipEnumDefine.AudioDevice.EARPIECE;
                Log.d("setAudioDevices", "HEADSET OUt");
            }
            // The cached device takes the reported one before the switch check, so a later
            // selectAudioDevice compares against it.
            audioDevice = newDevice;
            // Example: the old set is {EARPIECE, SPEAKER_PHONE}, the new set adds WIRED_HEADSET,
            // and newDevice is EARPIECE. pendingDevice becomes WIRED_HEADSET, which is present and
            // differs from EARPIECE, so the switch runs.
            if (pendingDevice != PortSipEnumDefine.AudioDevice.NONE && availableDevices.contains(pendingDevice) && newDevice != pendingDevice) {
                switchAudioDevice(pendingDevice);
            }
            // The stored set is replaced last so that every comparison above sees the previous
            // devices.
            this.audioDevices.clear();
            this.audioDevices.addAll(availableDevices);
        }
    }

    /**
     * Maps a telecom route to an engine device; wired headset and unknown routes both become
     * EARPIECE. The result is applied only when AccountStore is available.
     */
    public void setAudioRoute(int route) {
        Log.d("PortConectionProxy", "setAudioRoute ");
        PortSipEnumDefine.AudioDevice device;
        switch (route) {
            case CallAudioState.ROUTE_WIRED_HEADSET:
                device = PortSipEnumDefine.AudioDevice.EARPIECE;
                break;
            case CallAudioState.ROUTE_EARPIECE:
                device = PortSipEnumDefine.AudioDevice.EARPIECE;
                break;
            case CallAudioState.ROUTE_BLUETOOTH:
                device = PortSipEnumDefine.AudioDevice.BLUETOOTH;
                break;
            case CallAudioState.ROUTE_SPEAKER:
                device = PortSipEnumDefine.AudioDevice.SPEAKER_PHONE;
                break;
            default:
                device = PortSipEnumDefine.AudioDevice.EARPIECE;
        }
        AccountStore accountStore = AccountStore.getInstance();
        if (accountStore.isAvailable()) {
            accountStore.setAudioDevice(device);
        }
    }

    public void setVideoRenderer(PortSIPVideoRenderer renderer) {
        // With -1 as skipId, every listed call whose session id is not -1 has its renderer set to
        // null. The renderer itself goes only to the conference window.
        applyVideoWindow(-1l, null);
        CallManager2.getInstance().setConferenceVideoWindow(renderer);
    }

    /**
     * Does nothing while a pending device is set. Otherwise the order of choice is wired headset,
     * then Bluetooth, then the requested device if present, then earpiece, then speaker, and
     * earpiece when none are listed. Example: with {EARPIECE, BLUETOOTH} available and
     * SPEAKER_PHONE requested, BLUETOOTH is chosen.
     */
    void selectAudioDevice(PortSipEnumDefine.AudioDevice device) {
        if (pendingDevice == PortSipEnumDefine.AudioDevice.NONE) {
            AccountStore accountStore = AccountStore.getInstance();
            if (accountStore.isAvailable()) {
                if (this.audioDevices.contains(PortSipEnumDefine.AudioDevice.WIRED_HEADSET)) {
                    device = PortSipEnumDefine.AudioDevice.WIRED_HEADSET;
                } else if (this.audioDevices.contains(PortSipEnumDefine.AudioDevice.BLUETOOTH)) {
                    device = PortSipEnumDefine.AudioDevice.BLUETOOTH;
                } else if (!this.audioDevices.contains(device)) {
                    if (this.audioDevices.contains(PortSipEnumDefine.AudioDevice.EARPIECE)) {
                        device = PortSipEnumDefine.AudioDevice.EARPIECE;
                    } else if (this.audioDevices.contains(PortSipEnumDefine.AudioDevice.SPEAKER_PHONE)) {
                        device = PortSipEnumDefine.AudioDevice.SPEAKER_PHONE;
                    } else {
                        device = PortSipEnumDefine.AudioDevice.EARPIECE;
                    }
                }
                // Compared with the cached audioDevice, which onAudioDevicesChanged and
                // getAudioDevice refresh; when they are equal, nothing is applied.
                if (audioDevice != device) {
                    applyAudioDevice(device);
                }
            }
        }
    }

    /**
     * Returns the requested state, not a state read back from the sessions. Sessions already in
     * that state are left untouched.
     */
    public boolean setMuted(boolean toMute) {
        synchronized (calls) {
            for (CallSession call : calls.getItems()) {
                if (call != null && call.isMuted() != toMute) {
                    call.setMuted(toMute);
                }
            }
        }
        return toMute;
    }

    /**
     * Every call whose session id differs from skipId has its renderer set to null, and the call
     * with that id receives renderer.
     */
    public void applyVideoWindow(long skipId, PortSIPVideoRenderer renderer) {
        synchronized (calls) {
            CallSession remoteCall = null;
            for (CallSession call : calls.getItems()) {
                if (call != null) {
                    if (call.getSessionId() != skipId) {
                        call.applyRenderer(call.getHandle(), null);
                    } else {
                        remoteCall = call;
                    }
                }
                // Re-apply the renderer so the matching call is set last
                if (remoteCall != null) {
                    remoteCall.applyRenderer(remoteCall.getHandle(), renderer);
                }
            }
        }
    }

    public void setActiveCall(CallSession lastCall, boolean onHold) {
        this.lastCall = lastCall;
        this.onHold = onHold;
    }

    public void switchAudioDevice(PortSipEnumDefine.AudioDevice device) {
        // Recording the pending device stops selectAudioDevice from overriding this choice until
        // getCallCount finds the list empty.
        pendingDevice = device;
        applyAudioDevice(device);
    }

    /**
     * Reconnects each inactive session, then stops the ringer and the notification tone once the
     * list has been walked.
     */
    public void refreshCalls(Context context) {
        synchronized (calls) {
            for (CallSession call : calls.getItems()) {
                if (!call.isActive()) {
                    call.connect(context);
                }
            }
        }
        RingerController.getInstance().stopRinging();
        RingerController.getInstance().stopNotificationTone();

    }

    /**
     * activeCall is compared by reference, so only that exact session keeps its connection.
     */
    public void endOtherCalls(CallSession activeCall) {
        synchronized (calls) {
            for (CallSession call : calls.getItems()) {
                if (call.isActive() && call != activeCall) {
                    call.hangup();
                }
            }
        }
    }

    /**
     * Like releaseCalls, but each session gets destroy() instead of release(); the list itself is
     * not emptied here.
     */
    public void hangupAll() {
        synchronized (calls) {
            for (CallSession call : calls.getItems()) {
                call.stopTone();
                if (call.isActive()) {
                    call.hangup();
                }
                call.destroy();
            }
        }
    }

    /**
     * The observer is registered before the session is added, so update sees its state changes
     * from the start. No capacity check is made here; callers do that first.
     */
    public void addCall(CallSession call) {
        synchronized (calls) {
            call.addObserver(this);
            calls.add(call);
        }
    }

    /**
     * Resets the audio routing state when no calls remain.
     */
    void resetCallState() {
        // Works only through the side effect of getCallCount, which resets pendingDevice and
        // routeReset when no calls remain.
        getInstance().getCallCount();
    }

    /**
     * Empties the list without hanging up or releasing the sessions, then disconnects every
     * telecom connection through ConnectionManager.
     */
    public void release() {
        if (calls != null) {
            synchronized (calls) {
                calls.clear();
            }
        }
        ConnectionManager.getInstance().disconnectAll();
    }

    public void clearCallStartTimes() {
        callStartTimes.clear();
    }

    /**
     * Returns the first listed session that the filter accepts, or null when none does; the
     * lookups below work the same way with other filters.
     */
    public CallSession getForegroundCall() {
        synchronized (calls) {
            return CollectionUtils.find(calls.getItems(), new CallSession.ForegroundFilter());
        }
    }

    public boolean isBusy() {
        return this.busy;
    }

    /*
     * Compares to see if two sets of devices are the same.
     */
    private static boolean sameDevices(Set<PortSipEnumDefine.AudioDevice> device1, Set<PortSipEnumDefine.AudioDevice> device2) {
        if (device1 != null && device2 != null) {
            if (device1.size() != device2.size()) {
                return false;
            }
            return device1.containsAll(device2);
        }
        return false;
    }

    public CallSession getFocusCall() {
        return focusCall;
    }

    /**
     * Returns the live set; onAudioDevicesChanged clears and refills this same object.
     */
    public Set<PortSipEnumDefine.AudioDevice> getAudioDevices() {
        return this.audioDevices;
    }

    public CallSession getCallByAccount(int accountId) {
        synchronized (calls) {
            return CollectionUtils.find(calls.getItems(), new CallSession.AccountFilter(accountId));
        }
    }


    public CallSession getCallBySessionId(long sessionId) {
        synchronized (calls) {
            return CollectionUtils.find(calls.getItems(), new CallSession.SessionIdFilter(sessionId));
        }
    }


    public CallSession getCallByRemoteId(long remoteId) {
        synchronized (calls) {
            return CollectionUtils.find(calls.getItems(), new CallSession.RemoteIdFilter(remoteId));
        }
    }

    /**
     * Besides counting, an empty list resets pendingDevice to NONE and sets routeReset, so any
     * call to this method clears audio routing once no calls remain.
     */
    public int getCallCount() {
        int count;
        synchronized (calls) {
            count = calls != null ? calls.getItems().size() : 0;
        }
        if (count == 0) {
            pendingDevice = PortSipEnumDefine.AudioDevice.NONE;
            routeReset = true;
        }
        return count;
    }

    /**
     * Refreshes the cached device from the foreground call's telecom route when one can be read;
     * otherwise returns the last cached value.
     */
    public PortSipEnumDefine.AudioDevice getAudioDevice() {
        CallSession session = getForegroundCall();
        if (session != null) {
            Connection connection = ConnectionManager.getInstance().findConnection(session.getSessionId());
            if (connection != null) {
                CallAudioState state = connection.getCallAudioState();
                if (state != null) {
                    int audioRoute = state.getRoute();
                    switch (audioRoute) {
                        case CallAudioState.ROUTE_EARPIECE:
                            audioDevice = PortSipEnumDefine.AudioDevice.EARPIECE;
                            break;
                        case CallAudioState.ROUTE_BLUETOOTH:
                            audioDevice = PortSipEnumDefine.AudioDevice.BLUETOOTH;
                            break;
                        case CallAudioState.ROUTE_SPEAKER:
                            audioDevice = PortSipEnumDefine.AudioDevice.SPEAKER_PHONE;
                            break;
                        // Wired headset and any other route are cached as EARPIECE.
                        default:
                            audioDevice = PortSipEnumDefine.AudioDevice.EARPIECE;
                    }
                }
            }
        }
        return this.audioDevice;
    }

    public CallSession getIncomingCall() {
        synchronized (calls) {
            return CollectionUtils.find(calls.getItems(), new CallSession.IncomingFilter());
        }
    }

    /**
     * Builds the list only once; later calls return the same instance.
     */
    public ObservableList<CallSession> createCallSet() {
        if (calls == null)
            calls = new ObservableList<>(true);
        return calls;
    }


    @Override
    public void update(Observable obToUpdate, Object data) {
        if (obToUpdate != null && obToUpdate instanceof CallSession) {
            final CallSession call = (CallSession) obToUpdate;
            // inCallState is set by the first session that reaches INCALL and stays set until a
            // session starts terminating.
            if (call.getState() == CallSession.CallState.INCALL && !inCallState) {
                inCallState = true;
            } else if (call.getState() == CallSession.CallState.TERMINATING && !call.isEndRequested()) {
                inCallState = false;
                resetCallState();
                call.setEndRequested(true);
            } else if (call.getState() == CallSession.CallState.TERMINATED) {
                removeCall(call);
                if (getCallCount() <= 1) {
                    CallManager2.getInstance().endConference();
                }
            }
        }
    }

    public CallSession getPendingCall() {
        synchronized (calls) {
            return CollectionUtils.find(calls.getItems(), new CallSession.PendingFilter());
        }
    }

    private void removeCall(CallSession call) {
        synchronized (calls) {
            calls.remove(call);
        }
    }

    public HashMap<Integer, Long> getCallStartTimes() {
        return callStartTimes;
    }

    /**
     * Returns null when no start time is stored for the id.
     */
    public Long getCallStartTime(int sessionId) {
        return callStartTimes.get(sessionId);
    }

    public CallSession getLastCall() {
        return lastCall;
    }

    public void holdOtherCalls(CallSession call) {
        synchronized (calls) {
            for (CallSession c : calls.getItems()) {
                // Only active sessions, other than the given call, are put on hold.
                if (c.isActive() && c != call) {
                    c.hold();
                }
            }
        }
    }


}
