/*
 * Opens a PASE session with a discovered Matter device and then reads its network commissioning
 * feature map to report whether it joins Thread or Wi-Fi. establish picks the BLE or mDNS
 * transport from the discovery result. The listener forwards commissioning info and errors to the
 * pair callback that was set earlier with setPairCallback. A successful read ends in
 * matterPairSuccess with an EstablishResult, and an error reported by the session or by the read
 * ends in onError.
 */
package com.calverex.sdk.matterlib;

import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.sdk.api.MatterDevicePairCallback;
import com.calverex.smart.sdk.bean.DiscoveryResult;
import com.calverex.smart.sdk.bean.EstablishResult;
import com.calverex.smart.sdk.bean.PASEParameters;
import com.calverex.smart.sdk.bean.ThreadNetworkScanResult;
import com.calverex.smart.sdk.enums.MatterDeviceTypeEnum;

import chip.devicecontroller.ChipDeviceController;

/**
 * Opens the PASE session with a discovered device and reports the network it joins.
 */
public final class PaseConnectionEstablisher {
    private static final String TAG = "thing_matter PaseConnectionEstablisher";
    private static final PaseConnectionEstablisher INSTANCE = new PaseConnectionEstablisher();

    /**
     * volatile so that a callback set on one thread is seen by establish running on another.
     */
    private volatile MatterDevicePairCallback pairCallback;

    private PaseConnectionEstablisher() {
    }

    public static PaseConnectionEstablisher getInstance() {
        return INSTANCE;
    }

    public void setPairCallback(MatterDevicePairCallback pairCallback) {
        this.pairCallback = pairCallback;
    }

    /**
     * Over BLE through the discovery's connection id, over mDNS through its ip and port.
     */
    public void establish(PASEParameters parameters) {
        // The callback is read once, so a later setPairCallback doesn't redirect this attempt; it
        // has to be set before establish, because a null here throws at the first event.
        final MatterDevicePairCallback callback = pairCallback;
        DiscoveryResult discoveryResult = parameters.discoveryResult;
        // The same node id keys the session and the later feature map read.
        final long nodeId = discoveryResult.nodeId;
        ChipDeviceController.PaseListener listener = new ChipDeviceController.PaseListener() {
            @Override
            public void onReadCommissioningInfo(int vendorId, int productId, int port, int discriminator) {
                callback.onReadCommissioningInfo(vendorId, productId, port, discriminator);
            }

            @Override
            public void onPaseEstablished() {
                PairStepLogger.log(TAG, "PASE established");
                // The feature map is read only once PASE is established; gwId is carried into a
                // Thread result.
                readNetworkType(nodeId, parameters.gwId, callback);
            }

            @Override
            public void onError(int errorCode, String message) {
                callback.onError(String.valueOf(errorCode), message);
            }
        };
        ChipDeviceController controller = MatterChipManager.getInstance().getController();
        // Any discovery type other than BLE takes the mDNS branch, which needs mdnsResult to be
        // set.
        if (discoveryResult.discoveryType == DiscoveryResult.DiscoveryType.BLE) {
            controller.establishPaseConnection(nodeId, discoveryResult.bleResult.connectionId, parameters.setupPinCode, listener);
        } else {
            controller.establishPaseConnection(nodeId, discoveryResult.mdnsResult.ipAddress, discoveryResult.mdnsResult.port,
                    parameters.setupPinCode, listener);
        }
    }

    private void readNetworkType(long nodeId, String gwId, MatterDevicePairCallback callback) {
        MatterDeviceReader.read(nodeId, ChipDeviceController.CLUSTER_NETWORK_COMMISSIONING,
                ChipDeviceController.ATTRIBUTE_FEATURE_MAP, new ChipDeviceController.ReadCallback() {
                    @Override
                    public void onSuccess(Object featureMap) {
                        // The cast assumes the feature map arrives as an Integer.
                        int features = (Integer) featureMap;
                        EstablishResult result = new EstablishResult();
                        // Thread is tested first, so a map with both bits set reports THREAD; a
                        // map with only the Wi-Fi bit reports WIFI, and a map with neither reports
                        // UN_KNOW.
                        if ((features & ChipDeviceController.FEATURE_THREAD) != 0) {
                            result.typeEnum = MatterDeviceTypeEnum.THREAD;
                            // Only a Thread result carries a ThreadNetworkScanResult, which holds
                            // the given gateway id; WIFI and UN_KNOW leave it unset.
                            result.threadNetworkScanResult = new ThreadNetworkScanResult();
                            result.threadNetworkScanResult.gwId = gwId;
                        } else if ((features & ChipDeviceController.FEATURE_WIFI) != 0) {
                            result.typeEnum = MatterDeviceTypeEnum.WIFI;
                        } else {
                            result.typeEnum = MatterDeviceTypeEnum.UN_KNOW;
                        }
                        L.i(TAG, "network features " + features);
                        callback.matterPairSuccess(result);
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        callback.onError(String.valueOf(errorCode), message);
                    }
                });
    }
}
