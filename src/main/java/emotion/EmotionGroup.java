package emotion;

import java.util.List;

/**
 * A page set of the emotion keyboard: its emotions laid out rows x columns per page, and an optional unique
 * emotion (e.g. delete) shown on every page.
 */
public class EmotionGroup {

    private final int id;
    private final int rows;
    private final int columns;
    private final List<Emotion> emotions;
    private final Emotion uniqueEmotion;

    public EmotionGroup(int id, int rows, int columns, List<Emotion> emotions, Emotion uniqueEmotion) {
        this.id = id;
        this.rows = rows;
        this.columns = columns;
        this.emotions = emotions;
        this.uniqueEmotion = uniqueEmotion;
    }

    public int getId() {
        return id;
    }

    public int getRows() {
        return rows;
    }

    public int getColumns() {
        return columns;
    }

    public List<Emotion> getEmotions() {
        return emotions;
    }

    public Emotion getUniqueEmotion() {
        return uniqueEmotion;
    }
}
