package com.ellazo.manager;

import android.content.ContentValues;
import android.content.Context;
import android.telecom.DisconnectCause;
import android.view.SurfaceView;

import com.ellazo.database.PortDatabase;
import com.portsip.PortSIPVideoRenderer;

import app.contacts.DelayedCallTask;
import app.contacts.FileUtils;
import app.contacts.MediaType2;
import app.contacts.Predicate;
import app.contacts.PrefixRule;
import app.contacts.RingerController;
import contacts.AppPreferences;
import contacts.NotificationHelper;

import java.util.Observable;
import java.util.Timer;

import ng.stn.app.enterprise.R;

/**
 * One call: the SDK session, its state and its history row. Observers (CallManager, screens) are
 * told of every change. Outgoing calls are dialled by connect; incoming calls come with the SDK's
 * session id.
 */
public class CallSession extends Observable {
    /** Media of a call, as the MediaType2 index. */
    public static final int CALL_TYPE_AUDIO = 0;
    public static final int CALL_TYPE_VIDEO = 1;
    public static final int CALL_TYPE_AUDIO_VIDEO = 2;

    public enum CallState {
        INCOMING, TRYING, INCALL, TERMINATING, TERMINATED
    }

    final CallManager2 manager;
    final DelayedCallTask forwardTask;
    final PrefixRule rule;
    final MediaType2 mediaType;
    final ChatSession chatSession;
    final String remoteUri;
    final CallRecord callRecord;
    final Context context;
    long sessionId;
    CallState state;
    boolean incoming;
    boolean muted;
    boolean held;
    boolean endRequested;
    Timer forwardTimer;
    /** The auto-record file (no extension: the engine adds its format's) and its start; null when not recording. */
    String recordFile;
    long recordStart;

    public CallSession(Context context, CallManager2 manager, DelayedCallTask forwardTask, long sessionId, PrefixRule rule,
                       MediaType2 mediaType, ChatSession chatSession) {
        this(context, manager, forwardTask, sessionId, rule, mediaType, chatSession, chatSession.getRemoteUri());
    }

    public CallSession(Context context, CallManager2 manager, DelayedCallTask forwardTask, long sessionId, PrefixRule rule,
                       MediaType2 mediaType, ChatSession chatSession, String remoteUri) {
        this.context = context.getApplicationContext();
        this.manager = manager;
        this.forwardTask = forwardTask;
        this.sessionId = sessionId;
        this.rule = rule;
        this.mediaType = mediaType;
        this.chatSession = chatSession;
        this.remoteUri = remoteUri;
        // a session id given by the SDK means the call came in
        this.state = sessionId >= 0 ? CallState.INCOMING : CallState.TRYING;
        callRecord = new CallRecord((int) sessionId, chatSession.getLocalUri(), chatSession.getId(),
                chatSession.getDisplayName(), mediaType, sessionId < 0);
        callRecord.setRemoteUri(remoteUri);
        callRecord.setStartTime(System.currentTimeMillis());
        if (forwardTask != null && forwardTask.isValid()) {
            forwardTimer = new Timer();
            forwardTimer.schedule(forwardTask, forwardTask.getDelaySeconds() * 1000L);
        }
    }

    /** Dials an outgoing call that has no SDK session yet, after the dial-prefix rule. */
    public void connect(Context context) {
        if (sessionId >= 0 || state == CallState.TERMINATED) {
            return;
        }
        String number = rule != null ? rule.applyPrefix(remoteUri) : remoteUri;
        sessionId = manager.makeCall(number, mediaType.ordinal());
        // the history row keeps the session id, which the call's recordings are filed under
        callRecord.callId = (int) sessionId;
        if (sessionId < 0) {
            setState(CallState.TERMINATED);
            return;
        }
        ConnectionManager.placeOutgoingCall(context, number, chatSession.getDisplayName(), sessionId);
        setChanged();
        notifyObservers();
    }

    /** Turns the call away (busy) and ends it here. */
    public void discard(Context context) {
        if (sessionId >= 0 && state == CallState.INCOMING) {
            manager.rejectCall(sessionId);
        }
        endCall(context);
    }

