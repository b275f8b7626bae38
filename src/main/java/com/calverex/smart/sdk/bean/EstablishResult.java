package com.calverex.smart.sdk.bean;

import com.calverex.smart.sdk.enums.MatterDeviceTypeEnum;

/**
 * The outcome of PASE: the device's network type, and for Thread the gateway it joins.
 */
public class EstablishResult {
    public MatterDeviceTypeEnum typeEnum;
    public ThreadNetworkScanResult threadNetworkScanResult;

    @Override
    public String toString() {
        return "EstablishResult{typeEnum=" + typeEnum
                + ", gwId=" + (threadNetworkScanResult == null ? null : threadNetworkScanResult.gwId) + '}';
    }
}
