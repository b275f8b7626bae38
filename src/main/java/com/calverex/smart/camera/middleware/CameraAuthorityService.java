package com.calverex.smart.camera.middleware;

import com.alibaba.fastjson.JSONObject;
import com.calverex.smart.home.sdk.callback.IThingResultCallback;

import cloud.CameraCloud;

/**
 * The cloud calls of a cache request.
 */
final class CameraAuthorityService {

    // Answers a JSONObject holding "encryptKey".
    void getEncryptKey(String devId, IThingResultCallback<JSONObject> callback) {
        CameraCloud.getEncryptKey(devId, callback);
    }

    void getAuthority(String devId, IThingResultCallback<String> callback) {
        CameraCloud.getAuthority(devId, callback);
    }
}
