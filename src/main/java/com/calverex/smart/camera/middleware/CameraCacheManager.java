package com.calverex.smart.camera.middleware;

import android.text.TextUtils;

import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.home.sdk.callback.IThingResultCallback;

/**
 * Runs a camera's cache request: the cloud's encrypt key first, then the device's authority.
 */
public class CameraCacheManager {
    private static final String TAG = "CameraCacheManager";

    final CameraAuthorityService authorityService = new CameraAuthorityService();
    String encryptKey;
    int errorCode;

    /**
     * Ends in callback: onSuccess with the authority, or onError with the failing code.
     */
    public void requestCache(CameraDeviceBean device, IThingResultCallback<String> callback) {
        CacheRequestWrapper wrapper = new CacheRequestWrapper(new CacheRequestHolder(this, device, callback));
        authorityService.getEncryptKey(device.getDevId(), new EncryptKeyCallback(wrapper));
    }

    void onError(String code, IThingResultCallback<String> callback) {
        // An empty code means the failure was found here, so the manager's own code is reported.
        String reported = TextUtils.isEmpty(code) ? String.valueOf(errorCode) : code;
        L.e(TAG, "cache request failed: " + reported);
        callback.onError(reported, "cache request failed");
    }
}
