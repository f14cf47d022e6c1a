package core;

/**
 * Two values: a map entry for MapsKt.mapOf.
 */
public class Pair<A, B> {
    public final A first;
    public final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }
}
