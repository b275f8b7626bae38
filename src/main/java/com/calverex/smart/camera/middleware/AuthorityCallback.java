/*
 * Final step of a camera cache request. The authority fetched from the cloud goes to the caller's
 * callback. A failure goes through CameraCacheManager.onError, which reports the manager's own
 * errorCode in place of an empty code.
 */
package com.calverex.smart.camera.middleware;

import com.calverex.smart.home.sdk.callback.IThingResultCallback;

/**
 * Handles the authority response, the last step of a cache request.
 */
final class AuthorityCallback implements IThingResultCallback<String> {
    private final EncryptKeyCallback parent;

    AuthorityCallback(EncryptKeyCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onSuccess(String authority) {
        this.parent.parent.holder.callback.onSuccess(authority);
    }

    @Override
    public void onError(String errorCode, String errorMessage) {
        CacheRequestHolder holder = this.parent.parent.holder;
        holder.cacheManager.onError(errorCode, holder.callback);
    }
}
