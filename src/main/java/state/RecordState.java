package state;

/** State of a camera video recording. */
public enum RecordState {
    NONE
}
