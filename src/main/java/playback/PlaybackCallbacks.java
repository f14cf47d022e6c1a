package playback;

/** Playback of a captured clip. */
public class PlaybackCallbacks {
    public interface PlaybackListener {
        /** The output levels (one per channel, 0..1) of what is playing. */
        void onLevelChanged(float[] levels);
    }
}