    public void prepareAnswer(Context context, SurfaceView surfaceView, boolean video) {
        stopTone();
        NotificationHelper.getInstance(context).cancelCall(context);
    }

    public void answer(Context context, SurfaceView surfaceView, boolean video) {
        if (state != CallState.INCOMING) {
            return;
        }
        prepareAnswer(context, surfaceView, video);
        if (manager.answerCall(sessionId, surfaceView, video) == 0) {
            cancelForward();
            CallManager.getInstance().holdOtherCalls(this);
        }
    }

    public void hangup() {
        if (state == CallState.INCOMING) {
            manager.rejectCall(sessionId);
        } else if (sessionId >= 0) {
            manager.hangUpCall(sessionId, isVideo());
        }
        finish(CallState.TERMINATING);
    }

    public void hold() {
        if (state == CallState.INCALL && !held && manager.holdCall(sessionId) == 0) {
            held = true;
            ConnectionManager.getInstance().holdCall(sessionId);
            setChanged();
            notifyObservers();
        }
    }

    public void unhold() {
        if (held && manager.resumeCall(sessionId) == 0) {
            held = false;
            ConnectionManager.getInstance().unholdCall(sessionId);
            setChanged();
            notifyObservers();
        }
    }

    /** Ends the session here once the SDK has dropped it (forwarded, or closed by the remote side). */
    public void endCall(Context context) {
        NotificationHelper.getInstance(context).cancelCall(context);
        finish(CallState.TERMINATED);
    }

    public void release() {
        cancelForward();
        deleteObservers();
    }

    public void destroy() {
        finish(CallState.TERMINATED);
    }

    public void stopTone() {
        RingerController.getInstance().stopRinging();
        RingerController.getInstance().stopBusyTone();
    }

    /** Live in the SDK: dialled or come in, and not ended. */
    public boolean isActive() {
        return sessionId >= 0 && state.ordinal() < CallState.TERMINATING.ordinal();
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        if (manager.muteSession(sessionId, muted) == 0) {
            this.muted = muted;
            setChanged();
            notifyObservers();
        }
    }

    public boolean isHeld() {
        return held;
    }

    public void sendDtmf(int sessionId, char dtmf, boolean playTone) {
        if (this.sessionId == sessionId) {
            manager.sendDtmf(this.sessionId, AppPreferences.getInstance().getInt(context, "h5h4h",
                    context.getResources().getInteger(R.integer.prefrence_dtmf_type_default)), dtmf, playTone);
        }
    }

    /** Transfers the call; once the target accepts, the SDK reports this side closed. */
    public boolean refer(String referTo) {
        return state == CallState.INCALL && manager.refer(sessionId, referTo) == 0;
    }

    public long getSessionId() {
        return sessionId;
    }

    public long getHandle() {
        return sessionId;
    }

    public void setHandle(long handle) {
        this.sessionId = handle;
    }

    public void applyRenderer(long handle, PortSIPVideoRenderer renderer) {
        manager.setRemoteVideoWindow(handle, renderer);
    }

    public CallRecord getCallRecord() {
        return callRecord;
    }

