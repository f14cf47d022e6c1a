/*
 * Dialing rule, read from a database row, that rewrites a phone number by stripping one prefix and
 * adding another. fromCursor copies the current row's columns into a new instance. applyPrefix
 * performs the rewrite using only addPrefix and delPrefix; ruleMatcher, priority and enabled are
 * stored and exposed but not consulted here.
 */
package app.contacts;

import android.database.Cursor;
import android.text.TextUtils;

import contacts.CursorUtils;

public class PrefixRule {
    int id;
    String ruleName;
    int priority;
    String ruleMatcher;
    String addPrefix;
    String delPrefix;
    boolean enabled;
    int accountId;

    public PrefixRule(int id, int accountId, String ruleName, String ruleMatcher, String addPrefix, String delPrefix, int priority, boolean enabled) {
        this.accountId = accountId;
        this.id = id;
        this.ruleName = ruleName;
        this.ruleMatcher = ruleMatcher;
        this.addPrefix = addPrefix;
        this.delPrefix = delPrefix;
        this.enabled = enabled;
        this.priority = priority;
    }

    /**
     * The cursor must already be positioned on a row. Any column the lookup does not find keeps
     * its default: -1 for the ids, null for the texts, priority 0, and disabled.
     */
    public static PrefixRule fromCursor(Cursor cursor) {
        int id = -1, accountId = -1;
        String ruleName = null, ruleMatcher = null, addPrefix = null, delPrefix = null;
        boolean enabled = false;
        int priority = 0;

        int idIndex = CursorUtils.getColumnIndex(cursor, "_id");
        int accountIdIndex = CursorUtils.getColumnIndex(cursor, "accountid");
        int addPrefixIndex = CursorUtils.getColumnIndex(cursor, "addprefix");
        int delPrefixIndex = CursorUtils.getColumnIndex(cursor, "delprefix");
        int ruleMatcherIndex = CursorUtils.getColumnIndex(cursor, "rulematcher");
        int nameIndex = CursorUtils.getColumnIndex(cursor, "rulename");
        int enableIndex = CursorUtils.getColumnIndex(cursor, "ruleenable");
        int priorityIndex = CursorUtils.getColumnIndex(cursor, "rulepriority");

        if (idIndex > -1) {
            id = cursor.getInt(idIndex);
        }
        if (accountIdIndex > -1) {
            accountId = cursor.getInt(accountIdIndex);
        }
        if (nameIndex > -1) {
            ruleName = cursor.getString(nameIndex);
        }
        if (ruleMatcherIndex > -1) {
            ruleMatcher = cursor.getString(ruleMatcherIndex);
        }
        if (delPrefixIndex > -1) {
            delPrefix = cursor.getString(delPrefixIndex);
        }
        if (addPrefixIndex > -1) {
            addPrefix = cursor.getString(addPrefixIndex);
        }
        if (priorityIndex > -1) {
            priority = cursor.getInt(priorityIndex);
        }
        if (enableIndex > -1) {
            int enableValue = cursor.getInt(enableIndex);
            // Only a positive value enables the rule; 0 and negative values leave it disabled.
            if (enableValue > 0) {
                enabled = true;
            }
        }
        return new PrefixRule(id, accountId, ruleName, ruleMatcher, addPrefix, delPrefix, priority, enabled);
    }

    public String getAddPrefix() {
        return addPrefix;
    }

    public String getRuleMatcher() {
        return ruleMatcher;
    }

    public String getRuleName() {
        return ruleName;
    }

    public int getPriority() {
        return priority;
    }

    public String getDelPrefix() {
        return delPrefix;
    }

    public int getId() {
        return id;
    }

    /**
     * Deletion runs before addition. With delPrefix "0" and addPrefix "99", "0123" becomes
     * "99123". "5123" does not start with "0", so only the addition applies, giving "995123". Null
     * or empty numbers are returned as given.
     */
    public String applyPrefix(String number) {
        if (TextUtils.isEmpty(number)) {
            return number;
        }

        if (hasPrefix()) {
            if (!TextUtils.isEmpty(delPrefix)) {
                // Only a leading match is removed, and only once: "00123" with delPrefix "0"
                // becomes "0123".
                if (number.startsWith(delPrefix)) {
                    number = number.substring(delPrefix.length());
                }
            }

            if (!TextUtils.isEmpty(addPrefix)) {
                number = addPrefix + number;
            }
        }
        return number;
    }

    /**
     * True when at least one prefix is non-empty; otherwise applyPrefix returns the number
     * unchanged.
     */
    public boolean hasPrefix() {
        return !TextUtils.isEmpty(addPrefix) || !TextUtils.isEmpty(delPrefix);
    }
}
