/*
 * Draws a vertical index strip of A–Z plus '#' and maps a finger's y position onto it: the view's
 * height is split into equal slots, one per letter. Down and move events report the letter under
 * the finger to the listener, and up or cancel reports release. The touching flag, set during
 * touch handling, makes onDraw shade the strip grey until the finger is released.
 */
package com.ellazo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import ng.stn.app.enterprise.R;

public class ContactSideBar extends View {

    /**
     * Public, mutable and static. Hit-testing and drawing both size their slots from its length,
     * so changing it changes both.
     */
    public static String[] LETTERS = {"A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z","#"};
    private Paint paint = new Paint();
    private boolean touching;
    private SideBarListener listener;

    public interface SideBarListener{
        void onLetterSelected(String letter);
        void onTouchReleased();
    }

    public ContactSideBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ContactSideBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        final float y = ev.getY();
        // Example: with a height of 540 and 27 letters, y = 100 gives (int)(100 / 540 * 27) = 5,
        // which is "F". Indexes outside 0..26 are skipped by the checks below.
        final int index = (int) (y / getHeight() * LETTERS.length);
        switch (action) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                if(listener != null){
                    listener.onTouchReleased();
                }
                invalidate();
                break;
            case MotionEvent.ACTION_DOWN:
                touching = true;
                if (index > -1 && index < LETTERS.length) {
                    if(listener != null){
                        listener.onLetterSelected(LETTERS[index]);
                    }
                }
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                // No invalidate here: the grey shading changes only on down and on release.
                if (index > -1 && index < LETTERS.length) {
                    if(listener != null){
                        listener.onLetterSelected(LETTERS[index]);
                    }
                }
                break;
            default:
                break;
        }
        // Consumes every event without calling super, so the strip gets the whole gesture and
        // onTouchEvent is never reached.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(touching){
            canvas.drawColor(Color.parseColor("#CFCFCF"));
        }
        int height = getHeight();
        int width = getWidth();
        // Integer division, e.g. 540 / 27 = 20 px per slot; each letter's baseline sits at the
        // bottom of its slot (20 * i + 20).
        int singleHeight = height / LETTERS.length;
        for(int i=0;i<LETTERS.length;i++){
            paint.setColor(getResources().getColor(R.color.ellazo_color_darkgray));
            paint.setAntiAlias(true);
            // Paint text size is in raw pixels, so the letters are not scaled for screen density.
            paint.setTextSize(24);
            float xPos = width/2- paint.measureText(LETTERS[i]) /2;
            float yPos = (singleHeight * i) + singleHeight;
            canvas.drawText(LETTERS[i], xPos, yPos, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * Passing null stops callbacks; both touch branches check the listener for null.
     */
    public void setOnTouchingLetterChangedListener(SideBarListener listener) {
        this.listener = listener;
    }
}
