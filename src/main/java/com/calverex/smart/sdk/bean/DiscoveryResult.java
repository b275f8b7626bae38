/*
 * Holds one found device as it moves through pairing, in public fields that are filled in step by
 * step. discoveryType tells which of bleResult or mdnsResult applies. BleDiscoveryResult fixes its
 * connectionId when it is built, while its discriminator, uuid info and PASE outcome are set
 * afterwards.
 */
package com.calverex.smart.sdk.bean;

import com.calverex.smart.sdk.enums.MatterDeviceTypeEnum;

/**
 * A found device on its way through pairing: bleResult for BLE, mdnsResult for mDNS.
 */
public class DiscoveryResult {
    public DiscoveryType discoveryType;
    public boolean isThingMatter;
    public MatterDeviceTypeEnum deviceType;
    public BleDiscoveryResult bleResult;
    public MatterDiscoveryInfo mdnsResult;
    public long nodeId;
    public String thingProductId;
    public int accessType;

    public enum DiscoveryType {
        BLE,
        MDNS
    }

    public static class BleDiscoveryResult {
        public final int connectionId;
        public int discriminator;
        public UuidInfo uuidInfo;
        public EstablishResult establishResult;

        public BleDiscoveryResult(int connectionId) {
            this.connectionId = connectionId;
        }
    }
}
