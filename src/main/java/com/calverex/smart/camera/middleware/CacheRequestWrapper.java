package com.calverex.smart.camera.middleware;

/**
 * One cache request, as the cloud callbacks see it.
 */
final class CacheRequestWrapper {
    final CacheRequestHolder holder;

    CacheRequestWrapper(CacheRequestHolder holder) {
        this.holder = holder;
    }
}
