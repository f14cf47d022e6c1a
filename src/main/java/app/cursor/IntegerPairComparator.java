/*
 * Compares string columns in pairs as integers and returns the sign of the first pair that
 * differs; equal pairs fall through to the next pair.
 */
package app.cursor;

public class IntegerPairComparator implements ContactRowIterator.ColumnComparator {
    @Override
    public int compare(String... values) {
        if (values.length % 2 != 0)
            throw new IllegalArgumentException("you must specify an even number of values");

        for (int i = 0; i < values.length; i += 2) {
            // Null ranks below any number, and two nulls count as equal, so that pair is skipped.
            // For example, (null, "4") gives -1.
            if (values[i] == null) {
                if (values[i + 1] != null) {
                    return -1;
                }
                continue;
            }
            if (values[i + 1] == null)
                return 1;

            Integer integer1 = Integer.parseInt(values[i]);
            Integer integer2 = Integer.parseInt(values[i+1]);

            // Only the sign is kept. For example, ("7", "3") gives a diff of 4, which is returned
            // as 1.
            int diff = integer1 - integer2;
            if (diff != 0)
                return diff < 0 ? -1 : 1;
        }

        return 0;
    }
}
