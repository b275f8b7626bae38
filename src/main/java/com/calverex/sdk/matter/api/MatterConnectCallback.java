/*
 * The two outcomes of a GATT connect attempt, each handed the BluetoothGatt: resume with it, or
 * cancellation.
 */
package com.calverex.sdk.matter.api;

import android.bluetooth.BluetoothGatt;

public interface MatterConnectCallback {

    void resume(BluetoothGatt gatt);

    void invokeOnCancellation(BluetoothGatt gatt);
}
