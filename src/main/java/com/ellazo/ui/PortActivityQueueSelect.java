/*
 * Hosts a QueueSelectFragment in the conten_fragment container of the activity_contact_select
 * layout. On a fresh start the fragment is added once. After recreation the fragment manager
 * restores it, and onCreate only looks it up again.
 */
package com.ellazo.ui;

import android.os.Bundle;

import ng.stn.app.enterprise.R;

public class PortActivityQueueSelect extends EllaZoBaseActivity {
    QueueSelectFragment queueFragment;
    void addFragment(){
        queueFragment = new QueueSelectFragment();
        getFragmentManager().beginTransaction().add(R.id.conten_fragment,queueFragment).show(queueFragment).commit();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_select);
        // Runs after setContentView so that the conten_fragment container exists when the
        // QueueSelectFragment fragment is added.
        if (savedInstanceState == null) {
            addFragment();
        } else {
            // The fragment manager has already restored the fragment here, so the instance is
            // fetched by its container id instead of being added a second time.
            queueFragment = (QueueSelectFragment) getFragmentManager().findFragmentById(R.id.conten_fragment);
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
}
