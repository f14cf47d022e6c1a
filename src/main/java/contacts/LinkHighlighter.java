/*
 * Marks web addresses inside a spannable string as clickable, colored links. One shared instance
 * caches the link color from resources on first use. linkify finds matches with the platform
 * WEB_URL pattern, then attaches a URL span and a color span to each match's range in the same
 * string it returns.
 */
package contacts;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.Patterns;

import java.util.regex.Matcher;

import ng.stn.app.enterprise.R;

public class LinkHighlighter {

    private static LinkHighlighter instance = new LinkHighlighter();
    /**
     * 0 means not yet loaded; a resolved color that is itself 0 would be fetched again on every
     * call.
     */
    private int linkColor = 0;

    private LinkHighlighter() {
    }

    public static LinkHighlighter getInstance() {
        return instance;
    }

    private static boolean isWebUrl(String possibleUrl) {
        return !TextUtils.isEmpty(possibleUrl) &&
                (possibleUrl.toLowerCase().startsWith("http://") || possibleUrl.toLowerCase().startsWith("https://") || possibleUrl.toLowerCase().startsWith("ftp://"));
    }

    public SpannableString linkify(SpannableString possibleLinkText, Context context) {
        Matcher matcher = Patterns.WEB_URL.matcher(possibleLinkText);

        if(linkColor == 0) linkColor = context.getResources().getColor(R.color.ellazo_color_blue);

        while (matcher.find()) {
            String possibleUrl = matcher.group();
            int originStart = matcher.start();
            int originEnd = matcher.end();

            URLSpan span = null;
            if (isWebUrl(possibleUrl)) {
                String[] urlParts = possibleUrl.split("\\:", 2);
                span = new URLSpan(urlParts[0].toLowerCase() + ":" + urlParts[1]);
            } else {
                span = new URLSpan("https://" + possibleUrl);
            }
            // Both spans cover the match range, inclusive at the start and exclusive at the end.
            possibleLinkText.setSpan(span, originStart, originEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            possibleLinkText.setSpan(new ForegroundColorSpan(linkColor), originStart, originEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        }
        return possibleLinkText;
    }
}
