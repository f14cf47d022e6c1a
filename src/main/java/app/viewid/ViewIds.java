/*
 * Holds one compile-time integer identifier, used in place of a literal.
 */
package app.viewid;

public final class ViewIds {

    public static final int viewId = 2131297650;
}
