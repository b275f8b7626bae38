package com.calverex.smart.sdk.enums;

/**
 * How a device can be found, as its setup payload lists it.
 */
public enum DiscoveryCapability {
    BLE,
    ON_NETWORK
}
