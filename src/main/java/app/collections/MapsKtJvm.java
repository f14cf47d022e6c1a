package app.collections;

/**
 * Map sizing behind MapsKt.mapCapacity.
 */
class MapsKtJvm {

    /**
     * A HashMap capacity that holds expectedSize entries without a resize at load factor 0.75.
     */
    static int mapCapacity(int expectedSize) {
        if (expectedSize < 0) {
            return expectedSize;
        }
        if (expectedSize < 3) {
            return expectedSize + 1;
        }
        if (expectedSize < (1 << 30)) {
            return (int) (expectedSize / 0.75F + 1.0F);
        }
        return Integer.MAX_VALUE;
    }
}
