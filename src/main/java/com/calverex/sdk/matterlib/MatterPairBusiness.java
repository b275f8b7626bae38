/*
 * Adapts two cloud requests of a pairing attempt to the SDK's callback types. applyNodeId asks
 * MatterCloud for a node id in the given space. getMatterProductInfo queries a product by vendor
 * and product id with the check method and fabric info, and parses the returned JSON into a
 * MatterProductInfoBean. Error codes and messages from the cloud pass through unchanged.
 */
package com.calverex.sdk.matterlib;

import com.alibaba.fastjson.JSON;
import com.calverex.smart.home.sdk.callback.IThingResultCallback;
import com.calverex.smart.sdk.api.IThingDataCallback;
import com.calverex.smart.sdk.bean.DiscoveryResult;
import com.calverex.smart.sdk.bean.MatterProductInfoBean;

import cloud.MatterCloud;

/**
 * The cloud requests of a pairing attempt.
 */
public class MatterPairBusiness {

    public void applyNodeId(DiscoveryResult discoveryResult, long spaceId, IThingDataCallback<Long> callback) {
        MatterCloud.allocateNodeId(spaceId, new MatterCloud.Callback<Long>() {
            @Override
            public void onSuccess(Long nodeId) {
                callback.onSuccess(nodeId);
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                callback.onError(errorCode, errorMessage);
            }
        });
    }

    public void getMatterProductInfo(String vendorId, String productId, int checkMethod, String multipleFabricInfo,
                                     IThingResultCallback<MatterProductInfoBean> callback) {
        MatterCloud.queryProduct(vendorId, productId, checkMethod, multipleFabricInfo, new MatterCloud.Callback<String>() {
            @Override
            public void onSuccess(String json) {
                // Parsing happens in the success callback with fastjson, so the caller gets the
                // bean and never the raw JSON.
                callback.onSuccess(JSON.parseObject(json, MatterProductInfoBean.class));
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                callback.onError(errorCode, errorMessage);
            }
        });
    }
}
