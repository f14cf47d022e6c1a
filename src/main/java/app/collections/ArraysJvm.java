package app.collections;

import java.util.Arrays;
import java.util.List;

/**
 * Array operations behind ArraysKt.asList and copyInto.
 */
class ArraysJvm {

    static List asList(Object[] items) {
        return Arrays.asList(items);
    }

    /**
     * Copies source[startIndex, endIndex) into destination at destinationOffset. A set mask bit
     * 2, 4 or 8 takes the default 0, 0 or source.length for that argument.
     */
    static Object[] copyInto(Object[] source, Object[] destination, int destinationOffset, int startIndex, int endIndex, int mask, Object marker) {
        if ((mask & 2) != 0) {
            destinationOffset = 0;
        }
        if ((mask & 4) != 0) {
            startIndex = 0;
        }
        if ((mask & 8) != 0) {
            endIndex = source.length;
        }
        System.arraycopy(source, startIndex, destination, destinationOffset, endIndex - startIndex);
        return destination;
    }
}
