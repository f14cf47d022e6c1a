/*
 * Connects the app's SIP calls to Android's Telecom framework through one shared instance. Static
 * helpers build a phone account handle that points at PortConnectionService, register that account
 * as self-managed, and hand incoming or outgoing calls to TelecomManager. Each of these helpers is
 * gated by the "ruoewr" preference and a platform permission check. The instance keeps a list of
 * PortConnection objects keyed by callId, guarded by synchronizing on the instance. Callers add
 * connections with addConnection and then activate, hold, unhold or disconnect them by callId,
 * while syncCallState maps a CallSession state onto those operations.
 */
package com.ellazo.manager;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telecom.VideoProfile;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.ellazo.PortApplication;

import java.util.ArrayList;
import java.util.List;

import contacts.AppPreferences;
import ng.stn.app.enterprise.R;

public class ConnectionManager {

    /**
     * Created eagerly when the class loads, so getInstance never returns null and every caller
     * shares the same connection list.
     */
    private static ConnectionManager instance = new ConnectionManager();

    /**
     * May hold the same connection more than once, because addConnection does not check for
     * duplicates; reads and writes go through synchronized(this).
     */
    private List<PortConnection> connections = new ArrayList();

    /**
     * The outer bundle carries the account handle and optional video state; callId and displayName
     * go into a nested bundle under EXTRA_OUTGOING_CALL_EXTRAS so they travel with the outgoing
     * call request.
     */
    private static Bundle buildOutgoingExtras(Context context, boolean isVideo, long callId, String displayName) {
        Bundle bundle = new Bundle();
        PhoneAccountHandle phoneAccountHandle = getPhoneAccountHandle(context);
        Bundle extras = new Bundle();
        extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, phoneAccountHandle);
        if (isVideo) {
            extras.putInt(TelecomManager.EXTRA_START_CALL_WITH_VIDEO_STATE, VideoProfile.STATE_BIDIRECTIONAL);
        }
        bundle.putLong(PortConnection.callIdKey, callId);
        bundle.putString(PortConnection.displayNameKey, displayName);

