/*
 * Drives one Matter device pairing attempt and delivers its single outcome to the discovery and
 * connect callbacks taken from the builder. startDiscovery starts a shared countdown and registers
 * a DeviceSearchListener. The device that is found then goes through node-id allocation
 * (NodeIdCallback), PASE (PairCallback, plus UuidCallback for Thread), a vendor and product check,
 * and the cloud product lookup, and finishConnect handles success. The other classes reach back
 * into this one through its static report and accessor methods. Any error, and the countdown's
 * onTimeout, goes through onConnectError, which notifies and clears the callbacks and then calls
 * release.
 */
package com.calverex.sdk.matterlib;

import android.util.Pair;

import androidx.annotation.RequiresApi;

import com.alibaba.fastjson.JSON;
import com.calverex.sdk.matter.activator.SetupPayload;
import com.calverex.sdk.matter.discover.DiscoverServiceImp;
import com.calverex.sdk.matter.discover.DiscoveryDeviceManager;
import com.calverex.sdk.matter.discover.ble.BleServiceConnectManager;
import com.calverex.sdk.matter.presenter.PaseConnectionKeeper;
import com.calverex.sdk.matter.util.CountdownUtil;
import com.calverex.sdk.matter.util.RecordPairLog;
import com.calverex.smart.android.base.ThingSmartSdk;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.home.sdk.callback.IThingResultCallback;
import com.calverex.smart.sdk.api.IThingConnectDeviceCallback;
import com.calverex.smart.sdk.api.MatterDiscoveryCallback;
import com.calverex.smart.sdk.bean.ConnectDeviceBuilder;
import com.calverex.smart.sdk.bean.ConnectResult;
import com.calverex.smart.sdk.bean.DiscoveryResult;
import com.calverex.smart.sdk.bean.EstablishResult;
import com.calverex.smart.sdk.bean.MatterDiscoveryInfo;
import com.calverex.smart.sdk.bean.MatterProductInfoBean;
import com.calverex.smart.sdk.bean.ThreadNetworkScanResult;
import com.calverex.smart.sdk.bean.UuidInfo;
import com.calverex.smart.sdk.enums.MatterDeviceTypeEnum;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

@RequiresApi
public class ThingConnectMatterDevice implements CountdownUtil.CountdownListener {

    static final String TAG = "thing_matter ThingConnectMatterDevice";

    /**
     * Holds the setup payload, timeout, space id, gateway id and both callbacks for the attempt.
     */
    private ConnectDeviceBuilder builder;
    private MatterPairBusiness pairer;
    /**
     * Each callback is set to null once it has been given a final result or an error, so it
     * receives one at most once. Results that arrive later find it null and are dropped.
     */
    private MatterDiscoveryCallback discoveryCallback;
    private IThingConnectDeviceCallback connectCallback;


    public ThingConnectMatterDevice(ConnectDeviceBuilder builder) {
        // A null builder fails at once, because every later stage reads from it.
        if (builder == null) {
            throw new IllegalArgumentException("Parameter builder is not allowed to be empty");
        }
        this.pairer = new MatterPairBusiness();
        this.builder = builder;
        this.discoveryCallback = builder.getCallback();
        this.connectCallback = builder.getConnectCallback();
    }

    // Accessors used by the pairing callbacks
    public static MatterDiscoveryCallback getDiscoveryCallback(ThingConnectMatterDevice device) {
        return device.discoveryCallback;
    }

    public static ConnectDeviceBuilder getBuilder(ThingConnectMatterDevice device) {
        return device.builder;
    }

    public static IThingConnectDeviceCallback getConnectCallback(ThingConnectMatterDevice device) {
        return device.connectCallback;
    }

    /**
     * Both discovery paths, the BLE listener and the mDNS branch, enter node-id allocation here.
     */
    public static void handleDiscovered(ThingConnectMatterDevice device, DiscoveryResult discoveryResult, long spaceId, SetupPayload payload) {
        device.applyNodeId(discoveryResult, spaceId, payload);
    }

