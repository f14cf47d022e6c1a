/*
 * Bridges one self-managed Telecom call to the app's CallSession: each Telecom request looks the
 * CallSession up by callId in CallManager at that moment, and does nothing to the call if it is no
 * longer there. The constructor adds the connection to ConnectionManager itself, so a connection
 * is tracked from the moment it is built. Reject and disconnect share one path that hangs up,
 * reports a local disconnect and destroys the connection.
 */
package com.ellazo.manager;

import android.content.Context;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.VideoProfile;
import android.util.Log;

/**
 * A call as the system's Telecom sees it (native dialer integration). Telecom's answer, reject,
 * hang up, hold and audio-route requests go to the app's CallSession of the same SDK session.
 */
public class PortConnection extends Connection {
    /**
     * PortConnectionService reads the call id and display name from a Telecom request's extras
     * under these two keys.
     */
    public static final String callIdKey = "ng.stn.app.enterprise.extra.CALL_ID";
    public static final String displayNameKey = "ng.stn.app.enterprise.extra.DISPLAY_NAME";

    final Context context;
    public long callId;

    public PortConnection(Context context, long callId, String displayName) {
        this.context = context;
        this.callId = callId;
        // Self-managed means the app shows its own call screens, and Telecom tracks the call's
        // state and audio.
        setConnectionProperties(PROPERTY_SELF_MANAGED);
        setConnectionCapabilities(CAPABILITY_HOLD | CAPABILITY_SUPPORT_HOLD | CAPABILITY_MUTE);
        setCallerDisplayName(displayName, android.telecom.TelecomManager.PRESENTATION_ALLOWED);
        setAudioModeIsVoip(true);
        ConnectionManager.getInstance().addConnection(this);
    }

    /**
     * The lookup is repeated on every request and the CallSession is never kept, so a call that
     * has already ended gives null.
     */
    CallSession getCall() {
        return CallManager.getInstance().getCallBySessionId(callId);
    }

    @Override
    public void onAnswer(int videoState) {
        CallSession call = getCall();
        if (call != null) {
            // Any video state other than audio-only answers with video; for example,
            // STATE_BIDIRECTIONAL passes true.
            call.answer(context, null, videoState != VideoProfile.STATE_AUDIO_ONLY);
        }
    }

    @Override
    public void onAnswer() {
        // Telecom's answer without a video state is handled as audio-only.
        onAnswer(VideoProfile.STATE_AUDIO_ONLY);
    }

    @Override
    public void onReject() {
        onDisconnect();
    }

    @Override
    public void onDisconnect() {
        CallSession call = getCall();
        if (call != null) {
            call.hangup();
        }
        // The disconnect and destroy run even when no CallSession is found, so Telecom is still
        // told the call has ended.
        setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
        destroy();
    }

    @Override
    public void onHold() {
        CallSession call = getCall();
        if (call != null) {
            call.hold();
        }
    }

    @Override
    public void onUnhold() {
        CallSession call = getCall();
        if (call != null) {
            call.unhold();
        }
    }

    @Override
    public void onCallAudioStateChanged(CallAudioState state) {
        Log.d("PortConectionProxy", "onCallAudioStateChanged " + state);
        // The route Telecom picks goes to CallManager to apply.
        CallManager.getInstance().setAudioRoute(state.getRoute());
    }
}
