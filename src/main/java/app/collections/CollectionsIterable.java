/*
 * Adds every element of an Iterable to a Collection and reports whether the collection changed.
 */
package app.collections;

import java.util.Collection;

/**
 * Adding an Iterable to a Collection, behind CollectionsKt.addAll.
 */
class CollectionsIterable {

    static boolean addAll(Collection collection, Iterable iterable) {
        // A Collection goes through the bulk addAll; any other Iterable is added one element at a
        // time.
        if (iterable instanceof Collection) {
            return collection.addAll((Collection) iterable);
        }
        boolean changed = false;
        for (Object item : iterable) {
            // The result becomes true as soon as one add reports a change, so a Set that already
            // holds every element yields false.
            if (collection.add(item)) {
                changed = true;
            }
        }
        return changed;
    }
}
