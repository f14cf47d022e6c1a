/*
 * Exposes collection helpers as static methods, each forwarding its arguments unchanged to
 * CollectionsSingle, CollectionsJvm, CollectionsIndex, CollectionsIterable or CollectionsBase and
 * returning that result. No state is kept here, so results and edge cases, such as empty iterables
 * or odd window sizes, are decided entirely by those classes.
 */
package app.collections;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import functions.Transform;

import org.jetbrains.annotations.NotNull;

public final class CollectionsKt extends CollectionsBase {

    @NotNull
    public static List singleItemList(Object item) { return CollectionsSingle.singleItemList(item); }

    @NotNull
    public static List emptyList() { return CollectionsJvm.emptyList(); }
    @NotNull
    public static List listOf(@NotNull Object... items) { return CollectionsJvm.listOf(items); }
    @NotNull
    public static List normalizeList(@NotNull List list) { return CollectionsJvm.normalizeList(list); }

    /**
     * Returns nothing. Any effect, including a thrown exception, comes from
     * CollectionsJvm.raiseError.
     */
    public static void raiseError() { CollectionsJvm.raiseError(); }

    /**
     * defaultSize is passed through untouched; CollectionsIndex decides when it is used in place
     * of a real size.
     */
    public static int sizeOrDefault(@NotNull Iterable iterable, int defaultSize) { return CollectionsIndex.sizeOrDefault(iterable, defaultSize); }

    /**
     * The boolean result is the delegate's answer, passed back as is.
     */
    public static boolean addAll(@NotNull Collection collection, @NotNull Iterable iterable) { return CollectionsIterable.addAll(collection, iterable); }

    /**
     * Takes the same nine-argument shape as the ArraysKt join methods, but for any Iterable.
     */
    public static String joinItems(Iterable iterable, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, Transform transform, int mask, Object marker) { return CollectionsBase.joinItems(iterable, separator, prefix, postfix, limit, truncated, transform, mask, marker); }

    @NotNull
    public static List concat(@NotNull Collection collection, @NotNull Iterable iterable) { return CollectionsBase.concat(collection, iterable); }

    @NotNull
    public static List sliceItems(@NotNull Iterable iterable, int count) { return CollectionsBase.sliceItems(iterable, count); }

    @NotNull
    public static byte[] toByteArray(@NotNull Collection collection) { return CollectionsBase.toByteArray(collection); }

    @NotNull
    public static int[] toIntArray(@NotNull Collection collection) { return CollectionsBase.toIntArray(collection); }

    @NotNull
    public static List toList(@NotNull Iterable iterable) { return CollectionsBase.toList(iterable); }

    @NotNull
    public static Set toSet(@NotNull Iterable iterable) { return CollectionsBase.toSet(iterable); }

    /**
     * size, step and partial all go straight to CollectionsBase.windows; no range check is made
     * here.
     */
    @NotNull
    public static List windows(@NotNull Iterable iterable, int size, int step, boolean partial) { return CollectionsBase.windows(iterable, size, step, partial); }

    @NotNull
    public static List combine(@NotNull Iterable iterable, @NotNull Iterable other) { return CollectionsBase.combine(iterable, other); }

}
