/*
 * Lets the user reorder the rows of a ContextListAdapter by dragging them, and sizes the list to
 * the full height of its rows. On ACTION_DOWN the DragModeJudgement decides whether the touched
 * row may be dragged. If it may, startDrag copies the row into a bitmap and shows it in a
 * translucent window added through WindowManager. Each ACTION_MOVE moves that window vertically,
 * calls moveItem on the adapter when the finger crosses into another row, and auto-scrolls near
 * the edges. ACTION_UP or ACTION_CANCEL notifies the judgement and removes the window.
 */
package com.ellazo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.contact.widget.ContextListAdapter;

/**
 * Drag list view which has adapter of ContextListAdapter.
 */
public class DragListView extends ListView {
    /**
     * minY and maxY are screen-space bounds for the top of the floating image; startDrag sets them
     * and clampY applies them.
     */
    private int minY;
    private int maxY;
    private int downX;
    private int downY;
    private int moveX;
    private int moveY;
    private boolean dragging;
    /**
     * Offset from list coordinates to screen coordinates (raw touch position minus local
     * position), taken on ACTION_DOWN.
     */
    private int touchOffsetX;
    private int touchOffsetY;
    /**
     * Distance from the touched row's top-left corner to the touch point, so the image keeps the
     * same grip point under the finger.
     */
    private int dragOffsetX;
    private int dragOffsetY;
    private int itemHeight;
    /**
     * Largest auto-scroll distance in pixels for one move event, reached when the dragged image is
     * at the list edge.
     */
    private int scrollStep = 30;
    /**
     * dragPosition is the row first pressed. fromPosition is where the dragged item sits now.
     * toPosition is the row under the finger, and it keeps its last valid value while the finger
     * is over no row.
     */
    private int dragPosition;
    private int fromPosition;
    private int toPosition;
    private Bitmap dragBitmap;
    private WindowManager windowManager;
    private WindowManager.LayoutParams windowParams;
    private ImageView dragImageView;
    /**
     * Must be set before the first touch, because onTouchEvent calls it on every ACTION_DOWN.
     */
    DragModeJudgement dragModeJudgement = null;

    public DragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * clamp Touch y in range[minY, maxY],
     * use this range to limit the drag image position.
     */
    private int clampY(final int y) {
        if (y < minY) return minY;
        if (y > maxY) return maxY;
        return y;
    }

    /**
     * The window is neither focusable nor touchable, so touch events keep going to the list.
     * START|TOP gravity with FLAG_LAYOUT_IN_SCREEN makes x and y screen coordinates.
     */
    private void showDragImage() {
        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        windowParams = new WindowManager.LayoutParams();
        windowParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        windowParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        windowParams.gravity = Gravity.START | Gravity.TOP;
        windowParams.format = PixelFormat.TRANSLUCENT;
        windowParams.flags = 0
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        windowParams.windowAnimations = 0;
        windowParams.alpha = 0.8f;
        // Example: list top at raw y 200, touch at local y 350 on a row whose top is 300. Then
        // dragOffsetY = 50 and touchOffsetY = 200, so y = 350 + 200 - 50 = 500, the row's top on
        // screen.
        windowParams.x = downX + touchOffsetX - dragOffsetX;
        windowParams.y = clampY(downY + touchOffsetY - dragOffsetY);
        dragImageView = new ImageView(getContext());
        dragImageView.setImageBitmap(dragBitmap);
        windowManager.addView(dragImageView, windowParams);
    }

    /**
     * Swap view item from fromPosition to toPosition
     */
    private boolean swapItems() {
        // Rejects positions outside the adapter so moveItem only gets indexes in range; onDragMove
        // advances fromPosition only when this returns true.
        int count = getAdapter().getCount();
        if (fromPosition < 0 || fromPosition >= count) return false;
        if (toPosition < 0 || toPosition >= count) return false;
        getAdapter().moveItem(fromPosition, toPosition);
        return true;
    }

    /**
     * Maps an adapter position to a child index by subtracting the first visible position. Rows
     * scrolled off screen have no child, and getChildAt gives null for them.
     */
    private View getChildViewAt(final int position) {
        if (position >= 0 && position < getAdapter().getCount()) {
            return getChildAt(position - getFirstVisiblePosition());
        }
        return null;
    }

