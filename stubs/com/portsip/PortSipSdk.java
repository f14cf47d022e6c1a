// Stand-in for the engine of the proprietary SIP/media SDK. No network and no media: it keeps the account,
// the call sessions and the settings, returns codes as the SDK does (0 = success, negative = error; call
// and message ids are increasing positive longs) and posts the events that follow to the listener on the
// main looper. The remote side answers an outgoing call after ANSWER_DELAY_MS; PortSipStandIn plays the
// remote side and the server for a run or a test.
package com.portsip;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.coremedia.iso.boxes.FileTypeBox;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.portsip.PortSipEnumDefine.AudioDevice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

public class PortSipSdk {
    /** No user set, or not registered. */
    public static final int ERROR_NOT_READY = -60001;
    public static final int ERROR_INVALID_ARGUMENT = -60002;
    /** No such session (or subscription). */
    public static final int ERROR_INVALID_SESSION = -60003;
    /** The session is not in a state that allows the request. */
    public static final int ERROR_WRONG_STATE = -60004;
    static final long ANSWER_DELAY_MS = 1000;
    /** Recording file formats (startRecord's audioFileFormat). */
    public static final int RECORD_FORMAT_WAV = 3;
    public static final int RECORD_FORMAT_MP4 = 4;

    /** The engine the stand-in entry talks to: the last one created. */
    static PortSipSdk current;
    /** Status the server and the remote side answer requests with; 200 = accept. */
    static int serverStatus = 200;

    private static class Session {
        final boolean incoming;
        boolean connected;
        boolean held;
        String callee;
        /** The DTMF codes sent, in order: what the remote side heard. */
        final List<Integer> dtmf = new ArrayList<Integer>();

        Session(boolean incoming) {
            this.incoming = incoming;
        }
    }

    private final Map<Long, Session> sessions = new HashMap<Long, Session>();
    private final Set<AudioDevice> audioDevices = EnumSet.of(AudioDevice.EARPIECE, AudioDevice.SPEAKER_PHONE);
    private AudioDevice audioDevice = AudioDevice.EARPIECE;
    private volatile PortSipEventListener listener;
    private String user;
    /** The name and password REGISTER authenticates with. */
    private String authUser, password;
    private boolean registered;
    private boolean doNotDisturb;
    private boolean inConference;
    private String forwardTo;
    private boolean forwardBusyOnly;
    private long nextId = 1;
    /** Running recordings by session id: the file and the start (elapsed real time). */
    private final Map<Long, Object[]> recordings = new HashMap<Long, Object[]>();
    /** Where each session was transferred to, by session id. */
    final Map<Long, String> transfers = new HashMap<Long, String>();
    /** Extra headers the app adds to its REGISTER requests, by name. */
    final Map<String, String> registerHeaders = new HashMap<String, String>();

    public PortSipSdk() {
        current = this;
    }

    public synchronized void setEventListener(PortSipEventListener listener) {
        this.listener = listener;
    }

