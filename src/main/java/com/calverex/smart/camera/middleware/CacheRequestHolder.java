package com.calverex.smart.camera.middleware;

import com.calverex.smart.home.sdk.callback.IThingResultCallback;

/**
 * What a cache request carries: its manager, the device and the caller's callback.
 */
final class CacheRequestHolder {
    final CameraCacheManager cacheManager;
    final CameraDeviceBean device;
    final IThingResultCallback<String> callback;

    CacheRequestHolder(CameraCacheManager cacheManager, CameraDeviceBean device, IThingResultCallback<String> callback) {
        this.cacheManager = cacheManager;
        this.device = device;
        this.callback = callback;
    }
}
