package com.ellazo.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ellazo.manager.ScreenRecordService;

import ng.stn.app.enterprise.R;

/**
 * Screen recording: asks for the capture consent, then binds ScreenRecordService and records the
 * screen to an mp4 while this screen waits in the background. Action "stop" (the service's
 * notification) ends the recording.
 */
public class ActivityScreenRecord extends AppCompatActivity
        implements ServiceConnection, ScreenRecordService.FrameListener {
    static final int REQUEST_CONSENT = 1032;
    /** ScreenRecordService output 3: mp4 through MediaRecorder. */
    static final int FORMAT_MP4 = 3;

    MediaProjectionManager projectionManager;
    ScreenRecordService service;
    int consentCode;
    Intent consentData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    void handleIntent(Intent intent) {
        if ("stop".equals(intent.getAction())) {
            stopRecording();
        } else if (service == null) {
            startActivityForResult(projectionManager.createScreenCaptureIntent(), REQUEST_CONSENT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CONSENT) {
            return;
        }
        if (resultCode != RESULT_OK) {
            finish();
            return;
        }
        // The service goes to the foreground (type mediaProjection) as it is created, which the
        // projection needs; so the projection is taken once the service is connected.
        consentCode = resultCode;
        consentData = data;
        bindService(new Intent(this, ScreenRecordService.class), this, BIND_AUTO_CREATE);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = ((ScreenRecordService.LocalBinder) binder).getService();
        try {
            MediaProjection projection = projectionManager.getMediaProjection(consentCode, consentData);
            if (projection != null) {
                projection.registerCallback(new MediaProjection.Callback() {
                    @Override
                    public void onStop() {
                        stopRecording();
                    }
                }, new Handler());
            }
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Encoders take even sizes only.
            service.startRecording(this, projection, metrics.widthPixels & ~1, metrics.heightPixels & ~1, FORMAT_MP4);
            moveTaskToBack(true);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.string_unknow_error, Toast.LENGTH_SHORT).show();
            stopRecording();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }

    /** Ends the recording, lets the service go and closes this screen. */
    void stopRecording() {
        if (service != null) {
            ScreenRecordService recorder = service;
            service = null;
            recorder.stopRecording();
            unbindService(this);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        if (service != null) {
            service.stopRecording();
            unbindService(this);
            service = null;
        }
        super.onDestroy();
    }
}
