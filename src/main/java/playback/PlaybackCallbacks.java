package playback;

/** Events of a media playback, heard by the capture screen. */
public class PlaybackCallbacks {

    public interface PlaybackListener {
        /** Audio levels of the playback. */
        void onLevelChanged(float[] levels);
    }
}