    /**
     * Estimates whether all rows fit by multiplying the first child's height plus one divider by
     * the row count. For example, 8 rows of 50 px with a 2 px divider give 416, which counts as
     * short in a 600 px list. No children also counts as short.
     */
    private boolean isContentShort() {
        if (getChildCount() == 0) return true;
        View item = getChildAt(0);
        int itemHeight = item.getBottom() - item.getTop() + getDividerHeight();
        return itemHeight * getAdapter().getCount() < getHeight();
    }

    /**
     * Returns false when the pressed row has no child view, and then no image window is created.
     */
    private boolean startDrag() {
        final View view = getChildViewAt(dragPosition);
        if (view == null) return false;

        // The row is rendered into its drawing cache only long enough to build the bitmap shown by
        // the floating window; stopDrag recycles that bitmap.
        view.setDrawingCacheEnabled(true);
        dragBitmap = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);

        //进行动画显示
        Animation animation = new AlphaAnimation(1, 0.8f);
        animation.setDuration(50);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hides the original row when the fade ends, but only if the drag is still active
                // and the item has not moved yet; after a move, onDragMove decides which row is
                // hidden.
                if (dragging && toPosition == dragPosition) {
                    view.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(animation);

        dragOffsetX = downX - view.getLeft();
        dragOffsetY = downY - view.getTop();
        itemHeight = view.getHeight();
        // The image top can't go above the list's top on screen. Nor can it go below the last
        // row's top (short content) or the point where one row still fits at the list bottom.
        minY = touchOffsetY;
        if (this.isContentShort()) {
            // With short content, every row is taken to be a child starting at index 0, so child
            // count-1 is the last row.
            maxY = getChildAt(getAdapter().getCount() - 1).getTop() + touchOffsetY;
        } else {
            maxY = getHeight() - itemHeight + touchOffsetY;
        }
        showDragImage();
        return true;
    }

    /**
     * Shows the row at the final position again, then removes the window and releases its bitmap;
     * dragging is cleared even when no window was created.
     */
    private void stopDrag() {
        View view = getChildViewAt(toPosition);
        if (view != null) view.setVisibility(View.VISIBLE);
        if (dragImageView != null) {
            windowManager.removeView(dragImageView);
            dragImageView.setImageDrawable(null);
            dragBitmap.recycle();
            dragBitmap = null;
            dragImageView = null;
        }
        dragging = false;
    }

    /**
     * Only y follows the finger; x stays where showDragImage put it, so the image slides
     * vertically.
     */
    private void updateDragImage() {
        if (dragImageView != null) {
            windowParams.y = clampY(moveY + touchOffsetY - dragOffsetY);
            windowManager.updateViewLayout(dragImageView, windowParams);
        }
    }

