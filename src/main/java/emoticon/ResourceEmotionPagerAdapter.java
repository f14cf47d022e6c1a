/*
 * Pager for emotions drawn from resource ids. All pages are precomputed once into a page-by-slot
 * array, and each page is bound by handing its row to a reused adapter. When the group has a
 * unique emotion, calcPageSize lowers the page size by one, leaving the last cell of every page
 * for that emotion. Cell size, padding and horizontal spacing all come from one spacing unit
 * derived from the screen width. Each cell is an ImageView loaded through Glide and stays
 * invisible when its slot is empty.
 */
package emoticon;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.ellazo.PortApplication;
import com.ellazo.view.emotion.EmotionView;

import java.util.List;

import ng.stn.app.enterprise.R;

import emotion.Emotion;
import emotion.EmotionGroup;

public class ResourceEmotionPagerAdapter extends
        EmotionPagerAdapter<ResourceEmotionPagerAdapter.ResourceEmotionAdapter> {

    /**
     * Set in initGrid before any grid exists. createGridView, applySpacing and getView use it as
     * padding, horizontal spacing and image padding.
     */
    public int spacing;
    private Emotion[][] emotionGrid;
    private int itemSize;


    public ResourceEmotionPagerAdapter(Context context, ViewPager pager, EmotionGroup emotionGroup, EmotionView.OnEmotionClickListener listener) {
        super(context, pager, emotionGroup, listener);
        initGrid(emotionGroup);
    }


    /**
     * Each page has rows * columns slots, but only pageSize are filled. With a unique emotion that
     * leaves the last slot free for it. Slots after the final emotion stay null.
     */
    private void initGrid(EmotionGroup emotionGroup) {
        List<Emotion> emotions = emotionGroup.getEmotions();
        // Example: rows 3, columns 7 with a unique emotion give pageSize 20. With 45 emotions
        // pageCount is 3, and the pages hold 20, 20 and 5 emotions. Slot 20 of every row stays
        // null for the unique emotion.
        emotionGrid = new Emotion[pageCount][rows * columns];
        for (int i = 0; i < pageCount; i++) {
            for (int j = 0; j < pageSize; ++j) {
                if (pageSize * i + j < emotions.size()) {
                    Emotion emotion = emotions.get(pageSize * i + j);
                    emotionGrid[i][j] = emotion;
                } else {
                    // Stops filling once the emotions run out, leaving the rest of the last page
                    // null.
                    break;
                }
            }
        }
        // Divides the width into units: each cell is 9 units of image plus 1 of spacing. Example:
        // width 1080, columns 7 gives spacing 1080 / 73 = 14 and itemSize 126.
        spacing = screenWidth / (3 + 10 * columns);
        itemSize = spacing * 9;
    }

    @Override
    public GridView createGridView() {
        GridView gridView = (GridView) LayoutInflater.from(context).inflate(R.layout.bx_emotion, null);
        gridView.setScrollContainer(false);
        // Two spacing units of padding on the left, top and right, none at the bottom. With
        // spacing 14 that is 28 px.
        int paddingLeft = spacing * 2;
        gridView.setPadding(paddingLeft, paddingLeft, paddingLeft, 0);
        return gridView;
    }

    @Override
    protected void applySpacing(GridView gridView, int height, int width) {
        super.applySpacing(gridView, height, width);
        // The base class sets the vertical spacing; horizontal spacing is one spacing unit.
        gridView.setHorizontalSpacing(spacing);
    }

    @Override
    public ResourceEmotionAdapter bindPage(ResourceEmotionAdapter pageAdapter, int position) {
        // Hands over the precomputed row itself, so each bind for a given position reuses the same
        // array.
        pageAdapter.setItems(emotionGrid[position]);
        return pageAdapter;
    }

    @Override
    public ResourceEmotionAdapter createAdapter(int position) {
        // Position is ignored; bindPage supplies the content.
        return new ResourceEmotionAdapter();
    }


    @Override
    protected int calcPageSize(EmotionGroup emotionGroup) {
        int size = super.calcPageSize(emotionGroup);
        // Only a group with a unique emotion loses a slot. This runs from the base constructor,
        // using only its argument.
        if (emotionGroup.getUniqueEmotion() != null) {
            size -= 1;
        }
        return size;
    }

    class ResourceEmotionAdapter extends PageAdapter {
        private Emotion[] items;

        @Override
        public Emotion getEmotion(int position) {
            // With a unique emotion, the last slot of every page maps to it.
            if (emotionGroup.getUniqueEmotion() != null && position == items.length - 1) {
                return emotionGroup.getUniqueEmotion();
            } else {
                return items[position];
            }
        }

        public void setItems(Emotion[] items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Counts every slot in the row, null ones included, so each page lays out a full rows
            // × columns grid.
            return items != null ? items.length : 0;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new ImageView is built on every call; convertView is not reused.
            ImageView imageView = new ImageView(context);

            AbsListView.LayoutParams p = new AbsListView.LayoutParams(itemSize, itemSize);
            imageView.setLayoutParams(p);
            imageView.setPadding(spacing, spacing, spacing, spacing);

            // Starts invisible so an empty slot still takes up its cell without showing an image.
            imageView.setVisibility(View.INVISIBLE);
            if (emotionGroup.getUniqueEmotion() != null) {
                if (items[position] != null) {
                    Glide.with(context).load(items[position].getResourceId()).into(imageView);
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    // the last cell of each page shows the group's unique emotion
                    if (position == items.length - 1) {
                        // A resource id of 0 is logged instead of loaded, and the cell is still
                        // made visible.
                        if (emotionGroup.getUniqueEmotion().getResourceId() != 0) {
                            Glide.with(context).load(emotionGroup.getUniqueEmotion().getResourceId()).into(imageView);
                        } else {
                            PortApplication.getEngine().log("emotion_adapter", "Emoticon的getResourceId必须被实现");
                        }
                        imageView.setVisibility(View.VISIBLE);
                    }
                }
            } else if (items[position] != null) {
                if (items[position].getResourceId() != 0) {
                    Glide.with(context).load(items[position].getResourceId()).into(imageView);
                } else {
                    PortApplication.getEngine().log("emotion_adapter", "Emoticon的getResourceId必须被实现");
                }
                imageView.setVisibility(View.VISIBLE);
            }

            return imageView;
        }

    }
}
