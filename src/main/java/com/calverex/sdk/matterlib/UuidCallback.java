/*
 * Finishes the Thread branch after PASE succeeds. It writes the UUID that was read into the
 * discovery result and then reports the established session. It reaches the connect device,
 * discovery result and payload through the PairCallback's NodeIdCallback.
 */
package com.calverex.sdk.matterlib;

import android.text.TextUtils;

import com.calverex.sdk.matter.util.CountdownUtil;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.home.sdk.callback.IThingResultCallback;
import com.calverex.smart.sdk.bean.DiscoveryResult;
import com.calverex.smart.sdk.bean.EstablishResult;
import com.calverex.smart.sdk.bean.UuidInfo;

public class UuidCallback implements IThingResultCallback<String> {

    final PairCallback pairCallback;
    final EstablishResult establishResult;
    final long nodeId;

    public UuidCallback(PairCallback pairCallback, EstablishResult establishResult, long nodeId) {
        this.pairCallback = pairCallback;
        this.establishResult = establishResult;
        this.nodeId = nodeId;
    }

    @Override
    public void onSuccess(String uuid) {
        if (CountdownUtil.INSTANCE.isTimeout()){
            return;
        }
        // An empty or null UUID leaves the result untouched. A non-empty one is written only into
        // a UuidInfo that already exists on the matching BLE or mDNS result; no new UuidInfo is
        // created.
        if (!TextUtils.isEmpty(uuid)) {
            DiscoveryResult discoveryResult = pairCallback.nodeIdCallback.discoveryResult;
            if (discoveryResult.discoveryType == DiscoveryResult.DiscoveryType.MDNS) {
                UuidInfo uuidInfo = discoveryResult.mdnsResult.uuidInfo;
                if (uuidInfo != null) {
                    uuidInfo.uuid = uuid;
                }
            } else if (discoveryResult.discoveryType == DiscoveryResult.DiscoveryType.BLE) {
                UuidInfo uuidInfo = discoveryResult.bleResult.uuidInfo;
                if (uuidInfo != null) {
                    uuidInfo.uuid = uuid;
                }
            }
        }

        ThingConnectMatterDevice.reportEstablished(pairCallback.nodeIdCallback.connectDevice, establishResult, nodeId, pairCallback.nodeIdCallback.discoveryResult, pairCallback.nodeIdCallback.payload);
    }

    @Override
    public void onError(String errorCode, String errorMsg) {
        // After a timeout nothing is reported. Otherwise the error is only logged, and the flow
        // continues to onEstablished exactly as on success, with the same resolved node id, so a
        // failed UUID read does not fail pairing.
        if (CountdownUtil.INSTANCE.isTimeout()){
            return;
        }
        L.i("thing_matter_pair ", "readThingUuid error: " + errorMsg);
        ThingConnectMatterDevice.reportEstablished(pairCallback.nodeIdCallback.connectDevice, establishResult, nodeId, pairCallback.nodeIdCallback.discoveryResult, pairCallback.nodeIdCallback.payload);
    }
}
