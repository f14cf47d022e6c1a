/*
 * Base ViewPager adapter that splits an emotion group into pages of rows × columns cells, one
 * GridView per page. The constructor computes the layout once: page size, page count, and cell
 * width from the screen width. Subclasses supply the grid view, the per-page adapter and the page
 * binding. instantiateItem reuses the holder last passed to destroyItem, or else builds a new grid
 * and adapter. It then binds the page and attaches it, and returns the holder as the page key that
 * isViewFromObject matches to its grid. Item clicks go to the listener.
 */
package emoticon;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ellazo.view.emotion.EmotionView;

import ng.stn.app.enterprise.R;

import emotion.Emotion;
import emotion.EmotionGroup;

public abstract class EmotionPagerAdapter<T extends EmotionPagerAdapter.PageAdapter> extends PagerAdapter implements
        AdapterView.OnItemClickListener {

    protected Context context;
    protected ViewPager pager;
    protected EmotionView.OnEmotionClickListener listener;
    protected EmotionGroup emotionGroup;
    protected int rows;
    protected int columns;
    protected int pageSize;
    protected int pageCount;
    protected int screenWidth;
    protected int cellSize;
    /**
     * Holds at most one destroyed page. A second destroyItem before the next instantiateItem
     * overwrites it, and the earlier holder is dropped.
     */
    protected EmotionPagerAdapter<T>.PageHolder cachedHolder;

    public EmotionPagerAdapter(Context context, ViewPager pager, EmotionGroup emotionGroup, EmotionView.OnEmotionClickListener listener) {
        this.context = context;
        this.pager = pager;
        this.emotionGroup = emotionGroup;
        this.listener = listener;
        // Runs inside the base constructor, so subclass overrides of calcPageSize and
        // calcPageCount execute before the subclass's own field initializers and constructor body.
        // They must rely only on their arguments and fields set here.
        initLayout(emotionGroup);
    }

    /**
     * MeasureSpec.getSize masks off the mode bits. Before the pager has been measured the result
     * is 0, giving a zero minimum height and a spacing clamped to 0.
     */
    private int getPagerHeight() {
        return View.MeasureSpec.getSize(pager.getMeasuredHeight());
    }

    private void initLayout(EmotionGroup emotionGroup) {
        rows = emotionGroup.getRows();
        columns = emotionGroup.getColumns();
        pageSize = calcPageSize(emotionGroup);
        pageCount = calcPageCount(emotionGroup, pageSize);
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // Depends on columns, so it must follow the lines above.
        cellSize = calcCellWidth(screenWidth);
    }

    public void setListener(EmotionView.OnEmotionClickListener listener) {
        this.listener = listener;
    }

    protected int calcCellWidth(int screenWidth) {
        return screenWidth / columns;
    }

    protected int calcPageSize(EmotionGroup emotionGroup) {
        return emotionGroup.getRows() * emotionGroup.getColumns();
    }

    /**
     * Ceiling division using the pageSize field, not the parameter. Example: 50 emotions with
     * pageSize 21 give 50 / 21 = 2 with remainder 8, so 3 pages. A positive page size is required.
     */
    protected int calcPageCount(EmotionGroup emotionGroup, int pageSize) {
        int count = emotionGroup.getEmotions().size();
        return count % this.pageSize > 0 ? count / this.pageSize + 1 : count / this.pageSize;
    }

    protected GridView applyMinHeight(GridView gridView, int height) {
        gridView.setMinimumHeight(height);
        return gridView;
    }

    protected void applySpacing(GridView gridView, int height, int width) {
        // Example: height 600, rows 3, cellSize 180 gives 200 - 180 = 20. A negative result
        // becomes 0.
        int spacing = (height / rows) - cellSize;
        gridView.setVerticalSpacing(spacing < 0 ? 0 : spacing);
    }

    protected void onEmotionSelected(Emotion emotion, View emotionView) {

    }

    public abstract GridView createGridView();

    public final Object instantiateItem(ViewGroup container, final int position) {
        // reuse the page that was destroyed last, if any
        PageHolder pageHolder = cachedHolder;
        final GridView gridView;
        final PageAdapter pageAdapter;
        // New-page path: the grid gets its column count, a minimum height equal to the pager's
        // height, and vertical spacing. A null from createGridView or createAdapter throws
        // NullPointerException.
        if (pageHolder == null) {
            GridView newGridView = createGridView();
            if (newGridView == null) {
                throw new NullPointerException("gridView 必须被实例化");
            }
            newGridView.setNumColumns(columns);

            int height = getPagerHeight();
            gridView = applyMinHeight(newGridView, height);
            applySpacing(gridView, height, screenWidth);

            pageAdapter = createAdapter(position);
            if (pageAdapter == null) {
                throw new NullPointerException("adapter ");
            }
            pageHolder = new PageHolder();
            pageHolder.gridView = gridView;
            pageHolder.adapter = (T) pageAdapter;

        } else {
            gridView = pageHolder.gridView;
            pageAdapter = pageHolder.adapter;
            // Clears the cache so the same holder cannot be handed out for two positions at once.
            cachedHolder = null;
        }
        // Binding runs on both paths, so a reused adapter shows this position's emotions instead
        // of the destroyed page's.
        bindPage((T) pageAdapter, position);
        gridView.setAdapter(pageAdapter);
        // Set on every instantiate after createGridView, so a selector set inside createGridView
        // is replaced here.
        gridView.setSelector(R.drawable.chat_sticker_selector);
        gridView.setOnItemClickListener(this);
        container.addView(gridView);

        return pageHolder;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object obj) {
        // The removed grid and its adapter are kept for the next instantiateItem.
        cachedHolder = (EmotionPagerAdapter<T>.PageHolder) obj;
        container.removeView(cachedHolder.gridView);
    }

    public abstract T createAdapter(int position);

    public abstract T bindPage(T adapter, int position);

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        PageHolder pageHolder = (PageHolder) arg1;
        return arg0 == pageHolder.gridView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (this.listener == null) {
            return;
        }
        Emotion emotion = (Emotion) parent.getItemAtPosition(position);
        if (emotion == null) {
            return;
        }
        // For unique-type items the group's unique emotion is reported, not the clicked item
        // object. Both callbacks receive the group id.
        if (emotion.getType() == Emotion.EmotionType.UNIQUE) {
            listener.onUniqueEmotionClick(this.emotionGroup.getUniqueEmotion(), view, this.emotionGroup.getId());
        } else {
            listener.onEmotionClick(emotion, view, emotionGroup.getId());
        }
        // Runs after the listener callback. The default does nothing.
        onEmotionSelected(emotion, view);
    }

    protected class PageHolder {
        GridView gridView;
        T adapter;
    }

    /**
     * getItem is final and routes to getEmotion, so the getItemAtPosition call in onItemClick
     * yields an Emotion or null.
     */
    public abstract class PageAdapter extends BaseAdapter {

        public final Object getItem(int position) {
            return getEmotion(position);
        }

        public abstract Emotion getEmotion(int position);

    }
}
