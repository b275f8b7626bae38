/*
 * Carries the outcome of a finished pairing in public fields: how the device was found, its
 * network type, Thing flag, node id, cloud product, access type, gateway, uuid and address.
 */
package com.calverex.smart.sdk.bean;

import com.calverex.smart.sdk.enums.MatterDeviceTypeEnum;

/**
 * What a caller gets once a device is paired.
 */
public class ConnectResult {
    public DiscoveryType discoveryType;
    public MatterDeviceTypeEnum typeEnum;
    public boolean isThingMatter;
    public long nodeId;
    public int accessType;
    public String thingProductId;
    public String gwId;
    public String uuid;
    public String ipAddress;
    public int port;

    public enum DiscoveryType {
        BLE,
        MDNS
    }
}