        // Set on the nested bundle, so it reaches the connection request alongside callId rather
        // than as a top-level placeCall option.
        bundle.putBoolean("android.telecom.extra.ADD_SELF_MANAGED_CALLS_TO_INCALLSERVICE", true);
        extras.putParcelable(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, bundle);
        return extras;
    }

    public static ConnectionManager getInstance() {
        return instance;
    }

    /**
     * Package name, service class and the fixed id string are the same on every call, so
     * registration and the call helpers all build equal handles for one account. The account lists
     * are only logged, and only on API 26+ with READ_PHONE_STATE granted; they do not affect the
     * returned handle.
     */
    public static PhoneAccountHandle getPhoneAccountHandle(Context context) {
        // Takes the package from the application context; the passed context is used only to reach
        // TelecomManager.
        String componentPackageName = PortApplication.getAppContext().getPackageName();
        String componentClassName = PortConnectionService.class.getName();

        ComponentName componentName = new ComponentName(componentPackageName, componentClassName);
        PhoneAccountHandle phoneAccountHandle = new PhoneAccountHandle(componentName, "PortSIP UC");

        // Log the self-managed and call-capable phone accounts
        TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                List<PhoneAccountHandle> selfManagedAccounts = telecomManager.getSelfManagedPhoneAccounts();
                List<PhoneAccountHandle> callCapableAccounts = telecomManager.getCallCapablePhoneAccounts();
                Log.d("", selfManagedAccounts.toString());
                Log.d("", callCapableAccounts.toString());
            }
        }
        return phoneAccountHandle;
    }

    /**
     * Returns true only when the call was handed to Telecom, and false when the preference is off,
     * the permission check fails, or that check throws.
     */
    public static boolean addIncomingCall(Context context, String callerNumber, String displayName, long callId) {
        boolean isValidCall = false;
        boolean hasPermission = false;
        // Defaults to the R.bool.prefrence_native_dialer resource when the preference is unset;
        // when false, no call goes through Telecom whatever the permission state.
        boolean native_dialer = AppPreferences.getInstance().getBoolean(context, "ruoewr", context.getResources().getBoolean(R.bool.prefrence_native_dialer));
        TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        PhoneAccountHandle phoneAccountHandle = getPhoneAccountHandle(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // Any exception from the permission query counts as not permitted rather than
                // propagating.
                hasPermission = telecomManager.isIncomingCallPermitted(phoneAccountHandle) && native_dialer;
            } catch (Exception e) {
                hasPermission = false;
            }
        } else {
            // Below API 26 the check falls back to the CALL_PHONE runtime permission.
            hasPermission = ContextCompat.checkSelfPermission(context,
                    Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED && native_dialer;
        }

        if (hasPermission) {
            Bundle extras = new Bundle();
            // For example, "1001@host" becomes "sip:1001@host", so the parsed Uri carries the sip
            // scheme that the registered account supports.
            if (!callerNumber.startsWith("sip:")) {
                callerNumber = "sip:" + callerNumber;
            }
            Uri callUri = Uri.parse(callerNumber);
            extras.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, callUri);
            extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, phoneAccountHandle);
            extras.putBoolean("android.telecom.extra.ADD_SELF_MANAGED_CALLS_TO_INCALLSERVICE", true);
            // Put directly in the top-level extras, unlike the outgoing path, which nests them.
            extras.putLong(PortConnection.callIdKey, callId);
            extras.putString(PortConnection.displayNameKey, displayName);
            telecomManager.addNewIncomingCall(phoneAccountHandle, extras);
            // True means only that the request was submitted; Telecom creates the connection
            // afterwards.
            isValidCall = true;
            Log.d("PortConectionProxy", "inComingCall");
        }
        return isValidCall;
    }

    /**
     * Applies the same gating as addIncomingCall, using isOutgoingCallPermitted; a bare address
     * gets a "sip:" prefix just as on the incoming path.
     */
    public static boolean placeOutgoingCall(Context context, String callUri, String displayName, long callId) {
        TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        boolean isValidCall = false;

        boolean native_dialer = AppPreferences.getInstance().getBoolean(context, "ruoewr",
                context.getResources().getBoolean(R.bool.prefrence_native_dialer));
        PhoneAccountHandle phoneAccountHandle = getPhoneAccountHandle(context);
        boolean hasPermission = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                hasPermission = telecomManager.isOutgoingCallPermitted(phoneAccountHandle) && native_dialer;
            } catch (Exception e) {
                hasPermission = false;
            }
        } else {
            hasPermission = ContextCompat.checkSelfPermission(context,
                    Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED && native_dialer;
        }

        if (hasPermission) {
            Bundle extras = buildOutgoingExtras(context, false, callId, displayName);
            if (!callUri.startsWith("sip:")) {
                callUri = "sip:" + callUri;
            }
            Log.d("PortConectionProxy", "outGoingCall");
            telecomManager.placeCall(Uri.parse(callUri), extras);
            isValidCall = true;
        }

        return isValidCall;
    }

    /**
     * Does nothing when the preference is off, so the account is only registered while that
     * preference is on. The account is labelled with the app name and accepts sip and tel
     * addresses.
     */
    public static void registerPhoneAccount(Context context) {

        boolean native_dialer = AppPreferences.getInstance().getBoolean(context, "ruoewr", context.getResources().getBoolean(R.bool.prefrence_native_dialer));
        if (!native_dialer) return;
        TelecomManager telecomManager =
                (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);

        PhoneAccountHandle handle = getPhoneAccountHandle(context);

        // 3080 = self-managed | supports video calling | video calling
        PhoneAccount account = PhoneAccount.builder(handle, context.getString(R.string.app_name))
                .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED | PhoneAccount.CAPABILITY_SUPPORTS_VIDEO_CALLING | PhoneAccount.CAPABILITY_VIDEO_CALLING)
                .addSupportedUriScheme("sip")
                .addSupportedUriScheme("tel")
                .build();

        telecomManager.registerPhoneAccount(account);
    }


    public void addConnection(PortConnection connection) {
        synchronized (this) {
            connections.add(connection);
        }
    }


    /**
     * Does nothing if callId is unknown or the call is already active or holding, so a held call
     * is resumed only through unholdCall.
     */
    public void setCallActive(long callId) {

        Connection conn = findConnection(callId);
        if (conn == null) {
            return;
        }
        if (conn.getState() == Connection.STATE_ACTIVE ||
                conn.getState() == Connection.STATE_HOLDING)
            return;
        conn.setActive();
    }

    public void disconnectAll() {
        synchronized (this) {
            // Iterates over a copy, so the list is not walked while callbacks from setDisconnected
            // or destroy on this thread re-enter the lock and change it.
            for (Connection conn : connections.toArray(new PortConnection[0])) {

                if (conn == null)
                    continue;

                if (conn.getState() == Connection.STATE_DISCONNECTED)
                    continue;


                conn.setDisconnected(new DisconnectCause(DisconnectCause.CANCELED));
                conn.destroy();
            }
            // Empties the list, including connections skipped above because they were already
            // disconnected.
            connections.clear();
        }
    }

    /**
     * Scans the whole list; if several entries share a callId the last one wins, and null is
     * returned when none match.
     */
    public PortConnection findConnection(long callId) {
        synchronized (this) {
            PortConnection target = null;
            for (PortConnection conn : connections.toArray(new PortConnection[0])) {
                if (conn == null)
                    continue;

                if (conn.callId == callId)
                    target = conn;

            }
            return target;
        }
    }

    /**
     * The connection is found under the lock, disconnected and destroyed outside it, then removed
     * under the lock again; an unknown callId does nothing.
     */
    public void disconnectCall(long callId, int disconnectCause) {

        PortConnection conn = findConnection(callId);
        if (conn == null) {
            return;
        }

        if (conn.callId != callId) return;

        conn.setDisconnected(new DisconnectCause(disconnectCause));
        conn.destroy();
        synchronized (this) {
            connections.remove(conn);
        }
    }

    public void holdCall(long callId) {
        PortConnection conn = findConnection(callId);
        if (conn == null) {
            return;
        }

        if (conn.callId != callId) return;

        // Only an active call is put on hold; ringing, dialing or already-held calls are left
        // unchanged.
        if (conn.getState() != Connection.STATE_ACTIVE) {
            return;
        }

        conn.setOnHold();
    }

    /**
     * Package-private, so code outside this package cannot resume a held call through this method.
     */
    void unholdCall(long callId) {
        PortConnection conn = findConnection(callId);
        if (conn == null) {
            return;
        }

        if (conn.callId != callId) return;

        if (conn.getState() != Connection.STATE_HOLDING) {
            return;
        }

        conn.setActive();
    }

    /**
     * A null session is treated as a remote hang-up. TERMINATING and TERMINATED both disconnect
     * with REMOTE, INCALL activates the connection, and any other state leaves it untouched.
     */
    public void syncCallState(CallSession callSession, long callId) {
        Log.d("PortConectionProxy", "synCallState");
        if (callSession != null) {
            switch (callSession.getState()) {
                case TERMINATED:
                case TERMINATING:
                    Log.d("PortConectionProxy", "synCallState TERMINAT");
                    disconnectCall(callId, DisconnectCause.REMOTE);
                    break;
                case INCALL:
                    setCallActive(callId);
                    Log.d("PortConectionProxy", "synCallState INCALL");
                    break;
                default:
                    break;
            }
        } else {
            Log.d("PortConectionProxy", "synCallState hangUpCall");
            disconnectCall(callId, DisconnectCause.REMOTE);
        }
    }

}
