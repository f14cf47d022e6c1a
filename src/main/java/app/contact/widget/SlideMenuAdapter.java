package app.contact.widget;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** The buttons of one row's swipe menu, in the order they were added. */
public class SlideMenuAdapter {
    private final Context context;
    private final List<SlideMenuItemData> menuItems = new ArrayList<SlideMenuItemData>();

    public SlideMenuAdapter(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public List<SlideMenuItemData> getMenuItems() {
        return menuItems;
    }

    public void addItem(SlideMenuItemData item) {
        menuItems.add(item);
    }
}
