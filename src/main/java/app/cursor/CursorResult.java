/*
 * Bundles a merged row iterator with the two source cursors it reads, so the loader can pass all
 * three together and later close the sources.
 */
package app.cursor;

import android.database.Cursor;

public class CursorResult {
    /**
     * Null when either source cursor is null; the two source cursors are still the ones to close.
     */
    private ContactRowIterator mergedCursor;
    private Cursor firstCursor;
    private Cursor secondCursor;

    public CursorResult(ContactRowIterator mergedCursor, Cursor firstCursor, Cursor secondCursor) {
        this.mergedCursor = mergedCursor;
        this.firstCursor = firstCursor;
        this.secondCursor = secondCursor;
    }

    public Cursor getFirstCursor() {
        return firstCursor;
    }

    public Cursor getSecondCursor() {
        return secondCursor;
    }

    public ContactRowIterator getMergedCursor() {
        return mergedCursor;
    }
}
