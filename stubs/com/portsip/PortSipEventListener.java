// Stand-in for the event interface of the proprietary SIP/media SDK. The app's service implements it and
// hands it to PortSipSdk.setEventListener; every callback comes on the main looper.
package com.portsip;

import java.util.Set;

public interface PortSipEventListener {
    void onRegisterSuccess(String reason, int code);

    void onRegisterFailure(String reason, int code);

    void onIncomingCall(long sessionId, String callerDisplayName, String caller, String callee, boolean existsVideo);

    /** The remote side answered an outgoing call. */
    void onCallAnswered(long sessionId, boolean existsVideo);

    /** The remote side declined an outgoing call before answering. */
    void onCallFailure(long sessionId, String reason, int code);

    /** Media is up, after an answer on either side. */
    void onCallConnected(long sessionId);

    /** The remote side hung up, or cancelled an incoming call before it was answered. */
    void onCallClosed(long sessionId);

    void onRemoteHold(long sessionId);

    void onRemoteUnhold(long sessionId);

    /** An out-of-dialog SIP MESSAGE. */
    void onMessageReceived(String fromDisplayName, String from, String to, String mimeType, String subMimeType,
                           byte[] data, int length);

    void onMessageSent(long messageId, String to);

    void onMessageFailure(long messageId, String to, String reason, int code);

    void onAudioDeviceChanged(PortSipEnumDefine.AudioDevice device, Set<PortSipEnumDefine.AudioDevice> devices);

    /** Another party subscribes to this phone's presence; the app accepts or rejects subscribeId. */
    void onPresenceRecvSubscribe(long subscribeId, String fromDisplayName, String from, String subject);

    /** A subscription from another party ended. */
    void onPresenceSubscribeEnded(long subscribeId);

    /** A party this phone subscribed to is online, with its status text. */
    void onPresenceOnline(String fromDisplayName, String from, String stateText);

    /** A party this phone subscribed to is offline. */
    void onPresenceOffline(String fromDisplayName, String from);

    /** The server's message summary for the account: waiting voice messages, new and old, urgent ones apart. */
    void onWaitingVoiceMessage(String messageAccount, int urgentNewMessageCount, int urgentOldMessageCount,
                               int newMessageCount, int oldMessageCount);
}
