package app.collections;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import core.Pair;

/**
 * Map makers behind MapsKt. Maps keep the order of their pairs; a later pair with the same key
 * wins.
 */
class MapBuilders {

    static Map emptyMap() {
        return Collections.emptyMap();
    }

    static Map mapOf(Pair... pairs) {
        return pairs.length > 0 ? linkedMapOf(pairs) : emptyMap();
    }

    static Map linkedMapOf(Pair... pairs) {
        Map map = new LinkedHashMap(MapsKtJvm.mapCapacity(pairs.length));
        for (Pair pair : pairs) {
            map.put(pair.getFirst(), pair.getSecond());
        }
        return map;
    }

    static Map pairsToMap(Iterable pairs) {
        Map map = new LinkedHashMap();
        for (Object pair : pairs) {
            map.put(((Pair) pair).getFirst(), ((Pair) pair).getSecond());
        }
        return copyToMap(map);
    }

    /**
     * The shared empty map for no entries, a one-entry map for one, else a copy.
     */
    static Map copyToMap(Map map) {
        switch (map.size()) {
            case 0:
                return emptyMap();
            case 1:
                Map.Entry entry = (Map.Entry) map.entrySet().iterator().next();
                return Collections.singletonMap(entry.getKey(), entry.getValue());
            default:
                return new LinkedHashMap(map);
        }
    }
}
