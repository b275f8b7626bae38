/*
 * Receives each device found during discovery as a DiscoveryBean, or an error code and message.
 */
package com.calverex.sdk.matterlib;

import com.calverex.sdk.matter.discover.bean.DiscoveryBean;

public interface DeviceDiscoveryListener {

    void onDeviceDiscovered(DiscoveryBean discoveryBean);

    void onError(String errorCode, String errorMsg);
}
