package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

/**
 * Reads theme overlays from XML attributes and applies them to a context.
 */
public class ThemeOverlays {

    /**
     * Index 0 is the platform theme attribute and index 1 the library one; readThemeAttr reads
     * them by that position.
     */
    private static final int[] themeAttrs = new int[]{android.R.attr.theme,
            R.attr.theme};
    private static final int[] wrapperAttrs = new int[]{R.attr.materialThemeOverlay};

    private static int readThemeAttr(Context ctx, AttributeSet attrs) {
        TypedArray a = ctx.obtainStyledAttributes(attrs, themeAttrs);
        int theme = a.getResourceId(0, 0);
        int wrapperTheme = a.getResourceId(1, 0);
        a.recycle();

        // The platform theme attribute wins, the library one is only a fallback, and 0 means
        // neither is set.
        return theme == 0 ? wrapperTheme : theme;
    }

    private static int readStyleAttr(Context ctx, AttributeSet attrs, int defStyleAttr, int defaultStyle) {
        // Resolving through defStyleAttr and the default style lets the overlay come from a style,
        // not only from the view's own XML.
        TypedArray a = ctx.obtainStyledAttributes(attrs, wrapperAttrs, defStyleAttr, defaultStyle);
        int style = a.getResourceId(0, 0);
        a.recycle();
        return style;
    }

    /**
     * Wraps the given context with the overlay style read from the attributes and applies
     * the view's own theme on top of it. Returns the context unchanged when no overlay is set
     * or the context already uses it.
     *
     * @param ctx          the current context
     * @param attrs        the current attribute set
     * @param defStyleAttr the defstyle attr
     * @param defaultStyle the default style resource
     * @return a new wrapped context, or the given one
     */
    public static Context wrapWithTheme(Context ctx, AttributeSet attrs, int defStyleAttr,
                                        int defaultStyle) {
        int style = readStyleAttr(ctx, attrs, defStyleAttr, defaultStyle);
        // Skips wrapping when this context already carries the same overlay, so repeated calls do
        // not stack it again.
        boolean alreadyWrapped = ctx instanceof ContextThemeWrapper
                && ((ContextThemeWrapper) ctx).getThemeResId() == style;
        if (style != 0 && !alreadyWrapped) {
            Context stylizedCtx = new ContextThemeWrapper(ctx, style);
            // Read from the original attributes and applied with force=true, so the view's own
            // theme overrides values from the overlay.
            int theme = ThemeOverlays.readThemeAttr(ctx, attrs);
            if (theme != 0) {
                stylizedCtx.getTheme().applyStyle(theme, true);
            }
            return stylizedCtx;
        } else {
            return ctx;
        }
    }
}
