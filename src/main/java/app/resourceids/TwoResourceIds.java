package app.resourceids;

// Raw Android resource IDs
public final class TwoResourceIds {
  /**
   * Constant ints are inlined into callers, so changing these needs full recompilation.
   */
  public static final int firstResourceId = 2131493002;
  public static final int secondResourceId = 2131493003;
}
