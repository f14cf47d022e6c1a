/*
 * Wraps the PortSipSdk fetched from AccountStore when the single instance is built, covering call
 * control (make, answer, hold, forward, reject, DTMF, hang-up), presence, conferences, local and
 * remote video, recording, messaging and registration. A few instance flags (inConference,
 * audioConference, cameraOff, frontCamera) are read and written by the conference and video
 * methods, so they must be kept in step with the SDK state those methods change. registerServer
 * pushes every saved audio, signalling, video, transport and codec preference to the SDK before it
 * registers. subscribePresence picks between PresenceManager's socket and the SDK using the
 * version given to setVersion, and the audio-routing methods only drive RingerController tones.
 */
package com.ellazo.manager;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.hardware.Camera;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceView;

import com.portsip.PortSIPVideoRenderer;
import com.portsip.PortSipSdk;

import contacts.AccountStore;
import contacts.AppPreferences;
import ng.stn.app.enterprise.R;

import app.contacts.PriorityItem;
import app.contacts.RingerController;
import app.contacts.StringUtils;

import java.util.Observable;

public class CallManager2 extends Observable {
    /**
     * Returns the instance created when the class is initialized, so the SDK is looked up from
     * AccountStore once, at first use of the class.
     */
    public static CallManager2 getInstance() {
        return INSTANCE;
    }
    static CallManager2 INSTANCE = new CallManager2();

    private CallManager2() {
        sipSdk = AccountStore.getSipSdk();
    }

    /**
     * Both stay 0 until setVersion is called, which keeps subscribePresence on the SDK path by
     * default.
     */
    int versionMajor = 0;
    int versionMinor = 0;

    /**
     * When stopVideo is true, remote video is detached and sending is stopped before hang-up.
     */
    public synchronized int hangUpCall(long sessionId, boolean stopVideo) {
        // Detaching the remote window and stopping outgoing video comes before hangUp, so the SDK
        // is not left rendering into a renderer for a session that is ending.
        if (stopVideo) {
            sipSdk.setRemoteVideoWindow(sessionId, null);
            sipSdk.sendVideo(sessionId, false);
        }
        return sipSdk.hangUp(sessionId);
    }
    public int resumeCall(long sessionId) {
        // A session id of -1 means no session; the SDK is not called and 0 is returned.
        return sessionId != -1 ? sipSdk.unHold(sessionId) : 0;
    }
    public int forwardCall(long sessionId, String forwardTo) {
        // forwardTo must not be null. All spaces are removed, so " 10 01 " becomes "1001".
        String target = forwardTo.trim().replace(" ", "");
        return sessionId != -1 ? sipSdk.forwardCall(sessionId, target) : 0;
    }
    public int acceptPresenceSubscribe(long subscribeId) {
        return sipSdk.presenceAcceptSubscribe(subscribeId);
    }

    public int rejectPresenceSubscribe(long subscribeId) {
        return sipSdk.presenceRejectSubscribe(subscribeId);
    }
    /**
     * Always returns 0L. Worked cases: version 16.2 or 17.0 goes to PresenceManager, and 16.1 or
     * the default 0.0 goes to the SDK.
     */
    public long subscribePresence(String to, String note) {
        // newer servers (16.2 and above) deliver presence over the presence socket
        if(versionMajor > 16 || versionMajor == 16 && versionMinor >= 2) {
            PresenceManager.getInstance().subscribe(to, note);
            return 0L;
        }
        // A null or empty note becomes the subject "Available"; any other note is sent unchanged.
        String subject = "";
        if (TextUtils.isEmpty(note)) {
            subject = "Available";
        } else {
            subject = note;
        }
        sipSdk.presenceSubscribe(to, subject);
        return 0L;
    }

