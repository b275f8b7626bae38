package com.calverex.sdk.matter.discover.ble.bean;

import com.calverex.smart.sdk.enums.MatterDeviceTypeEnum;

/**
 * What a Matter advertisement tells beyond its discriminator: whether it also carries the Thing
 * service data (THING_CHIP_UUID), and the network type that data names.
 */
public class ThingMatterLeBean {
    private static final int TYPE_WIFI = 1;
    private static final int TYPE_THREAD = 2;

    private final boolean thingMatter;
    private final MatterDeviceTypeEnum deviceType;

    /**
     * @param thingServiceData service data under THING_CHIP_UUID, null when the advertisement has
     *                         none
     */
    public ThingMatterLeBean(byte[] thingServiceData) {
        this.thingMatter = thingServiceData != null;
        MatterDeviceTypeEnum type = null;
        if (thingServiceData != null && thingServiceData.length > 0) {
            if (thingServiceData[0] == TYPE_WIFI) {
                type = MatterDeviceTypeEnum.WIFI;
            } else if (thingServiceData[0] == TYPE_THREAD) {
                type = MatterDeviceTypeEnum.THREAD;
            }
        }
        this.deviceType = type;
    }

    public boolean isThingMatter() {
        return thingMatter;
    }

    /**
     * WIFI or THREAD; null for a device that doesn't name its type (an old device).
     */
    public MatterDeviceTypeEnum getDeviceType() {
        return deviceType;
    }
}
