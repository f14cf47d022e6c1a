// Stand-in entry, no part of the proprietary SIP/media SDK: through it a run or a test plays the remote side
// and the server of the SDK stand-in (PortSipSdk), on the engine created last. Events reach the app's
// listener on the main looper. Each method returns as the engine does: 0 or an id on success, a negative
// PortSipSdk.ERROR_* code otherwise.
package com.portsip;

import com.portsip.PortSipEnumDefine.AudioDevice;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

public final class PortSipStandIn {
    private PortSipStandIn() {
    }

    /**
     * Status the server and the remote side answer with from now on: 200 (the start value) accepts;
     * another SIP code (403, 486, 503...) makes registration, outgoing calls and messages fail with it.
     */
    public static void setServerStatus(int statusCode) {
        PortSipSdk.serverStatus = statusCode;
    }

    /**
     * A call from caller (a SIP URI) rings this phone. Returns the new session id, 0 when the engine turned
     * the call away itself (do-not-disturb, call forwarding), or a negative code (not registered).
     */
    public static long raiseIncomingCall(String caller, String callerDisplayName, boolean video) {
        PortSipSdk sdk = PortSipSdk.current;
        return sdk == null ? PortSipSdk.ERROR_NOT_READY : sdk.incomingCall(caller, callerDisplayName, video);
    }

    /** An out-of-dialog SIP MESSAGE from (a SIP URI) arrives, e.g. "text", "plain", UTF-8 bytes. */
    public static int raiseIncomingMessage(String from, String fromDisplayName, String mimeType, String subMimeType,
                                           byte[] data) {
        PortSipSdk sdk = PortSipSdk.current;
        return sdk == null ? PortSipSdk.ERROR_NOT_READY
                : sdk.incomingMessage(from, fromDisplayName, mimeType, subMimeType, data);
    }

    /**
     * The remote side ends the session: onCallClosed, or onCallFailure (486) for an outgoing call not yet
     * answered.
     */
    public static int raiseRemoteHangup(long sessionId) {
        PortSipSdk sdk = PortSipSdk.current;
        return sdk == null ? PortSipSdk.ERROR_INVALID_SESSION : sdk.remoteHangup(sessionId);
    }

    /** The remote side puts a connected session on hold (hold true) or takes it off (false). */
    public static int raiseRemoteHold(long sessionId, boolean hold) {
        PortSipSdk sdk = PortSipSdk.current;
        return sdk == null ? PortSipSdk.ERROR_INVALID_SESSION : sdk.remoteHold(sessionId, hold);
    }

    /** The audio devices present change (a headset or Bluetooth set plugged in or out). */
    public static int raiseAudioDevices(AudioDevice... devices) {
        PortSipSdk sdk = PortSipSdk.current;
        if (sdk == null) {
            return PortSipSdk.ERROR_NOT_READY;
        }
        EnumSet<AudioDevice> set = EnumSet.noneOf(AudioDevice.class);
        set.addAll(Arrays.asList(devices));
        sdk.audioDevicesChanged(set);
        return 0;
    }

    /** The value of a header the app added to its REGISTER requests, or null (the server's view). */
    public static String getRegisterHeader(String name) {
        PortSipSdk sdk = PortSipSdk.current;
        return sdk == null ? null : sdk.registerHeaders.get(name);
    }

    /** The number an outgoing session dials, as the server sees it; null for no such session. */
    public static String getCallee(long sessionId) {
        PortSipSdk sdk = PortSipSdk.current;
        return sdk == null ? null : sdk.callee(sessionId);
    }

    /** Where the app transferred a session to, as the server sees it; null for none. */
    public static String getTransferTarget(long sessionId) {
        PortSipSdk sdk = PortSipSdk.current;
        return sdk == null ? null : sdk.transfers.get(sessionId);
    }

    /** The DTMF codes the remote side of a session heard (digits 0-9, 10 for *, 11 for #); null for none. */
    public static List<Integer> getDtmf(long sessionId) {
        PortSipSdk sdk = PortSipSdk.current;
        return sdk == null ? null : sdk.dtmf(sessionId);
    }

    /** Another party (a SIP URI) subscribes to this phone's presence; returns the subscription id. */
    public static long raisePresenceSubscribe(String from, String fromDisplayName, String subject) {
        PortSipSdk sdk = PortSipSdk.current;
        return sdk == null ? PortSipSdk.ERROR_NOT_READY : sdk.incomingSubscribe(from, fromDisplayName, subject);
    }

    /** The other party ends its subscription to this phone's presence. */
    public static int raisePresenceSubscribeEnd(long subscribeId) {
        PortSipSdk sdk = PortSipSdk.current;
        return sdk == null ? PortSipSdk.ERROR_INVALID_SESSION : sdk.subscribeEnded(subscribeId);
    }

    /** The status the watcher of a subscription heard last ("" none yet); null when not accepted or ended. */
    public static String getPresenceStatus(long subscribeId) {
        PortSipSdk sdk = PortSipSdk.current;
        return sdk == null ? null : sdk.watchers.get(subscribeId);
    }

    /** The server reports the voice messages waiting for the account (message-waiting indication). */
    public static int raiseWaitingVoiceMessage(int newMessages, int oldMessages, int urgentNewMessages,
                                               int urgentOldMessages) {
        PortSipSdk sdk = PortSipSdk.current;
        return sdk == null ? PortSipSdk.ERROR_NOT_READY
                : sdk.waitingVoiceMessage(newMessages, oldMessages, urgentNewMessages, urgentOldMessages);
    }
}
