package functions;

/**
 * Maps an item to the text that the join helpers write for it.
 */
public interface Transform {
    CharSequence invoke(Object item);
}
