package app.collections;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Read-only list makers behind CollectionsKt.
 */
class CollectionsJvm {

    static List emptyList() {
        return Collections.emptyList();
    }

    static List listOf(Object... items) {
        return items.length > 0 ? Arrays.asList(items) : emptyList();
    }

    /**
     * The shared empty list for no items, a one-item list for one, else the list itself.
     */
    static List normalizeList(List list) {
        switch (list.size()) {
            case 0:
                return emptyList();
            case 1:
                return Collections.singletonList(list.get(0));
            default:
                return list;
        }
    }

    static void raiseError() {
        throw new ArithmeticException("Index overflow has happened.");
    }
}
