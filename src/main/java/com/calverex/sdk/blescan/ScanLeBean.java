package com.calverex.sdk.blescan;

import android.bluetooth.BluetoothDevice;

/**
 * One scanned advertisement: the device and what the scanner parsed from it.
 */
public class ScanLeBean {
    public BluetoothDevice device;
    public Object parseObject;
}
