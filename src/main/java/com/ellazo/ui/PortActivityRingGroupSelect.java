/*
 * Hosts a RingGroupSelectFragment in the conten_fragment container of the same
 * activity_contact_select layout used for queue selection. On a fresh start the fragment is added
 * once. After recreation the fragment manager restores it, and onCreate only looks it up again.
 */
package com.ellazo.ui;

import android.os.Bundle;

import ng.stn.app.enterprise.R;

public class PortActivityRingGroupSelect extends EllaZoBaseActivity {

    RingGroupSelectFragment ringGroupFragment;
    void addFragment(){
        ringGroupFragment = new RingGroupSelectFragment();
        getFragmentManager().beginTransaction().add(R.id.conten_fragment,ringGroupFragment).show(ringGroupFragment).commit();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_select);
        // Runs after setContentView so that the conten_fragment container exists when the
        // RingGroupSelectFragment fragment is added.
        if (savedInstanceState == null) {
            addFragment();
        } else {
            // The fragment manager has already restored the fragment here, so the instance is
            // fetched by its container id instead of being added a second time.
            ringGroupFragment = (RingGroupSelectFragment) getFragmentManager().findFragmentById(R.id.conten_fragment);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
