package com.ellazo.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import java.util.Map;

import ng.stn.app.enterprise.R;

/**
 * Base of the app's fragments. The host activity keeps the shown fragments in a map by key and
 * hands Back to the current one through onBackPressed(fm, map, args); a fragment opened from
 * another one returns to the fragment under targetKey, shown again in containerId.
 */
public class BaseFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {
    /** The host screen. */
    protected EllaZoBaseActivity activity;
    /** This fragment's own loader manager: loader ids only need to differ within one fragment. */
    protected LoaderManager loaderManager;

    /** When set, Back drops this fragment's entry fragmentKey from the host's map. */
    public boolean removeOnPop = false;
    public int fragmentKey = -1;
    /** The fragment to return to on Back (its map key) and the container it is shown in; -1 = none. */
    public int targetKey = -1;
    public int containerId = -1;

    private long lastClickTime = -1;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = context instanceof EllaZoBaseActivity ? (EllaZoBaseActivity) context : null;
        loaderManager = getLoaderManager();
    }

    /** Back: true when handled here. By default the own entry is dropped and Back passed on. */
    public boolean onBackPressed(FragmentManager fm, Map<Integer, Fragment> fragments, Bundle args) {
        if (removeOnPop) {
            fragments.remove(fragmentKey);
        }
        return false;
    }

    /** Shows the fragment in the container: again when already added, else in place of what is there. */
    public void showFragment(Activity host, FragmentManager fm, Map<Integer, Fragment> fragments, int container, BaseFragment fragment) {
        FragmentTransaction transaction = fm.beginTransaction();
        if (fragment.isAdded()) {
            transaction.show(fragment);
        } else {
            transaction.replace(container, fragment);
        }
        transaction.commit();
    }

    /** Goes back as the Back key does. */
    public void goBack() {
        getActivity().onBackPressed();
    }

    /** True when at least ms have passed since the last accepted click. */
    public boolean isClickAllowed(int ms) {
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime >= 0 && now - lastClickTime < ms) {
            return false;
        }
        lastClickTime = now;
        return true;
    }

    /** The view's toolBar shows the title and, with back, an Up arrow that goes back. */
    public void setupToolbar(View view, String title, boolean back) {
        Toolbar toolbar = view.findViewById(R.id.toolBar);
        if (toolbar == null) {
            return;
        }
        toolbar.setTitle(title);
        if (back) {
            toolbar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBack();
                }
            });
        }
    }

    /** The view's toolBar names the signed-in account. */
    public void setupAccountView(View view, String sipId) {
        Toolbar toolbar = view.findViewById(R.id.toolBar);
        if (toolbar != null) {
            toolbar.setTitle(sipId);
        }
    }

    /** The content is shown without the soft keyboard popping up over it. */
    public void setupContent(View view, Bundle args) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    public boolean onClose() {
        return false;
    }
}
