/*
 * Static helpers turn iterables into strings, lists, sets, primitive arrays, sliding windows and
 * position pairs. The copying helpers build a fresh ArrayList or LinkedHashSet before returning
 * it. toList and sliceItems pass their result through CollectionsJvm.normalizeList, while toSet
 * swaps empty and one-item results for the JDK's empty and singleton sets. windows reads its input
 * once through toList before slicing it. The methods keep no shared state.
 */
package app.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import core.Pair;
import functions.Transform;

/**
 * Iterable operations behind CollectionsKt.
 */
class CollectionsBase {

    /**
     * Joins the items as prefix, items split by separator, postfix. Past limit items (limit >= 0)
     * truncated stands for the rest. A set mask bit 1, 2, 4, 8, 16 or 32 takes the default
     * ", ", "", "", -1, "..." or no transform for that argument.
     */
    static String joinItems(Iterable iterable, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, Transform transform, int mask, Object marker) {
        // A set mask bit replaces whatever was passed for that argument, so callers can pass any
        // placeholder for a defaulted one.
        if ((mask & 1) != 0) {
            separator = ", ";
        }
        if ((mask & 2) != 0) {
            prefix = "";
        }
        if ((mask & 4) != 0) {
            postfix = "";
        }
        if ((mask & 8) != 0) {
            limit = -1;
        }
        if ((mask & 16) != 0) {
            truncated = "...";
        }
        if ((mask & 32) != 0) {
            transform = null;
        }
        StringBuilder sb = new StringBuilder(prefix);
        int count = 0;
        for (Object item : iterable) {
            // The separator goes in before the limit check, so a truncated result keeps one
            // trailing separator: with limit 2 over a, b, c the loop appends a, then ", b", then
            // ", " and breaks, giving "a, b, ...".
            if (++count > 1) {
                sb.append(separator);
            }
            if (limit >= 0 && count > limit) {
                break;
            }
            // Without a transform the item goes through append(Object), which writes its string
            // form.
            sb.append(transform != null ? transform.invoke(item) : item);
        }
        // count passes limit only when the loop broke, so with limit equal to the item count
        // nothing is truncated.
        if (limit >= 0 && count > limit) {
            sb.append(truncated);
        }
        return sb.append(postfix).toString();
    }

    static List concat(Collection collection, Iterable iterable) {
        // The result is a new list holding the collection's items followed by the iterable's.
        List result = new ArrayList(collection);
        CollectionsIterable.addAll(result, iterable);
        return result;
    }

    /**
     * The first count items.
     */
    static List sliceItems(Iterable iterable, int count) {
        if (count < 0) {
            throw new IllegalArgumentException("Requested element count " + count + " is less than zero.");
        }
        List result = new ArrayList();
        Iterator it = iterable.iterator();
        // Fewer than count items come back when the iterable runs out first, and a count of zero
        // reads nothing.
        while (result.size() < count && it.hasNext()) {
            result.add(it.next());
        }
        return CollectionsJvm.normalizeList(result);
    }

    static byte[] toByteArray(Collection collection) {
        byte[] result = new byte[collection.size()];
        int i = 0;
        for (Object item : collection) {
            // Each item is unboxed, so a non-Byte item throws ClassCastException and a null item
            // throws NullPointerException.
            result[i++] = (Byte) item;
        }
        return result;
    }

    static int[] toIntArray(Collection collection) {
        int[] result = new int[collection.size()];
        int i = 0;
        for (Object item : collection) {
            result[i++] = (Integer) item;
        }
        return result;
    }

    static List toList(Iterable iterable) {
        List result = new ArrayList();
        CollectionsIterable.addAll(result, iterable);
        return CollectionsJvm.normalizeList(result);
    }

    static Set toSet(Iterable iterable) {
        Set result = new LinkedHashSet();
        CollectionsIterable.addAll(result, iterable);
        // The LinkedHashSet keeps first-seen order and drops duplicates, and only results of two
        // or more items are returned as that mutable set.
        switch (result.size()) {
            case 0:
                return Collections.emptySet();
            case 1:
                return Collections.singleton(result.iterator().next());
            default:
                return result;
        }
    }

    /**
     * Windows of size items, one starting every step items; with partial the shorter windows at
     * the end are kept.
     */
    static List windows(Iterable iterable, int size, int step, boolean partial) {
        if (size <= 0 || step <= 0) {
            throw new IllegalArgumentException("size " + size + " and step " + step + " must be greater than zero.");
        }
        List items = toList(iterable);
        List result = new ArrayList();
        // With 5 items, size 2 and step 2, windows start at 0, 2 and 4, and the last holds one
        // item, so it is kept only when partial is set.
        for (int start = 0; start < items.size(); start += step) {
            int end = Math.min(start + size, items.size());
            // Once one window is short every later one is too, so the loop can stop.
            if (end - start < size && !partial) {
                break;
            }
            // Each window is copied so it does not stay a view over items.
            result.add(new ArrayList(items.subList(start, end)));
        }
        return result;
    }

    /**
     * Pairs of items at the same position, as long as the shorter one.
     */
    static List combine(Iterable iterable, Iterable other) {
        List result = new ArrayList();
        Iterator first = iterable.iterator();
        Iterator second = other.iterator();
        // Pairing stops at the shorter input, leaving the longer one's extra items unread.
        while (first.hasNext() && second.hasNext()) {
            result.add(new Pair(first.next(), second.next()));
        }
        return result;
    }
}
