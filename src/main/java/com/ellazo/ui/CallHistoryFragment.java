/*
 * Shows the call history as a list of call groups and opens a detail view for a tapped group
 * inside this fragment. onActivityCreated starts the history loader, and onLoadFinished rebuilds
 * the calls list that the adapter was built around. onClick creates the detail as a child fragment
 * and keeps it in detail. While that field is set, onBackPressed and onActivityResult send Back
 * and results to the detail; otherwise the base behaviour runs.
 */
package com.ellazo.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ellazo.database.PortDatabase;
import com.ellazo.manager.CallRecord;

import app.contacts.adapter.CallHistoryAdapter;

import contacts.CursorUtils;
import contacts.LoaderHelper;
import contacts.ManagerCounter;

import java.util.ArrayList;
import java.util.Map;

import ng.stn.app.enterprise.R;

/**
 * The history tab of the main screen: one row per group of like calls (view_history groups by
 * _group) with their count, newest first. A row's details button opens CallHistoryDetailFragment
 * over the list; Back closes it again. Activity results go on to the detail.
 */
public class CallHistoryFragment extends BaseFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {
    /**
     * Passed to LoaderHelper.initLoader; the callbacks below ignore the id, since this fragment
     * runs this one loader only.
     */
    final int loaderIdHistory = 3247;
    /**
     * The same list instance backs the adapter, so it is cleared and refilled in place and never
     * replaced.
     */
    final ArrayList<ManagerCounter> calls = new ArrayList<>();
    CallHistoryAdapter adapter;
    /**
     * Set in onClick and cleared in onBackPressed; whether it is null decides where Back and
     * activity results go.
     */
    CallHistoryDetailFragment detail;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_main_history_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupToolbar(view, getString(R.string.tab_history), false);
        // Passing this as the listener routes each row's details button to onClick below.
        adapter = new CallHistoryAdapter(activity, calls, this);
        ((ListView) view.findViewById(R.id.history_list)).setAdapter(adapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Started here, after onViewCreated has built the adapter that onLoadFinished notifies.
        LoaderHelper.initLoader(activity, loaderManager, loaderIdHistory, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The row of each group is its newest call (max picks the row), with the group's size.
        String[] projection = {"*", "max(starttime)", "count(*) AS calls"};
        // With no selection every group is loaded, and the descending sort puts the most recent
        // groups first.
        return new CursorLoader(activity, PortDatabase.HistoryColumns.contentUri, projection, null, null,
                "starttime DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Clearing first makes each delivered cursor replace the list instead of appending to it.
        calls.clear();
        while (CursorUtils.moveToNext(cursor)) {
            ManagerCounter counter = new ManagerCounter(CallRecord.fromJoinedCursor(cursor));
            // The count comes from the "calls" alias in the projection, so a group of three calls
            // shows 3.
            counter.setCount(cursor.getInt(cursor.getColumnIndex("calls")));
            calls.add(counter);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        calls.clear();
        // Empties the list when the loader's data is dropped, so the list view shows no rows.
        adapter.notifyDataSetChanged();
    }

    /** The details button: its tag is the row's counter. */
    @Override
    public void onClick(View view) {
        ManagerCounter counter = (ManagerCounter) view.getTag();
        CallRecord call = counter.getCall();
        Bundle extra = new Bundle();
        extra.putInt("detail_remote", (int) call.getSid());
        extra.putInt("detail_count", counter.getCount());
        extra.putInt("detail_id", call.getGroup());
        extra.putBoolean("detail_mis", false);
        Bundle args = new Bundle();
        // The detail reads its values from a bundle nested under EXTRA_ARGS, not from the
        // top-level arguments.
        args.putBundle("EXTRA_ARGS", extra);
        detail = new CallHistoryDetailFragment();
        detail.setArguments(args);
        // The container is made visible before the add so the detail appears over the list;
        // onBackPressed hides it again.
        getView().findViewById(R.id.history_detail_content).setVisibility(View.VISIBLE);
        // Added to the child manager without a back stack entry, so it is not in the host's map,
        // and Back reaches it only through onBackPressed here.
        getChildFragmentManager().beginTransaction().add(R.id.history_detail_content, detail).commit();
    }

    @Override
    public boolean onBackPressed(FragmentManager fm, Map<Integer, Fragment> fragments, Bundle args) {
        if (detail == null) {
            // With no detail open, Back gets the base handling: the own map entry is dropped when
            // removeOnPop is set, and false is returned.
            return super.onBackPressed(fm, fragments, args);
        }
        // The detail has no fragment to return to (targetKey -1): it only removes itself.
        detail.onBackPressed(getChildFragmentManager(), fragments, args);
        // Clearing the field sends the next Back to the base handling and stops forwarding
        // results.
        detail = null;
        getView().findViewById(R.id.history_detail_content).setVisibility(View.GONE);
        // True tells the host that Back was handled, so it goes no further.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (detail != null) {
            // Results are forwarded only while a detail is open.
            detail.onActivityResult(requestCode, resultCode, data);
        }
    }
}
