package com.ellazo.ui;

import app.contacts.PbxApi;

/**
 * Picks a ring group from the PBX, as ExtensionSelectFragment picks an extension.
 */
public class RingGroupSelectFragment extends ExtensionSelectFragment {
    @Override
    void request() {
        PbxApi.getRingGroups("1", "100", this);
    }

    @Override
    String listKey() {
        return "groups";
    }
}