    public int terminatePresenceSubscribe(long subscribeId) {
        return sipSdk.presenceTerminateSubscribe(subscribeId);
    }
    protected void removeFromConference(long sessionId) {
        sipSdk.removeFromConference(sessionId);
    }
    /**
     * Cleared again by endConference. This setter and the speaker and conference setters below
     * return the value they store.
     */
    protected boolean cameraOff = false;
    public boolean setCameraOff(boolean cameraOff) {
        this.cameraOff = cameraOff;
        return cameraOff;
    }
    public boolean setSpeakerOn(boolean speakerOn) {
        this.speakerOn = speakerOn;
        return speakerOn;
    }
    public boolean setInConference(boolean inConference) {
        this.inConference = inConference;
        return inConference;
    }
    protected void setConferenceVideoWindow(PortSIPVideoRenderer portSIPVideoRenderer) {
        sipSdk.setConferenceVideoWindow(portSIPVideoRenderer);
    }
    private int activeSessionId = -1;
    protected boolean inConference = false;
    protected boolean callForwardActive = false;
    protected boolean speakerOn = false;
    public void setDoNotDisturb(boolean enabled) {
        sipSdk.setDoNotDisturb(enabled);
    }
    public int muteSession(long sessionId, boolean muted) {
        // Only the second of the four mute flags follows muted; the other three are passed as
        // false on every call.
        return this.sipSdk.muteSession(sessionId, false, muted, false, false);
    }
    PortSipSdk sipSdk;

    public void setVersion(int major, int minor) {
        this.versionMajor = major;
        this.versionMinor = minor;
    }
    public int setPresenceStatus(long subscribeId, String statusText) {
        return this.sipSdk.setPresenceStatus(subscribeId, statusText);
    }
    public synchronized void setRemoteVideoWindow(long sessionId, PortSIPVideoRenderer portSIPVideoRenderer) {
        this.sipSdk.setRemoteVideoWindow(sessionId, portSIPVideoRenderer);
    }
    public int sendVideo(long sessionId, boolean send) {
        return this.sipSdk.sendVideo(sessionId, send);
    }
    public int setUser(String userName, String displayName, String authName, String password, String userDomain, String sipServer, int sipServerPort, String stunServer, int stunServerPort) {
        // Any existing user is removed first, so calling this again replaces the account instead
        // of stacking a second one; the two trailing SDK arguments are fixed at null and 5060.
        this.sipSdk.removeUser();
        return this.sipSdk.setUser(userName, displayName, authName, password, userDomain, sipServer, sipServerPort, stunServer, stunServerPort, null, 5060);
    }
    /**
     * Width and height are read with the same index, so these two arrays must stay the same
     * length; for example, index 3 gives 1280x720. Stored values outside 0..4, or outside 0..3 for
     * bitrates, throw ArrayIndexOutOfBoundsException in registerServer.
     */
    static final int[] VIDEO_WIDTHS = {176, 352, 640, 1280, 1920};
    static final int[] VIDEO_HEIGHTS = {144, 288, 480, 720, 1080};
    static final int[] VIDEO_FPS = {10, 15, 20, 25, 30};
    static final int[] VIDEO_BITRATES = {256, 512, 1024, 2048};

