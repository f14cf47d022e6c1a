/*
 * Static helpers that treat null as empty instead of throwing. The parse helpers fall back to a
 * default on null, blank or non-numeric text, and getDefaultName reads its text from the app's
 * resources through AppContext.
 */
package app.contacts;

import android.content.Context;
import android.text.TextUtils;

import java.util.Locale;

import ng.stn.app.enterprise.R;

/**
 * Null-safe string helpers.
 */
public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /** The text a message line shows when the message has no text. */
    public static String getDefaultName() {
        // Gives an empty string while AppContext holds no context.
        Context context = AppContext.getInstance().getContext();
        return context == null ? "" : context.getString(R.string.message_no_text);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean equals(String a, String b, boolean ignoreCase) {
        if (a == null || b == null) {
            // When either value is null, the result is true only if both are null.
            return a == b;
        }
        return ignoreCase ? a.equalsIgnoreCase(b) : a.equals(b);
    }

    public static long parseLongOrDefault(String s, long defaultValue) {
        try {
            // Trimming first accepts surrounding spaces: " 42 " gives 42. A null input throws
            // inside the try and gives defaultValue.
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static int parseIntOrDefault(String s, int defaultValue) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /** Search and index key: trimmed, lower case; null gives "". */
    public static String normalizeText(String s) {
        // Locale.ROOT keeps the lowering the same in every device language.
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
    }

    /** Up to two initials, upper case: "Ann Lee" gives "AL". */
    public static String getInitials(String name) {
        if (isBlank(name)) {
            return "";
        }
        // Trimming and then splitting on runs of whitespace leaves no empty parts: "  ann  van lee
        // " gives [ann, van, lee] and so "AL", because middle names are skipped.
        String[] parts = name.trim().split("\\s+");
        String initials = parts[0].substring(0, 1);
        if (parts.length > 1) {
            initials += parts[parts.length - 1].substring(0, 1);
        }
        return initials.toUpperCase(Locale.ROOT);
    }

    public static boolean startsWithLetter(String s) {
        return !isEmpty(s) && Character.isLetter(s.charAt(0));
    }
}
