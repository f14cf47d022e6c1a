package app.contacts;

import java.util.List;

public class CollectionUtils {

    /** The first item the predicate accepts, or null. */
    public static <T> T find(List<T> items, Predicate<T> predicate) {
        for (T item : items) {
            if (predicate.apply(item)) {
                return item;
            }
        }
        return null;
    }
}
