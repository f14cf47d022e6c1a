package functions;

/**
 * A one-argument function, as passed to the join methods of app.collections.
 */
public interface Transform<T, R> {
    R invoke(T item);
}
