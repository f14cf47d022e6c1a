/*
 * An ExpandableListView that, while autoExpand is true, expands every group as soon as an adapter
 * is attached and then consumes group taps. setAdapterWithAutoExpand sets the flag before
 * attaching, because setAdapter reads it to decide whether to expand and to register itself as the
 * group-click listener.
 */
package com.ellazo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

public class AllExpandListView extends ExpandableListView implements ExpandableListView.OnGroupClickListener
{
    /**
     * Defaults to true, so a plain setAdapter call also expands everything.
     */
    boolean autoExpand = true;

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
                                long id)
    {
        // While autoExpand is true, consuming the click stops the list from toggling the tapped group.
        return autoExpand;
    }

    public AllExpandListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void expandAllGroups(android.widget.ExpandableListAdapter adapter)
    {
        // getGroupCount is read again on each pass; an adapter with no groups expands nothing.
        for (int i = 0; i < adapter.getGroupCount(); i++)
        {
            expandGroup(i);
        }
    }

    public void setAdapterWithAutoExpand(ExpandableListAdapter adapter, boolean autoExpand){
        this.autoExpand = autoExpand;
        setAdapter(adapter);
    }

    /**
     * Never calls super, so no group is collapsed through this method; the return value only
     * mirrors autoExpand.
     */
    @Override
    public boolean collapseGroup(int groupPosition)
    {
        return autoExpand;
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter)
    {
        super.setAdapter(adapter);
        if(autoExpand){
            if (adapter != null)
            {
                expandAllGroups(adapter);
                // Registered only when autoExpand is on and the adapter is non-null; super is
                // called so the view becomes its own group-click listener.
                super.setOnGroupClickListener(this);
            }
        }
    }
}
