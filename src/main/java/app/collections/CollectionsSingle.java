package app.collections;

import java.util.Collections;
import java.util.List;

/**
 * The one-item list behind CollectionsKt.singleItemList.
 */
class CollectionsSingle {

    static List singleItemList(Object item) {
        return Collections.singletonList(item);
    }
}
