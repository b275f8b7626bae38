package com.calverex.smart.sdk.api;

import com.calverex.smart.sdk.bean.DiscoveryResult;
import com.calverex.smart.sdk.enums.MatterDeviceTypeEnum;

public interface MatterDiscoveryCallback {

    void onDiscovered(DiscoveryResult result);

    void onError(String errorCode, String errorMessage);

    /**
     * Called when a device is found, before pairing it; a caller that doesn't override it isn't
     * told.
     */
    default void onFound(boolean isThingMatter, MatterDeviceTypeEnum deviceType) {
    }
}
