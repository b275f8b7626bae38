package com.calverex.smart.camera.middleware;

/**
 * The camera a cache request is for.
 */
public class CameraDeviceBean {
    private final String devId;

    public CameraDeviceBean(String devId) {
        this.devId = devId;
    }

    public String getDevId() {
        return devId;
    }
}
