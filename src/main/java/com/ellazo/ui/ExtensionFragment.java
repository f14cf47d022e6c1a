/*
 * Lists PBX extensions from the PbxPhoneColumns content provider in a ListView through a
 * CursorLoader and PhoneContactAdapter, leaving out the row whose phone number equals the
 * logged-in user name. Search text from onQueryTextChange is saved and passed as the Constrain
 * argument when the loader restarts. A PBX_EXTENSIONS status change restarts it with the saved
 * text, so refreshed data keeps the filter. Item clicks go to the parent fragment when it is a
 * NumberSelectFragment. The loader is started in onCreateView, while the adapter it fills is
 * created in onViewCreated.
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import app.contacts.PbxApi;
import app.contacts.StatusListener;
import app.contacts.StringUtils;

import app.contacts.adapter.PhoneContactAdapter;

import com.ellazo.database.PortDatabase;
import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;

import contacts.LoaderHelper;

import java.util.Map;

import ng.stn.app.enterprise.R;

public class ExtensionFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemLongClickListener, Toolbar.OnMenuItemClickListener, StatusListener,
        LoaderManager.LoaderCallbacks<Cursor> {
    PhoneContactAdapter adapter = null;
    final int loaderId = 0x01e7;
    private ListView extensionList;
    /**
     * Last search text, reused when an extension status change reloads the list.
     */
    private String searchQuery = "";
    /**
     * Bundle key that carries the search text into onCreateLoader.
     */
    final String constrainKey = "Constrain";

    private void bindList(View contentView) {
        extensionList = contentView.findViewById(R.id.extenson_listView);

        Account account = AccountManager.getAccount(getActivity());

        // The adapter starts with no cursor and gets the account domain, or null when there is no
        // account; rows arrive through onLoadFinished.
        adapter = new PhoneContactAdapter(activity, null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER, account == null ? null : account.getDomain());
        extensionList.setAdapter(adapter);

        Fragment fragment = getParentFragment();

        // Item clicks are handled only when the parent fragment is a NumberSelectFragment;
        // otherwise the list has no click listener.
        if (fragment instanceof NumberSelectFragment) {
            extensionList.setOnItemClickListener((NumberSelectFragment) fragment);
        }

        extensionList.setOnItemLongClickListener(this);
    }

    private void clearSelection() {
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View view) {
        final int viewId = view.getId();

        switch (viewId) {
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        String constrain = args == null ? null : args.getString(constrainKey);
        Account account = AccountManager.getAccount(activity);

        // With no account no loader is created.
        if (account == null) {
            return null;
        }

        switch (id) {
            case loaderId:
                String selection;
                String[] selectionArgs;

                // With no search text every extension except the user's own is listed. With text
                // "ab", both pattern arguments become "%ab%", matching it anywhere in the display
                // name (ignoring case) or in the number.
                if (StringUtils.isEmpty(constrain)) {
                    selection = "(phonenumber!=?)";
                    selectionArgs = new String[]{account.getUserName()};
                } else {
                    selection = "(((displayname COLLATE NOCASE like ?) or (phonenumber like ?)) AND phonenumber!=?)";
                    selectionArgs = new String[]{
                            new StringBuilder("%").append(constrain).append("%").toString(),
                            new StringBuilder("%").append(constrain).append("%").toString(),
                            account.getUserName()};
                }
                // Rows are sorted by display name in ascending order.
                loader = new CursorLoader(getActivity(), PortDatabase.PbxPhoneColumns.contentUri, null, selection, selectionArgs, "displayname ASC");
                break;
        }

        return loader;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        LoaderHelper.initLoader(activity, loaderManager, loaderId, null, this);
        return inflater.inflate(R.layout.activity_main_extension_fragment, null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return true;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case loaderId:
                // The new cursor is handed to the adapter only while an account exists.
                if (AccountManager.getAccount(getActivity()) != null) {
                    adapter.swapCursor(data);
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor when the loader resets, so the list stops reading from it.
        adapter.swapCursor(null);
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        switch (itemId) {
            case R.id.menu_contact_add:
                Intent intent = new Intent();
                // Opens the contact editor for a new entry, with an empty contact id and the
                // friend flag set.
                intent.putExtra("contactid", "");
                intent.putExtra("friend", true);
                intent.setClass(activity, PortActivityContactEdit.class);
                activity.startActivity(intent);
                break;
            case R.id.menu_contact_select:
                adapter.notifyDataSetChanged();
                break;
        }

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onQueryTextChange(String searchText) {
        // Saves the text for later reloads and restarts the loader filtered by it.
        searchQuery = searchText;
        Bundle args = new Bundle();
        args.putString(constrainKey, searchText);
        LoaderHelper.restartLoader(activity, loaderManager, loaderId, args, this);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return super.onQueryTextSubmit(query);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStatusChanged(PbxApi.ApiAction action, RefreshState state) {
        if (action == PbxApi.ApiAction.PBX_EXTENSIONS) {
            // Only extension refreshes trigger a reload, which is posted to the UI thread and
            // reuses the saved search text.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Bundle args = new Bundle();
                    args.putString(constrainKey, searchQuery);
                    LoaderHelper.restartLoader(activity, loaderManager, loaderId, args, ExtensionFragment.this);
                }
            });
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindList(view);
    }

    @Override
    public boolean onBackPressed(FragmentManager fm, Map<Integer, Fragment> fragmentList, Bundle fragmentExchange) {
        // In multiple-choice mode, back is consumed to clear the selection. Otherwise the fragment
        // is dropped from the list when removeOnPop is set, and back is passed on.
        if (extensionList.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
            clearSelection();
            return true;
        } else {
            if (removeOnPop) {
                fragmentList.remove(fragmentKey);
            }
        }

        return false;
    }
}