    /**
     * The callbacks are cleared first, so nothing still pending can notify after release. The open
     * BLE connection id comes from the discovery service, or from the BLE service connect manager
     * when the first gives 0; if both give 0, there is no connection to close. The pairing status
     * is reset to idle in every case.
     */
    public void release() {
        if (discoveryCallback != null) {
            discoveryCallback = null;
        }
        if (connectCallback != null) {
            connectCallback = null;
        }

        int bleConnectionId = DiscoverServiceImp.getInstance().getBleConnectionId();
        if (bleConnectionId == 0) {
            bleConnectionId = BleServiceConnectManager.INSTANCE.getConnection();
        }

        if (bleConnectionId != 0) {
            MatterChipManager.getInstance().getChipPlatform(ThingSmartSdk.getApplication()).getBLEManager().onCloseConnection(bleConnectionId);
        }

        MatterPairStatus.currentStatus = MatterPairStatus.STATUS_IDLE;
    }

    public void startDiscovery() {
        // Each attempt starts with a fresh timing log. A missing payload fails at once through
        // onConnectError, before any countdown starts.
        PairTimeLog.reset();
        SetupPayload payload = this.builder.getSetupPayload();
        final long timeout = builder.getTimeout();
        long spaceId = builder.getSpaceId();
        if (payload == null) {
            L.e("thing_matter_pair ", "startDiscover payload is null");
            onConnectError("3013", "MatterCodeInfoPayload is empty");
            return;
        }

        int discriminator = payload.discriminator.value;

        // The start time is recorded in whole seconds.
        RecordPairLog.INSTANCE.start = System.currentTimeMillis() / 1000;

        // Any earlier discovery and pairing state is cleared before the new countdown and search
        // begin.
        DiscoverServiceImp.getInstance().cancelDiscover();
        MatterChipManager.getInstance().resetPairing();

        // The countdown is shared. Each listener checks isTimeout at its own stage, and onTimeout
        // in this class turns expiry into an error.
        CountdownUtil.INSTANCE.startCountdown(timeout);
        CountdownUtil.INSTANCE.setCountdownListener(this);

        DiscoveryDeviceManager deviceManager = DiscoveryDeviceManager.INSTANCE;
        // A new flag is made for each attempt, so only the first device found in this attempt goes
        // on.
        final AtomicBoolean found = new AtomicBoolean(false);

        deviceManager.registerSearchListener(new DeviceSearchListener(this,found, deviceManager, discriminator,spaceId,payload));

        // The same timeout limits both the device search and the whole attempt.
        deviceManager.searchDevice(timeout, payload);
    }

    public static void reportError(ThingConnectMatterDevice device, String errorCode, String errorMsg) {
        device.onConnectError(errorCode, errorMsg);
    }

    public static void reportEstablished(ThingConnectMatterDevice device, EstablishResult establishResult, long nodeId,
            DiscoveryResult discoveryResult, SetupPayload payload) {
        device.onEstablished(establishResult, nodeId, discoveryResult, payload);
    }

    public static void queryProductInfo(ThingConnectMatterDevice device, DiscoveryResult discoveryResult, int vendorId, int productId) {
        device.checkDevice(discoveryResult, vendorId, productId);
    }

    public static void notifyConnected(ThingConnectMatterDevice device, DiscoveryResult discoveryResult) {
        device.finishConnect(discoveryResult);
    }

    /**
     * It is synchronized on this object because it is reached from the discovery callbacks.
     */
    private synchronized void applyNodeId(DiscoveryResult discoveryResult, long spaceId, SetupPayload payload) {
        //Distribution of node id
        PairTimeLog.record(TAG, "apply node id");

        this.pairer.applyNodeId(discoveryResult, spaceId, new NodeIdCallback(this,discoveryResult,payload));
    }


    private void onEstablished(EstablishResult establishResult, long nodeId, DiscoveryResult discoveryResult, SetupPayload payload) {
        // The PASE result is stored on the sub-result that matches the discovery type, and
        // finishConnect reads it from there later. Any other type stores nothing.
        switch (discoveryResult.discoveryType) {
            case BLE:
                discoveryResult.bleResult.establishResult = establishResult;
                break;
            case MDNS:
                discoveryResult.mdnsResult.establishResult = establishResult;
                break;
        }

        L.i("thing_matter_pair ", "[establishPASEConnection ] pair device success " + establishResult.toString());

        // Both ids must be nonzero to skip the read. For example, vendor 4660 with product 0
        // triggers a read from the device using the resolved node id.
        if (payload.vendorId != 0 && payload.productId != 0) {
            checkDevice(discoveryResult, payload.vendorId, payload.productId);
        } else {
            MatterDeviceReader.readVendorAndProductId(nodeId, new IThingResultCallback<Pair<Integer, Integer>>() {
                @Override
                public void onSuccess(Pair<Integer, Integer> result) {
                    // The ids read from the device are written back to the payload before the
                    // product check.
                    payload.vendorId = result.first;
                    payload.productId = result.second;
                    queryProductInfo(ThingConnectMatterDevice.this,discoveryResult, payload.vendorId, payload.productId);
                }

                @Override
                public void onError(String errorCode, String errorMessage) {
                    // A failed read fails the attempt with a fixed code and message. The device's
                    // own error is only logged to the pair record.
                    reportError(ThingConnectMatterDevice.this,"3037", "Read device vid and pid failed.");
                    RecordPairLog.INSTANCE.recordPairFailLog(errorCode, errorMessage);
                }
            });
        }
    }


