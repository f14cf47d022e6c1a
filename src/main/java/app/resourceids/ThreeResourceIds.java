/*
 * Declares three public static final int constants, usable without any instance.
 */
package app.resourceids;

// Raw Android resource IDs
public final class ThreeResourceIds {
  public static final int firstResourceId = 2131755215;
  /**
   * Consecutive with the first ID; the third ID stands apart.
   */
  public static final int secondResourceId = 2131755216;
  public static final int thirdResourceId = 2131755496;
}
