/*
 * A lazily created singleton keeps the application context set by init, and conversion falls back
 * to the view's context when init was never called. Conversion scans the text with a regex and
 * looks each match up in CODES, whose index picks the drawable in ICONS, so the two arrays must
 * keep the same length and order. The same table also builds the keyboard group.
 */
package emoji;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import emotion.Emotion;
import emotion.EmotionGroup;
import ng.stn.app.enterprise.R;

/**
 * Emoji are sent as text codes such as "[smile]"; this shows each known code as its picture, sized to the
 * text of the view that shows it. Unknown codes stay text.
 */
public class EmojiParser {

    static final String[] CODES = {"[smile]", "[laugh]", "[wink]", "[love]", "[sad]", "[cry]", "[angry]", "[ok]"};
    /**
     * Each entry pairs with the code at the same index in CODES.
     */
    static final int[] ICONS = {R.drawable.emoji_smile, R.drawable.emoji_laugh, R.drawable.emoji_wink,
            R.drawable.emoji_love, R.drawable.emoji_sad, R.drawable.emoji_cry, R.drawable.emoji_angry, R.drawable.emoji_ok};
    /**
     * Only lowercase letters inside brackets match, so text like "[OK]" or "[a1]" is never looked
     * up.
     */
    static final Pattern CODE = Pattern.compile("\\[[a-z]+\\]");

    private static EmojiParser instance;
    private Context context;

    public static synchronized EmojiParser getInstance() {
        if (instance == null) {
            instance = new EmojiParser();
        }
        return instance;
    }

    public void init(Context context) {
        // Keeps the application context so the singleton never holds on to an activity.
        this.context = context.getApplicationContext();
    }

    public CharSequence parse(String text, TextView view) {
        return convertToSpannable(text, view);
    }

    public SpannableString convertToSpannable(String text, TextView view) {
        SpannableString spannable = new SpannableString(text);
        Context ctx = context != null ? context : view.getContext();
        // The text size in pixels becomes the side of a square icon; for example, 42px text gives
        // a 42x42 drawable.
        int size = (int) view.getTextSize();
        Matcher m = CODE.matcher(text);
        while (m.find()) {
            int icon = getIcon(m.group());
            // A result of 0 means the code is not known, and that text is left as it is.
            if (icon != 0) {
                Drawable d = ctx.getResources().getDrawable(icon);
                d.setBounds(0, 0, size, size);
                // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the code from being
                // absorbed into the image span.
                spannable.setSpan(new ImageSpan(d), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannable;
    }

    int getIcon(String code) {
        for (int i = 0; i < CODES.length; i++) {
            if (CODES[i].equals(code)) {
                return ICONS[i];
            }
        }
        return 0;
    }

    /** The emoji keyboard page set: every known code, with delete as the unique key. */
    public EmotionGroup getEmojiGroup() {
        List<Emotion> emotions = new ArrayList<Emotion>();
        for (int i = 0; i < CODES.length; i++) {
            emotions.add(new Emotion(Emotion.EmotionType.NORMAL, ICONS[i], null, CODES[i]));
        }
        // Group id 0 laid out 3 rows by 7 columns; the unique delete key has no code, only its
        // icon.
        return new EmotionGroup(0, 3, 7, emotions, new Emotion(Emotion.EmotionType.UNIQUE, R.drawable.dial_delete_ico, null, null));
    }
}
