/*
 * Runs the SIP side of the app. onCreate makes this service the SDK's event listener, and
 * onDestroy removes it again. onStartCommand dispatches on the intent's action. register sets the
 * login state to 2 (logging in) and configures the SDK user, the push header, do-not-disturb and
 * forwarding. The SDK then reports the result: onRegisterSuccess moves the state to 1 and
 * onRegisterFailure moves it to 0. pendingPark is set by register and is cleared once
 * onRegisterSuccess has shown it. The first move to online starts the PBX sync on a worker thread.
 */
package com.ellazo.manager;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.ellazo.database.ContactDao;
import com.ellazo.javabean.Status;
import com.ellazo.ui.PortActivityAlterDialog;
import com.ellazo.ui.SessionRegistry;
import com.portsip.PortSipEnumDefine;
import com.portsip.PortSipEventListener;
import com.portsip.PortSipSdk;

import app.contacts.DelayedCallTask;
import app.contacts.FeatureCodeLoader;
import app.contacts.HttpClient;
import app.contacts.NoopFeatureLoader;
import app.contacts.PbxApi;
import app.contacts.ProviderRegistry;
import app.contacts.RingerController;
import app.contacts.TokenManager;
import contacts.AccountStore;
import contacts.AppPreferences;
import contacts.ContactHelper;
import contacts.NotificationHelper;
import exceptions.CallException;
import exceptions.PendingCallException;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

import ng.stn.app.enterprise.R;

/**
 * The SIP service: registers the default account through the SDK, keeps the foreground
 * notification, and turns the SDK's events into CallSession, CallManager and AccountManager
 * changes (login state 0 offline, 1 online, 2 logging in), notifications and ringing.
 */
public class PortSipService extends Service implements PortSipEventListener {
    /**
     * This is the SDK instance from AccountStore. The service receives its events from onCreate
     * until onDestroy.
     */
    PortSipSdk sdk;
    CallManager2 callController;
    CallManager callManager;
    /** Park message from a push, shown once registered. */
    String pendingPark;

    /**
     * From Android 8 (O), the system requires startForegroundService to start a service from the
     * background; earlier versions use a plain start.
     */
    public static void startServiceCompat(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sdk = AccountStore.getSipSdk();
        callController = CallManager2.getInstance();
        callManager = CallManager.getInstance();
        RingerController.getInstance().init(this);
        // The listener is set before anything can register, so no registration event is missed.
        sdk.setEventListener(this);
        // Registers the phone account that PortConnectionService serves for Telecom.
        ConnectionManager.registerPhoneAccount(this);
        showStatus(R.string.string_offline);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_STICKY, the system can restart the service with a null intent. The action is
        // then null, it matches no branch, and the service keeps running.
        String action = intent != null ? intent.getAction() : null;
        if ("ng.stn.app.enterprise.action.REGIEST".equals(action)) {
            // The push's message content becomes the park message, which is shown once
            // registration succeeds.
            register(intent.getStringExtra("msg_content"));
        } else if ("ng.stn.app.enterprise.action.AUTOLOGIN".equals(action)) {
            Account account = AccountManager.getDefaultAccount(this);
            // Auto-login runs only for an account with a remembered password; otherwise the
            // service stops.
            if (account != null && account.isRememberPassword()) {
                register(null);
            } else {
                stopSelf();
            }
        } else if ("ng.stn.app.enterprise.action.UNREGIEST".equals(action)) {
            unregister();
            // onDestroy, which follows stopSelf, calls release again.
            stopSelf();
        } else if ("ng.stn.app.enterprise.action.TOKEN".equals(action)) {
            AppPreferences.getInstance().putString(this, "token", intent.getStringExtra("token"));
            // the server learns the new token with the next REGISTER
            if (AccountManager.getInstance().getLoginState() == 1) {
                // Only in state 1 (online) is a new REGISTER sent. In state 0 or 2, the next
                // register call reads the stored token.
                register(null);
            }
        } else if ("ng.stn.app.enterprise.action.REJECT".equals(action)) {
            // A park rejection only cancels the park notification for the CALLID text. Any other
            // rejection cancels the call notification and hangs up the session whose id is the
            // integer CALLID, or -1 if it is absent.
            if ("PARK".equalsIgnoreCase(intent.getStringExtra("CALL_TYPE"))) {
                NotificationHelper.getInstance(this).cancelPark(this, intent.getStringExtra("CALLID"));
            } else {
                NotificationHelper.getInstance(this).cancelCall(this);
                CallSession call = callManager.getCallBySessionId(intent.getIntExtra("CALLID", -1));
                if (call != null) {
                    call.hangup();
                }
            }
        }
        return START_STICKY;
    }

