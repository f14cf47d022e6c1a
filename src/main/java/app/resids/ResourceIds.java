/*
 * Holds four compile-time integer constants, used by name in place of literal identifiers.
 */
package app.resids;

public final class ResourceIds {

    public static final int themeStyle = 2131820550;
    public static final int dialogStyle = 2131820948;

    public static final int titleId = 2131820960;
    public static final int subtitleId = 2131820961;
}
