/*
 * Describes one swipe menu button, made through SlideMenuItemBuilder. The builder writes the
 * private fields directly and build hands back its single instance, so setters called after build
 * still change an item that has already been built. The builder sets only the width, background
 * and title; the icon stays null, and the title keeps size 16 and white unless changed in this
 * class.
 */
package app.contact.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

/** One button of a swipe menu: width, background, optional icon, and a title in white. */
public class SlideMenuItemData {
    private int width;
    private Drawable background;
    private Drawable icon;
    private String title;
    /**
     * Defaults that apply to every item, because the builder has no setter for them.
     */
    private int titleSize = 16;
    private int titleColor = Color.WHITE;

    public int getWidth() {
        return width;
    }

    public Drawable getBackground() {
        return background;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public int getTitleSize() {
        return titleSize;
    }

    public int getTitleColor() {
        return titleColor;
    }

    public static class SlideMenuItemBuilder {
        private final SlideMenuItemData item = new SlideMenuItemData();

        public SlideMenuItemBuilder(Context context) {
        }

        public SlideMenuItemBuilder setWidth(int width) {
            item.width = width;
            return this;
        }

        public SlideMenuItemBuilder setBackground(Drawable background) {
            item.background = background;
            return this;
        }

        public SlideMenuItemBuilder setTitle(String title) {
            item.title = title;
            return this;
        }

        public SlideMenuItemData build() {
            return item;
        }
    }
}
