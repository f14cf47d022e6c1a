package emotion;

/**
 * One cell of an emotion keyboard: an emoji (a drawable and the text code it stands for), a sticker (a Uri)
 * or the group's unique key (e.g. delete).
 */
public class Emotion {

    public enum EmotionType {
        NORMAL, UNIQUE
    }

    private final EmotionType type;
    private final int resourceId;
    private final String uri;
    private final String code;

    public Emotion(EmotionType type, int resourceId, String uri, String code) {
        this.type = type;
        this.resourceId = resourceId;
        this.uri = uri;
        this.code = code;
    }

    public EmotionType getType() {
        return type;
    }

    public int getResourceId() {
        return resourceId;
    }

    public String getUri() {
        return uri;
    }

    /** The text the emotion is sent as, e.g. "[smile]". */
    public String getCode() {
        return code;
    }
}
