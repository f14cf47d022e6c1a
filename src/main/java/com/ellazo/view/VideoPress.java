/*
 * Turns one button into a photo and video trigger driven by Runnables posted on the view.
 * ACTION_DOWN schedules startRecord after LONG_PRESS_MS; a release before it fires cancels it and
 * takes a photo, otherwise startRecord sets RECORDING, notifies the listener and starts tick,
 * which redraws every TICK_MS until release, cancel or MAX_RECORD_MS calls endRecord. Each state
 * change goes through setState, which redraws and reports it to the listener.
 */
package com.ellazo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import recording.RecordingCallbacks;
import state.RecordState;

/**
 * The capture button: a tap takes a photo; holding records a video (focus first), which ends on
 * release or after MAX_RECORD_MS. A ring shows the time recorded.
 */
public class VideoPress extends View {
    public interface OnRecordListener extends RecordingCallbacks.RecordingListener {
        void onTakePhoto();

        void onStartVideoRecord();

        void onRecordFocus();
    }

    static final int LONG_PRESS_MS = 500;
    static final int MAX_RECORD_MS = 10000;
    static final int TICK_MS = 50;

    OnRecordListener listener;
    RecordState state = RecordState.NONE;
    /**
     * Incremented and passed to the listener each time a recording ends, so recordings are
     * numbered from 1.
     */
    int requestId = 0;
    long recordStart;
    /**
     * Set once recording starts, so releasing after a recording already stopped at the time limit
     * takes no photo.
     */
    boolean recorded;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final RectF arc = new RectF();

    final Runnable startRecord = new Runnable() {
        @Override
        public void run() {
            setState(RecordState.RECORDING);
            recordStart = System.currentTimeMillis();
            recorded = true;
            if (listener != null) {
                listener.onRecordFocus();
                listener.onStartVideoRecord();
            }
            postDelayed(tick, TICK_MS);
        }
    };

    final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Stops at the limit even with the finger still down; otherwise redraws the progress
            // ring and runs again after TICK_MS.
            if (System.currentTimeMillis() - recordStart >= MAX_RECORD_MS) {
                endRecord();
            } else {
                invalidate();
                postDelayed(tick, TICK_MS);
            }
        }
    };

    public VideoPress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRecordListener(OnRecordListener listener) {
        this.listener = listener;
    }

    void setState(RecordState state) {
        this.state = state;
        invalidate();
        if (listener != null) {
            listener.onRecordStateChanged(state);
        }
    }

    void endRecord() {
        removeCallbacks(tick);
        setState(RecordState.NONE);
        if (listener != null) {
            listener.onRecordStarted(++requestId);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                recorded = false;
                // Holding for LONG_PRESS_MS starts recording; releasing sooner cancels it.
                postDelayed(startRecord, LONG_PRESS_MS);
                return true;
            case MotionEvent.ACTION_UP:
                removeCallbacks(startRecord);
                if (state == RecordState.RECORDING) {
                    endRecord();
                } else if (!recorded && listener != null) {
                    listener.onTakePhoto();
                }
                return true;
            // A cancelled gesture ends any recording but never takes a photo.
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(startRecord);
                if (state == RecordState.RECORDING) {
                    endRecord();
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        // For a 120 pixel view the stroke is 10, the white ring has radius 50 and the filled
        // centre radius 30.
        float stroke = size / 12;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, size / 2 - stroke, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(state == RecordState.RECORDING ? Color.RED : Color.WHITE);
        canvas.drawCircle(cx, cy, size / 2 - stroke * 3, paint);
        if (state == RecordState.RECORDING) {
            // The arc starts at the top (-90 degrees) and grows with elapsed time: 5000 of 10000
            // ms sweeps 180 degrees, on the white ring's radius.
            float sweep = 360f * (System.currentTimeMillis() - recordStart) / MAX_RECORD_MS;
            arc.set(cx - size / 2 + stroke, cy - size / 2 + stroke, cx + size / 2 - stroke, cy + size / 2 - stroke);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.GREEN);
            canvas.drawArc(arc, -90, sweep, false, paint);
        }
    }
}
