/*
 * Contract for device discovery: search by mDNS through NSD, or connect by BLE, each with a
 * timeout and a listener, and cancel the search.
 */
package com.calverex.sdk.matter.api;

import com.calverex.smart.sdk.api.IDiscoveryServiceListener;

public interface IDiscoverBonjourService {

    void cancelDiscover();

    void startDiscoveryServicesByNsd(boolean onNetwork, long timeout, IMatterNsdDiscoverListener listener);

    void connectDeviceByBle(int deviceType, boolean onNetwork, long timeout, IDiscoveryServiceListener listener);
}
