package com.ellazo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ellazo.PortApplication;
import com.ellazo.manager.CallManager;
import com.ellazo.manager.CallManager2;
import com.ellazo.manager.CallSession;
import com.ellazo.manager.ChatSession;

import contacts.AppPreferences;
import contacts.NotificationHelper;
import exceptions.CallException;

import ng.stn.app.enterprise.R;

/**
 * Base of the app's screens: settings, the SIP engine facade (sipManager, also callController),
 * the live calls (callManager), the toolbar, and placing a call.
 */
public class EllaZoBaseActivity extends AppCompatActivity {
    public AppPreferences prefs = AppPreferences.getInstance();
    public CallManager2 sipManager = CallManager2.getInstance();
    public CallManager2 callController = sipManager;
    public CallManager callManager = CallManager.getInstance();
    public PortApplication application;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (PortApplication) getApplication();
    }

    /** Toolbar R.id.toolBar as the action bar, with the title and an Up arrow. */
    public void setupToolbar(String title) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /** Calls the session's remote party, then shows the in-call screen. Null when it fails. */
    public CallSession startCall(int callType, ChatSession session) {
        return session == null ? null : makeCall(session.getRemoteUri(), callType, session);
    }

    public CallSession makeCall(int callType, ChatSession session) {
        return startCall(callType, session);
    }

    public CallSession makeCall(String number, int callType, ChatSession session) {
        try {
            CallSession call = callManager.createCall(this, sipManager, session.getAccountId(), session, number, callType);
            if (call != null && call.isActive()) {
                startActivity(new Intent(this, PortIncallActivity.class));
                return call;
            }
        } catch (CallException e) {
            e.printStackTrace();
        }
        Toast.makeText(this, R.string.call_failed_tips, Toast.LENGTH_SHORT).show();
        return null;
    }

    /**
     * The way back to the call while its screen is left: the in-call notification, shown while a
     * call is up (enabled) and taken away when the call screen shows (disabled).
     */
    public void setOverlayEnabled(boolean enabled) {
        CallSession call = callManager.getForegroundCall();
        if (enabled && call != null) {
            Intent intent = new Intent(this, PortIncallActivity.class);
            NotificationHelper.getInstance(this).showIncallNotification(this, call.isVideo(), R.drawable.online,
                    getString(R.string.app_name), call.getRemoteUri(), intent);
        } else if (!enabled && callManager.getIncomingCall() == null) {
            NotificationHelper.getInstance(this).cancelCall(this);
        }
    }
}
