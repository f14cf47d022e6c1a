package event;

/**
 * Data naming the product an event belongs to; events compare it with equals.
 */
public abstract class ProductData {
}
