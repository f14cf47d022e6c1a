/*
 * InputFilter that drops every incoming character listed in excludedChars. Returning null when
 * nothing was dropped accepts the edit unchanged; otherwise the shorter text replaces the inserted
 * range, so pasted "a-b" with "-" excluded becomes "ab".
 */
package app.contacts;

import android.text.InputFilter;
import android.text.Spanned;

public class ExcludeCharsFilter implements InputFilter {
    final String excludedChars;

    public ExcludeCharsFilter(String excludedChars) {
        this.excludedChars = excludedChars;
    }

    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String filteredStringBuilder = "";
        for (int i = start; i < end; i++) {
            if (this.excludedChars.indexOf(source.charAt(i)) < 0) {
                filteredStringBuilder = filteredStringBuilder + source.charAt(i);
            }
        }
        if (filteredStringBuilder.length() == end - start) {
            return null;
        }
        return filteredStringBuilder;
    }
}
