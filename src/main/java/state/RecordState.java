package state;

/** The record button's state: idle, or holding down to record a video. */
public enum RecordState {
    NONE,
    RECORDING
}
