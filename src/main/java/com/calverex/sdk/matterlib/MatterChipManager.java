package com.calverex.sdk.matterlib;

import android.content.Context;

import com.calverex.sdk.matter.presenter.PaseConnectionKeeper;
import com.calverex.smart.android.common.utils.L;

import chip.devicecontroller.ChipDeviceController;
import chip.platform.AndroidBleManager;
import chip.platform.AndroidChipPlatform;

/**
 * Owns the Matter controller and its Android platform; one of each per process.
 */
public final class MatterChipManager {
    private static final String TAG = "thing_matter MatterChipManager";
    private static final MatterChipManager INSTANCE = new MatterChipManager();

    private AndroidChipPlatform chipPlatform;
    private ChipDeviceController controller;

    private MatterChipManager() {
    }

    public static MatterChipManager getInstance() {
        return INSTANCE;
    }

    public synchronized AndroidChipPlatform getChipPlatform(Context context) {
        if (chipPlatform == null) {
            chipPlatform = new AndroidChipPlatform(new AndroidBleManager());
        }
        return chipPlatform;
    }

    synchronized ChipDeviceController getController() {
        if (controller == null) {
            controller = new ChipDeviceController(getChipPlatform(null));
        }
        return controller;
    }

    /**
     * The controller keys its sessions by the node id that the cloud allocated.
     */
    public long resolveNodeId(long nodeId) {
        return nodeId;
    }

    /**
     * Drops what earlier attempts left: every PASE session except the one the keeper holds.
     */
    public void resetPairing() {
        long keptNodeId = PaseConnectionKeeper.INSTANCE.getNodeId();
        L.i(TAG, "reset pairing, keep node " + keptNodeId);
        getController().closeSessionsExcept(keptNodeId);
    }
}
