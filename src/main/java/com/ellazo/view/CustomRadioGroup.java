/*
 * A LinearLayout that keeps radio buttons mutually exclusive even when they are nested inside
 * child layouts. It tracks the single selected id in checkedId and reports changes to a
 * CheckedIdListener. Buttons are wired as they arrive: addView takes over an already checked
 * button before attaching it, then the hierarchy forwarder gives each button an id if it lacks one
 * and installs the shared CheckedChangeHandler. When a button becomes checked, the handler
 * unchecks the previous one by id while checkingInternally is set. Hierarchy events are then
 * passed on to the caller's own listener, if one is set.
 */
package com.ellazo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

public class CustomRadioGroup extends LinearLayout
{
    /**
     * -1 is the same value as View.NO_ID and means nothing is selected.
     */
    private int checkedId = -1;
    private HierarchyChangeForwarder hierarchyForwarder;
    private CompoundButton.OnCheckedChangeListener checkedChangeListener;
    private CheckedIdListener checkedIdCallback;
    /**
     * Set only around programmatic unchecks, so that CheckedChangeHandler ignores the callbacks
     * they trigger.
     */
    private boolean checkingInternally = false;

    public CustomRadioGroup(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        this.initListeners();
    }

    private void initListeners()
    {
        this.checkedChangeListener = new CheckedChangeHandler();
        this.hierarchyForwarder = new HierarchyChangeForwarder();
        // super is called here because this class's own setOnHierarchyChangeListener only swaps
        // the delegate, so the forwarder stays installed.
        super.setOnHierarchyChangeListener(this.hierarchyForwarder);
    }

    private void setChildChecked(int checkId, boolean checked)
    {
        // findViewById searches the whole subtree, so nested buttons are found; a view with that
        // id that is not a RadioButton is left alone.
        View view = findViewById(checkId);
        if ((view != null) && ((view instanceof RadioButton)))
        {
            ((RadioButton) view).setChecked(checked);
        }
    }

    /**
     * Every selection change goes through here, so the callback fires for each one, including
     * clears to -1, even when the id is unchanged.
     */
    private void setCheckedId(int id)
    {
        this.checkedId = id;
        if (this.checkedIdCallback != null)
        {
            this.checkedIdCallback.onCheckedChanged(this, id);
        }
    }

    /**
     * Runs before super.addView, so a checked incoming button takes the selection before the
     * forwarder wires it. The old selection is unchecked under the flag, then the new id is
     * stored.
     */
    public void addView(View child, int index, ViewGroup.LayoutParams params)
    {
        if ((child instanceof RadioButton))
        {
            RadioButton button = (RadioButton) child;
            if (button.isChecked())
            {
                if (button.getId() == View.NO_ID) {
                    // hashCode serves as a generated id so that setChildChecked can later find the
                    // button with findViewById.
                    button.setId(button.hashCode());
                }
                this.checkingInternally = true;
                if (this.checkedId != View.NO_ID) {
                    setChildChecked(this.checkedId, false);
                }
                this.checkingInternally = false;
                setCheckedId(button.getId());
            }
        }
        else if ((child instanceof ViewGroup))
        {
            ViewGroup childGroup = (ViewGroup) child;

            RadioButton button = findCheckedButton(childGroup);

            // findCheckedButton can return an unchecked last button, hence the isChecked test.
            if ((button != null) && (button.isChecked()))
            {
                if (button.getId() == View.NO_ID) {
                    button.setId(button.hashCode());
                }
                this.checkingInternally = true;
                if (this.checkedId != View.NO_ID) {
                    setChildChecked(this.checkedId, false);
                }
                this.checkingInternally = false;
                setCheckedId(button.getId());
            }
        }
        super.addView(child, index, params);
    }

    protected boolean checkLayoutParams(ViewGroup.LayoutParams params)
    {
        return params instanceof CustomRadioGroup.CustomLayoutParams;
    }

    /**
     * Returns the first checked RadioButton among vp's descendants, else the last RadioButton,
     * or null when there is none.
     */
    public RadioButton findCheckedButton(ViewGroup vp)
    {
        int length = vp.getChildCount();
        RadioButton button = null;
        for (int i = 0; i < length; i++) {
            if ((vp.getChildAt(i) instanceof RadioButton))
            {
                // Once a checked button is held it is kept. Until then each later button, or a
                // nested group's result, replaces it, which is why an unchecked last button can be
                // returned.
                if ((button == null) || (!button.isChecked())) {
                    button = (RadioButton) vp.getChildAt(i);
                }
            }
            else if ((vp.getChildAt(i) instanceof ViewGroup))
            {
                ViewGroup groupView = (ViewGroup) vp.getChildAt(i);
                RadioButton nested = findCheckedButton(groupView);
                if ((nested != null) && ((button == null) || (!button.isChecked()))) {
                    button = nested;
                }
            }
        }
        return button;
    }

    /**
     * Walks the subtree recursively, giving each RadioButton an id if it lacks one and the given
     * listener; passing null detaches them.
     */
    private void wireButtons(ViewGroup vp, CompoundButton.OnCheckedChangeListener listener)
    {
        for (int i = 0; i < vp.getChildCount(); i++) {
            View v = vp.getChildAt(i);
            if (v instanceof RadioButton) {
                if (v.getId() == View.NO_ID) {
                    v.setId(v.hashCode());
                }
                ((RadioButton) v).setOnCheckedChangeListener(listener);
            } else if (v instanceof ViewGroup) {
                wireButtons((ViewGroup) v, listener);
            }
        }
    }

