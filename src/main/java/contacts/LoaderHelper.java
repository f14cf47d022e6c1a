package contacts;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.os.Bundle;

/**
 * Starts and restarts the screens' loaders. Nothing is started for a missing loader manager or
 * for an activity that is finishing.
 */
public class LoaderHelper {

    private static boolean canLoad(Context context, LoaderManager loaderManager) {
        return loaderManager != null && !(context instanceof Activity && ((Activity) context).isFinishing());
    }

    public static <D> void initLoader(Context context, LoaderManager loaderManager, int id, Bundle args,
                                      LoaderManager.LoaderCallbacks<D> callbacks) {
        if (canLoad(context, loaderManager)) {
            loaderManager.initLoader(id, args, callbacks);
        }
    }

    public static <D> void restartLoader(Context context, LoaderManager loaderManager, int id, Bundle args,
                                         LoaderManager.LoaderCallbacks<D> callbacks) {
        if (canLoad(context, loaderManager)) {
            loaderManager.restartLoader(id, args, callbacks);
        }
    }
}
