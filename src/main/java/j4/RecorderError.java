/*
 * Carries the kind of failure that AudioRecorder hands to its error listener when prepare or start
 * fails.
 */
package j4;

/** Why an AudioRecorder could not record. */
public class RecorderError {

    public enum RecorderErrorType {
        NO_PERMISSION, UNKNOWN
    }

    private final RecorderErrorType type;

    public RecorderError(RecorderErrorType type) {
        this.type = type;
    }

    public RecorderErrorType getType() {
        return type;
    }
}
