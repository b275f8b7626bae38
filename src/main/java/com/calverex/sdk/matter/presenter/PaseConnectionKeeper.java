package com.calverex.sdk.matter.presenter;

import com.calverex.smart.android.common.utils.L;

/**
 * Keeps the PASE session of one paired node open for the steps that follow pairing.
 */
public enum PaseConnectionKeeper {
    INSTANCE;

    private static final long NONE = -1L;
    private volatile long nodeId = NONE;

    public void startKeeper(long nodeId) {
        L.i("thing_matter PaseConnectionKeeper", "keep PASE connection of node " + nodeId);
        this.nodeId = nodeId;
    }

    public long getNodeId() {
        return nodeId;
    }
}
