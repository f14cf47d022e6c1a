package app.collections;

import java.util.Collection;

/**
 * Size lookup behind CollectionsKt.sizeOrDefault.
 */
class CollectionsIndex {

    /**
     * The size of a Collection; defaultSize for any other Iterable.
     */
    static int sizeOrDefault(Iterable iterable, int defaultSize) {
        return iterable instanceof Collection ? ((Collection) iterable).size() : defaultSize;
    }
}
