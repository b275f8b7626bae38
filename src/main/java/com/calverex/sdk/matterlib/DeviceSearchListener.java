/*
 * Handles the first device that the BLE and mDNS search of one pairing attempt reports. It stops
 * and detaches the search, tells the user's callbacks that a device was found, then routes by
 * discovery type. For BLE it registers a BleConnectListener and asks the BLE service to connect,
 * and that listener carries pairing on. For mDNS it builds the DiscoveryResult itself, copies the
 * advertised vendor id, product id and discriminator into the payload, and continues pairing at
 * once. ThingConnectMatterDevice.startDiscovery creates the found flag fresh for each attempt. The
 * fields are package-private so that BleConnectListener can read them.
 */
package com.calverex.sdk.matterlib;

import com.calverex.sdk.blescan.ScanLeBean;
import com.calverex.sdk.matter.activator.SetupPayload;
import com.calverex.sdk.matter.discover.BluetoothHelper;
import com.calverex.sdk.matter.discover.DiscoveryDeviceManager;
import com.calverex.sdk.matter.discover.NsdManagerHelper;
import com.calverex.sdk.matter.discover.bean.DiscoveryBean;
import com.calverex.sdk.matter.discover.ble.BleServiceConnectManager;
import com.calverex.sdk.matter.util.CountdownUtil;
import com.calverex.sdk.matter.util.RecordPairLog;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.sdk.bean.DiscoveryResult;
import com.calverex.smart.sdk.bean.MatterDiscoveryInfo;
import com.calverex.smart.sdk.enums.MatterDeviceTypeEnum;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class DeviceSearchListener implements DeviceDiscoveryListener {
    final ThingConnectMatterDevice connectDevice;
    final AtomicBoolean found;
    final DiscoveryDeviceManager manager;
    final int discriminator;
    final long spaceId;
    final SetupPayload payload;

    public DeviceSearchListener(ThingConnectMatterDevice connectDevice, AtomicBoolean found, DiscoveryDeviceManager manager, int discriminator, long spaceId, SetupPayload payload) {
        this.connectDevice = connectDevice;
        this.found = found;
        this.manager = manager;
        this.discriminator = discriminator;
        this.spaceId = spaceId;
        this.payload = payload;
    }

    @Override
    public void onDeviceDiscovered(DiscoveryBean discoveryBean) {

        // Results that arrive after the countdown has expired are dropped, because the countdown's
        // own timeout path reports the failure.
        if (CountdownUtil.INSTANCE.isTimeout()) {
            return;
        }
        // The flag is shared per attempt, so repeats of the same advertisement and any later
        // devices are dropped. It is checked and set in one step, as BLE and mDNS report on
        // different threads.
        if (!found.compareAndSet(false, true)) {
            L.w(ThingConnectMatterDevice.TAG, "**扫描到相同的广播只处理第一个**");
            return;
        }
        // Only the winning result reaches this point, so the search is torn down exactly once,
        // before pairing continues.
        manager.stopDiscovery();
        manager.unregisterSearchListener(this);

        PairTimeLog.record(ThingConnectMatterDevice.TAG, "onFound");

        // A null device type marks an old device. For example, a null type with isThingMatter true
        // still gives onFound false, because both callbacks receive !isOldDevice && isThingMatter.
        boolean isOldDevice = discoveryBean.getDeviceType() == null;
        L.i("thing_matter_pair ", "Current device " + (isOldDevice ? "is" : "is not") + " a old device");

        L.i("thing_matter_pair ", "found matter device....");
        if (ThingConnectMatterDevice.getDiscoveryCallback(connectDevice) != null) {
            //检查DiscoveryCallback#onFound是否实现
            List<String> list = MethodImplChecker.getUnimplementedMethods(ThingConnectMatterDevice.getDiscoveryCallback(connectDevice).getClass());
            L.i("thing_matter_pair ", "Current device " + (!discoveryBean.isThingMatter() ? "is not" : "is") + " a thing matter device");
            // onFound is called only when the checker finds no unimplemented method at all on the
            // callback's class. If any method is missing, onFound is skipped, and the loop below
            // logs only when onFound itself is among the missing methods.
            if (list.size() == 0) {
                L.w("thing_matter_pair ", "The onFound method is implemented");
                ThingConnectMatterDevice.getDiscoveryCallback(connectDevice).onFound(!isOldDevice && discoveryBean.isThingMatter(), discoveryBean.getDeviceType());
            }

            for (String methodName : list) {
                if (methodName.contains("onFound")) {
                    L.w("thing_matter_pair ", "The onFound method is not implemented");
                }
            }
        }

        // The connect callback gets onFound without any implementation check.
        if (ThingConnectMatterDevice.getConnectCallback(connectDevice) != null) {
            ThingConnectMatterDevice.getConnectCallback(connectDevice).onFound(!isOldDevice && discoveryBean.isThingMatter(), discoveryBean.getDeviceType());
        }

        if (discoveryBean.getDiscoveryType() == DiscoveryResult.DiscoveryType.BLE) {
            L.i("thing_matter_pair ", "founded device by ble ");
            ScanLeBean deviceResult = (ScanLeBean) discoveryBean.getParseObject();
            BleConnectListener bleConnectListener =  new BleConnectListener(this,discoveryBean, isOldDevice);
            BleServiceConnectManager.INSTANCE.registerConnectServiceListener(bleConnectListener);
            // A setup pin code of 0 takes the path that passes the whole payload along with the
            // scan result. Any other pin code passes only the scanned Bluetooth device.
            if (payload.setupPinCode == 0L) {
                BleServiceConnectManager.INSTANCE.dealWithAutoScanResult(deviceResult, payload);
            } else {
                BleServiceConnectManager.INSTANCE.dealWithScanResult(deviceResult.device);
            }
        } else if (discoveryBean.getDiscoveryType() == DiscoveryResult.DiscoveryType.MDNS) {
            L.i("thing_matter_pair ", "founded device by mdns ");

            // For mDNS the parsed object is a MatterDiscoveryInfo, while BLE results carry a
            // ScanLeBean, so each cast follows the discovery type checked just before it.
            MatterDiscoveryInfo matterDevice = (MatterDiscoveryInfo) discoveryBean.getParseObject();
            L.w("thing_matter_pair ", "Nsd discover success " + matterDevice);
            RecordPairLog.INSTANCE.deviceKind = "ON_NETWORK";
            // The match is final, so the NSD helper and the Bluetooth helper are shut down before
            // pairing goes on over the network.
            NsdManagerHelper.INSTANCE.stop();
            BluetoothHelper.INSTANCE.onDestroy();

            L.i("thing_matter_pair ", "commissioning mode " + matterDevice.commissioningMode);

            DiscoveryResult result = new DiscoveryResult();
            result.discoveryType = DiscoveryResult.DiscoveryType.MDNS;
            result.isThingMatter = discoveryBean.isThingMatter();
            // The device type is set to UN_KNOW here, whereas the BLE path copies the bean's
            // device type.
            result.deviceType = MatterDeviceTypeEnum.UN_KNOW;
            result.mdnsResult = matterDevice;

            // When both advertised ids are nonzero, onEstablished uses them directly instead of
            // reading them from the device after PASE.
            payload.vendorId = matterDevice.vendorId;
            payload.productId = matterDevice.productId;
            payload.discriminator.value = matterDevice.discriminator;

            // Set to "1" when the advertisement uses the enhanced commissioning method, and to "0"
            // otherwise.
            RecordPairLog.INSTANCE.multipleFabric = matterDevice.isEnhanceCommissioningMethod() ? "1" : "0";

            ThingConnectMatterDevice.handleDiscovered(connectDevice, result, spaceId, payload);
        }
    }

    @Override
    public void onError(String errorCode, String errorMsg) {
        manager.stopDiscovery();
        ThingConnectMatterDevice.reportError(connectDevice,errorCode, errorMsg);
        manager.unregisterSearchListener(this);
    }
}
