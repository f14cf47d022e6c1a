/*
 * Hosts several list fragments in one container and shows one at a time, hiding the others, with
 * the shared toolbar wired to the one shown. Subclasses override createPages, titles, menu and
 * searchItem to swap the pages, tab labels and menu. onViewCreated builds the tabs and adds every
 * page, hiding all but current. onStart then shows the current page and hands it the toolbar's
 * menu clicks. current indexes both pages and tabs, so createPages and titles must agree in length
 * and order.
 */
package com.ellazo.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;

import java.util.Map;

import ng.stn.app.enterprise.R;

/**
 * The contacts tab of the main screen: a toolbar (search, add, select all) and tabs of contact
 * lists shown as child fragments. The toolbar's menu and search go to the tab shown.
 */
public class ContactsTabFragment extends BaseFragment implements TabLayout.OnTabSelectedListener {
    /**
     * Recreated on each onViewCreated; page i is added under the tag "page" + i.
     */
    BaseFragment[] pages;
    /**
     * Index into pages of the page shown; kept as a field, so a rebuilt view shows the same page
     * again.
     */
    int current = 0;

    BaseFragment[] createPages() {
        return new BaseFragment[]{new ContactsFragment(), new FavoriteContactFragment(), new FriendListFragment(), new ExtensionFragment()};
    }

    int[] titles() {
        return new int[]{R.string.tab_contacts_all, R.string.tab_contacts_favorites, R.string.tab_contacts_friends, R.string.tab_contacts_directory};
    }

    int menu() {
        return R.menu.menu_contacts;
    }

    int searchItem() {
        return R.id.menu_contact_search;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contact_tabs, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(R.id.toolBar);
        toolbar.setTitle(R.string.ellazo_title_contact);
        toolbar.inflateMenu(menu());
        // The search item's action view must be a SearchView; with this as its listener, queries
        // reach the forwarding methods below.
        SearchView search = (SearchView) toolbar.getMenu().findItem(searchItem()).getActionView();
        search.setOnQueryTextListener(this);
        TabLayout tabs = view.findViewById(R.id.tabLayout);
        for (int title : titles()) {
            tabs.addTab(tabs.newTab().setText(title));
        }
        pages = createPages();
        FragmentManager childManager = getChildFragmentManager();
        FragmentTransaction transaction = childManager.beginTransaction();
        for (int i = 0; i < pages.length; i++) {
            // A page restored from saved state under the same tag is removed and replaced, so
            // pages and the child manager hold the same instances.
            Fragment restored = childManager.findFragmentByTag("page" + i);
            if (restored != null) {
                transaction.remove(restored);
            }
            transaction.add(R.id.contact_tabs_content, pages[i], "page" + i);
            // Only the current page stays visible; the others are added hidden.
            if (i != current) {
                transaction.hide(pages[i]);
            }
        }
        transaction.commit();
        // Added after the pages exist, so tab selections made while the tabs were being built
        // cannot call showPage too early.
        tabs.addOnTabSelectedListener(this);
    }

    /** After the pages' onViewCreated, where each takes the toolbar: the page shown takes it back. */
    @Override
    public void onStart() {
        super.onStart();
        // Runs the pending add transaction now, so every page is attached before showPage commits
        // its own transaction.
        getChildFragmentManager().executePendingTransactions();
        showPage(current);
    }

    void showPage(int index) {
        // When index equals current, as in onStart, the same page is hidden and shown in one
        // transaction and ends up shown; commitNow applies it before the toolbar is rewired.
        getChildFragmentManager().beginTransaction().hide(pages[current]).show(pages[index]).commitNow();
        current = index;
        Toolbar toolbar = getView().findViewById(R.id.toolBar);
        // Only pages that implement the listener get menu clicks; otherwise the listener is
        // cleared so the previous page stops receiving them.
        if (pages[index] instanceof Toolbar.OnMenuItemClickListener) {
            toolbar.setOnMenuItemClickListener((Toolbar.OnMenuItemClickListener) pages[index]);
        } else {
            toolbar.setOnMenuItemClickListener(null);
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        showPage(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Search text goes only to the page shown, whose default handling returns false.
        return pages[current].onQueryTextChange(newText);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return pages[current].onQueryTextSubmit(query);
    }

    @Override
    public boolean onBackPressed(FragmentManager fm, Map<Integer, Fragment> fragments, Bundle args) {
        // The shown page gets Back first; only when it returns false does the base drop this tab's
        // own entry (if removeOnPop is set).
        return pages[current].onBackPressed(fm, fragments, args) || super.onBackPressed(fm, fragments, args);
    }
}
