package app.contact.widget;

/** The swiped row that holds a SlideMenuItemView; its buttons act only while it is open. */
public interface SlideMenuGate {
    boolean isOpen();
}
