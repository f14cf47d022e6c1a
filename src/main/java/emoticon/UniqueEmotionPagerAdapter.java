/*
 * Pager whose cells load emotions from URIs. When the group has a unique emotion, it is placed
 * first in a copied list, and calcPageCount counts it so the pages cover the longer list. Each
 * page is bound to a slice of up to pageSize items from that list. Each cell is a cellSize-square
 * RelativeLayout holding a framed ImageView loaded through Glide.
 */
package emoticon;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.ellazo.PortApplication;
import com.ellazo.view.emotion.EmotionView;

import java.util.ArrayList;
import java.util.List;

import ng.stn.app.enterprise.R;

import emotion.Emotion;
import emotion.EmotionGroup;

public class UniqueEmotionPagerAdapter extends
        EmotionPagerAdapter<UniqueEmotionPagerAdapter.UriEmotionAdapter> {

    private List<UriEmotionAdapter> adapters = new ArrayList<UriEmotionAdapter>();
    private List<Emotion> emotions;

    public UniqueEmotionPagerAdapter(Context context, ViewPager pager, EmotionGroup emotionGroup, EmotionView.OnEmotionClickListener listener) {
        super(context, pager, emotionGroup, listener);
        initEmotions(emotionGroup);
    }

    private void initEmotions(EmotionGroup emotionGroup) {
        if (emotionGroup.getUniqueEmotion() != null) {
            // Copies the group's list so inserting the unique emotion leaves the group's own list
            // untouched. Without one, the group's list is used as is.
            emotions = new ArrayList<Emotion>(emotionGroup.getEmotions());
            emotions.add(0, emotionGroup.getUniqueEmotion());
        } else {
            emotions = emotionGroup.getEmotions();
        }
    }

    @Override
    public GridView createGridView() {
        GridView gridView = (GridView) LayoutInflater.from(context).inflate(R.layout.bx_emotion, null);
        gridView.setScrollContainer(false);
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        return gridView;
    }


    @Override
    public UriEmotionAdapter bindPage(UriEmotionAdapter adapter, int position) {
        // Example: pageSize 21 with 45 emotions plus the unique one gives 46 items and 3 pages.
        // Page 2 takes from 42 to min(63, 46) = 46, so 4 items. The shorter array makes the last
        // grid show fewer cells.
        int from = position * pageSize;
        int to = (position + 1) * pageSize > emotions.size() ? emotions.size() : (position + 1) * pageSize;
        // The subList view is copied into a new array of exactly to - from elements.
        adapter.setItems(emotions.subList(from, to).toArray(new Emotion[(to - from)]));
        return adapter;
    }

    @Override
    public UriEmotionAdapter createAdapter(int position) {
        UriEmotionAdapter adapter = new UriEmotionAdapter();
        adapters.add(adapter);
        return adapter;
    }

    protected int calcPageCount(EmotionGroup emotionGroup, int pageSize) {
        int count = emotionGroup.getEmotions().size();
        // This runs in the base constructor before initEmotions builds the list, so the unique
        // emotion is counted here from the group directly.
        if (emotionGroup.getUniqueEmotion() != null) {
            count += 1;
        }
        return count % this.pageSize > 0 ? count / this.pageSize + 1 : count / this.pageSize;
    }

    class UriEmotionAdapter extends PageAdapter {

        private Emotion[] items;

        @Override
        public Emotion getEmotion(int position) {
            if (items == null) {
                return null;
            }
            // No bounds check: position must lie within the bound page's items.
            return items[position];
        }

        public void setItems(Emotion items[]) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.length;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RelativeLayout item = new RelativeLayout(context);
            // A page that has not been bound yet yields empty cells.
            if (items == null) {
                return item;
            }
            if (items[position] != null) {
                ImageView imageView = new ImageView(context);
                imageView.setBackgroundResource(R.drawable.sticker_style);
                // cellSize is screenWidth / columns from the base class. For example, 1080 / 7 =
                // 154.
                AbsListView.LayoutParams p = new AbsListView.LayoutParams(cellSize, cellSize);
                item.setLayoutParams(p);
                item.setGravity(Gravity.CENTER);
                RelativeLayout.LayoutParams params
                        = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // A margin of one ninth of the cell on each side. With cellSize 154 that is 17 px,
                // leaving the ImageView's background visible as a frame.
                params.setMargins(cellSize / 9, cellSize / 9, cellSize / 9, cellSize / 9);

                imageView.setLayoutParams(params);
                if (items[position].getUri() != null) {
                    Glide.with(context).load(items[position].getUri()).into(imageView);
                } else {
                    PortApplication.getEngine().log("emotion_adapter", "Emoticon 的 getUri 必须被实现");
                }
                item.addView(imageView);
            }
            return item;
        }

    }


}
