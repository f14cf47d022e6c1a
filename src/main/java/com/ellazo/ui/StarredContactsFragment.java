/*
 * Lists only starred contact phone rows that have a phone number and a non-empty display name, in
 * primary sort-key order, and filters them by search text. A CursorLoader, identified by loaderId,
 * loads the rows, and onLoadFinished hands the cursor to the adapter. When READ_CONTACTS is
 * missing, a header row replaces the data; tapping it asks for the permission with request code
 * 106, and a grant reloads using the stored query. onViewCreated creates the list and also shows
 * the search item on the parent fragment's toolbar, and onActivityCreated then starts the loader
 * or adds the header. A NumberSelectFragment parent handles item clicks.
 */
package com.ellazo.ui;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import app.contacts.adapter.FriendCursorAdapter;
import app.contacts.adapter.PhoneQueryConstants;
import contacts.LoaderHelper;
import contacts.PermissionUtils;
import app.contacts.StringUtils;

import com.ellazo.view.ContactSideBar;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import ng.stn.app.enterprise.R;

public class StarredContactsFragment extends BaseFragment implements View.OnClickListener, ContactSideBar.SideBarListener, LoaderManager.LoaderCallbacks<Cursor>, Observer {

    private ListView contactListView;
    /**
     * Set only while the permission prompt header is attached; null otherwise.
     */
    private View headerView;

    /**
     * Created with a null cursor; its data arrives only through onLoadFinished.
     */
    FriendCursorAdapter contactsAdapter;

    final int loaderId = 2101;
    final String queryKey = "Constrain";
    /**
     * The last search text, reused when the permission is granted later.
     */
    private String query = "";
    private void initListView(View view) {
        contactListView = (ListView) view.findViewById(R.id.extenson_listView);

        contactsAdapter = new FriendCursorAdapter(getContext(), null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        contactListView.setAdapter(contactsAdapter);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == loaderId) {
            // A load that completes after the permission is lost leaves the list unchanged.
            if (!PermissionUtils.hasPermission(getActivity(), Manifest.permission.READ_CONTACTS)) {
                return;
            }
            if (headerView != null) {
                contactListView.removeHeaderView(headerView);
                headerView = null;
            }
            // The replaced cursor is not closed here, since the loader owns it.
            contactsAdapter.swapCursor(data);
        }
    }

    @Override
    public boolean onBackPressed(FragmentManager fm, Map<Integer, Fragment> fragmentMap, Bundle result) {
        // A back press in multiple-choice mode is consumed and the fragment stays in the map.
        if (contactListView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
            return true;
        }

        // Otherwise the entry is dropped only when removeOnPop is set, and false lets the caller
        // handle back.
        if (removeOnPop) {
            fragmentMap.remove(fragmentKey);
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (PermissionUtils.hasPermission(getActivity(), Manifest.permission.READ_CONTACTS)) {
            // Passing null args loads every starred contact without a filter.
            LoaderHelper.initLoader(activity, loaderManager,loaderId, null, this);
            if (headerView != null) {
                contactListView.removeHeaderView(headerView);
                headerView = null;
            }
        } else {
            headerView = getActivity().getLayoutInflater().inflate(R.layout.activity_contacts_header, null);
            headerView.setOnClickListener(this::onClick);
            // The header is added after the adapter was set in onViewCreated.
            contactListView.addHeaderView(headerView);
        }

        Fragment fragment = getParentFragment();
        if (fragment instanceof NumberSelectFragment) {
            // Item clicks go to the parent only when it is a NumberSelectFragment; otherwise no
            // item listener is set.
            contactListView.setOnItemClickListener((NumberSelectFragment) fragment);
        }
    }

    @Override
    public void onTouchReleased() {

    }

    @Override
    public void onLetterSelected(String letter) {

    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.contacts_item_headview) {
            PermissionUtils.requestPermission(this, Manifest.permission.READ_CONTACTS,
                    getString(R.string.contact_permission_need), 106);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        // Returns null for any other loader id.
        if (id != loaderId)
            return null;

        // Missing args fall back to the empty string, which selects the full content URI.
        String query =  args != null ? args.getString(queryKey) : "";

        Uri uri;
        if (StringUtils.isEmpty(query)) {
            uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        } else {
            // The query is URI-encoded into the filter path; for example, "mary ann" becomes
            // "mary%20ann".
            uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI,
                            Uri.encode(query));
        }
        // Compared with the full list, this adds STARRED=1, so only favourite contacts are
        // returned.
        String where = ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER+"=1 AND " + ContactsContract.CommonDataKinds.Phone.STARRED+"=1 AND " + ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME+"<>''";
        return new CursorLoader(getActivity(), uri, PhoneQueryConstants.PROJECTION, where, null, ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.activity_main_extension_fragment, null);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clears the adapter's cursor when the loader's data is reset.
        contactsAdapter.swapCursor(null);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        Bundle bundle = new Bundle();
        // Saved whether or not the permission is held, so the filter survives until access is
        // granted.
        query = newText;
        bundle.putString(queryKey, query);

        if (PermissionUtils.hasPermission(getActivity(), Manifest.permission.READ_CONTACTS)) {
            // Without the permission no load is started, and the header stays visible.
            LoaderHelper.restartLoader(activity, loaderManager, loaderId, bundle, this);
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return super.onQueryTextSubmit(query);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only reloads if the prompt header was showing. The stored query is passed so the
        // current search text is applied.
        if (requestCode == 106) {
            // Only a grant of the first requested permission counts.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (headerView != null) {
                    contactListView.removeHeaderView(headerView);
                    headerView = null;
                    Bundle bundle = new Bundle();
                    bundle.putString(queryKey, query);
                    // Restarting rather than initialising makes the loader use the new bundle.
                    LoaderHelper.restartLoader(activity, loaderManager, loaderId, bundle, this);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initListView(view);
        // The parent fragment's view must already exist and contain a toolBar whose menu has
        // menu_transfer_search; otherwise this throws.
        Toolbar toolbar = getParentFragment().getView().findViewById(R.id.toolBar);
        MenuItem menuItem = toolbar.getMenu().findItem(R.id.menu_transfer_search);
        menuItem.setVisible(true);
    }

    @Override
    public void update(Observable o, Object arg) {
    
    }
}
