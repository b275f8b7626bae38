/*
 * Handles the PASE result for one allocated node id. On success it resolves that id to the id
 * shown to callers. For Thread devices it then reads the device UUID before reporting, and for all
 * other types it reports the established session to the connect device directly. Commissioning
 * info read during pairing is written into the shared payload.
 */
package com.calverex.sdk.matterlib;

import com.calverex.sdk.matter.util.CountdownUtil;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.sdk.api.MatterDevicePairCallback;
import com.calverex.smart.sdk.bean.EstablishResult;
import com.calverex.smart.sdk.enums.MatterDeviceTypeEnum;

public class PairCallback implements MatterDevicePairCallback {

    final NodeIdCallback nodeIdCallback;
    final Long nodeId;

    public PairCallback(NodeIdCallback nodeIdCallback, Long nodeId) {
        this.nodeIdCallback = nodeIdCallback;
        this.nodeId = nodeId;
    }

    @Override
    public void matterPairSuccess(EstablishResult establishResult) {

        if (CountdownUtil.INSTANCE.isTimeout()){
            return;
        }

        // The resolved id, not the allocated one, is what goes to the UUID read and to
        // onEstablished.
        long displayNodeId = MatterChipManager.getInstance().resolveNodeId(nodeId.longValue());
        if (establishResult.typeEnum == MatterDeviceTypeEnum.THREAD) {
            //read device UUID
            MatterDeviceReader.readThingUuid(displayNodeId, new UuidCallback(this, establishResult, displayNodeId));
        } else {
            ThingConnectMatterDevice.reportEstablished(nodeIdCallback.connectDevice,establishResult, displayNodeId, nodeIdCallback.discoveryResult, nodeIdCallback.payload);
        }
    }

    @Override
    public void onError(String errorCode, String errorMsg) {
        L.i(ThingConnectMatterDevice.TAG, "[establishPASEConnection ] pair device fail " + errorMsg);
        ThingConnectMatterDevice.reportError(nodeIdCallback.connectDevice,errorCode, errorMsg);
    }

    @Override
    public void onReadCommissioningInfo(int vendorId, int productId, int port, int discriminator) {
        // Only the vendor and product ids are kept; the port and discriminator are ignored. When
        // both ids are nonzero, onEstablished skips reading them from the device.
        nodeIdCallback.payload.vendorId = vendorId;
        nodeIdCallback.payload.productId = productId;
    }
}
