/*
 * Both values are read once, when the class loads; later rotation or resizing is not picked up
 * here.
 */
package app.contacts;

import android.content.res.Resources;

/**
 * The screen size in pixels.
 */
public class ScreenSize {
    public static int width = Resources.getSystem().getDisplayMetrics().widthPixels;
    public static int height = Resources.getSystem().getDisplayMetrics().heightPixels;
}
