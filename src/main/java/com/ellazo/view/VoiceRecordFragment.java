/*
 * Implements hold-to-talk voice recording. Touching the talk button starts an AMR recording into a
 * randomly named file in the storage directory and shows a volume popup. Sliding the finger more
 * than 100 pixels above the button's top swaps that for a cancel popup. Lifting the finger either
 * finishes the recording or discards it. The touch listener drives the whole flow and shares the
 * pressed flag, the tick counter and a copy of the last touch event with amplitudeTask. When the
 * time limit is reached, amplitudeTask re-enters the listener with an ACTION_UP. onCreateView must
 * run first, since it builds the popups, binds the listener and creates the recorder.
 */
package com.ellazo.view;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import contacts.PermissionUtils;

import app.contacts.DisplayUtil;
import app.contacts.FileUtils;

import com.ellazo.ui.BaseFragment;

import j4.AudioRecorder;
import j4.RecorderConfig;
import j4.RecorderError;

import java.io.File;
import java.util.UUID;

import ng.stn.app.enterprise.R;

/**
 * 语音录制控件
 */
public class VoiceRecordFragment extends BaseFragment {
    /** 录制Button */
    private TextView talkButton;
    /** 显示音量的PopupWindow */
    private PopupWindow volumePopup;
    /** 取消录音的PopupWindow */
    private PopupWindow cancelPopup ;
    /** 根View */
    private View rootView = null;
    /** 声音Popup */
    private View volumeView;
    /** 音量级别图标 */
    private ImageView amplitudeView;
    /** 取消声音Popup */
    private View cancelView;
    /** Press时间 */
    private String pressTime;
    /** 是否取消了录音 */
    private boolean cancelled ;
    /** 是否允许录制的Listener */
    private VoiceRecordListener recordListener = null;
    /** 权限是否授予？ */
    private boolean permissionGranted = false;
    /** 计数器 */
    private int tick;
    /** 时间刻度 */
    private final int TICK_INTERVAL_MS = 250;
    /** 最大时长，超过后走录制完成流程 */
    private final int MAX_TICKS = 240;

    /**
     * Schedules amplitudeTask on the thread that created the fragment. Its callbacks are removed
     * on stop, on abort and in onDestroyView.
     */
    Handler handler = new Handler();

    AudioRecorder recorder;

    /** 是否有按下touch事件 */
    boolean pressed = false;



    /** 录制按钮的触摸监听 */
    View.OnTouchListener touchListener;

