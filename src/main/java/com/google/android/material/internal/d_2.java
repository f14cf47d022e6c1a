/*
 * LinearLayoutCompat that draws an optional foreground Drawable over its children. The constructor
 * reads gravity, drawable and the inside-padding flag from the ForegroundLinearLayout styleable.
 * Bounds are computed lazily in draw, only when onLayout or onSizeChanged has set
 * foregroundBoundsChanged. Gravity.apply then places the drawable's intrinsic size inside either
 * the whole view or its padded area. State, hotspot, jump and verifyDrawable overrides pass view
 * events to the drawable, so it reacts to presses and animates.
 */
package com.google.android.material.internal;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.LinearLayoutCompat;

public class d_2 extends LinearLayoutCompat {

  /**
   * Null means nothing extra is drawn, and setForeground turns willNotDraw back on.
   */
  private Drawable foreground;

  /**
   * Reused on every bounds update so draw allocates nothing.
   */
  private final Rect selfBounds = new Rect();
  private final Rect overlayBounds = new Rect();

  /**
   * FILL stretches the drawable over the whole target rectangle whatever its intrinsic size.
   */
  private int foregroundGravity = Gravity.FILL;

  /**
   * {@code true} sizes the foreground to the whole view, padding included. {@code false} insets
   * the foreground by the padding of this view.
   */
  protected boolean foregroundInPadding = true;

  /**
   * Dirty flag read and cleared in draw; set by size changes and changed layouts.
   */
  boolean foregroundBoundsChanged = false;

  public d_2(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public d_2(
      Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    TypedArray attributes =
        ThemeEnforcement.obtainStyledAttributes(
            context, attrs, com.google.android.material.R.styleable.ForegroundLinearLayout, defStyleAttr, 0);

    // Written straight to the field, so the START and TOP defaults added by setForegroundGravity
    // are not applied to XML values.
    foregroundGravity =
        attributes.getInt(com.google.android.material.R.styleable.ForegroundLinearLayout_android_foregroundGravity, foregroundGravity);

    Drawable d = attributes.getDrawable(com.google.android.material.R.styleable.ForegroundLinearLayout_android_foreground);
    if (d != null) {
      // Only requests layout, and bounds come later in draw, so reading foregroundInPadding after
      // this call still takes effect.
      setForeground(d);
    }

    foregroundInPadding =
        attributes.getBoolean(
            com.google.android.material.R.styleable.ForegroundLinearLayout_foregroundInsidePadding, true);

    attributes.recycle();
  }

  @Override
  public void draw(Canvas canvas) {
    // Children draw first, which keeps the foreground on top.
    super.draw(canvas);

    Drawable foreground = this.foreground;
    if (foreground != null) {
      if (foregroundBoundsChanged) {
        foregroundBoundsChanged = false;
        Rect selfBounds = this.selfBounds;
        Rect contentBounds = this.overlayBounds;

        final int w = getRight() - getLeft();
        final int h = getBottom() - getTop();

        // Bounds are view-local, so they start at 0,0. Example: a 200x100 view with 10px padding
        // on every side gives 10,10,190,90 when foregroundInPadding is false.
        if (foregroundInPadding) {
          selfBounds.set(0, 0, w, h);
        } else {
          selfBounds.set(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
        }

        // With FILL the result equals selfBounds. With CENTER, a 40x40 drawable in 0,0,200,100
        // gets 80,30,120,70.
        Gravity.apply(
            foregroundGravity, foreground.getIntrinsicWidth(), foreground.getIntrinsicHeight(), selfBounds, contentBounds);
        foreground.setBounds(contentBounds);
      }

      foreground.draw(canvas);
    }
  }

  @Override
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public void drawableHotspotChanged(float x, float y) {
    super.drawableHotspotChanged(x, y);

    if (foreground != null) {
      foreground.setHotspot(x, y);
    }
  }

  @Override
  protected void drawableStateChanged() {
    super.drawableStateChanged();

    // Only stateful drawables take the view's pressed or focused state.
    if (foreground != null && foreground.isStateful()) {
      foreground.setState(getDrawableState());
    }
  }

  @Override
  public Drawable getForeground() {
    return foreground;
  }

  /** @see #setForegroundGravity(int) */
  @Override
  public int getForegroundGravity() {
    return foregroundGravity;
  }

  @Override
  public void jumpDrawablesToCurrentState() {
    super.jumpDrawablesToCurrentState();
    if (foreground != null) {
      foreground.jumpToCurrentState();
    }
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    // OR-ing keeps an earlier true set by onSizeChanged from being cleared by a layout that
    // reports no change.
    foregroundBoundsChanged |= changed;
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    foregroundBoundsChanged = true;
  }

  /**
   * Supply a Drawable that is to be rendered on top of all of the child views in the layout.
   *
   * @param drawable The Drawable to be drawn on top of the children.
   */
  @Override
  public void setForeground(Drawable drawable) {
    // Setting the same drawable again is a no-op and triggers no layout.
    if (foreground != drawable) {
      if (foreground != null) {
        // Detaching the old drawable stops it from invalidating or scheduling on this view.
        foreground.setCallback(null);
        unscheduleDrawable(foreground);
      }

      foreground = drawable;

      if (drawable != null) {
        // Drawing must be enabled, or draw would never run to paint the foreground.
        setWillNotDraw(false);
        drawable.setCallback(this);
        if (drawable.isStateful()) {
          drawable.setState(getDrawableState());
        }
        if (foregroundGravity == Gravity.FILL) {
          Rect padding = new Rect();
          drawable.getPadding(padding);
        }
      } else {
        setWillNotDraw(true);
      }
      requestLayout();
      invalidate();
    }
  }

  /**
   * Describes how the foreground is positioned.
   *
   * @param foregroundGravity See {@link android.view.Gravity}
   * @see #getForegroundGravity()
   */
  @Override
  public void setForegroundGravity(int foregroundGravity) {
    if (this.foregroundGravity != foregroundGravity) {
      // Fills in a missing axis. Passing CENTER_VERTICAL alone, for example, gains START. FILL
      // already sets both axes and stays as it is.
      if ((foregroundGravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0) {
        foregroundGravity |= Gravity.START;
      }

      if ((foregroundGravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
        foregroundGravity |= Gravity.TOP;
      }

      this.foregroundGravity = foregroundGravity;

      if (this.foregroundGravity == Gravity.FILL && foreground != null) {
        Rect padding = new Rect();
        foreground.getPadding(padding);
      }

      requestLayout();
    }
  }

  @Override
  protected boolean verifyDrawable(Drawable who) {
    // Accepting the foreground lets its invalidations and scheduled animation frames reach this
    // view.
    return super.verifyDrawable(who) || (who == foreground);
  }
}