    /**
     * Thing devices found over BLE skip the cloud product lookup, stop the countdown and finish at
     * once. For an mDNS device using the enhanced commissioning method, checkMethod is 1 and the
     * extra info is JSON such as {"uuid":"..."}, or {} when no UUID is known. Otherwise the lookup
     * sends 0 and an empty string.
     */
    private void checkDevice(DiscoveryResult discoveryResult, int vendorId, int productId) {
        // The vendor and product ids are not used on this path.
        if (discoveryResult.isThingMatter && discoveryResult.discoveryType == DiscoveryResult.DiscoveryType.BLE) {
            //ble
            CountdownUtil.INSTANCE.stopCountdown();
            finishConnect(discoveryResult);
        } else {

            // These defaults apply to mDNS devices that do not use the enhanced method and to BLE
            // devices that are not Thing Matter.
            int checkMethod = 0;
            String multipleFabricInfo = "";
            switch (discoveryResult.discoveryType) {
                case MDNS:
                    MatterDiscoveryInfo info = discoveryResult.mdnsResult;
                    if (info != null && info.isEnhanceCommissioningMethod()) {
                        checkMethod = 1;
                        HashMap<String, String> map = new HashMap<>();
                        UuidInfo uuidInfo = info.uuidInfo;
                        if (uuidInfo != null) {
                            map.put("uuid", uuidInfo.uuid);
                        }
                        multipleFabricInfo = JSON.toJSONString(map);
                    }
                    break;
            }

            pairer.getMatterProductInfo(Integer.toString(vendorId), Integer.toString(productId),
                    checkMethod, multipleFabricInfo, new IThingResultCallback<MatterProductInfoBean>() {
                        @Override
                        public void onSuccess(MatterProductInfoBean result) {
                            try {
                                // A lookup that finishes after the countdown has expired is
                                // ignored.
                                if (CountdownUtil.INSTANCE.isTimeout()) {
                                    return;
                                }
                                // The countdown is stopped here, once the product is resolved;
                                // every earlier stage runs under it.
                                CountdownUtil.INSTANCE.stopCountdown();
                                PairTimeLog.record(TAG, "checkDevice success");
                                discoveryResult.thingProductId = result.getProductId();
                                discoveryResult.accessType = result.getAccessType();
                                // Access type 0 is recorded as 1 and any other value as 2; for
                                // example, 3 gives 2.
                                RecordPairLog.INSTANCE.vendorBelong = result.getAccessType() == 0 ? 1L : 2L;
                                notifyConnected(ThingConnectMatterDevice.this,discoveryResult);
                            } catch (Throwable e) {
                                L.w("thing_matter_pair ", "getMatterProductInfo " + e);
                            }
                        }

                        @Override
                        public void onError(String errorCode, String errorMessage) {
                            // A lookup failure ends the attempt with the code and message returned
                            // by the lookup.
                            reportError(ThingConnectMatterDevice.this,errorCode, errorMessage);
                        }
                    });
        }
    }


