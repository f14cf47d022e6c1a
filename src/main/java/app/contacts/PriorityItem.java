/*
 * Ordered, switchable entry parsed from text holding label, enabled, type, priority and readOnly,
 * separated by spaces. parseSet and parseArray run a fresh PriorityItemParser over each string and
 * silently drop strings that fail to parse. toString writes the same five-field layout, and
 * compareTo sorts by ascending priority. The pinned flag is not part of the text, so every parsed
 * item starts unpinned.
 */
package app.contacts;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class PriorityItem implements Comparable {
    int type;
    int priority;
    String label;
    boolean enabled;
    boolean readOnly = false;
    boolean pinned = false;

    private PriorityItem() {

    }

    public static List<PriorityItem> parseSet(final Set<String> array) {
        List<PriorityItem> list = new ArrayList<>();

        for (String s : array) {
            PriorityItem item = new PriorityItemParser().parse(s, " ");
            if (item != null) {
                list.add(item);
            }
        }
        return list;
    }

    public static List<PriorityItem> parseArray(final String[] stringArray) {
        List<PriorityItem> list = new ArrayList<>();

        for (String s : stringArray) {

            PriorityItem item = new PriorityItemParser().parse(s, " ");
            if (item != null) {
                list.add(item);
            }
        }
        return list;
    }

    public int getType() {
        return type;
    }

    /**
     * The result is negative when this item's priority is lower, so sorting puts priority 1 before
     * priority 10.
     */
    @Override
    public int compareTo(Object o) {
        PriorityItem i = (PriorityItem) o;
        return this.getPriority() - i.getPriority();
    }

    public String getLabel() {
        return label;
    }

    public boolean isPinned() {
        return pinned;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * A read-only item counts as active only when pinned; otherwise enabled decides. Parsed items
     * start unpinned, so a read-only item read from text stays inactive until setPinned(true).
     */
    public boolean isActive() {
        if (isReadOnly() && !isPinned()) {
            return false;
        }
        return enabled;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public void setPriority(int p) {
        priority = p;
    }

    /**
     * For an unpinned read-only item this writes false in the enabled position, so parsing the
     * text back gives an item with enabled false.
     */
    @Override
    public String toString() {
        // The same five fields in the parsed order, so parse reads this text back; isActive() is
        // written for enabled.
        return label + " " + isActive() + " " + type + " " + priority + " " + isReadOnly();
    }

    public static class PriorityItemParser {
        String input = null;
        String separator = null;

        /**
         * Boolean.parseBoolean never throws. "true" in any letter case gives true, and any other
         * non-empty text, such as "yes", is accepted as false.
         */
        private boolean parseEnabled(PriorityItem item, String data) {
            if (!TextUtils.isEmpty(data)) {
                try {
                    item.enabled = Boolean.parseBoolean(data);
                } catch (Exception ex) {
                    return false;
                }
                return true;
            }
            return false;
        }

        private boolean parseType(PriorityItem item, String data) {
            if (!TextUtils.isEmpty(data)) {
                try {
                    item.type = Integer.parseInt(data);
                } catch (Exception ex) {
                    return false;
                }
                return true;
            }
            return false;
        }

        private boolean parseLabel(PriorityItem item, String data) {
            if (!TextUtils.isEmpty(data)) {
                item.label = data;
                return true;
            }
            return false;
        }

        private boolean parseReadOnly(PriorityItem item, String data) {
            if (!TextUtils.isEmpty(data)) {
                try {
                    item.readOnly = Boolean.parseBoolean(data);
                } catch (Exception ex) {
                    return false;
                }
                return true;
            }
            return false;
        }

        private boolean parsePriority(PriorityItem item, String data) {
            if (!TextUtils.isEmpty(data)) {
                try {
                    item.priority = Integer.parseInt(data);
                } catch (Exception ex) {
                    return false;
                }
                return true;
            }
            return false;
        }

        /**
         * Needs both input and separator to be non-empty. split treats the separator as a regular
         * expression and drops trailing empty parts. Exactly five parts are required, so a label
         * containing a space, or a doubled space between fields, makes the result null.
         */
        public PriorityItem build() {

            if (!TextUtils.isEmpty(input) && !TextUtils.isEmpty(separator)) {
                String[] parts = this.input.split(separator);

                if (parts.length != 5) {
                    return null;
                }

                PriorityItem item = new PriorityItem();
                // Fields are parsed left to right, and the chain stops at the first failure.
                // "Calls true 2 x false" fails at priority and returns null. "Calls true 2 10
                // false" gives label Calls, enabled, type 2, priority 10, not read-only.
                if (parseLabel(item, parts[0]) && parseEnabled(item, parts[1]) && parseType(item, parts[2]) && parsePriority(item, parts[3]) && parseReadOnly(item, parts[4])) {
                    return item;
                }
            }
            return null;
        }

        public PriorityItem parse(String input, String seperator) {
            setInput(input);
            setSeparator(seperator);
            return build();
        }

        void setInput(String inputStr) {
            this.input = inputStr;
        }

        void setSeparator(String separator) {
            this.separator = separator;
        }

    }
}
