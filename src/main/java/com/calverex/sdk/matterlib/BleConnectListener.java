/*
 * Receives the result of the BLE service connection started for the device the search picked, and
 * on success turns it into a BLE DiscoveryResult that continues to node-id allocation through
 * ThingConnectMatterDevice.handleDiscovered. It reads the connect device, discriminator, space id
 * and payload from the DeviceSearchListener that created it. A connection that arrives after the
 * shared countdown has timed out is ignored.
 */
package com.calverex.sdk.matterlib;

import com.calverex.sdk.matter.control.ThingMatterController;
import com.calverex.sdk.matter.discover.bean.DiscoveryBean;
import com.calverex.sdk.matter.util.CountdownUtil;
import com.calverex.sdk.matter.util.RecordPairLog;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.sdk.api.IDiscoveryServiceListener;
import com.calverex.smart.sdk.bean.DiscoveryResult;

public class BleConnectListener implements IDiscoveryServiceListener {

    private final DeviceSearchListener deviceSearchListener;
    private final DiscoveryBean bean;
    private final boolean isOldDevice;

    public BleConnectListener(DeviceSearchListener deviceSearchListener, DiscoveryBean bean, boolean isOldDevice) {
        this.deviceSearchListener = deviceSearchListener;
        this.bean = bean;
        this.isOldDevice = isOldDevice;
    }

    @Override
    public void onError(String errorCode, String errorMsg) {
        L.i("thing_matter_pair ", "Ble service connect error");
        ThingConnectMatterDevice.reportError(deviceSearchListener.connectDevice,errorCode, errorMsg);
    }

    @Override
    public void onServiceConnected(DiscoveryResult.BleDiscoveryResult result) {
        if (CountdownUtil.INSTANCE.isTimeout()){
            return;
        }
        L.i("thing_matter_pair ", "Ble service connected ");
        RecordPairLog.INSTANCE.deviceKind = "Scan_BLE";
        DiscoveryResult discoveryResult = new DiscoveryResult();
        discoveryResult.discoveryType = DiscoveryResult.DiscoveryType.BLE;
        discoveryResult.isThingMatter = bean.isThingMatter();
        discoveryResult.deviceType = bean.getDeviceType();
        // The discriminator comes from the setup payload of this attempt and is put on the BLE
        // result before the result is wrapped.
        result.discriminator = deviceSearchListener.discriminator;
        discoveryResult.bleResult = result;

        // This is the same value the search passed to onFound. It is true only when the bean has a
        // device type and is flagged as Thing Matter.
        ThingMatterController.INSTANCE.setPairThingDevice(!isOldDevice && bean.isThingMatter());

        ThingConnectMatterDevice.handleDiscovered(deviceSearchListener.connectDevice,discoveryResult, deviceSearchListener.spaceId, deviceSearchListener.payload);
    }

}