    private void onDragMove() {
        final int newPosition = pointToPosition(moveX, moveY);
        if (newPosition != AdapterView.INVALID_POSITION) toPosition = newPosition;

        // After a swap the dragged item sits at toPosition, so the old slot is shown and the new
        // one hidden. The empty gap thus follows the finger while the window shows the item.
        if (fromPosition != toPosition) {
            if (swapItems()) {
                View firstView = getChildViewAt(fromPosition);
                if (firstView != null) {
                    firstView.setVisibility(View.VISIBLE);
                }
                View secondView = getChildViewAt(toPosition);
                if (secondView != null) {
                    secondView.setVisibility(View.INVISIBLE);
                }
                fromPosition = toPosition;
            }
        }

        // Top of the dragged image in list coordinates.
        int currentY = moveY - dragOffsetY;

        // Top zone: speed grows toward the edge. Example: itemHeight 100, currentY 25, so t =
        // inverseLerp(100, 0, 25) = 0.75. lerp then gives (int)(-22.5) = -22, which scrolls up 22
        // px over 100 ms.
        if (currentY < itemHeight) {
            int dis = Math.max(0, currentY);
            float fromScale = DragListView.inverseLerp(itemHeight, 0f, dis);
            smoothScrollBy(DragListView.lerp(0, -scrollStep, fromScale), 100);
        } else if (currentY > getHeight() - itemHeight * 2) {
            int dis = Math.max(0, getHeight() - currentY - itemHeight);
            float fromScale = DragListView.inverseLerp(itemHeight, 0f, dis);
            smoothScrollBy(DragListView.lerp(0, scrollStep, fromScale), 100);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Replaces the height spec with a very large AT_MOST bound so the list measures to the
        // full height of its rows. Shifting by 2 keeps the size clear of the two high bits
        // MeasureSpec uses for the mode.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                downX = (int) event.getX();
                downY = (int) event.getY();
                dragPosition = pointToPosition(downX, downY);
                // The judgement is consulted even when no row is under the touch; it then gets a
                // null view and INVALID_POSITION.
                boolean allowDrag = dragModeJudgement.canStartDrag(getChildViewAt(dragPosition), dragPosition,
                        (int) event.getRawX(), (int) event.getRawY());
                if (dragPosition == AdapterView.INVALID_POSITION || !allowDrag) {
                    // Touches that don't start a drag fall through to normal ListView handling
                    // such as scrolling and clicks.
                    return super.onTouchEvent(event);
                }
                dragging = true;
                // Keeps the parent from intercepting the following move events while the drag
                // lasts.
                getParent().requestDisallowInterceptTouchEvent(true);
                toPosition = fromPosition = dragPosition;
                // Raw minus local position gives the list's offset on screen, which is used to
                // place the window.
                touchOffsetX = (int) (event.getRawX() - downX);
                touchOffsetY = (int) (event.getRawY() - downY);
                startDrag();
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                if (!dragging) return super.onTouchEvent(event);
                dragModeJudgement.onDragEnd();
                stopDrag();
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                moveX = (int) event.getX();
                moveY = (int) event.getY();
                if (!dragging) return super.onTouchEvent(event);
                updateDragImage();
                onDragMove();
                break;
            }
            default:
                break;
        }
        // Drag events are consumed so ListView does not also scroll or click on them.
        return true;
    }

    public void setDragModeJudgeMent(DragModeJudgement dragModeJudgement) {
        this.dragModeJudgement = dragModeJudgement;
    }

    /**
     * Sums each row's measured height from a fresh adapter view, plus one divider between each
     * pair of rows: 3 rows of 60 px with a 2 px divider give 184. Rows are measured against
     * getWidth(), which is 0 before the first layout.
     */
    public void setListViewHeightBasedOnChildren(ListAdapter listAdapter) {
        if (listAdapter == null) {
            return;
        }

        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            View listItem = listAdapter.getView(i, null, this);
            listItem.measure(View.MeasureSpec.makeMeasureSpec(getWidth(), View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = getLayoutParams();
        params.height = totalHeight + (getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));

        setLayoutParams(params);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Only ContextListAdapter is accepted, so getAdapter's cast and moveItem hold; any other
        // adapter throws a RuntimeException.
        if (adapter instanceof ContextListAdapter) {
            super.setAdapter(adapter);
            setListViewHeightBasedOnChildren(adapter);
        } else {
            throw new RuntimeException("请使用自带的Adapter");
        }
    }

    @Override
    public ContextListAdapter getAdapter() {
        return (ContextListAdapter) super.getAdapter();
    }

    /**
     * The cast truncates toward zero, so -22.5 becomes -22.
     */
    public static int lerp(int a, int b, float t) {
        return (int) (a + t * (b - a));
    }

    /**
     * Gives where value lies between a and b as a fraction (0 at a, 1 at b) when a differs from b
     * and value is within them in either order; otherwise gives -1.
     */
    public static float inverseLerp(float a, float b, float value) {
        return (a != b) && (!(value < a) || !(value < b)) && (!(value > a) || !(value > b)) ? (value - a) / (b - a) : -1f;
    }


    /**
     * DragModeJudgement.
     */
    public interface DragModeJudgement {

        /**
         * When can start drag.
         */
        boolean canStartDrag(View clickView, int position, int rawX, int rawY);

        /**
         * Called when the drag ends.
         */
        void onDragEnd();
    }
}
