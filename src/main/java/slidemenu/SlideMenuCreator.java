package slidemenu;

import app.contact.widget.SlideMenuAdapter;

/** Fills the swipe menu of a SlideMenuListView row with its items. */
public interface SlideMenuCreator {
    void create(SlideMenuAdapter menu);
}
