package com.calverex.smart.camera.utils;

import java.util.TimeZone;

import camera.CameraDevice;

public final class CameraTimeUtil {

    private CameraTimeUtil() {
    }

    /**
     * The camera's own time zone, or the phone's when the camera reports none.
     */
    public static TimeZone getTimeZone(String devId) {
        TimeZone zone = CameraDevice.getTimeZone(devId);
        return zone != null ? zone : TimeZone.getDefault();
    }
}
