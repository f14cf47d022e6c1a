/*
 * Hosts AdvancedSettingsFragment in the conten_fragment container and passes activity results on
 * to it.
 */
package com.ellazo.ui;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import ng.stn.app.enterprise.R;

public class PortActivityPrefrence extends EllaZoBaseActivity {

    AdvancedSettingsFragment preferenceFragment;

    void initFragment()
    {
        preferenceFragment = new AdvancedSettingsFragment();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.conten_fragment, preferenceFragment).show(preferenceFragment).commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        // After recreation the framework restores the fragment, so the existing one is looked up
        // rather than a second one added.
        if (savedInstanceState == null) {
            initFragment();
        } else {
            preferenceFragment = (AdvancedSettingsFragment) getFragmentManager().findFragmentById(R.id.conten_fragment);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go only to the fragment and are dropped when none was found.
        if (preferenceFragment != null) {
            preferenceFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
