/*
 * Converts dp to pixels by multiplying by the screen density and rounding, so 10 dp at density
 * 2.625 gives 26 px, and reads the screen width in pixels.
 */
package app.contacts;

import android.content.Context;

public class DisplayUtil {

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
