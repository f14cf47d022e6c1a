package event;

/**
 * An event to send: its payload with an optional code, a priority and optional product data.
 */
public abstract class Event<T> {

  public abstract Integer getCode();

  public abstract T getPayload();

  public abstract Priority2 getPriority();

  public abstract ProductData getProductData();
}
