package com.calverex.sdk.matter.control;

/**
 * Remembers whether the device being paired is a Thing device.
 */
public enum ThingMatterController {
    INSTANCE;

    private volatile boolean pairThingDevice;

    public void setPairThingDevice(boolean pairThingDevice) {
        this.pairThingDevice = pairThingDevice;
    }
}
