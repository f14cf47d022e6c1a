/*
 * Hosts PhoneNumberFragment in the conten_fragment container and keeps resumed true only between
 * onResume and onPause.
 */
package com.ellazo.ui;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import ng.stn.app.enterprise.R;

public class PortActivityPhoneNumberSelect extends EllaZoBaseActivity {

    public boolean resumed;
    PhoneNumberFragment phoneNumberFragment;

    void initFragment()
    {
        phoneNumberFragment = new PhoneNumberFragment();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.conten_fragment, phoneNumberFragment).show(phoneNumberFragment).commit();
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
            phoneNumberFragment = (PhoneNumberFragment) getFragmentManager().findFragmentById(R.id.conten_fragment);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // resumed is public, so other code can tell whether this screen is in the foreground.
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }
}
