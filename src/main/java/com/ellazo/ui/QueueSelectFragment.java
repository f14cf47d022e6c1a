package com.ellazo.ui;

import app.contacts.PbxApi;

/**
 * Picks a call queue from the PBX, as ExtensionSelectFragment picks an extension.
 */
public class QueueSelectFragment extends ExtensionSelectFragment {
    @Override
    void request() {
        PbxApi.getCallQueueList("1", "100", this);
    }

    @Override
    String listKey() {
        return "queues";
    }
}