    void register(String parkMessage) {
        // An empty park message counts as none.
        pendingPark = TextUtils.isEmpty(parkMessage) ? null : parkMessage;
        Account account = AccountManager.getDefaultAccount(this);
        if (account == null) {
            // With no default account, the state goes to 0 (offline) and nothing is registered.
            AccountManager.getInstance().setStatus(this, ServiceManager.getInstance(), 0);
            return;
        }
        AccountManager.getInstance().setLoginError(null);
        // The old error is cleared and the state set to 2 before the SDK calls, so both show while
        // registration runs.
        AccountManager.getInstance().setStatus(this, ServiceManager.getInstance(), 2);
        // The STUN server is passed only when STUN is enabled; otherwise it is null.
        int result = callController.setUser(account.getUserName(), account.getDisplayName(), account.getAuthName(),
                account.getPassword(), account.getDomain(), account.getServerHost(), account.getPort(),
                account.isStunEnabled() ? account.getStunServer() : null, account.getStunPort());
        String token = AppPreferences.getInstance().getString(this, "token", null);
        // The X-Push header is added only if setUser succeeded and a token is stored. It goes on
        // REGISTER requests as, for example,
        // device-os=android;device-uid=<token>;...;app-id=<package>.
        if (result == 0 && !TextUtils.isEmpty(token)) {
            sdk.addSipMessageHeader(-1, "REGISTER", 1, "X-Push", "device-os=android;device-uid=" + token
                    + ";allow-call-push=true;allow-message-push=true;app-id=" + getPackageName());
        }
        // the account's do-not-disturb and forwarding (1 busy, 3 all) live in the engine
        callController.setDoNotDisturb(account.isDoNotDisturbEnabled());
        // The busy flag is true only for mode 1. Mode 2 (no answer) is not an engine forward:
        // onIncomingCall handles it per call, so the engine's forwarding is turned off for it.
        if (account.getForwardMode() == 1 || account.getForwardMode() == 3) {
            callController.enableCallForward(account.getForwardMode() == 1, account.getForwardTo());
        } else {
            callController.disableCallForward();
        }
        // If setUser fails, registerServer is not tried. Either failure sets state 0 at once; a
        // success waits for onRegisterSuccess or onRegisterFailure.
        if (result != 0 || callController.registerServer(this) != 0) {
            AccountManager.getInstance().setStatus(this, ServiceManager.getInstance(), 0);
        }
    }

    void unregister() {
        release();
        AccountManager.getInstance().setStatus(this, ServiceManager.getInstance(), 0);
        NotificationHelper.getInstance(this).cancelAll(this);
    }

    void release() {
        // Calls are hung up before the unregister and the user removal.
        callManager.hangupAll();
        sdk.unRegisterServer();
        sdk.removeUser();
    }

    void showStatus(int status) {
        // Tapping the notification opens the app's launch activity.
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        NotificationHelper.getInstance(this).showOngoingNotification(this, R.drawable.online,
                getString(R.string.app_name), getString(status), intent);
    }

