/*
 * Runs array operations by turning the array into a List and reusing the list code of
 * CollectionsBase and CollectionsJvm. Any primitive array is boxed element by element through
 * reflection, while Object arrays used for joining or slicing are wrapped by Arrays.asList, which
 * is a view on the array. The mask and marker arguments of the join methods are passed on
 * untouched.
 */
package app.collections;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

import functions.Transform;

/**
 * Array operations behind ArraysKt. Primitive arrays are boxed into lists and handed to the list
 * operations of CollectionsBase.
 */
class ArraysBase {

    /**
     * Array.getLength and Array.get accept any array type, so one loop serves every primitive
     * kind; each int, for example, comes back as an Integer. A non-array argument makes them throw
     * IllegalArgumentException.
     */
    private static List box(Object array) {
        int size = Array.getLength(array);
        List list = new ArrayList(size);
        for (int i = 0; i < size; i++) {
            list.add(Array.get(array, i));
        }
        return list;
    }

    static String joinShorts(short[] items, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, Transform transform, int mask, Object marker) { return CollectionsBase.joinItems(box(items), separator, prefix, postfix, limit, truncated, transform, mask, marker); }

    static String joinDoubles(double[] items, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, Transform transform, int mask, Object marker) { return CollectionsBase.joinItems(box(items), separator, prefix, postfix, limit, truncated, transform, mask, marker); }

    static String joinFloats(float[] items, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, Transform transform, int mask, Object marker) { return CollectionsBase.joinItems(box(items), separator, prefix, postfix, limit, truncated, transform, mask, marker); }

    static String joinInts(int[] items, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, Transform transform, int mask, Object marker) { return CollectionsBase.joinItems(box(items), separator, prefix, postfix, limit, truncated, transform, mask, marker); }

    static String joinLongs(long[] items, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, Transform transform, int mask, Object marker) { return CollectionsBase.joinItems(box(items), separator, prefix, postfix, limit, truncated, transform, mask, marker); }

    static String joinObjects(Object[] items, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, Transform transform, int mask, Object marker) { return CollectionsBase.joinItems(Arrays.asList(items), separator, prefix, postfix, limit, truncated, transform, mask, marker); }

    /**
     * Only an array of length one passes: an empty array throws NoSuchElementException and a
     * longer one throws IllegalArgumentException.
     */
    static char singleChar(char[] items) {
        if (items.length == 0) {
            throw new NoSuchElementException("Array is empty.");
        }
        if (items.length > 1) {
            throw new IllegalArgumentException("Array has more than one element.");
        }
        return items[0];
    }

    static Object firstOrNull(Object[] items) {
        // A null result cannot tell an empty array apart from one whose first element is null.
        return items.length == 0 ? null : items[0];
    }

    /**
     * The list comes back in one of three shapes: the shared empty list for length 0, a singleton
     * for length 1 (so a byte array holding 7 gives a one-element list of Byte 7), or else the
     * boxed ArrayList itself.
     */
    static List toByteList(byte[] items) { return CollectionsJvm.normalizeList(box(items)); }

    static List toDoubleList(double[] items) { return CollectionsJvm.normalizeList(box(items)); }

    static List toFloatList(float[] items) { return CollectionsJvm.normalizeList(box(items)); }

    static List toIntList(int[] items) { return CollectionsJvm.normalizeList(box(items)); }

    static List toLongList(long[] items) { return CollectionsJvm.normalizeList(box(items)); }

    static List toObjectList(Object[] items) { return CollectionsJvm.normalizeList(box(items)); }

    static List toShortList(short[] items) { return CollectionsJvm.normalizeList(box(items)); }

    /**
     * The first count items.
     */
    static List sliceItems(Object[] items, int count) {
        // The Arrays.asList view adds no copy before the slice.
        return CollectionsBase.sliceItems(Arrays.asList(items), count);
    }

    /**
     * A new mutable list of the items.
     */
    static List collectItems(Object[] items) {
        // The copy into an ArrayList lets the result grow, unlike the fixed-size view, and changes
        // to it do not reach the array.
        return new ArrayList(Arrays.asList(items));
    }
}
