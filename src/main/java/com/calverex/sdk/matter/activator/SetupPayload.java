/*
 * A plain holder with public, mutable fields: a discriminator, pin code, vendor and product ids, a
 * gateway id and a set of discovery capabilities.
 */
package com.calverex.sdk.matter.activator;

import com.calverex.smart.sdk.enums.DiscoveryCapability;

import java.util.HashSet;
import java.util.Set;

/**
 * What a device's setup code carries.
 */
public class SetupPayload {
    public Discriminator discriminator = new Discriminator();
    /**
     * Set by the auto path in BleServiceConnectManager from four bytes read from the device.
     */
    public long setupPinCode;
    public int vendorId;
    public int productId;
    public String gwId;
    public Set<DiscoveryCapability> discoveryCapabilities = new HashSet<>();

    public static class Discriminator {
        public int value;
        public boolean shortDiscriminator;
    }
}
