/*
 * Receives the node id allocated for a discovered device and stores it on the DiscoveryResult. It
 * then starts the PASE connection with the setup pin code and a gateway id, and sends the outcome
 * to a new PairCallback. Allocation failures go straight to the connect device's error path.
 */
package com.calverex.sdk.matterlib;

import android.text.TextUtils;

import com.calverex.sdk.matter.activator.SetupPayload;
import com.calverex.sdk.matter.util.CountdownUtil;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.sdk.api.IThingDataCallback;
import com.calverex.smart.sdk.bean.DiscoveryResult;
import com.calverex.smart.sdk.bean.PASEParameters;

public class NodeIdCallback implements IThingDataCallback<Long> {
    final ThingConnectMatterDevice connectDevice;
    final DiscoveryResult discoveryResult;
    final SetupPayload payload;

    public NodeIdCallback(ThingConnectMatterDevice connectDevice, DiscoveryResult discoveryResult, SetupPayload payload) {
        this.connectDevice = connectDevice;
        this.discoveryResult = discoveryResult;
        this.payload = payload;
    }

    @Override
    public void onSuccess(Long nodeId) {
        // A node id that arrives after the timeout is dropped, so no PASE attempt starts.
        if (CountdownUtil.INSTANCE.isTimeout()){
            return;
        }
        PairTimeLog.record(ThingConnectMatterDevice.TAG, "apply node id success");
        discoveryResult.nodeId = nodeId;

        String gwId = payload.gwId;
        // The payload's gateway id takes priority. An empty or null one falls back to the
        // builder's gateway id.
        if (TextUtils.isEmpty(gwId)) {
            gwId = ThingConnectMatterDevice.getBuilder(connectDevice).getGwId();
        }

        PASEParameters parameters = new PASEParameters.PASEParametersBuilder()
                .setupPinCode(payload.setupPinCode)
                .discoveryResult(discoveryResult)
                .gwId(gwId)
                .build();

        PairCallback pairCallback = new PairCallback(this,nodeId);

        PaseConnectionEstablisher establisher = PaseConnectionEstablisher.getInstance();
        // The callback is set before establish is called, because the establisher is a shared
        // instance rather than one built for each attempt.
        establisher.setPairCallback(pairCallback);
        establisher.establish(parameters);
    }

    @Override
    public void onError(String errorCode, String errorMsg) {
        L.w(ThingConnectMatterDevice.TAG, "[applyNodeId mNSD] Cloud distribution node id fail " + errorMsg);
        ThingConnectMatterDevice.reportError(connectDevice,errorCode, errorMsg);
    }
}
