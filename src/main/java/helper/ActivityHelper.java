package helper;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Keeps a capture screen on and full screen while it is in the foreground (start in onResume,
 * stop in onPause).
 */
public class ActivityHelper {
    /** The screen using the helper; the helper itself reports nothing to it. */
    public interface ActivityHelperListener {
    }

    final Activity activity;
    ActivityHelperListener listener;

    ActivityHelper(Activity activity) {
        this.activity = activity;
    }

    public static ActivityHelper create(Activity activity) {
        return new ActivityHelper(activity);
    }

    public void setListener(ActivityHelperListener listener) {
        this.listener = listener;
    }

    public void start() {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public void stop() {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
