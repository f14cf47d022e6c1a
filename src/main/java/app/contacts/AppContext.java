/*
 * Static singleton holding one Android Context; setContext must run before getContext, which
 * otherwise returns null.
 */
package app.contacts;

import android.content.Context;

public class AppContext {
    private static AppContext INSTANCE = new AppContext();
    Context context;

    public static AppContext getInstance() {
        return INSTANCE;
    }

    private AppContext() {
    }

    public Context getContext() {
        return this.context;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