    /**
     * Hands the audio, signalling and video preferences AdvancedSettingsFragment saved to the SDK
     * (list choices are indices of its arrays: dtmf_type, srtp_type, videoresolution_type,
     * videofps_type, videobits_type, orientation_type), then registers for the saved register time.
     * On a mobile network with calls over mobile data off it hands nothing and returns -1.
     */
    public int registerServer(Context context) {
        AppPreferences prefs = AppPreferences.getInstance();
        Resources res = context.getResources();
        // with calls over mobile data off, no registration on a mobile network
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // A null active network skips this check, so registration goes ahead when the connectivity
        // type cannot be read.
        if (network != null && network.getType() == ConnectivityManager.TYPE_MOBILE
                && !prefs.getBoolean(context, "ofjsidf", res.getBoolean(R.bool.prefrence_voipcall_default))) {
            return -1;
        }
        sipSdk.enableAEC(prefs.getBoolean(context, "nvweqiw", res.getBoolean(R.bool.prefrence_aec_default)));
        sipSdk.enableAGC(prefs.getBoolean(context, "sdgdsgs", res.getBoolean(R.bool.prefrence_agc_default)));
        sipSdk.enableCNG(prefs.getBoolean(context, "afssafdf", res.getBoolean(R.bool.prefrence_cng_default)));
        sipSdk.enableANS(prefs.getBoolean(context, "43vv43ew", res.getBoolean(R.bool.prefrence_nr_default)));
        sipSdk.enableVAD(prefs.getBoolean(context, "fewfaf", res.getBoolean(R.bool.prefrence_vad_default)));
        sipSdk.setRtpPort(prefs.getInt(context, "foidsafoja", res.getInteger(R.integer.prefrence_rtpport_default)));
        // Both gains fall back to 100 when nothing is stored.
        sipSdk.setMicrophoneGain(prefs.getInt(context, "4reifdjk8", 100));
        sipSdk.setSpeakerGain(prefs.getInt(context, "4389dfkn", 100));
        sipSdk.setDtmfMode(prefs.getInt(context, "h5h4h", res.getInteger(R.integer.prefrence_dtmf_type_default)));
        sipSdk.enableReliableProvisional(prefs.getBoolean(context, "treytry", res.getBoolean(R.bool.prefrence_prack_default)));
        sipSdk.enableEarlyMedia(prefs.getBoolean(context, "dsfhfa", res.getBoolean(R.bool.prefrence_earlymedia_default)));
        sipSdk.enableSessionTimer(prefs.getBoolean(context, "fdhfdgh", res.getBoolean(R.bool.prefrence_pst_default)));
        sipSdk.enableIntercom(prefs.getBoolean(context, "9rrivl", res.getBoolean(R.bool.prefrence_intercom_default)));
        sipSdk.enableIms(prefs.getBoolean(context, "hfdghfd", res.getBoolean(R.bool.prefrence_ims_default)));
        sipSdk.setSrtpPolicy(prefs.getInt(context, "tyuru", res.getInteger(R.integer.prefrence_srtp_default)));
        // A stored value of 2, for example, gives 640x480.
        int resolution = prefs.getInt(context, "eurowquroqw", res.getInteger(R.integer.prefrence_video_resolution_default));
        sipSdk.setVideoResolution(VIDEO_WIDTHS[resolution], VIDEO_HEIGHTS[resolution]);
        // The stored value is an index, not a rate: 1 gives 15 fps, and 2 gives a bitrate of 1024
        // in the next line.
        sipSdk.setVideoFrameRate(VIDEO_FPS[prefs.getInt(context, "fsdafdsaf", res.getInteger(R.integer.prefrence_video_fps_default))]);
        sipSdk.setVideoBitrate(VIDEO_BITRATES[prefs.getInt(context, "fdsfaf", res.getInteger(R.integer.prefrence_video_bitrate_default))]);
        sipSdk.setVideoOrientation(prefs.getInt(context, "39d34fs89", res.getInteger(R.integer.prefrence_video_orientation_default)));
        sipSdk.setVideoNackStatus(prefs.getBoolean(context, "kuikfy", res.getBoolean(R.bool.prefrence_video_nack_default)));
        sipSdk.enableHardwareEncoder(prefs.getBoolean(context, "lntorng", res.getBoolean(R.bool.prefrence_video_hardencode)));
        sipSdk.enableHardwareDecoder(prefs.getBoolean(context, "unvnvvj", res.getBoolean(R.bool.prefrence_video_harddecode)));
        // the account's transport and PortActivityAdvance's TLS check and presence refresh times
        sipSdk.setTransport(AccountManager.getDefaultAccount(context).getTransport());
        sipSdk.enableTlsCertificateCheck(prefs.getBoolean(context, "qewgf", res.getBoolean(R.bool.tls_cert)));
        sipSdk.setDefaultSubscriptionTime(prefs.getInt(context, "wqet", res.getInteger(R.integer.presence_sub_time)));
        sipSdk.setDefaultPublicationTime(prefs.getInt(context, "yerye", res.getInteger(R.integer.presence_pub_time)));
        // codecs the preferences screen left on, in its order
        sipSdk.clearAudioCodec();
        for (PriorityItem codec : prefs.getCodecs(context, "audio_codecs", R.array.prefrence_audio_codecs)) {
            if (codec.isActive()) {
                sipSdk.addAudioCodec(codec.getType());
            }
        }
        sipSdk.clearVideoCodec();
        for (PriorityItem codec : prefs.getCodecs(context, "video_codecs", R.array.prefrence_video_codecs)) {
            if (codec.isActive()) {
                sipSdk.addVideoCodec(codec.getType());
            }
        }
        // Uses the stored register time, or 300 when unset, with a fixed second argument of 3; the
        // SDK's result is returned unchanged.
        return sipSdk.registerServer(prefs.getInt(context, "32u243fk", 300), 3);
    }
    /**
     * A null or empty path returns -60003 without calling the SDK, the same value answerCall and
     * joinConference return for rejected input. The video flag changes only the sixth SDK
     * argument, from 3 to 4.
     */
    public int startRecord(long sessionId, String recordFilePath, String recordFileName, boolean video) {
        if (recordFilePath == null || recordFilePath.length() <= 0) {
            return -60003;
        }
        return this.sipSdk.startRecord(sessionId, recordFilePath, recordFileName, false, 1, video ? 4 : 3, 3, 3);
    }
    /**
     * The call count decides the tone: with one call ringing starts, and a second call (count 2)
     * plays the busy tone instead.
     */
    public void updateAudioRouting() {
        if (CallManager.getInstance().getCallCount() > 1) {
            RingerController.getInstance().playBusyTone();
        } else {
            RingerController.getInstance().startRinging();
        }
    }
    public void stopAudioRouting() {
        RingerController.getInstance().playNotificationTone();
    }
    public void stopRecord(long sessionId) {
        this.sipSdk.stopRecord(sessionId);
    }
    /**
     * Stops both tones, so it undoes whichever one updateAudioRouting started.
     */
    public void resetAudioRouting() {
        RingerController.getInstance().stopRinging();
        RingerController.getInstance().stopBusyTone();
    }

