/*
 * Builds a vertical layout with a weighted ViewPager above a 40dp strip of tabs. setEmotionGroups
 * must run before showGroup, because showGroup reads the groups and listener it stores. Each tab
 * shows an icon from its group, and clicking it swaps the pager's adapter to that group's pages.
 */
package com.ellazo.view.emotion;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.ellazo.view.emotion.item.StickerItem;

import app.contacts.DisplayUtil;

import java.util.List;

import emoticon.ResourceEmotionPagerAdapter;
import emoticon.UniqueEmotionPagerAdapter;
import emotion.Emotion;
import emotion.EmotionGroup;

/**
 * Emotion keyboard of the chat screen: the pages of the chosen group above a row of group tabs. A group
 * of drawables pages through ResourceEmotionPagerAdapter, a group of sticker Uris through
 * UniqueEmotionPagerAdapter.
 */
public class EmotionView extends LinearLayout {

    public interface OnEmotionClickListener {
        void onEmotionClick(Emotion emotion, View view, int groupId);

        void onUniqueEmotionClick(Emotion emotion, View view, int groupId);
    }

    private final ViewPager pager;
    private final LinearLayout tabs;
    private List<EmotionGroup> groups;
    private OnEmotionClickListener listener;

    public EmotionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        pager = new ViewPager(context);
        // A generated id gives the pager an identity in the view hierarchy, which the framework
        // needs to save and restore its state.
        pager.setId(View.generateViewId());
        // Height 0 with weight 1 lets the pager take all the height left over after the
        // fixed-height tab strip.
        addView(pager, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        tabs = new LinearLayout(context);
        addView(tabs, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtil.dpToPx(context, 40)));
    }

    public void setEmotionGroups(List<EmotionGroup> groups, OnEmotionClickListener listener) {
        this.groups = groups;
        this.listener = listener;
        // Clearing first means a second call replaces the tabs rather than appending to them.
        tabs.removeAllViews();
        for (int i = 0; i < groups.size(); i++) {
            EmotionGroup group = groups.get(i);
            // The tab icon comes from the first emotion, or from the unique emotion when the list
            // is empty; a group with neither gives a null source.
            Emotion first = group.getEmotions().isEmpty() ? group.getUniqueEmotion() : group.getEmotions().get(0);
            String source = first == null ? null : first.getUri() != null ? first.getUri()
                    : "android.resource://" + getContext().getPackageName() + "/" + first.getResourceId();
            StickerItem tab = new StickerItem(getContext(), source);
            // Each click listener captures its own copy of the loop position, so tab i always
            // opens group i.
            final int index = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showGroup(index);
                }
            });
            tabs.addView(tab);
        }
        // The list must not be empty, since the first group is shown at once.
        showGroup(0);
    }

    public void showGroup(int index) {
        EmotionGroup group = groups.get(index);
        // Only the first emotion decides the adapter: a non-empty group whose first emotion has a
        // Uri gets the sticker adapter, and an empty or drawable-first group gets the resource
        // adapter. A fresh adapter is built on every call.
        boolean uris = !group.getEmotions().isEmpty() && group.getEmotions().get(0).getUri() != null;
        pager.setAdapter(uris ? new UniqueEmotionPagerAdapter(getContext(), pager, group, listener)
                : new ResourceEmotionPagerAdapter(getContext(), pager, group, listener));
    }
}
