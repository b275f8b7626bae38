package com.calverex.sdk.matterlib;

/**
 * The step that the pairing flow is at, shared by discovery and connection.
 */
public final class MatterPairStatus {
    public static final int STATUS_IDLE = 0;
    public static final int DISCOVERING = 1;
    public static final int STATUS_BLE_SCAN = 2;
    public static final int STATUS_BLE_CONNECT = 3;

    public static volatile int currentStatus = STATUS_IDLE;

    private MatterPairStatus() {
    }
}