    public void setAudioSpeakerRouting() {
        RingerController.getInstance().stopNotificationTone();
    }
    /**
     * showLocalVideo calls this before it switches cameras, so the old preview is closed first.
     */
    public void closeLocalVideo() {
        this.sipSdk.displayLocalVideo(false, false, null);
    }
    public void closeRemoteScreen(long sessionId) {
        Log.d("screen-flash", "<<-----closeLocalVideo");
        this.sipSdk.setRemoteScreenWindow(sessionId, null);
    }
    boolean audioConference = false;
    /**
     * Does nothing if a conference already exists. When createAudioConference returns 0, both
     * flags are set; otherwise both are cleared.
     */
    public void startAudioConference() {
        if (this.inConference) {
            return;
        }
        if (this.sipSdk.createAudioConference() == 0) {
            this.inConference = true;
            this.audioConference = true;
            setInConference(true);
            return;
        }
        this.inConference = false;
        this.audioConference = false;
    }
    /**
     * On success the replacement renderer becomes the conference window, and the local preview
     * starts on the current frontCamera choice only when localRenderer is given. On failure only
     * inConference is cleared.
     */
    public void startVideoConference(Context context, PortSIPVideoRenderer replaceVideoRender, PortSIPVideoRenderer localRenderer, int width, int height) {
        if (this.inConference) {
            return;
        }
        if (this.sipSdk.createVideoConference(replaceVideoRender, width, height, 0) == 0) {
            this.sipSdk.setConferenceVideoWindow(replaceVideoRender);
            if (localRenderer != null) {
                showLocalVideo(context, this.frontCamera, localRenderer);
            }
            setInConference(true);
            this.inConference = true;
            this.audioConference = false;
            return;
        }
        this.inConference = false;
    }
    /**
     * The conference window is detached before the conference is destroyed; cameraOff is reset
     * even when no conference was active.
     */
    public void endConference() {
        if (this.inConference) {
            this.sipSdk.setConferenceVideoWindow(null);
            this.sipSdk.destroyConference();
            this.inConference = false;
        }
        setCameraOff(false);
    }
    public void startLocalVideo(Context context, PortSIPVideoRenderer portSIPVideoRenderer) {

        showLocalVideo(context, this.frontCamera, portSIPVideoRenderer);
    }
    /**
     * Starts as true and is rewritten by every showLocalVideo call, so startLocalVideo and
     * startVideoConference reuse the last camera chosen.
     */
    boolean frontCamera = true;