    @Override
    public void onDestroy() {
        // the login state stays: a stop in the background (PortApplication) leaves it to push
        sdk.setEventListener(null);
        // The listener is removed first, so events caused by the teardown do not reach this
        // service.
        release();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onRegisterSuccess(String reason, int code) {
        // The state is read before setStatus changes it. A repeat REGISTER while already online,
        // such as after a token change, therefore does not rerun startPbx.
        boolean wasOnline = AccountManager.getInstance().getLoginState() == 1;
        AccountManager.getInstance().setStatus(this, ServiceManager.getInstance(), 1);
        showStatus(R.string.string_online);
        // The park notification is shown once, then cleared.
        if (pendingPark != null) {
            NotificationHelper.getInstance(this).showParkNotification(this, R.drawable.online,
                    getString(R.string.app_name), pendingPark);
            pendingPark = null;
        }
        if (!wasOnline) {
            final Context context = getApplicationContext();
            // startPbx runs on its own thread, so its token refresh and loaders do not run inside
            // this callback.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    startPbx(context);
                }
            }).start();
        }
    }

    /**
     * The PBX side of the account once online: token sign-in (the server's API version picks the
     * presence path and the syncs), feature codes, directory and extensions, offline messages.
     */
    void startPbx(Context context) {
        // The token is refreshed first, and the API version is read from TokenManager after the
        // refresh.
        TokenManager.getInstance(context).refreshAccessToken();
        Account account = AccountManager.getDefaultAccount(context);
        // If the account was removed in the meantime, the sync stops here.
        if (account == null) {
            return;
        }
        String version = TokenManager.getInstance(context).getApiVersion();
        int major = HttpClient.getInstance().getMajorVersion(version);
        // The major version picks the feature-code loader: 16 or above uses FeatureCodeLoader, and
        // 12, for example, gets the no-op loader.
        callController.setVersion(major, HttpClient.getInstance().getMinorVersion(version));
        (major >= 16 ? new FeatureCodeLoader() : new NoopFeatureLoader()).handleRequest(account, context, null);
        ProviderRegistry.createStatusSource().onUpdate(context, "" + account.getId());
        ProviderRegistry.getExtensionSync().refreshExtensions(context, "");
        // Requests the first 100 sessions with unread messages, from offset 0.
        ProviderRegistry.createSession().requestSessions("unread", 100, 0, null);
    }

    @Override
    public void onRegisterFailure(String reason, int code) {
        // The error text joins code and reason; code 403 with reason Forbidden gives "403
        // Forbidden".
        AccountManager.getInstance().setLoginError(code + " " + reason);
        AccountManager.getInstance().setStatus(this, ServiceManager.getInstance(), 0);
        showStatus(R.string.string_offline);
    }

    @Override
    public void onIncomingCall(long sessionId, String callerDisplayName, String caller, String callee, boolean existsVideo) {
        Account account = AccountManager.getDefaultAccount(this);
        // The caller's conversation is found or created by its URI.
        ChatSession chat = ContactDao.obtainSessionByUri(this, account.getId(), caller, account.getDomain());
        DelayedCallTask forward = null;
        // forward mode 2: to the forward number after the set time without answer
        if (account.getForwardMode() == 2) {
            // The DelayedCallTask goes to createIncomingCall together with the session.
            forward = new DelayedCallTask(sessionId, account.getForwardTime(), account.getForwardTo(), callController,
                    callManager, this);
        }
        try {
            callManager.createIncomingCall(this, callController, forward, sessionId, chat,
                    existsVideo ? CallSession.CALL_TYPE_VIDEO : CallSession.CALL_TYPE_AUDIO);
        } catch (CallException | PendingCallException e) {
            // If createIncomingCall throws, neither a Telecom connection nor a notification is
            // made for the call.
            return;
        }
        String remote = TextUtils.isEmpty(callerDisplayName) ? caller : callerDisplayName;
        // Telecom is tried first. The app's own incoming-call notification appears only when
        // ConnectionManager.addIncomingCall returns false.
        if (!ConnectionManager.addIncomingCall(this, caller, remote, sessionId)) {
            // the body opens the app, not the call screen, which answers a ringing call when it shows: only Answer answers
            Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            // The session id, cast to int, is used as the call's notification id.
            NotificationHelper.getInstance(this).showIncomingCall(this, (int) sessionId, existsVideo, R.drawable.online,
                    getString(R.string.app_name), remote, intent);
        }
        callController.updateAudioRouting();
    }

    @Override
    public void onCallAnswered(long sessionId, boolean existsVideo) {
    }

    @Override
    public void onCallFailure(long sessionId, String reason, int code) {
        // A failure is handled as a close, so a call that fails while still INCOMING is reported
        // as missed.
        onCallClosed(sessionId);
    }

    @Override
    public void onCallConnected(long sessionId) {
        CallSession call = callManager.getCallBySessionId(sessionId);
        if (call != null) {
            call.setState(CallSession.CallState.INCALL);
        }
    }

    @Override
    public void onCallClosed(long sessionId) {
        CallSession call = callManager.getCallBySessionId(sessionId);
        // A session without a CallSession is ignored, for example one that createIncomingCall
        // refused.
        if (call == null) {
            return;
        }
        // A call closed while still INCOMING counts as missed. The missed-call dialog shows the
        // close time, such as 14:05.
        if (call.getState() == CallSession.CallState.INCOMING) {
            // missed: the caller gave up before an answer
            PortActivityAlterDialog.launch(this, getString(R.string.string_missed_call),
                    DateFormat.format("HH:mm", System.currentTimeMillis()).toString(), call.getRemoteUri());
        }
        // endCall runs after the state has been checked.
        call.endCall(this);
    }

    @Override
    public void onRemoteHold(long sessionId) {
    }

    @Override
    public void onRemoteUnhold(long sessionId) {
    }

    /**
     * A SIP MESSAGE is stored in the sender's conversation, which it shows (a new one starts hidden), and
     * notified; a file message's file is fetched from the PBX by its id.
     */
    @Override
    public void onMessageReceived(String fromDisplayName, String from, String to, String mimeType, String subMimeType,
                                  byte[] data, int length) {
        Account account = AccountManager.getDefaultAccount(this);
        ChatSession session = ContactDao.obtainSessionByUri(this, account.getId(), from, account.getDomain());
        // If no conversation is found for the sender, the message is dropped.
        if (session == null) {
            return;
        }
        ContactDao.showSession(this, session.getId(), true);
        // The SDK's two parts are joined, so "text" and "plain" become "text/plain".
        String mime = mimeType + "/" + subMimeType;
        // The message gets a random UUID as its id and the arrival time as its timestamp. Passing
        // false, false stores it as incoming and unread, with status SUCCESS.
        ChatMessage message = MessageParser.insertMessage(session, fromDisplayName, mime, data, length, null,
                UUID.randomUUID().toString(), System.currentTimeMillis(), false, false, new MessageParser(this));
        // downloadFile is called for every received message, with the session provider as the
        // listener.
        PbxApi.downloadFile(this, message, (HttpClient.ResponseListener) ProviderRegistry.createSession());
        String name = TextUtils.isEmpty(fromDisplayName) ? from : fromDisplayName;
        // For text types, the notification shows the first length bytes decoded as UTF-8; other
        // types show the MIME string, such as application/json.
        NotificationHelper.getInstance(this).showMessage(this, R.drawable.online, name,
                "text".equals(mimeType) ? new String(data, 0, length, StandardCharsets.UTF_8) : mime);
    }

    @Override
    public void onMessageSent(long messageId, String to) {
        // The SDK's numeric message id, as text, is passed as both ids to find the sent message
        // and mark it SUCCESS.
        ContactDao.updateMessageStatusBySendout(this, true, "" + messageId, "" + messageId, ChatMessage.DeliveryStatus.SUCCESS);
    }

    @Override
    public void onMessageFailure(long messageId, String to, String reason, int code) {
        // Same lookup as onMessageSent, but the status becomes Failed.
        ContactDao.updateMessageStatusBySendout(this, true, "" + messageId, "" + messageId, ChatMessage.DeliveryStatus.Failed);
    }

    @Override
    public void onAudioDeviceChanged(PortSipEnumDefine.AudioDevice device, Set<PortSipEnumDefine.AudioDevice> devices) {
        callManager.onAudioDevicesChanged(device, devices);
    }

    /** Another party subscribes to this phone's presence: accepted, and kept for publishing the status to it. */
    @Override
    public void onPresenceRecvSubscribe(long subscribeId, String fromDisplayName, String from, String subject) {
        // Only accepted subscriptions, where the SDK returns 0, are kept, keyed by the id cast to
        // int.
        if (callController.acceptPresenceSubscribe(subscribeId) == 0) {
            SessionRegistry.getSessions().put((int) subscribeId, subscribeId);
        }
    }

    @Override
    public void onPresenceSubscribeEnded(long subscribeId) {
        // The subscription is removed when it ends.
        SessionRegistry.getSessions().remove((int) subscribeId);
    }

    /** A subscribed party's presence from the SIP engine goes to the store the presence socket fills. */
    @Override
    public void onPresenceOnline(String fromDisplayName, String from, String stateText) {
        Status status = new Status();
        status.setOnline(true);
        status.setPresence_note(stateText);
        // The presence note carries the subscriber's state text.
        ContactHelper.getInstance().updatePresence(this, from, status);
    }

    @Override
    public void onPresenceOffline(String fromDisplayName, String from) {
        // A fresh Status, with nothing set, replaces the party's presence.
        ContactHelper.getInstance().updatePresence(this, from, new Status());
    }

    /** The server's count of waiting voice messages: the account's mail count, the keypad's voicemail badge. */
    @Override
    public void onWaitingVoiceMessage(String messageAccount, int urgentNewMessageCount, int urgentOldMessageCount,
                                      int newMessageCount, int oldMessageCount) {
        Account account = AccountManager.getDefaultAccount(this);
        if (account != null) {
            // Urgent and normal new messages are added together: 1 urgent and 3 new give 4. Old
            // messages are not counted.
            AccountManager.setMailCount(this, account.getId(), urgentNewMessageCount + newMessageCount);
        }
    }
}
