package app.resourceids;

// Raw Android resource ID
public final class SingleResourceId {
  /**
   * Hardcoded, so it must still match the ID the resource build assigns.
   */
  public static final int resourceId = 2131558400;
}
