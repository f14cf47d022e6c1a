package filter;

/** The preview filter: a beauty (smoothing) level from 0 (off) to MAX_LEVEL. */
public class FilterManager {
    public static final int MAX_LEVEL = 5;

    public interface OnFilterChangeListener {
        void onFilterChanged(int level);
    }
}
