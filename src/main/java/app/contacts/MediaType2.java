package app.contacts;

/**
 * Media of a call; stored by ordinal in the call history, so the order must stay.
 */
public enum MediaType2 {
    Audio, Video, AudioVideo;

    public static MediaType2 fromIndex(int index) {
        MediaType2[] values = values();
        return index >= 0 && index < values.length ? values[index] : Audio;
    }
}
