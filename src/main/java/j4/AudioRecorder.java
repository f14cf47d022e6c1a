/*
 * Wraps MediaRecorder in a small state machine. prepare() builds and prepares a fresh recorder for
 * the path set by setOutputFile. start() runs only from PREPARED, and stop() or cancel() stop the
 * recorder, release it and leave the state STOPPED. Any failure in prepare or start goes through
 * fail(), which releases the recorder, returns the state to READY and reports a RecorderError to
 * the listener in RecorderConfig. reset() releases the recorder so a new prepare can follow.
 */
package j4;

import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;

/**
 * Records the microphone into an AMR (narrow band) file. States: READY, then PREPARED, RECORDING, and
 * STOPPED until reset. stop() gives the length in ms, 0 when nothing usable was recorded.
 */
public class AudioRecorder {

    public enum RecorderState {
        READY, PREPARED, RECORDING, STOPPED
    }

    public interface RecorderErrorListener {
        void onError(RecorderError error);
    }

    private final RecorderConfig config;
    private MediaRecorder recorder;
    private RecorderState state = RecorderState.READY;
    private String outputFile;
    private long startTime;

    public AudioRecorder(RecorderConfig config) {
        this.config = config;
    }

    public RecorderState getState() {
        return state;
    }

    public void setOutputFile(String outputFile) {
        this.outputFile = outputFile;
    }

    public String getOutputFile() {
        return outputFile;
    }

    /**
     * Set the output file first, because the path goes straight to the MediaRecorder. A
     * SecurityException is reported as NO_PERMISSION and any other failure as UNKNOWN.
     */
    public void prepare() {
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(outputFile);
            recorder.prepare();
            state = RecorderState.PREPARED;
        } catch (SecurityException e) {
            fail(RecorderError.RecorderErrorType.NO_PERMISSION, e);
        } catch (Exception e) {
            fail(RecorderError.RecorderErrorType.UNKNOWN, e);
        }
    }

    public void start() {
        // Calls made before a successful prepare, or while already recording, do nothing.
        if (state != RecorderState.PREPARED) {
            return;
        }
        try {
            recorder.start();
            startTime = SystemClock.elapsedRealtime();
            state = RecorderState.RECORDING;
        } catch (Exception e) {
            // Any failure to start is reported as NO_PERMISSION, whatever its cause.
            fail(RecorderError.RecorderErrorType.NO_PERMISSION, e);
        }
    }

    /** Ends the recording; returns its length in ms, or 0 (the file is removed) when it failed. */
    public int stop() {
        if (state != RecorderState.RECORDING) {
            return 0;
        }
        // The length is taken before recorder.stop(), so the time stop itself takes is not
        // counted: started at 10000 ms and stopped at 12500 ms gives 2500.
        int duration = (int) (SystemClock.elapsedRealtime() - startTime);
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // A RuntimeException from stop marks the recording as unusable, so the file is removed
            // and 0 is returned.
            duration = 0;
            new File(outputFile).delete();
        }
        release();
        state = RecorderState.STOPPED;
        return duration;
    }

    /** Ends the recording and throws the file away. */
    public void cancel() {
        // Only a running recorder is stopped here, and a stop failure is ignored because the file
        // is deleted anyway.
        if (state == RecorderState.RECORDING) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                // nothing was written
            }
        }
        release();
        if (outputFile != null) {
            new File(outputFile).delete();
        }
        state = RecorderState.STOPPED;
    }

    public void reset() {
        release();
        state = RecorderState.READY;
    }

    private void release() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    private void fail(final RecorderError.RecorderErrorType type, Exception e) {
        if (config.debug) {
            Log.e("AudioRecorder", "record failed", e);
        }
        release();
        // Back in READY, so prepare() may be tried again.
        state = RecorderState.READY;
        if (config.errorListener == null) {
            return;
        }
        Runnable report = new Runnable() {
            @Override
            public void run() {
                config.errorListener.onError(new RecorderError(type));
            }
        };
        // With a handler, the listener runs on that handler's thread; otherwise it runs at once on
        // the thread that failed.
        if (config.handler != null) {
            config.handler.post(report);
        } else {
            report.run();
        }
    }
}
