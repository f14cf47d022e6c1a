/*
 * Camera capture screen that takes a photo or records a video and returns the file path to its
 * caller. The record button reports a photo through onTakePhoto or a video start through
 * onStartVideoRecord; each picks a new UUID-named file and shares it through savePath. After
 * capture the camera view is swapped for playView, whose new surface triggers looped MediaPlayer
 * playback of that file. Back deletes the file and returns to the preview; confirm returns the
 * path as the result. Taps focus the rear camera, and an orientation listener snaps device angles
 * to right angles for the camera view.
 */
package com.ellazo.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ellazo.PortApplication;
import com.ellazo.view.VideoPress;
import com.ellazo.view.widget.CameraView;
import com.ellazo.view.widget.FocusImageView;

import app.contacts.FileUtils;
import app.contacts.ScreenSize;

import helper.ActivityHelper;
import playback.PlaybackCallbacks;
import recording.RecordingCallbacks;
import render.CameraRenderer;
import state.RecordState;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import ng.stn.app.enterprise.R;

public class RecordedActivity extends AppCompatActivity implements View.OnClickListener,
        View.OnTouchListener, ActivityHelper.ActivityHelperListener,
        RecordingCallbacks.RecordingListener,
        VideoPress.OnRecordListener, CameraRenderer.CaptureListener,
        SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, PlaybackCallbacks.PlaybackListener {
    private VideoPress recordButton;
    private ImageView backButton;
    private ImageView confirmButton;
    private ImageView switchButton;
    private CameraView cameraView;
    /**
     * Full path of the current capture, set fresh for each photo or video; takePicture, playback,
     * back and confirm all read it, and it stays null or empty when there is no storage directory.
     */
    String savePath;
    private FocusImageView focusImageView;
    private ActivityHelper activityHelper;
    private MediaPlayer mediaPlayer;
    /**
     * Playback starts from this position; it is reset to 0 whenever the play surface is destroyed.
     */
    private int seekPosition = 0;
    private SurfaceView playView;
    private boolean stopped = false;
    OrientationEventListener orientationListener;

    private boolean recordingInProgress = false;
    private boolean resumeRecording = false;

    private void initViews() {
        cameraView = (CameraView) findViewById(R.id.camera_view);
        recordButton = (VideoPress) findViewById(R.id.btn_camera_record);
        focusImageView = (FocusImageView) findViewById(R.id.focusImageView);
        backButton = (ImageView) findViewById(R.id.btn_camera_back);
        confirmButton = (ImageView) findViewById(R.id.btn_camera_confirm);
        switchButton = (ImageView) findViewById(R.id.btn_camera_switch);
        playView = (SurfaceView) findViewById(R.id.playView);
        SurfaceHolder surfaceHolder = playView.getHolder(); // 初始化SurfaceHolder
        surfaceHolder.addCallback(this); // 绑定SurfaceView，取得SurfaceHolder对象
        // Confirm and back stay hidden until a capture exists.
        confirmButton.setVisibility(View.INVISIBLE);
        backButton.setVisibility(View.INVISIBLE);
        backButton.setOnClickListener(this);
        cameraView.setOnTouchListener(this);
        switchButton.setOnClickListener(this);
        recordButton.setOnRecordListener(this);
        confirmButton.setOnClickListener(this);
    }

    @Override
    protected void onPause() {

        // The helper and the orientation listener stop before super.onPause; onResume restarts
        // both in the opposite order.
        activityHelper.stop();
        orientationListener.disable();

        super.onPause();
        if (recordingInProgress && !stopped) {
            cameraView.setHorizontalFlip(true);
            resumeRecording = true;
        }
        cameraView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        cameraView.onResume();
        if (recordingInProgress && resumeRecording) {
            cameraView.setVerticalFlip(true);
            resumeRecording = false;
        }
        activityHelper.start();
        // Devices that cannot detect orientation keep the listener disabled.
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        } else {
            orientationListener.disable();
        }
    }

    /**
     * Shared by tap-to-focus and onRecordFocus; it shows success or failure on the focus
     * indicator.
     */
    Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            if (success) {
                focusImageView.showSucceeded();
            } else {
                focusImageView.showFailed();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recorde);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setLooping(true);
        activityHelper = ActivityHelper.create(this);
        activityHelper.setListener(this);
        orientationListener = new OrientationEventListener(this,
                SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                PortApplication.getEngine().log("onOrientationChanged",
                        "orientation = " + orientation);
                // Snap to the nearest right angle; angles between the snap ranges are ignored
                if (orientation != ORIENTATION_UNKNOWN) {
                    // Examples: 355 becomes 0, 95 becomes 90, and 45 returns without an update;
                    // ORIENTATION_UNKNOWN (-1) skips the snapping and is passed on as is.
                    if (orientation > 350 || orientation < 10) {
                        orientation = 0;
                    } else if (orientation > 80 && orientation < 100) {
                        orientation = 90;
                    } else if (orientation > 170 && orientation < 190) {
                        orientation = 180;
                    } else if (orientation > 260 && orientation < 280) {
                        orientation = 270;
                    } else {
                        return;
                    }
                }
                cameraView.setOriatation(orientation);
            }
        };
        initViews();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the capture listener set in onRecordStarted, so the camera view holds no link
        // back to this activity.
        cameraView.setCaptureListener(null);
        mediaPlayer.release();
        activityHelper = null;
    }

    public void takePicture() {
        cameraView.takePicture(new Camera.PictureCallback() {

            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                try {
                    // Stopping the preview freezes the captured frame; back restarts it with
                    // resumePreview.
                    camera.stopPreview();
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0,
                            data.length);
                    // The camera view corrects the decoded bitmap before it is saved.
                    bitmap = cameraView.correctBitmap(bitmap);
                    // With no save path nothing is written, yet confirm still appears.
                    if (!TextUtils.isEmpty(savePath)) {
                        FileOutputStream fos = new FileOutputStream(savePath);
                        // JPEG at quality 85 on a 0 to 100 scale.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
                        fos.close();
                    }
                    confirmButton.setVisibility(View.VISIBLE);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                finally {
                    // Back always appears, even when decoding or writing failed, so the user can
                    // return to the preview.
                    backButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onTakePhoto() {
        // With no storage directory, nothing happens and no photo is taken; otherwise the path
        // becomes the directory, a slash, a random UUID and .jpg.
        savePath = FileUtils.getStorageDirOrNull(this);
        if (!TextUtils.isEmpty(savePath)) {
            savePath += "/" + UUID.randomUUID().toString() + ".jpg";
            File file = new File(savePath);
            // mkdirs creates any missing parent directories.
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            cameraView.setSavePath(savePath);
            takePicture();
            // Capture controls stay hidden until back restores them.
            switchButton.setVisibility(View.INVISIBLE);
            recordButton.setVisibility(View.INVISIBLE);

        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {

    }

    @Override
    public void onRecordStateChanged(RecordState state) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }



    @Override
    public void onStartVideoRecord() {
        // Same path scheme as photos but with .mp4, followed by a renderer reset; with no storage
        // directory the user sees a toast instead.
        savePath = FileUtils.getStorageDirOrNull(this);
        if (!TextUtils.isEmpty(savePath)) {
            savePath += "/" + UUID.randomUUID().toString() + ".mp4";
            File file = new File(savePath);
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            cameraView.setSavePath(savePath);
            cameraView.resetRenderer();
        } else {
            Toast.makeText(this, "need storage write permission", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRecordStarted(int requestId) {
        // The capture listener is set only once recording starts, so onCaptureFinished reaches
        // onRecordCompleted only after a start.
        cameraView.setCaptureListener(this);
    }



    @Override
    public void onRecordFocus() {
        // The front camera is not focused.
        if (cameraView.getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT)
            return;
        // Focuses at the screen centre taken from the static ScreenSize values.
        Point focusPoint = new Point(ScreenSize.width / 2,
                ScreenSize.height / 2);
        cameraView.focusAt(focusPoint, autoFocusCallback);
    }

    @Override
    public void onCaptureFinished(int width) {
        // The width is passed as the request id; onRecordCompleted does not read it.
        onRecordCompleted(width);
    }

    @Override
    public void onRecordCompleted(int requestId) {
        // Posting to the UI thread lets this be called from any thread, since the view changes
        // must run there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                recordButton.setVisibility(View.INVISIBLE);
                switchButton.setVisibility(View.INVISIBLE);
                backButton.setVisibility(View.VISIBLE);
                confirmButton.setVisibility(View.VISIBLE);
                cameraView.setVisibility(View.GONE);
                // Making playView visible creates its surface, which calls surfaceCreated and
                // starts playing savePath.
                playView.setVisibility(View.VISIBLE);
            }
        });


    }


    @Override
    public void onBackPressed() {
        if (recordingInProgress) {
            recordingInProgress = false;
        } else {
            super.onBackPressed();
        }
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // With the front camera the touch is not consumed, and nothing focuses.
        if (cameraView.getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT)

            return false;
        // Only a finger lift focuses.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float x = event.getRawX();
            float y = event.getRawY();
            int screenWidth = ScreenSize.width;
            int screenHeight = ScreenSize.height;
            // Map the touch from screen space into the rotated camera space
            Point point = new Point((int) (y * screenWidth / screenHeight),
                    (int) ((screenWidth - x) * screenHeight / screenWidth));
            cameraView.focusAt(point, autoFocusCallback);
            // The indicator is drawn at the raw touch point, not the mapped one.
            focusImageView.showAt(new Point((int) x, (int) y));
        }
        // Returning true consumes every touch on the camera view.
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_camera_back:
                // Hiding playView destroys its surface, which stops playback before the file is
                // deleted and the preview resumes.
                playView.setVisibility(View.GONE);
                cameraView.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(savePath)) {
                    File file = new File(savePath);
                    if (file.exists()) {
                        file.delete();
                    }
                }
                setResult(RESULT_CANCELED);
                cameraView.resumePreview();
                recordButton.setVisibility(View.VISIBLE);
                switchButton.setVisibility(View.VISIBLE);
                confirmButton.setVisibility(View.INVISIBLE);
                backButton.setVisibility(View.INVISIBLE);
                break;
            case R.id.btn_camera_confirm:
                playView.setVisibility(View.GONE);
                cameraView.setVisibility(View.VISIBLE);

                Intent intent = new Intent();
                // The caller reads the path and a duration of 0 under these exact keys.
                intent.putExtra("fdsafasa", savePath);
                intent.putExtra("durantion", 0);
                setResult(RESULT_OK, intent);

                finish();
                break;
            case R.id.btn_camera_switch:
                cameraView.switchCamera();
                if (cameraView.getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    cameraView.setBeautyLevel(0);
                } else {
                    cameraView.setBeautyLevel(0);
                }
                break;
        }

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Runs each time playView is shown. The player is reset before a new source is set, since
        // setDataSource needs the idle state; prepareAsync then hands over to onPrepared.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
            try {
                mediaPlayer.reset();
                mediaPlayer.setDisplay(holder);
                mediaPlayer.setDataSource(savePath);
                mediaPlayer.setOnPreparedListener(RecordedActivity.this);
                mediaPlayer.prepareAsync();

            } catch (Exception e) {
                e.printStackTrace();
                mediaPlayer.reset();
            }

        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The next surface plays from the start.
        seekPosition = 0;
        if (mediaPlayer.isPlaying())
            mediaPlayer.stop();
    }

    @Override
    public void onLevelChanged(float[] levels) {

    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Restarting on completion replays the clip, so it keeps repeating.
        mp.start();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Seeks to the saved position, then starts playback once preparation finishes.
        mp.seekTo(seekPosition);
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mp.setOnCompletionListener(this);
        mp.start();
    }
}
