package recording;

import state.RecordState;

/** Events of a camera video recording, heard by the capture screen. */
public class RecordingCallbacks {

    public interface RecordingListener {
        void onRecordStateChanged(RecordState state);

        void onRecordStarted(int requestId);

        void onRecordCompleted(int requestId);
    }
}