    /**
     * Each non-null callback gets the result once and is then cleared. For a BLE device whose PASE
     * result is Wi-Fi, the resolved node id is passed to the connection keeper once, and the finish
     * is tracked once, whichever callbacks are set. BLE results must carry
     * bleResult.establishResult, and mDNS results mdnsResult.establishResult.
     */
    private void finishConnect(DiscoveryResult discoveryResult) {
        // the discovery callback's branch keeps the connection and tracks the finish first
        boolean finished = discoveryCallback != null;
        if (discoveryCallback != null) {

            // keep the PASE connection of Wi-Fi devices paired over BLE
            if (discoveryResult.discoveryType == DiscoveryResult.DiscoveryType.BLE
                    && discoveryResult.bleResult.establishResult.typeEnum == MatterDeviceTypeEnum.WIFI) {
                // The keeper takes the allocated node id stored on the result, passed through the
                // same resolution that PairCallback applies.
                long nodeId = MatterChipManager.getInstance().resolveNodeId(discoveryResult.nodeId);
                PaseConnectionKeeper.INSTANCE.startKeeper(nodeId);
            }

            L.i("thing_matter_pair ", "------connect device finish-----");
            MatterPairTracker.getInstance().onConnectFinished();
            // The discovery callback gets the raw DiscoveryResult, while the connect callback
            // below gets a ConnectResult built from it.
            discoveryCallback.onDiscovered(discoveryResult);
            discoveryCallback = null;
        }

        if (connectCallback != null) {

            // keep the PASE connection of Wi-Fi devices paired over BLE
            if (!finished && discoveryResult.discoveryType == DiscoveryResult.DiscoveryType.BLE
                    && discoveryResult.bleResult.establishResult.typeEnum == MatterDeviceTypeEnum.WIFI) {
                long nodeId = MatterChipManager.getInstance().resolveNodeId(discoveryResult.nodeId);
                PaseConnectionKeeper.INSTANCE.startKeeper(nodeId);
            }

            L.i("thing_matter_pair ", "------connect device finish-----");
            if (!finished) {
                MatterPairTracker.getInstance().onConnectFinished();
            }
            // A BLE result takes its type from the PASE result, its gateway id from the Thread
            // scan result when one is present, and its UUID from the BLE result. An mDNS result
            // takes its IP address, port, PASE type and UUID from the mDNS info.
            ConnectResult connectResult = new ConnectResult();
            switch (discoveryResult.discoveryType) {
                case BLE:
                    connectResult.discoveryType = ConnectResult.DiscoveryType.BLE;
                    DiscoveryResult.BleDiscoveryResult bleDiscoveryResult = discoveryResult.bleResult;
                    EstablishResult establishResult = bleDiscoveryResult.establishResult;
                    connectResult.typeEnum = establishResult.typeEnum;
                    ThreadNetworkScanResult result = establishResult.threadNetworkScanResult;
                    if (result != null) {
                        connectResult.gwId = result.gwId;
                    }

                    UuidInfo uuidInfo = bleDiscoveryResult.uuidInfo;
                    if (uuidInfo != null) {
                        connectResult.uuid = uuidInfo.uuid;
                    }
                    break;
                case MDNS:
                    connectResult.discoveryType = ConnectResult.DiscoveryType.MDNS;
                    MatterDiscoveryInfo info = discoveryResult.mdnsResult;
                    connectResult.ipAddress = info.ipAddress;
                    connectResult.port = info.port;
                    connectResult.typeEnum = info.establishResult.typeEnum;
                    UuidInfo mdnsUuidInfo = info.uuidInfo;
                    if (mdnsUuidInfo != null) {
                        connectResult.uuid = mdnsUuidInfo.uuid;
                    }
                    break;
            }
            connectResult.isThingMatter = discoveryResult.isThingMatter;
            // This is the allocated node id, not the resolved one given to the keeper.
            connectResult.nodeId = discoveryResult.nodeId;
            connectResult.accessType = discoveryResult.accessType;
            connectResult.thingProductId = discoveryResult.thingProductId;
            connectCallback.onConnected(connectResult);
            connectCallback = null;
        }
    }

    /**
     * It is synchronized on this object. Each non-null callback gets onError once and is then
     * cleared, and release runs on every call, even when both callbacks were already null.
     */
    private synchronized void onConnectError(String errorCode, String errorMsg) {
        L.w("thing_matter_pair ", "onConnectError: " + errorMsg);

        if (discoveryCallback != null) {
            discoveryCallback.onError(errorCode, errorMsg);
            discoveryCallback = null;
        }

        if (connectCallback != null) {
            connectCallback.onError(errorCode, errorMsg);
            connectCallback = null;
        }
        release();
    }

    @Override
    public void onTimeout() {
        // The shared countdown calls this after startDiscovery has registered this object as its
        // listener, and it fails the attempt like any other error.
        L.i(TAG, "connectDevice timeout");
        onConnectError("3007", "connectDevice timeout");
    }
}
