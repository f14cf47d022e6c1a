package com.ellazo.ui;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

import ng.stn.app.enterprise.R;

/**
 * The main screen after login: a bottom bar of tabs, each showing one fragment in
 * activity_main_content. Back goes to the shown fragment first; activity results go to all of them.
 * An ng.stn.app.enterprise.action.CALL intent opens the dial pad with its number.
 */
public class PortActivityMain extends EllaZoBaseActivity implements View.OnClickListener {
    /** The tabs' fragment classes by tab id; a tab shows in the bottom bar once it has one. */
    final SparseArray<Class<? extends BaseFragment>> tabs = new SparseArray<>();
    /** The fragments made so far by tab id: the map the fragments' back hook gets. */
    final Map<Integer, Fragment> fragments = new HashMap<>();
    int currentTab = R.id.activity_main_tab_dialpad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        tabs.put(R.id.activity_main_tab_dialpad, DialpadFragment.class);
        tabs.put(R.id.activity_main_tab_settings, AccountSettingsFragment.class);
        tabs.put(R.id.activity_main_tab_history, CallHistoryFragment.class);
        tabs.put(R.id.activity_main_tab_contacts, ContactsTabFragment.class);
        tabs.put(R.id.activity_main_tab_messages, MessageFragment.class);
        for (int i = 0; i < tabs.size(); i++) {
            View tab = findViewById(tabs.keyAt(i));
            tab.setVisibility(View.VISIBLE);
            tab.setOnClickListener(this);
            Fragment restored = getFragmentManager().findFragmentByTag(String.valueOf(tabs.keyAt(i)));
            if (restored != null) {
                fragments.put(tabs.keyAt(i), restored);
                if (!restored.isHidden()) {
                    currentTab = tabs.keyAt(i);
                }
            }
        }
        showTab(currentTab);
        handleCallIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleCallIntent(intent);
    }

    /** A CALL intent's number goes to the dial pad (args EXTRA_ARGS), which is shown. */
    void handleCallIntent(Intent intent) {
        if (intent == null || !"ng.stn.app.enterprise.action.CALL".equals(intent.getAction())) {
            return;
        }
        Bundle extra = new Bundle();
        extra.putParcelable("ng.stn.app.enterprise.action.CALL", intent.getData());
        showTab(R.id.activity_main_tab_dialpad);
        fragments.get(R.id.activity_main_tab_dialpad).getArguments().putBundle("EXTRA_ARGS", extra);
    }

    void showTab(int tabId) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        Fragment current = fragments.get(currentTab);
        if (current != null && tabId != currentTab) {
            transaction.hide(current);
            findViewById(currentTab).setSelected(false);
        }
        Fragment fragment = fragments.get(tabId);
        if (fragment == null) {
            fragment = Fragment.instantiate(this, tabs.get(tabId).getName(), new Bundle());
            fragments.put(tabId, fragment);
            transaction.add(R.id.activity_main_content, fragment, String.valueOf(tabId));
        } else {
            transaction.show(fragment);
        }
        transaction.commitNow();
        findViewById(tabId).setSelected(true);
        currentTab = tabId;
    }

    @Override
    public void onClick(View v) {
        showTab(v.getId());
    }

    /**
     * The settings tab's rows that open the other settings screens (android:onClick in its layout).
     */
    public void onSettingsClick(View v) {
        switch (v.getId()) {
            case R.id.setting_open_preference:
                startActivity(new Intent(this, PortActivityPrefrence.class));
                break;
            case R.id.setting_open_status:
                startActivity(new Intent(this, PortActivityStatus.class));
                break;
            case R.id.setting_open_queue:
                startActivity(new Intent(this, PortActivityCallQueue.class));
                break;
            case R.id.setting_open_pbx:
                startActivity(new Intent(this, PortActivityPbxSettingTotal.class));
                break;
        }
    }

    @Override
    public void onBackPressed() {
        BaseFragment fragment = (BaseFragment) fragments.get(currentTab);
        if (fragment != null && fragment.onBackPressed(getFragmentManager(), fragments, null)) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (Fragment fragment : fragments.values()) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