    public synchronized int setUser(String userName, String displayName, String authName, String password,
                                    String userDomain, String sipServer, int sipServerPort, String stunServer,
                                    int stunServerPort, String outboundServer, int outboundServerPort) {
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(sipServer) || sipServerPort <= 0) {
            return ERROR_INVALID_ARGUMENT;
        }
        user = "sip:" + userName + "@" + (TextUtils.isEmpty(userDomain) ? sipServer : userDomain);
        authUser = TextUtils.isEmpty(authName) ? userName : authName;
        this.password = password;
        return 0;
    }

    public synchronized void removeUser() {
        user = null;
        registered = false;
    }

    /** Only REGISTER headers (sessionId -1) are kept; returns the header id. */
    public synchronized long addSipMessageHeader(long sessionId, String methodName, int msgType, String headerName,
                                                 String headerValue) {
        if (TextUtils.isEmpty(headerName) || TextUtils.isEmpty(methodName)) {
            return ERROR_INVALID_ARGUMENT;
        }
        if ("REGISTER".equals(methodName)) {
            registerHeaders.put(headerName, headerValue);
        }
        return nextId++;
    }

    /**
     * expires and retryTimes are ignored here; the real SDK uses them for the expiry of the
     * REGISTER it sends and for its retries.
     */
    public synchronized int registerServer(int expires, int retryTimes) {
        if (user == null) {
            return ERROR_NOT_READY;
        }
        // a PBX stand-in in this process decides from the credentials: an extension and password it doesn't hold get 403
        final int status = serverStatus == 200 && Boolean.FALSE.equals(pbx("checkSipPassword", authUser, password))
                ? 403 : serverStatus;
        post(0, new Runnable() {
            public void run() {
                PortSipEventListener l;
                synchronized (PortSipSdk.this) {
                    if (user == null) {
                        return;
                    }
                    registered = status == 200;
                    l = listener;
                }
                if (l == null) {
                    return;
                }
                if (status == 200) {
                    l.onRegisterSuccess(reason(status), status);
                } else {
                    l.onRegisterFailure(reason(status), status);
                }
            }
        });
        return 0;
    }

    /** No event follows: the account is simply offline afterwards. */
    public synchronized int unRegisterServer() {
        if (user == null) {
            return ERROR_NOT_READY;
        }
        registered = false;
        endSubscriptions();
        return 0;
    }

    /** Engine settings as the app gave them, by member name; video resolution as "WIDTHxHEIGHT". */
    public final Map<String, Object> settings = new HashMap<String, Object>();

    /**
     * This and the setters below only record the value in settings and change no audio or video
     * processing, which the real SDK configures with them.
     */
    public synchronized void enableAEC(boolean state) {
        settings.put("enableAEC", state);
    }

    public synchronized void enableAGC(boolean state) {
        settings.put("enableAGC", state);
    }

    public synchronized void enableCNG(boolean state) {
        settings.put("enableCNG", state);
    }

    public synchronized void enableANS(boolean state) {
        settings.put("enableANS", state);
    }

    public synchronized void enableVAD(boolean state) {
        settings.put("enableVAD", state);
    }

    public synchronized void setRtpPort(int port) {
        settings.put("setRtpPort", port);
    }

    public synchronized void setMicrophoneGain(int percent) {
        settings.put("setMicrophoneGain", percent);
    }

    public synchronized void setSpeakerGain(int percent) {
        settings.put("setSpeakerGain", percent);
    }

    public synchronized void setDtmfMode(int mode) {
        settings.put("setDtmfMode", mode);
    }

    public synchronized void enableReliableProvisional(boolean state) {
        settings.put("enableReliableProvisional", state);
    }

    public synchronized void enableEarlyMedia(boolean state) {
        settings.put("enableEarlyMedia", state);
    }

    public synchronized void enableSessionTimer(boolean state) {
        settings.put("enableSessionTimer", state);
    }

    public synchronized void enableIntercom(boolean state) {
        settings.put("enableIntercom", state);
    }

    public synchronized void enableIms(boolean state) {
        settings.put("enableIms", state);
    }

    public synchronized void setSrtpPolicy(int policy) {
        settings.put("setSrtpPolicy", policy);
    }

    public synchronized void setVideoResolution(int width, int height) {
        settings.put("setVideoResolution", width + "x" + height);
    }

    public synchronized void setVideoFrameRate(int fps) {
        settings.put("setVideoFrameRate", fps);
    }

    public synchronized void setVideoBitrate(int kbps) {
        settings.put("setVideoBitrate", kbps);
    }

    public synchronized void setVideoOrientation(int orientation) {
        settings.put("setVideoOrientation", orientation);
    }

    public synchronized void setVideoNackStatus(boolean state) {
        settings.put("setVideoNackStatus", state);
    }

    public synchronized void enableHardwareEncoder(boolean state) {
        settings.put("enableHardwareEncoder", state);
    }

    public synchronized void enableHardwareDecoder(boolean state) {
        settings.put("enableHardwareDecoder", state);
    }

    /** 0 UDP, 1 TLS, 2 TCP. */
    public synchronized void setTransport(int transport) {
        settings.put("setTransport", transport);
    }

    public synchronized void enableTlsCertificateCheck(boolean state) {
        settings.put("enableTlsCertificateCheck", state);
    }

    /** Presence SUBSCRIBE and PUBLISH refresh times, in seconds. */
    public synchronized void setDefaultSubscriptionTime(int secs) {
        settings.put("setDefaultSubscriptionTime", secs);
    }

    public synchronized void setDefaultPublicationTime(int secs) {
        settings.put("setDefaultPublicationTime", secs);
    }

    /** The codec payload types in the order added are kept in settings under "addAudioCodec" / "addVideoCodec". */
    public synchronized void clearAudioCodec() {
        settings.put("addAudioCodec", new ArrayList<Integer>());
    }

    public synchronized int addAudioCodec(int codecType) {
        return addCodec("addAudioCodec", codecType);
    }

    public synchronized void clearVideoCodec() {
        settings.put("addVideoCodec", new ArrayList<Integer>());
    }

    public synchronized int addVideoCodec(int codecType) {
        return addCodec("addVideoCodec", codecType);
    }

    @SuppressWarnings("unchecked")
    private int addCodec(String name, int codecType) {
        if (!settings.containsKey(name)) {
            settings.put(name, new ArrayList<Integer>());
        }
        ((List<Integer>) settings.get(name)).add(codecType);
        return 0;
    }

    public synchronized int setAudioDevice(AudioDevice device) {
        if (!audioDevices.contains(device)) {
            return ERROR_INVALID_ARGUMENT;
        }
        audioDevice = device;
        postAudioDevices();
        return 0;
    }

    /**
     * sendSdp is ignored here; in the real SDK it decides whether the INVITE carries an SDP offer.
     */
    public synchronized long call(String callee, boolean sendSdp, final boolean videoCall) {
        if (!registered) {
            return ERROR_NOT_READY;
        }
        if (TextUtils.isEmpty(callee)) {
            return ERROR_INVALID_ARGUMENT;
        }
        final long sessionId = addSession(false);
        sessions.get(sessionId).callee = callee;
        post(ANSWER_DELAY_MS, new Runnable() {
            public void run() {
                PortSipEventListener l;
                int status = serverStatus;
                synchronized (PortSipSdk.this) {
                    Session session = sessions.get(sessionId);
                    if (session == null || session.connected) {
                        return;
                    }
                    if (status == 200) {
                        session.connected = true;
                    } else {
                        sessions.remove(sessionId);
                    }
                    l = listener;
                }
                if (l == null) {
                    return;
                }
                if (status == 200) {
                    l.onCallAnswered(sessionId, videoCall);
                    l.onCallConnected(sessionId);
                } else {
                    l.onCallFailure(sessionId, reason(status), status);
                }
            }
        });
        return sessionId;
    }

    public synchronized int answerCall(final long sessionId, boolean videoCall) {
        Session session = sessions.get(sessionId);
        if (session == null) {
            return ERROR_INVALID_SESSION;
        }
        if (!session.incoming || session.connected) {
            return ERROR_WRONG_STATE;
        }
        session.connected = true;
        post(0, new Runnable() {
            public void run() {
                PortSipEventListener l = listener;
                if (l != null) {
                    l.onCallConnected(sessionId);
                }
            }
        });
        return 0;
    }

    public synchronized int rejectCall(long sessionId, int code) {
        Session session = sessions.get(sessionId);
        if (session == null) {
            return ERROR_INVALID_SESSION;
        }
        if (!session.incoming || session.connected) {
            return ERROR_WRONG_STATE;
        }
        sessions.remove(sessionId);
        return 0;
    }

    public synchronized int hangUp(long sessionId) {
        return sessions.remove(sessionId) != null ? 0 : ERROR_INVALID_SESSION;
    }

    /**
     * Hold and unhold only flip the flag here; the real SDK sends a re-INVITE to the remote side.
     */
    public synchronized int hold(long sessionId) {
        Session session = sessions.get(sessionId);
        if (session == null) {
            return ERROR_INVALID_SESSION;
        }
        if (!session.connected || session.held) {
            return ERROR_WRONG_STATE;
        }
        session.held = true;
        return 0;
    }

    public synchronized int unHold(long sessionId) {
        Session session = sessions.get(sessionId);
        if (session == null) {
            return ERROR_INVALID_SESSION;
        }
        if (!session.connected || !session.held) {
            return ERROR_WRONG_STATE;
        }
        session.held = false;
        return 0;
    }

    /** The call leaves this phone for the target, so the session ends. */
    public synchronized int forwardCall(long sessionId, String forwardTo) {
        if (!sessions.containsKey(sessionId)) {
            return ERROR_INVALID_SESSION;
        }
        if (TextUtils.isEmpty(forwardTo)) {
            return ERROR_INVALID_ARGUMENT;
        }
        sessions.remove(sessionId);
        return 0;
    }

    /** The transfer target accepts and the server ends this side of the call. */
    public synchronized int refer(long sessionId, String referTo) {
        Session session = sessions.get(sessionId);
        if (session == null) {
            return ERROR_INVALID_SESSION;
        }
        if (TextUtils.isEmpty(referTo)) {
            return ERROR_INVALID_ARGUMENT;
        }
        if (!session.connected) {
            return ERROR_WRONG_STATE;
        }
        transfers.put(sessionId, referTo);
        return remoteHangup(sessionId);
    }

    /**
     * dtmfMethod, duration and playTone are ignored and only the code is kept, whereas the real
     * SDK sends the tone by the chosen method for that duration and can play it locally.
     */
    public synchronized int sendDtmf(long sessionId, int dtmfMethod, int code, int duration, boolean playTone) {
        Session session = sessions.get(sessionId);
        if (session == null) {
            return ERROR_INVALID_SESSION;
        }
        if (!session.connected) {
            return ERROR_WRONG_STATE;
        }
        if (code < 0 || code > 15) {
            return ERROR_INVALID_ARGUMENT;
        }
        session.dtmf.add(code);
        return 0;
    }

    /**
     * All four mute flags are ignored and only the session's existence is checked; the real SDK
     * mutes the chosen streams.
     */
    public synchronized int muteSession(long sessionId, boolean muteIncomingAudio, boolean muteOutgoingAudio,
                                        boolean muteIncomingVideo, boolean muteOutgoingVideo) {
        return sessionCode(sessionId);
    }

    /**
     * The send flag is ignored here; the real SDK starts or stops sending video on the session.
     */
    public synchronized int sendVideo(long sessionId, boolean send) {
        return sessionCode(sessionId);
    }

    /**
     * The renderer is ignored here and nothing is drawn, unlike the real SDK, which shows the
     * remote video in it.
     */
    public synchronized int setRemoteVideoWindow(long sessionId, PortSIPVideoRenderer renderer) {
        return sessionCode(sessionId);
    }

    public synchronized int setRemoteScreenWindow(long sessionId, PortSIPVideoRenderer renderer) {
        return sessionCode(sessionId);
    }

    /**
     * Always returns 0 and shows nothing, whatever the arguments; the real SDK shows or hides the
     * camera preview in the renderer.
     */
    public synchronized int displayLocalVideo(boolean state, boolean mirror, PortSIPVideoRenderer renderer) {
        return 0;
    }

    public synchronized int setVideoDeviceId(int deviceId) {
        return deviceId == 0 || deviceId == 1 ? 0 : ERROR_INVALID_ARGUMENT;
    }

    /**
     * Records into recordFilePath/recordFileName (+ "_" and the time when appendTimeStamp) with the format's
     * extension: RECORD_FORMAT_WAV (3) or RECORD_FORMAT_MP4 (4); stopRecord writes the file.
     */
    public synchronized int startRecord(long sessionId, String recordFilePath, String recordFileName,
                                        boolean appendTimeStamp, int channels, int audioFileFormat,
                                        int audioRecordMode, int videoRecordMode) {
        if (TextUtils.isEmpty(recordFilePath) || TextUtils.isEmpty(recordFileName)
                || audioFileFormat != RECORD_FORMAT_WAV && audioFileFormat != RECORD_FORMAT_MP4) {
            return ERROR_INVALID_ARGUMENT;
        }
        if (!sessions.containsKey(sessionId)) {
            return ERROR_INVALID_SESSION;
        }
        String name = recordFileName + (appendTimeStamp ? "_" + System.currentTimeMillis() : "")
                + (audioFileFormat == RECORD_FORMAT_WAV ? ".wav" : ".mp4");
        recordings.put(sessionId, new Object[]{new File(recordFilePath, name), SystemClock.elapsedRealtime()});
        return 0;
    }

    /** Writes the recording: silence as long as it ran, a mono 8 kHz 16-bit WAV, or an MP4 with no tracks. */
    public synchronized int stopRecord(long sessionId) {
        Object[] recording = recordings.remove(sessionId);
        if (recording == null) {
            return ERROR_INVALID_SESSION;
        }
        File file = (File) recording[0];
        long millis = SystemClock.elapsedRealtime() - (Long) recording[1];
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (file.getName().endsWith(".wav")) {
                int data = (int) (millis * 16);
                ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
                header.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16)
                        .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                        .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(data);
                out.write(header.array());
                out.write(new byte[data]);
            } else {
                MovieHeaderBox header = new MovieHeaderBox();
                header.setTimescale(1000);
                header.setDuration(millis);
                header.setNextTrackId(1);
                header.setCreationTime(new Date());
                header.setModificationTime(new Date());
                MovieBox movie = new MovieBox();
                movie.addBox(header);
                new FileTypeBox("isom", 0, Arrays.asList("isom", "mp41")).getBox(out.getChannel());
                movie.getBox(out.getChannel());
            }
        } catch (IOException e) {
            return ERROR_INVALID_ARGUMENT;
        }
        return 0;
    }

    public synchronized int createAudioConference() {
        if (inConference) {
            return ERROR_WRONG_STATE;
        }
        inConference = true;
        return 0;
    }

    /**
     * The renderer, size and layout are ignored, so this acts exactly like an audio conference;
     * the real SDK mixes video into the window.
     */
    public synchronized int createVideoConference(PortSIPVideoRenderer renderer, int width, int height, int layout) {
        return createAudioConference();
    }

    public synchronized int setConferenceVideoWindow(PortSIPVideoRenderer renderer) {
        return inConference ? 0 : ERROR_WRONG_STATE;
    }

    /**
     * Joining and leaving only check the session here; no media is mixed, as it is in the real
     * SDK.
     */
    public synchronized int joinToConference(long sessionId) {
        return inConference ? sessionCode(sessionId) : ERROR_WRONG_STATE;
    }

    public synchronized int removeFromConference(long sessionId) {
        return inConference ? sessionCode(sessionId) : ERROR_WRONG_STATE;
    }

    public synchronized void destroyConference() {
        inConference = false;
    }

    /** While on, incoming calls are turned away by the engine and never reach the listener. */
    public synchronized void setDoNotDisturb(boolean state) {
        doNotDisturb = state;
    }

    /** While on, incoming calls (only while another call is up, if forBusyOnly) go to the target. */
    public synchronized int enableCallForward(boolean forBusyOnly, String forwardTo) {
        if (TextUtils.isEmpty(forwardTo)) {
            return ERROR_INVALID_ARGUMENT;
        }
        this.forwardBusyOnly = forBusyOnly;
        this.forwardTo = forwardTo;
        return 0;
    }

    public synchronized int disableCallForward() {
        forwardTo = null;
        return 0;
    }

    // Presence. Subscriptions this phone made, by id, each with the PBX stand-in's watcher of that extension;
    // subscriptions from other parties, by id: null until accepted, then the status text last sent to the watcher.
    private final Map<Long, BiConsumer<String, String>> watching = new HashMap<Long, BiConsumer<String, String>>();
    final Map<Long, String> watchers = new HashMap<Long, String>();

    /**
     * Returns the subscription id. When the PBX stand-in runs in this JVM, the extension's presence there answers
     * (onPresenceOnline with its text, or onPresenceOffline) and each change of it follows, until terminated.
     */
    public synchronized long presenceSubscribe(String to, String subject) {
        if (!registered) {
            return ERROR_NOT_READY;
        }
        if (TextUtils.isEmpty(to)) {
            return ERROR_INVALID_ARGUMENT;
        }
        final long id = nextId++;
        final String extension = extension(to);
        final String from = "sip:" + extension + user.substring(user.indexOf('@'));
        BiConsumer<String, String> watcher = new BiConsumer<String, String>() {
            public void accept(String number, final String text) {
                post(0, new Runnable() {
                    public void run() {
                        PortSipEventListener l;
                        synchronized (PortSipSdk.this) {
                            l = watching.containsKey(id) ? listener : null;
                        }
                        if (l == null) {
                            return;
                        }
                        if (text == null) {
                            l.onPresenceOffline(extension, from);
                        } else {
                            l.onPresenceOnline(extension, from, text);
                        }
                    }
                });
            }
        };
        watching.put(id, watcher);
        pbx("watchPresence", extension, watcher);
        return id;
    }

    public synchronized int presenceTerminateSubscribe(long subscribeId) {
        BiConsumer<String, String> watcher = watching.remove(subscribeId);
        if (watcher == null) {
            return ERROR_INVALID_SESSION;
        }
        pbx("unwatchPresence", watcher);
        return 0;
    }

    public synchronized int presenceAcceptSubscribe(long subscribeId) {
        if (!watchers.containsKey(subscribeId)) {
            return ERROR_INVALID_SESSION;
        }
        if (watchers.get(subscribeId) == null) {
            watchers.put(subscribeId, "");
        }
        return 0;
    }

    public synchronized int presenceRejectSubscribe(long subscribeId) {
        if (!watchers.containsKey(subscribeId)) {
            return ERROR_INVALID_SESSION;
        }
        watchers.remove(subscribeId);
        return 0;
    }

    /**
     * subscribeId -1 publishes to the presence agent: the PBX stand-in's note of this extension, when it runs in
     * this JVM. Another id sends the status to the watcher of that accepted subscription.
     */
    public synchronized int setPresenceStatus(long subscribeId, String statusText) {
        if (subscribeId == -1) {
            if (!registered) {
                return ERROR_NOT_READY;
            }
            pbx("setPresenceNote", extension(user), statusText);
            return 0;
        }
        if (watchers.get(subscribeId) == null) {
            return ERROR_INVALID_SESSION;
        }
        watchers.put(subscribeId, statusText);
        return 0;
    }

    /** Unregistering ends the subscriptions this phone made. */
    private void endSubscriptions() {
        for (BiConsumer<String, String> watcher : watching.values()) {
            pbx("unwatchPresence", watcher);
        }
        watching.clear();
    }

    /** "sip:101@host", "101@host" or "101" -> "101". */
    private static String extension(String uri) {
        return uri.replaceFirst("^sips?:", "").split("@")[0];
    }

    /** Another party subscribes to this phone's presence; onPresenceRecvSubscribe follows. */
    synchronized long incomingSubscribe(final String from, final String fromDisplayName, final String subject) {
        if (!registered) {
            return ERROR_NOT_READY;
        }
        final long id = nextId++;
        watchers.put(id, null);
        post(0, new Runnable() {
            public void run() {
                PortSipEventListener l = listener;
                if (l != null) {
                    l.onPresenceRecvSubscribe(id, fromDisplayName, from, subject);
                }
            }
        });
        return id;
    }

    /** The other party ends its subscription; onPresenceSubscribeEnded follows. */
    synchronized int subscribeEnded(final long subscribeId) {
        if (!watchers.containsKey(subscribeId)) {
            return ERROR_INVALID_SESSION;
        }
        watchers.remove(subscribeId);
        post(0, new Runnable() {
            public void run() {
                PortSipEventListener l = listener;
                if (l != null) {
                    l.onPresenceSubscribeEnded(subscribeId);
                }
            }
        });
        return 0;
    }

    /** Returns the message id; onMessageSent or onMessageFailure follows with it. */
    public synchronized long sendOutOfDialogMessage(final String to, String mimeType, String subMimeType,
                                                    boolean isSMS, byte[] message, int messageLength) {
        if (!registered) {
            return ERROR_NOT_READY;
        }
        if (TextUtils.isEmpty(to) || message == null || messageLength < 0 || messageLength > message.length) {
            return ERROR_INVALID_ARGUMENT;
        }
        final long messageId = nextId++;
        final int status = serverStatus;
        post(0, new Runnable() {
            public void run() {
                PortSipEventListener l = listener;
                if (l == null) {
                    return;
                }
                if (status == 200) {
                    l.onMessageSent(messageId, to);
                } else {
                    l.onMessageFailure(messageId, to, reason(status), status);
                }
            }
        });
        return messageId;
    }

    // The remote side and the server, driven through PortSipStandIn.

    synchronized long incomingCall(final String caller, final String callerDisplayName, final boolean video) {
        if (!registered) {
            return ERROR_NOT_READY;
        }
        if (doNotDisturb || forwardTo != null && (!forwardBusyOnly || !sessions.isEmpty())) {
            return 0;
        }
        final long sessionId = addSession(true);
        final String callee = user;
        post(0, new Runnable() {
            public void run() {
                PortSipEventListener l = listener;
                if (l != null) {
                    l.onIncomingCall(sessionId, callerDisplayName, caller, callee, video);
                }
            }
        });
        return sessionId;
    }

    synchronized int remoteHangup(final long sessionId) {
        final Session session = sessions.remove(sessionId);
        if (session == null) {
            return ERROR_INVALID_SESSION;
        }
        post(0, new Runnable() {
            public void run() {
                PortSipEventListener l = listener;
                if (l == null) {
                    return;
                }
                if (!session.incoming && !session.connected) {
                    l.onCallFailure(sessionId, reason(486), 486);
                } else {
                    l.onCallClosed(sessionId);
                }
            }
        });
        return 0;
    }

    synchronized int remoteHold(final long sessionId, final boolean hold) {
        Session session = sessions.get(sessionId);
        if (session == null) {
            return ERROR_INVALID_SESSION;
        }
        if (!session.connected) {
            return ERROR_WRONG_STATE;
        }
        post(0, new Runnable() {
            public void run() {
                PortSipEventListener l = listener;
                if (l == null) {
                    return;
                }
                if (hold) {
                    l.onRemoteHold(sessionId);
                } else {
                    l.onRemoteUnhold(sessionId);
                }
            }
        });
        return 0;
    }

    synchronized int incomingMessage(final String from, final String fromDisplayName, final String mimeType,
                                     final String subMimeType, final byte[] data) {
        if (!registered) {
            return ERROR_NOT_READY;
        }
        if (data == null) {
            return ERROR_INVALID_ARGUMENT;
        }
        final String to = user;
        post(0, new Runnable() {
            public void run() {
                PortSipEventListener l = listener;
                if (l != null) {
                    l.onMessageReceived(fromDisplayName, from, to, mimeType, subMimeType, data, data.length);
                }
            }
        });
        return 0;
    }

    synchronized int waitingVoiceMessage(int newMessages, int oldMessages, int urgentNew, int urgentOld) {
        if (!registered) {
            return ERROR_NOT_READY;
        }
        final String account = user;
        final int[] counts = {urgentNew, urgentOld, newMessages, oldMessages};
        post(0, new Runnable() {
            public void run() {
                PortSipEventListener l = listener;
                if (l != null) {
                    l.onWaitingVoiceMessage(account, counts[0], counts[1], counts[2], counts[3]);
                }
            }
        });
        return 0;
    }

    synchronized void audioDevicesChanged(Set<AudioDevice> devices) {
        audioDevices.clear();
        audioDevices.addAll(devices);
        if (!audioDevices.contains(audioDevice)) {
            audioDevice = AudioDevice.EARPIECE;
        }
        postAudioDevices();
    }

    private long addSession(boolean incoming) {
        if (sessions.isEmpty()) {
            // audio starts with the first call
            postAudioDevices();
        }
        long id = nextId++;
        sessions.put(id, new Session(incoming));
        return id;
    }

    synchronized List<Integer> dtmf(long sessionId) {
        Session session = sessions.get(sessionId);
        return session == null ? null : session.dtmf;
    }

    synchronized String callee(long sessionId) {
        Session session = sessions.get(sessionId);
        return session == null ? null : session.callee;
    }

    private int sessionCode(long sessionId) {
        return sessions.containsKey(sessionId) ? 0 : ERROR_INVALID_SESSION;
    }

    private void postAudioDevices() {
        final AudioDevice device = audioDevice;
        final Set<AudioDevice> devices = EnumSet.copyOf(audioDevices);
        post(0, new Runnable() {
            public void run() {
                PortSipEventListener l = listener;
                if (l != null) {
                    l.onAudioDeviceChanged(device, devices);
                }
            }
        });
    }

    /**
     * Calls a public method of the PBX stand-in (pbxstub.PbxServer) running in this JVM, as the SIP side of that
     * server would; through reflection, since it may live in another class loader (Robolectric's sandboxes), so
     * arguments and results are java.* types. Returns null when no PBX stand-in runs.
     */
    static Object pbx(String method, Object... args) {
        Object server = System.getProperties().get("pbxstub.running");
        if (server == null) {
            return null;
        }
        for (java.lang.reflect.Method m : server.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                try {
                    return m.invoke(server, args);
                } catch (Exception e) {
                    throw new IllegalStateException("PBX stand-in: " + method, e);
                }
            }
        }
        throw new IllegalArgumentException("PBX stand-in has no " + method);
    }

    private static void post(long delayMillis, Runnable event) {
        new Handler(Looper.getMainLooper()).postDelayed(event, delayMillis);
    }

    private static String reason(int status) {
        switch (status) {
            case 200:
                return "OK";
            case 403:
                return "Forbidden";
            case 404:
                return "Not Found";
            case 408:
                return "Request Timeout";
            case 486:
                return "Busy Here";
            case 503:
                return "Service Unavailable";
            default:
                return "Error";
        }
    }
}