    /**
     * Stores the requested camera, closes the current preview, selects device id 1 for front or 0
     * for back, and reopens the preview. For example, bFront true on a one-camera device stores
     * false, selects device 0 and passes false to displayLocalVideo.
     */
    public void showLocalVideo(Context context, boolean bFront, PortSIPVideoRenderer portSIPVideoRenderer) {
        boolean useFrontCamera = true;

        this.frontCamera = bFront;
        // a single camera is always used as the back camera
        if (Camera.getNumberOfCameras() == 1) {
            this.frontCamera = false;
        }
        closeLocalVideo();
        if (this.frontCamera) {

            this.sipSdk.setVideoDeviceId(1);
        } else {
            useFrontCamera = false;
            this.sipSdk.setVideoDeviceId(0);
        }
        this.sipSdk.displayLocalVideo(true, useFrontCamera, portSIPVideoRenderer);
    }
    public void setRemoteScreenWindow(long sessionId, PortSIPVideoRenderer portSIPVideoRenderer) {
        this.sipSdk.setRemoteScreenWindow(sessionId, portSIPVideoRenderer);
    }
    public int disableCallForward() {
        return this.sipSdk.disableCallForward();
    }
    public int enableCallForward(boolean forBusyOnly, String forwardTo) {
        return this.sipSdk.enableCallForward(forBusyOnly, forwardTo);
    }
    public void unusedVideoHook(long sessionId, boolean isVideo, SurfaceView surfaceView) {
    }
    public boolean isAudioConference() {
        return this.audioConference;
    }
    public boolean isInConference() {
        return this.inConference;
    }
    public boolean isCameraOff() {
        return this.cameraOff;
    }
    public boolean isFrontCamera() {
        return this.frontCamera;
    }
    boolean dndEnabled = false;
    /**
     * Returns -60003 for session -1 without calling the SDK; videoCall decides whether the SDK
     * answers with video.
     */
    public int answerCall(long sessionId, SurfaceView surfaceView, boolean videoCall) {
        if (sessionId == -1) {
            return -60003;
        }
        return this.sipSdk.answerCall(sessionId, videoCall);
    }
    public int holdCall(long sessionId) {
        return this.sipSdk.hold(sessionId);
    }

    /**
     * Unlike hangUpCall, this hangs up without detaching remote video or stopping outgoing video.
     */
    public void hangUpSession(long sessionId, boolean video) {
        this.sipSdk.hangUp(sessionId);
    }

    /**
     * Joining needs a conference created through this class; otherwise -60003 is returned and the
     * SDK is not called.
     */
    public int joinConference(long sessionId) {
        if (isInConference()) {
            return this.sipSdk.joinToConference(sessionId);
        }
        return -60003;
    }
    /**
     * Only -1 is treated as invalid; i does not affect the result.
     */
    public boolean isValidSession(long j, int i) {
        return j != -1;
    }
    public long makeCall(String callee, int callType) {
        if (StringUtils.isBlank(callee)) {
            return -1L;
        }
        // Blank targets return -1, the same no-session value checked elsewhere. Video is used only
        // for CALL_TYPE_VIDEO and CALL_TYPE_AUDIO_VIDEO.
        return this.sipSdk.call(callee, true, callType == CallSession.CALL_TYPE_VIDEO || callType == CallSession.CALL_TYPE_AUDIO_VIDEO);
    }
    public synchronized int rejectCall(long sessionId) {
        // Rejects with SIP status 486 (Busy Here); this method and hangUpCall share the instance
        // lock.
        return this.sipSdk.rejectCall(sessionId, 486);
    }
    public int refer(long sessionId, String referTo) {
        return this.sipSdk.refer(sessionId, referTo);
    }
    /**
     * Maps '0'..'9' to codes 0..9, '*' to 10 and '#' to 11, so '7' sends 7 and '#' sends 11.
     * Session -1 and any other character return false without sending. The fourth SDK argument is
     * fixed at 160, and true is returned only when the SDK returns 0.
     */
    public boolean sendDtmf(long sessionId, int dtmfMethod, char dtmf, boolean playTone) {
        int code;
        if (sessionId == -1) {
            return false;
        }
        if ('0' <= dtmf && dtmf <= '9') {
            code = dtmf - '0';
        } else if (dtmf == '*') {
            code = 10;
        } else if (dtmf != '#') {
            return false;
        } else {
            code = 11;
        }
        return this.sipSdk.sendDtmf(sessionId, dtmfMethod, code, 160, playTone) == 0;
    }
    public String sendMessage(String to, String mimeType, boolean isSms, byte[] content) {
        if (mimeType == null) {
            mimeType = "text/plain";
        }
        // A null type defaults to "text/plain". The type must contain '/', and content must not be
        // null. The SDK result is returned as a decimal string.
        String[] split = mimeType.split("/");
        return "" + this.sipSdk.sendOutOfDialogMessage(to, split[0], split[1], isSms, content, content.length);
    }
    public String sendPlainMessage(String to, String text, boolean isSms, int unused) {
        // The text is encoded twice with the platform default charset, once for the bytes and once
        // for their length.
        return "" + this.sipSdk.sendOutOfDialogMessage(to, "text", "plain", isSms, text.getBytes(), text.getBytes().length);
    }
}
