/*
 * Exposes array helpers as static methods, each a one-line forward that passes its arguments
 * unchanged to ArraysBase or ArraysJvm and returns that call's result. Most methods go to
 * ArraysBase. asList and copyInto go to ArraysJvm. The class keeps no state, so calls can come in
 * any order, and any behaviour, including what happens on empty arrays, comes from the delegate.
 */
package app.collections;

import java.util.List;

import functions.Transform;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ArraysKt extends ArraysBase {

    /**
     * All nine arguments, including mask and marker, go to ArraysBase in the same order. A change
     * to this parameter list must match the delegate's signature, and the same holds for
     * joinDoubles, joinFloats, joinInts, joinLongs and joinObjects.
     */
    public static String joinShorts(short[] items, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, Transform transform, int mask, Object marker) { return ArraysBase.joinShorts(items, separator, prefix, postfix, limit, truncated, transform, mask, marker); }

    public static char singleChar(@NotNull char[] items) { return ArraysBase.singleChar(items); }

    @Nullable
    public static Object firstOrNull(@NotNull Object[] items) { return ArraysBase.firstOrNull(items); }

    @NotNull
    public static List toByteList(@NotNull byte[] items) { return ArraysBase.toByteList(items); }
    @NotNull
    public static List toDoubleList(@NotNull double[] items) { return ArraysBase.toDoubleList(items); }
    @NotNull
    public static List toFloatList(@NotNull float[] items) { return ArraysBase.toFloatList(items); }
    @NotNull
    public static List toIntList(@NotNull int[] items) { return ArraysBase.toIntList(items); }
    @NotNull
    public static List toLongList(@NotNull long[] items) { return ArraysBase.toLongList(items); }
    @NotNull
    public static List toObjectList(@NotNull Object[] items) { return ArraysBase.toObjectList(items); }
    @NotNull
    public static List toShortList(@NotNull short[] items) { return ArraysBase.toShortList(items); }
    /**
     * Unlike the to*List methods above, this one forwards to ArraysJvm rather than ArraysBase.
     */
    @NotNull
    public static List asList(@NotNull Object[] items) { return ArraysJvm.asList(items); }

    /**
     * Returns whatever array ArraysJvm.copyInto returns, with the offsets, mask and marker passed
     * through untouched.
     */
    public static Object[] copyInto(Object[] source, Object[] destination, int destinationOffset, int startIndex, int endIndex, int mask, Object marker) { return ArraysJvm.copyInto(source, destination, destinationOffset, startIndex, endIndex, mask, marker); }

    /**
     * Shares its name with CollectionsKt.sliceItems but takes an array. The count is handed to
     * ArraysBase without any check here.
     */
    @NotNull
    public static List sliceItems(@NotNull Object[] items, int count) { return ArraysBase.sliceItems(items, count); }

    @NotNull
    public static List collectItems(@NotNull Object[] items) { return ArraysBase.collectItems(items); }

    public static String joinDoubles(double[] items, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, Transform transform, int mask, Object marker) { return ArraysBase.joinDoubles(items, separator, prefix, postfix, limit, truncated, transform, mask, marker); }

    public static String joinFloats(float[] items, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, Transform transform, int mask, Object marker) { return ArraysBase.joinFloats(items, separator, prefix, postfix, limit, truncated, transform, mask, marker); }

    public static String joinInts(int[] items, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, Transform transform, int mask, Object marker) { return ArraysBase.joinInts(items, separator, prefix, postfix, limit, truncated, transform, mask, marker); }

    public static String joinLongs(long[] items, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, Transform transform, int mask, Object marker) { return ArraysBase.joinLongs(items, separator, prefix, postfix, limit, truncated, transform, mask, marker); }

    public static String joinObjects(Object[] items, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, Transform transform, int mask, Object marker) { return ArraysBase.joinObjects(items, separator, prefix, postfix, limit, truncated, transform, mask, marker); }

}
