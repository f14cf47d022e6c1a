package com.ellazo.ui;

import app.contacts.PbxApi;

/**
 * Picks a virtual receptionist from the PBX, as ExtensionSelectFragment picks an extension.
 */
public class VPSelectFragment extends ExtensionSelectFragment {
    @Override
    void request() {
        PbxApi.getVirtualReceptionists("1", "100", this);
    }

    @Override
    String listKey() {
        return "virtual_receptionists";
    }
}
