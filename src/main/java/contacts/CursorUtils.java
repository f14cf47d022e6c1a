/*
 * Every helper checks for a null or closed cursor before touching it, so the possibly-null result
 * of query can be passed straight through. Several names are aliases that delegate to one
 * implementation each. A typical read is: query, then hasRows to land on the first row, read, call
 * moveToNextRow until it returns false, then close.
 */
package contacts;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

/**
 * Null-safe Cursor helpers. hasRows and isValid leave the cursor on its first row.
 */
public class CursorUtils {

    /** Returns null when the query fails. */
    public static Cursor query(ContentResolver resolver, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            // Any exception, such as a SecurityException for a missing permission, becomes null,
            // and the resolver itself may also return null.
            return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (Exception e) {
            return null;
        }
    }

    public static Cursor queryUri(ContentResolver resolver, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return query(resolver, uri, projection, selection, selectionArgs, sortOrder);
    }

    public static boolean isValid(Cursor cursor) {
        // Moves the cursor as a side effect; it returns false for an empty cursor.
        return cursor != null && !cursor.isClosed() && cursor.moveToFirst();
    }

    public static boolean hasRows(Cursor cursor) {
        return isValid(cursor);
    }

    public static boolean moveToFirstRow(Cursor cursor) {
        return cursor != null && !cursor.isClosed() && cursor.moveToFirst();
    }

    public static boolean moveToFirst(Cursor cursor) {
        return moveToFirstRow(cursor);
    }

    public static boolean moveToNextRow(Cursor cursor) {
        // Returns false past the last row, which ends a read loop; it also returns false for a
        // null or closed cursor.
        return cursor != null && !cursor.isClosed() && cursor.moveToNext();
    }

    public static boolean moveToNext(Cursor cursor) {
        return moveToNextRow(cursor);
    }

    public static boolean moveNext(Cursor cursor) {
        return moveToNextRow(cursor);
    }

    public static boolean hasNextRow(Cursor cursor) {
        // Advances the cursor rather than peeking, so the row it reports on becomes the current
        // one.
        return moveToNextRow(cursor);
    }

    /** True when no row follows the current one. */
    public static boolean isLastRow(Cursor cursor) {
        // A null or closed cursor counts as being on its last row, so loops that test this stop.
        return cursor == null || cursor.isClosed() || cursor.isLast();
    }

    /** -1 when the column is absent. */
    public static int columnIndex(Cursor cursor, String column) {
        return cursor == null ? -1 : cursor.getColumnIndex(column);
    }

    public static int getColumnIndex(Cursor cursor, String column) {
        return columnIndex(cursor, column);
    }

    public static void close(Cursor cursor) {
        // A null or already-closed cursor is left alone, so this is harmless to call more than
        // once.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    public static void closeQuietly(Cursor cursor) {
        close(cursor);
    }

    public static void closeCursor(Cursor cursor) {
        close(cursor);
    }
}
