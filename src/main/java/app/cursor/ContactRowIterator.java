package app.cursor;

import android.database.Cursor;

import java.util.Iterator;

/**
 * Joins two cursors sorted ascending on their key columns, like android.database.CursorJoiner,
 * but with a pluggable comparator. Each next() positions the cursors on the row(s) it reports:
 * LEFT (only the left cursor), RIGHT (only the right cursor) or BOTH (keys equal).
 */
public class ContactRowIterator implements Iterator<ContactRowIterator.ContactRowType> {

    public enum ContactRowType {LEFT, RIGHT, BOTH}

    public interface ColumnComparator {
        /** Compares values given in pairs (left, right, left, right, ...). */
        int compare(String... values);
    }

    private final Cursor left, right;
    private final int[] leftColumns, rightColumns;
    private final ColumnComparator comparator;
    private final String[] values;
    private ContactRowType last;

    public ContactRowIterator(Cursor left, String[] leftKeys, Cursor right, String[] rightKeys, ColumnComparator comparator) {
        this.left = left;
        this.right = right;
        this.comparator = comparator;
        leftColumns = columns(left, leftKeys);
        rightColumns = columns(right, rightKeys);
        values = new String[leftColumns.length * 2];
        left.moveToFirst();
        right.moveToFirst();
    }

    private static int[] columns(Cursor c, String[] keys) {
        int[] cols = new int[keys.length];
        for (int i = 0; i < keys.length; i++) {
            cols[i] = c.getColumnIndexOrThrow(keys[i]);
        }
        return cols;
    }

    @Override
    public boolean hasNext() {
        advance();
        return !left.isAfterLast() || !right.isAfterLast();
    }

    @Override
    public ContactRowType next() {
        advance();
        boolean hasLeft = !left.isAfterLast(), hasRight = !right.isAfterLast();
        if (hasLeft && hasRight) {
            for (int i = 0; i < leftColumns.length; i++) {
                values[i * 2] = left.getString(leftColumns[i]);
                values[i * 2 + 1] = right.getString(rightColumns[i]);
            }
            int diff = comparator.compare(values);
            last = diff < 0 ? ContactRowType.LEFT : diff > 0 ? ContactRowType.RIGHT : ContactRowType.BOTH;
        } else if (hasLeft) {
            last = ContactRowType.LEFT;
        } else if (hasRight) {
            last = ContactRowType.RIGHT;
        } else {
            throw new IllegalStateException("you must only call next() when hasNext() is true");
        }
        return last;
    }

    /** Steps past the row(s) the previous next() reported, once. */
    private void advance() {
        if (last == null) {
            return;
        }
        if (last != ContactRowType.RIGHT) {
            left.moveToNext();
        }
        if (last != ContactRowType.LEFT) {
            right.moveToNext();
        }
        last = null;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
