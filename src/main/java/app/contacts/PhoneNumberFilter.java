/*
 * InputFilter that keeps only the inserted characters SipUriUtils.isValidChar accepts and returns
 * them as the replacement text, even when nothing was removed.
 */
package app.contacts;

import android.text.InputFilter;
import android.text.Spanned;

public class PhoneNumberFilter implements InputFilter {
    public CharSequence filter(CharSequence source, int sourceStart, int sourceEnd, Spanned dest, int destStart, int destEnd) {
        String filteredStringBuilder = "";
        for (int i = sourceStart; i < sourceEnd; i++) {
            if (SipUriUtils.isValidChar(source.charAt(i) + "")) {
                filteredStringBuilder = filteredStringBuilder + source.charAt(i);
            }
        }
        return filteredStringBuilder;
    }
}
