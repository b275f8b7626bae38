/*
 * Holds what a DNS-SD resolve gives for one commissionable node: address, port, discriminator,
 * vendor and product ids, commissioning mode and both rotating identifiers, plus the parsed uuid
 * and, later, the PASE outcome.
 */
package com.calverex.smart.sdk.bean;

/**
 * A commissionable node resolved over DNS-SD.
 */
public class MatterDiscoveryInfo {
    /** Commissioning mode 2: the enhanced commissioning method. */
    public static final int ENHANCED_COMMISSIONING_MODE = 2;

    public String ipAddress;
    public int port;
    public int discriminator;
    public int vendorId;
    public int productId;
    public int commissioningMode;
    public String rotatingDeviceIdentifier;
    public String thingRotatingDeviceIdentifier;
    public UuidInfo uuidInfo;
    public EstablishResult establishResult;

    /**
     * True only for commissioningMode 2, so a node that gave CM 1, or whose mode was never set and
     * so stays 0, is not enhanced.
     */
    public boolean isEnhanceCommissioningMethod() {
        return commissioningMode == ENHANCED_COMMISSIONING_MODE;
    }

    @Override
    public String toString() {
        // Leaves out establishResult, so the PASE outcome never shows in this log text.
        return "MatterDiscoveryInfo{ipAddress='" + ipAddress + "', port=" + port
                + ", discriminator=" + discriminator + ", vendorId=" + vendorId
                + ", productId=" + productId + ", commissioningMode=" + commissioningMode
                + ", rotatingDeviceIdentifier='" + rotatingDeviceIdentifier
                + "', thingRotatingDeviceIdentifier='" + thingRotatingDeviceIdentifier
                + "', uuidInfo=" + uuidInfo + '}';
    }
}