    /**
     * Holds the most recent touch event so that amplitudeTask can replay it as a release when the
     * time limit ends the recording.
     */
    MotionEvent lastEvent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.voice_press, container, false);
        talkButton = (TextView) rootView.findViewById(R.id.press_to_talk);


        setupUi();
        Handler errorHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        };
        // A missing-permission error gets its own toast, and every other error type gets a generic
        // one.
        AudioRecorder.RecorderErrorListener errorListener = new AudioRecorder.RecorderErrorListener() {
            @Override
            public void onError(RecorderError recorderError) {
                if (recorderError.getType() == RecorderError.RecorderErrorType.NO_PERMISSION) {

                    Toast.makeText(getActivity(), R.string.string_permission_error, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), R.string.string_unknow_error, Toast.LENGTH_SHORT).show();
                }
            }
        };

        RecorderConfig config = new RecorderConfig.RecorderConfigBuilder()
            .setErrorListener(errorListener)
            .setHandler(errorHandler)
            .setDebug(false)
            .build();
        // The recorder is created once per view and reused for every take: startRecording resets
        // it when it is not READY, and stop and abort reset it after each take.
        recorder = new AudioRecorder(config);
        return rootView;
    }

    private void setupUi() {
        createPopups();
        bindTouchListener();

    }

    private void createPopups() {
        Activity me = getActivity();

        volumeView = LayoutInflater.from(me).inflate(R.layout.avos_input_voice, null);
        amplitudeView = (ImageView) volumeView.findViewById(R.id.id_voice_amplitude);
        cancelView = LayoutInflater.from(me).inflate(R.layout.avos_voice_cancel, null);


        volumePopup = new PopupWindow(me);

        volumePopup.setContentView(volumeView);
        // Both popups share this 150 by 150 dp size, converted to pixels for the display. Neither
        // popup is focusable, so neither takes input focus.
        int volumeWidth = DisplayUtil.dpToPx(me, 150);
        int volumeHeight = DisplayUtil.dpToPx(me, 150);
        volumePopup.setWidth(volumeWidth);
        volumePopup.setHeight(volumeHeight);
        volumePopup.setFocusable(false);

        cancelPopup = new PopupWindow(me);
        cancelPopup.setContentView(cancelView);
        cancelPopup.setFocusable(false);
        cancelPopup.setWidth(volumeWidth);
        cancelPopup.setHeight(volumeHeight);
    }

    private void bindTouchListener() {
        touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The event is copied with obtain because the framework may reuse the passed event
                // after onTouch returns, and amplitudeTask later replays this copy.
                lastEvent = MotionEvent.obtain(event);
                float y = event.getY();

                // y is measured from the button's top edge, so a value below -100 means the finger
                // has slid more than 100 pixels above it. Each move shows only the popup that
                // matches the current zone. Moves are ignored unless an accepted press is under
                // way, for example after canRecord refused the press.
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (!pressed) return true;
                    // 向上滑动手指
                    if (y < -100.0f) {
                        if (volumePopup.isShowing()) volumePopup.dismiss();
                        if (cancelPopup != null && !cancelPopup.isShowing()) {

                            cancelPopup.showAtLocation(v, Gravity.CENTER, 0, 0);
                        }
                    } else {
                        // 手指未超出取消区域
                        if (cancelPopup.isShowing()) {
                            cancelPopup.dismiss();
                        }
                        if (volumePopup != null && !volumePopup.isShowing()) {

                            volumePopup.showAtLocation(v, Gravity.CENTER, 0, 0);
                        }
                    }
                }

                if ((event.getAction() == MotionEvent.ACTION_UP) || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // The guard makes release handling run once per press. After the time limit
                    // fires a synthetic release, pressed is false, so the finger's real release is
                    // ignored.
                    if (!pressed) return true;
                    pressed = false;
                    if (volumePopup.isShowing()) volumePopup.dismiss();
                    if (cancelPopup.isShowing()) cancelPopup.dismiss();
                    ((TextView) v).setText(R.string.string_downtips);
                    v.setBackgroundResource(R.drawable.talk_btn_bg);

                    // 当松开手指时
                    if (y > -100.f && permissionGranted) {
                        // A release below the line keeps the take: y = -40 stops and delivers it.
                        // A release at y = -100 or higher up, such as y = -150, discards it, and
                        // so does any release without permission.
                        cancelled = false;
                        stopRecording();

                    } else {
                        cancelled = true;
                        abortRecording();
                    }

                }

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // 当手指按下时
                    if ((recordListener != null) && !recordListener.canRecord()) {
                        // A press refused by canRecord leaves pressed false, so its move and
                        // release events are ignored.
                        pressed = false;
                        return true;
                    }

                    pressed = true;
                    ((TextView) v).setText(R.string.string_uptips);
                    v.setBackgroundResource(R.drawable.talk_btn_bg_press);
                    pressTime = SystemClock.currentThreadTimeMillis() + "";
                    if (volumePopup != null && !volumePopup.isShowing()) {
                        volumePopup.showAtLocation(v, Gravity.CENTER, 0, 0);
                    }


                    // startRecording returns without recording when permission or a storage
                    // directory is missing. The button and popup still switch to the pressed
                    // state.
                    startRecording();
                }

                // Every event is consumed, so the button's own touch handling never runs.
                return true;
            }
        };

        talkButton.setOnTouchListener(touchListener);
    }

    /**
     * 校验权限
     */
    private boolean checkPermissions() {
        // The result is cached in permissionGranted, so once access is granted later presses skip
        // the check. Any exception thrown by the check counts as not granted.
        try {
            permissionGranted =
                    PermissionUtils.hasPermission(getActivity(), Manifest.permission.RECORD_AUDIO)
                    && (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU // never granted there; the app's own folder needs none
                    || PermissionUtils.hasPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE));
        } catch (Exception e) {
            permissionGranted = false;
            e.printStackTrace();
        }

        return permissionGranted;
    }

    private void startRecording() {
        tick = 0;
        String storageDir = FileUtils.getStorageDirOrNull(getActivity());
        // A cached grant skips the permission check, and a null or empty storage directory skips
        // recording entirely.
        if ((permissionGranted || checkPermissions()) && !TextUtils.isEmpty(storageDir)) {
            // 初始化录制环境

            if (recorder.getState() != AudioRecorder.RecorderState.READY) {
                recorder.reset();
            }
            // A fresh UUID per take keeps one take from overwriting another, giving a path of the
            // form storageDir/uuid.amr.
            String fileName = UUID.randomUUID().toString();
            String recordFile = storageDir + File.separator + fileName + ".amr";
            // The output file must be set before prepare, and start must come before amplitudeTask
            // is posted. The first run of amplitudeTask comes on the handler's next pass.
            recorder.setOutputFile(recordFile);
            recorder.prepare();
            recorder.start();
            handler.post(amplitudeTask);
        }
    }

    private void stopRecording() {
        // The path is read after stop and before reset. A duration of zero or less counts as too
        // short: only a toast is shown and the listener is not called.
        int duration = recorder.stop();
        String recordFile = recorder.getOutputFile();
        if (duration > 0) {
            if (recordListener != null) recordListener.onRecordFinished(recordFile, duration, null);
        } else {
            Toast.makeText(getActivity(), R.string.voice_too_short, Toast.LENGTH_SHORT).show();
        }
        tick = 0;
        recorder.reset();
        handler.removeCallbacks(amplitudeTask);
    }

    private void abortRecording() {
        // Unlike stopRecording, cancel reads no duration and never notifies the listener.
        recorder.cancel();
        handler.removeCallbacks(amplitudeTask);
        recorder.reset();
        tick = 0;
    }

    /** 用于显示音量级别 */
    int frame = 0;

    /**
     * Runs every 250 ms while recording and reposts itself before checking the limit. tick reaches
     * 240 after 240 runs, so the 241st run, about 240 × 250 ms = 60 s after the first, replays
     * lastEvent as a release. The release path removes the repost that was just made. Since
     * lastEvent keeps the finger's last y, the take is discarded if the finger is then in the
     * cancel zone.
     */
    Runnable amplitudeTask = new Runnable() {
        @Override
        public void run() {
            // The assignment also advances frame, which cycles 0 to 6.
            double amplitude = frame = (frame + 1) % 7;
            showAmplitudeImage(amplitude);
            handler.postDelayed(amplitudeTask, TICK_INTERVAL_MS);
            if (tick < MAX_TICKS) {
                ++tick;
            } else {
                // 停止录制
                lastEvent.setAction(MotionEvent.ACTION_UP);
                touchListener.onTouch(talkButton, lastEvent);
            }
        }
    };

    /**
     * The level is the frame counter rather than a value read from the recorder. Values 0 to 5 map
     * to amp1 through amp6, and anything else, which is only 6 in the cycle, maps to amp7.
     */
    private void showAmplitudeImage(double level) {
        switch ((int) level) {
            case 0:
                amplitudeView.setImageResource(R.drawable.amp1);
                break;
            case 1:
                amplitudeView.setImageResource(R.drawable.amp2);
                break;
            case 2:
                amplitudeView.setImageResource(R.drawable.amp3);
                break;
            case 3:
                amplitudeView.setImageResource(R.drawable.amp4);
                break;
            case 4:
                amplitudeView.setImageResource(R.drawable.amp5);
                break;
            case 5:
                amplitudeView.setImageResource(R.drawable.amp6);
                break;
            default:
                amplitudeView.setImageResource(R.drawable.amp7);
                break;
        }
    }

    /**
     * onRecordFinished gets the file path, the duration returned by recorder.stop and null as
     * extra. canRecord is asked on every press, and false blocks that press.
     */
    public static interface VoiceRecordListener {
        void onRecordFinished(String path, int duration, String extra);
        boolean canRecord();
    }

    public void setRecordListener(VoiceRecordListener recordListener) {
        this.recordListener = recordListener;
    }

    @Override
    public void onDestroyView() {
        // The callbacks are removed first so that amplitudeTask cannot replay a release into a
        // view being torn down. A press still under way is aborted, so its file is never
        // delivered.
        handler.removeCallbacks(amplitudeTask);
        if (pressed) {
            pressed = false;
            abortRecording();
        }
        super.onDestroyView();
    }

}