    /** True for a call that came in from outside. */
    public void setIncoming(boolean incoming) {
        this.incoming = incoming;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public boolean isVideo() {
        return mediaType != MediaType2.Audio;
    }

    public boolean isSpeakerOn() {
        return manager.speakerOn;
    }

    public CallManager2 getAudioController() {
        return manager;
    }

    public String getRemoteUri() {
        return remoteUri;
    }

    public ChatSession getChatSession() {
        return chatSession;
    }

    public CallState getState() {
        return state;
    }

    /** Called with the SDK's events; INCALL marks the history row connected. */
    public void setState(CallState state) {
        if (this.state == CallState.TERMINATED) {
            return;
        }
        if (state == CallState.INCALL) {
            stopTone();
            cancelForward();
            callRecord.setConnected(true);
            callRecord.setInCallTime(System.currentTimeMillis());
            CallManager.getInstance().putCallStartTime(System.nanoTime(), (int) sessionId);
            startRecord();
        }
        this.state = state;
        ConnectionManager.getInstance().syncCallState(this, sessionId);
        setChanged();
        notifyObservers(state);
    }

    public boolean isEndRequested() {
        return endRequested;
    }

    public void setEndRequested(boolean endRequested) {
        this.endRequested = endRequested;
    }

    void finish(CallState end) {
        stopTone();
        cancelForward();
        if (state.ordinal() < CallState.TERMINATING.ordinal()) {
            callRecord.setEndTime(System.currentTimeMillis());
            stopRecord();
            if (callRecord.getRecordId() > 0) {
                context.getContentResolver().update(PortDatabase.NewHistoryColumns.contentUri, callRecord.toContentValues(),
                        "_id=?", new String[]{"" + callRecord.getRecordId()});
                // grouped now that the row knows whether the call was answered
                callRecord.updateGroup(context.getContentResolver());
            }
            CallManager.getInstance().removeCallStartTime((int) sessionId);
            ConnectionManager.getInstance().disconnectCall(sessionId, DisconnectCause.LOCAL);
        }
        if (end == CallState.TERMINATING) {
            setState(CallState.TERMINATING);
        }
        setState(CallState.TERMINATED);
    }

    /** With auto-record on (preferences), a connected call is recorded into the record directory. */
    void startRecord() {
        if (recordFile == null && AppPreferences.getInstance().getBoolean(context, "ytryrey",
                context.getResources().getBoolean(R.bool.prefrence_record_default))) {
            String dir = FileUtils.getRecordDirectory(context);
            String name = "call" + sessionId + "_" + System.currentTimeMillis();
            if (manager.startRecord(sessionId, dir, name, isVideo()) == 0) {
                recordFile = dir + "/" + name;
                recordStart = System.currentTimeMillis();
            }
        }
    }

    /** Ends the recording and files it: a records row under the session id, and hasrecords on the call's row. */
    void stopRecord() {
        if (recordFile == null) {
            return;
        }
        manager.stopRecord(sessionId);
        String local = chatSession.getLocalUri();
        ContentValues values = new ContentValues();
        values.put("filename", recordFile);
        values.put("sipfrom", isIncoming() ? remoteUri : local);
        values.put("sipto", isIncoming() ? local : remoteUri);
        values.put("recordtime", recordStart);
        values.put("duration", (System.currentTimeMillis() - recordStart) / 1000);
        values.put("sessionid", callRecord.getCallId());
        values.put("mediatype", mediaType.ordinal());
        context.getContentResolver().insert(PortDatabase.RecordsColumns.contentUri, values);
        callRecord.setHasRecords(true);
        recordFile = null;
    }

    void cancelForward() {
        if (forwardTimer != null) {
            forwardTimer.cancel();
            forwardTimer = null;
        }
    }

    /** The call in use: up and not on hold. */
    public static class ForegroundFilter implements Predicate<CallSession> {
        public boolean apply(CallSession call) {
            return call.state == CallState.INCALL && !call.held;
        }
    }

    /** A call that rings here, not yet answered. */
    public static class IncomingFilter implements Predicate<CallSession> {
        public boolean apply(CallSession call) {
            return call.state == CallState.INCOMING;
        }
    }

    /** An outgoing call not yet answered. */
    public static class PendingFilter implements Predicate<CallSession> {
        public boolean apply(CallSession call) {
            return call.state == CallState.TRYING;
        }
    }

    public static class AccountFilter implements Predicate<CallSession> {
        final int accountId;

        public AccountFilter(int accountId) {
            this.accountId = accountId;
        }

        public boolean apply(CallSession call) {
            return call.chatSession.getAccountId() == accountId;
        }
    }

    public static class SessionIdFilter implements Predicate<CallSession> {
        final long sessionId;

        public SessionIdFilter(long sessionId) {
            this.sessionId = sessionId;
        }

        public boolean apply(CallSession call) {
            return call.sessionId == sessionId;
        }
    }

    /** The remote call's id is the SDK session id (DelayedCallTask forwards by it). */
    public static class RemoteIdFilter implements Predicate<CallSession> {
        final long remoteId;

        public RemoteIdFilter(long remoteId) {
            this.remoteId = remoteId;
        }

        public boolean apply(CallSession call) {
            return call.sessionId == remoteId;
        }
    }
}
