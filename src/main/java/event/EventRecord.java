/*
 * Event implementation whose four fields are final: a code, a payload, a priority and product
 * data. Payload and priority are required, and the constructor throws NullPointerException when
 * either is null. Code and product data may be null. equals accepts any Event and compares all
 * four fields through its getters, and hashCode mixes the same four fields.
 */
package event;

final class EventRecord<T> extends Event<T> {

  private final Integer code;
  private final T payload;
  private final Priority2 priority;
  private final ProductData productData;

  EventRecord(Integer code, T payload, Priority2 priority, ProductData productData) {
    this.code = code;
    if (payload == null) {
      throw new NullPointerException("Null payload");
    }
    this.payload = payload;
    if (priority == null) {
      throw new NullPointerException("Null priority");
    }
    this.priority = priority;
    this.productData = productData;
  }

  @Override
  public Integer getCode() {
    return code;
  }

  @Override
  public T getPayload() {
    return payload;
  }

  @Override
  public Priority2 getPriority() {
    return priority;
  }

  @Override
  public ProductData getProductData() {
    return productData;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof Event) {
      Event<?> that = (Event<?>) o;
      // A null code or product data matches only a null from the other event.
      return ((this.code == null) ? (that.getCode() == null) : this.code.equals(that.getCode()))
          && this.payload.equals(that.getPayload())
          && this.priority.equals(that.getPriority())
          && ((this.productData == null) ? (that.getProductData() == null) : this.productData.equals(that.getProductData()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Multiplies by 1000003 and XORs in each field's hash in turn. Null fields contribute 0.
    int h = 1;
    h *= 1000003;
    h ^= (code == null) ? 0 : code.hashCode();
    h *= 1000003;
    h ^= payload.hashCode();
    h *= 1000003;
    h ^= priority.hashCode();
    h *= 1000003;
    h ^= (productData == null) ? 0 : productData.hashCode();
    return h;
  }

  @Override
  public String toString() {
    return "Event{"
        + "code=" + code + ", "
        + "payload=" + payload + ", "
        + "priority=" + priority + ", "
        + "productData=" + productData
        + "}";
  }

}