    public int getCheckedRadioButtonId()
    {
        return this.checkedId;
    }

    public CustomLayoutParams generateLayoutParams(AttributeSet attrs)
    {
        return new CustomLayoutParams(getContext(), attrs);
    }

    /**
     * Children added without params get wrap_content in both directions.
     */
    protected LinearLayout.LayoutParams generateDefaultLayoutParams()
    {
        return new CustomLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void setOnCheckedChangeListener(CheckedIdListener listener)
    {
        this.checkedIdCallback = listener;
    }

    /**
     * Stores the caller's listener in the forwarder instead of replacing the forwarder, so button
     * wiring keeps working.
     */
    public void setOnHierarchyChangeListener(ViewGroup.OnHierarchyChangeListener listener)
    {
        this.hierarchyForwarder.delegate = listener;
    }

    private class CheckedChangeHandler implements CompoundButton.OnCheckedChangeListener
    {
        private CheckedChangeHandler() {}

        public void onCheckedChanged(CompoundButton cButton, boolean isChecked)
        {
            // A tap only ever checks a RadioButton. Unchecks from setChildChecked are skipped
            // through this flag; any other uncheck of the selected button clears the selection.
            if (CustomRadioGroup.this.checkingInternally) {
                return;
            }
            if (!isChecked) {
                if (cButton.getId() == CustomRadioGroup.this.checkedId) {
                    CustomRadioGroup.this.setCheckedId(-1);
                }
                return;
            }
            // The previous button's uncheck callback then returns early because of the flag,
            // instead of clearing checkedId.
            CustomRadioGroup.this.checkingInternally = true;
            if (CustomRadioGroup.this.checkedId != View.NO_ID) {
                CustomRadioGroup.this.setChildChecked(CustomRadioGroup.this.checkedId, false);
            }
            CustomRadioGroup.this.checkingInternally = false;

            int id = cButton.getId();
            CustomRadioGroup.this.setCheckedId(id);
        }
    }

    public static class CustomLayoutParams
            extends LinearLayout.LayoutParams
    {
        public CustomLayoutParams(Context c, AttributeSet attrs)
        {
            super(c, attrs);
        }

        public CustomLayoutParams(int width, int height)
        {
            super(width, height);
        }

        /**
         * A layout_width or layout_height missing from XML falls back to wrap_content, so child
         * tags may leave them out.
         */
        protected void setBaseAttributes(TypedArray a, int widthAttr, int heightAttr)
        {
            if (a.hasValue(widthAttr)) {
                this.width = a.getLayoutDimension(widthAttr, "layout_width");
            } else {
                this.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            if (a.hasValue(heightAttr)) {
                this.height = a.getLayoutDimension(heightAttr, "layout_height");
            } else {
                this.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        }
    }

    public interface CheckedIdListener
    {
        public abstract void onCheckedChanged(CustomRadioGroup group, int checkedId);
    }

    private class HierarchyChangeForwarder implements ViewGroup.OnHierarchyChangeListener
    {
        private ViewGroup.OnHierarchyChangeListener delegate;

        private HierarchyChangeForwarder() {}

        /**
         * Wiring happens once, when a direct child arrives; a nested layout's subtree is walked as
         * it stands at that moment.
         */
        public void onChildViewAdded(View parent, View child)
        {
            ViewGroup oView;
            RadioButton btn;
            if ((parent == CustomRadioGroup.this) && ((child instanceof RadioButton)))
            {
                if (child.getId() == View.NO_ID) {
                    child.setId(child.hashCode());
                }
                ((RadioButton) child).setOnCheckedChangeListener(CustomRadioGroup.this.checkedChangeListener);
            }
            else if ((parent == CustomRadioGroup.this) && ((child instanceof ViewGroup)))
            {
                oView = (ViewGroup) child;

                btn = CustomRadioGroup.this.findCheckedButton(oView);
                if (btn != null)
                {
                    if (btn.getId() == View.NO_ID) {
                        btn.setId(btn.hashCode());
                    }
                    btn.setOnCheckedChangeListener(CustomRadioGroup.this.checkedChangeListener);
                }
                // Covers every button in the subtree, not only the one findCheckedButton returned.
                CustomRadioGroup.this.wireButtons(oView, CustomRadioGroup.this.checkedChangeListener);
            }
            // The caller's listener runs after wiring, so it sees the buttons already connected.
            if (this.delegate != null) {
                this.delegate.onChildViewAdded(parent, child);
            }
        }

        public void onChildViewRemoved(View parent, View child)
        {
            if ((parent == CustomRadioGroup.this) && ((child instanceof RadioButton))) {
                ((RadioButton) child).setOnCheckedChangeListener(null);
            } else if ((parent == CustomRadioGroup.this) && ((child instanceof ViewGroup))) {
                RadioButton btn = CustomRadioGroup.this.findCheckedButton((ViewGroup)child);
                if (btn != null) {
                    btn.setOnCheckedChangeListener(null);
                }
                // Detaching the listeners means a removed button no longer changes this group's
                // selection; checkedId itself is not cleared.
                CustomRadioGroup.this.wireButtons((ViewGroup) child, null);
            }
            if (this.delegate != null) {
                this.delegate.onChildViewRemoved(parent, child);
            }
        }
    }
}
