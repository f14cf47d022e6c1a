package app.cursor;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;

/**
 * Runs two content queries and merges them through ContactRowIterator. The loader owns both
 * cursors of a result and closes them when the result is replaced, canceled, delivered after
 * reset, or on reset.
 */
public class MergeCursorLoader extends AsyncTaskLoader<CursorResult> {

    final ForceLoadContentObserver observer = new ForceLoadContentObserver();

    Uri uri;
    String[] projection;
    String selection;
    String[] selectionArgs;
    String sortOrder;

    Uri secondUri;
    String[] secondProjection;
    String secondSelection;
    String[] secondSelectionArgs;
    String secondSortOrder;

    String[] sortKeys;
    String[] secondSortKeys;
    ContactRowIterator.ColumnComparator comparator;

    CursorResult result;

    CancellationSignal cancellationSignal;

    /* Runs on a worker thread */
    @Override
    public CursorResult loadInBackground() {
        // The cancel check and the signal are set under the same lock as cancelLoadInBackground,
        // so a cancel is not lost before the signal exists.
        synchronized (this) {
            if (isLoadInBackgroundCanceled()) {
                throw new OperationCanceledException();
            }
            cancellationSignal = new CancellationSignal();
        }

        try {
            Cursor cursor = getContext().getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder, cancellationSignal);
            // Both queries share one signal, so a single cancel stops whichever query is running.
            Cursor secondCursor;
            try {
                secondCursor = getContext().getContentResolver().query(secondUri, secondProjection, secondSelection, secondSelectionArgs, secondSortOrder, cancellationSignal);
            } catch (RuntimeException ex) {
                if (cursor != null) {
                    cursor.close();
                }
                throw ex;
            }

            ContactRowIterator mergedCursor = null;
            // With either cursor null no merge is built; the result still holds the other cursor,
            // and onStartLoading forces a reload.
            if (cursor != null && secondCursor != null) {
                try {
                    // Observing both cursors means a change in either source triggers a new load.
                    cursor.registerContentObserver(observer);
                    secondCursor.registerContentObserver(observer);
                    mergedCursor = new ContactRowIterator(cursor, sortKeys, secondCursor, secondSortKeys, comparator);
                } catch (RuntimeException ex) {
                    cursor.close();
                    secondCursor.close();
                    throw ex;
                }
            }
            return new CursorResult(mergedCursor, cursor, secondCursor);

        } finally {
            synchronized (this) {
                // Cleared so a later cancel does not reach a finished query.
                cancellationSignal = null;
            }
        }
    }

    /* Runs on the UI thread */
    @Override
    public void deliverResult(CursorResult cursor) {
        if (isReset()) {
            // An async query came in while the loader is reset
            Cursor cursor1 = cursor.getFirstCursor();
            Cursor cursor2 = cursor.getSecondCursor();
            if (cursor1 != null) {
                cursor1.close();
            }
            if (cursor2 != null) {
                cursor2.close();
            }
            return;
        }
        CursorResult oldCursor = result;
        // Stored before delivery so onStartLoading can hand it back on a later start.
        result = cursor;

        if (isStarted()) {
            super.deliverResult(cursor);
        }

        // Old cursors are closed only after the new result is delivered and only if it does not
        // reuse them, so consumers never get a closed cursor.
        if (oldCursor != null) {
            Cursor oldFirstCursor = oldCursor.getFirstCursor();
            Cursor oldSecondCursor = oldCursor.getSecondCursor();

            if (oldFirstCursor != null && oldFirstCursor != cursor.getFirstCursor() && !oldFirstCursor.isClosed()) {
                oldFirstCursor.close();
            }

            if (oldSecondCursor != null && oldSecondCursor != cursor.getSecondCursor() && !oldSecondCursor.isClosed()) {
                oldSecondCursor.close();
            }
        }
    }

    /**
     * Creates a loader that runs two queries and merges their results.
     *
     * @param context       the context of the component
     * @param uri           The URI of the content provider to query.
     * @param projection    The list of columns to return.
     * @param selection     The sql WHERE clause.
     * @param selectionArgs The selection arguments, if any.
     * @param sortOrder     The sql ORDER BY clause for how to rank the returned rows.
     */
    public MergeCursorLoader(Context context, Uri uri, String[] projection, String selection,
                             String[] selectionArgs, String sortOrder, Uri secondUri, String[] secondProjection,
                             String secondSelection, String[] secondSelectionArgs, String secondSortOrder,
                             String[] sortKeys, String[] secondSortKeys, ContactRowIterator.ColumnComparator comparator) {
        super(context);
        this.uri = uri;
        this.projection = projection;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.sortOrder = sortOrder;
        this.secondUri = secondUri;
        this.secondProjection = secondProjection;
        this.secondSelection = secondSelection;
        this.secondSelectionArgs = secondSelectionArgs;
        this.secondSortOrder = secondSortOrder;
        this.sortKeys = sortKeys;
        this.secondSortKeys = secondSortKeys;
        this.comparator = comparator;
    }

    /**
     * Starts an asynchronous load of the data. When the result is ready the callbacks
     * will be called on the UI thread. If a previous load has been completed and is still valid
     * the result may be passed to the callbacks immediately.
     * <p/>
     * Must be called from the UI thread
     */
    @Override
    protected void onStartLoading() {
        // A cached result is handed back at once, before any reload.
        if (result != null) {
            deliverResult(result);
        }
        // Reloads after a content change, or when there is no result or either cursor is missing.
        if (takeContentChanged() || result == null
                || result.getFirstCursor() == null || result.getSecondCursor() == null) {
            forceLoad();
        }
    }

    /**
     * Must be called from the UI thread
     */
    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override
    public void onCanceled(CursorResult cursor) {
        // A canceled result was never delivered, so its cursors are closed here.
        if (cursor != null) {
            Cursor firstCursor = cursor.getFirstCursor();
            Cursor secondCursor = cursor.getSecondCursor();

            if (firstCursor != null && !firstCursor.isClosed()) {
                firstCursor.close();
            }
            if (secondCursor != null && !secondCursor.isClosed()) {
                secondCursor.close();
            }
        }
    }

    @Override
    public void cancelLoadInBackground() {
        super.cancelLoadInBackground();

        // The signal is null before a query starts and after it ends; then only the base cancel
        // applies.
        synchronized (this) {
            if (cancellationSignal != null) {
                cancellationSignal.cancel();
            }
        }
    }

    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        // After stopping, the held cursors are closed and the result dropped, so the next start
        // reloads.
        if (result != null) {
            Cursor firstCursor = result.getFirstCursor();
            Cursor secondCursor = result.getSecondCursor();
            if (firstCursor != null && !firstCursor.isClosed()) {
                firstCursor.close();
            }

            if (secondCursor != null && !secondCursor.isClosed()) {
                secondCursor.close();
            }
        }
        result = null;
    }

}
