/*
 * Names the network kind of a Matter device: Wi-Fi, Thread, on-network or UN_KNOW.
 */
package com.calverex.smart.sdk.enums;

public enum MatterDeviceTypeEnum {
    WIFI,
    THREAD,
    ON_NETWORK,
    UN_KNOW
}
