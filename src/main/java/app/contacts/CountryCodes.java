/*
 * Returns the leading field of the first countrycodes array entry that prefixes the number, so
 * array order decides overlapping codes. Empty input gives null; no match gives an empty string.
 */
package app.contacts;

import android.content.Context;
import android.text.TextUtils;

import ng.stn.app.enterprise.R;

public class CountryCodes {
    public static String getCountryCode(Context context, String phonenumber) {
        if (TextUtils.isEmpty(phonenumber)) {
            return null;
        }
        String[] codes = context.getResources().getStringArray(R.array.countrycodes);
        for (int i = 0; i < codes.length; i++) {
            String[] code = codes[i].split(",");
            if (phonenumber.startsWith(code[0])) {
                return code[0];
            }
        }
        return "";
    }
}
