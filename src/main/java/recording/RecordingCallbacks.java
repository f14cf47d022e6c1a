package recording;

import state.RecordState;

/** Events of a video clip recorded by holding the record button (VideoPress). */
public class RecordingCallbacks {
    public interface RecordingListener {
        /** The clip requestId, recorded since the hold began, has ended its hold and is to be saved. */
        void onRecordStarted(int requestId);

        /** The clip requestId is saved and can be shown. */
        void onRecordCompleted(int requestId);

        void onRecordStateChanged(RecordState state);
    }
}
