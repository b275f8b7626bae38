/*
 * Wraps the chip BLE manager's GATT callback for the pairing path, forwarding every event except
 * the ones that drive the connection. A successful connection starts service discovery, a
 * successful discovery requests MTU 247 with helper.mIsMtuRequesting set, and a successful MTU
 * reply resumes the MatterConnectCallback. Unlike the auto-connect path, there is no
 * characteristic read. A failed or dropped connection with status 62 or 133 posts a
 * PairGattRetryRunnable on the helper's main-thread handler, and every non-success state closes
 * the GATT held by BluetoothHelper.
 */
package com.calverex.sdk.matter.discover;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.os.Build;

import com.calverex.sdk.matter.api.MatterConnectCallback;
import com.calverex.sdk.matterlib.PairStepLogger;
import com.calverex.smart.android.common.utils.L;

/**
 * 配网蓝牙回调
 */
public class PairGattCallback extends BluetoothGattCallback {
    private static final String TAG = "thing_matter BluetoothManager";
    public final BluetoothHelper helper;
    /**
     * The chip BLE manager's callback from BluetoothHelper.getBluetoothGattCallback, which
     * receives every event, including the reads that AutoConnectGattCallback keeps for itself.
     */
    public final BluetoothGattCallback wrappedCallback;
    /**
     * A one-element array, created as {0} by BluetoothHelper, so the retry runnable can change the
     * value this callback tests.
     */
    public final int[] retryCount;
    public final BluetoothDevice device;
    public final MatterConnectCallback connectCallback;

    public PairGattCallback(BluetoothHelper helper, BluetoothGattCallback wrappedCallback, int[] retryCount, BluetoothDevice device, MatterConnectCallback connectCallback) {
        this.helper = helper;
        this.wrappedCallback = wrappedCallback;
        this.retryCount = retryCount;
        this.device = device;
        this.connectCallback = connectCallback;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        this.wrappedCallback.onCharacteristicChanged(gatt, characteristic);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        this.wrappedCallback.onCharacteristicRead(gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        this.wrappedCallback.onCharacteristicWrite(gatt, characteristic, status);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        L.i(TAG, gatt.getDevice().getName() + ".onConnectionStateChange status = " + status + ", newState= " + newState);
        this.wrappedCallback.onConnectionStateChange(gatt, status, newState);
        // A connection reported with an error status takes the failure branch.
        if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            PairStepLogger.log(TAG, "connect success");
            L.i(TAG, "Discovering Services...");
            gatt.discoverServices();
        } else {
            L.i(TAG, "newState==BluetoothProfile.STATE_CONN");
            // Example: status 62 with retryCount[0] = 2, which is below 3, posts a retry that runs
            // 1000 ms later. With retryCount[0] = 3, nothing is posted and the GATT is only
            // closed.
            if ((status == 62 || status == 133)) {
                if (retryCount[0] < BluetoothHelper.GATT_CONNECT_RETRY_MAX_COUNT) {
                    helper.mHandler.postDelayed(new PairGattRetryRunnable(this, gatt), helper.START_GATT_DELAY);
                }
            }
            // This runs after the retry is posted, so the pending attempt starts with no GATT
            // held.
            helper.closeGattSerice();
        }
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        this.wrappedCallback.onDescriptorRead(gatt, descriptor, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        this.wrappedCallback.onDescriptorWrite(gatt, descriptor, status);
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        super.onMtuChanged(gatt, mtu, status);
        PairStepLogger.log(TAG, "onMtuChanged");
        // Only the reply to the request made in onServicesDiscovered gets through. If the MTU
        // exchange fails, the connection is closed and the failure reported through
        // invokeOnCancellation. MTU events that fail this check are not forwarded.
        if (helper.mIsMtuRequesting && status == BluetoothGatt.GATT_SUCCESS) {
            helper.mIsMtuRequesting = false;
            L.i(TAG, "DionMtuChanged..");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The wrapped callback hears the new MTU before the connect callback resumes, so
                // the chip side knows the size before pairing goes on.
                this.wrappedCallback.onMtuChanged(gatt, mtu, status);
            }
            if (connectCallback != null) {
                connectCallback.resume(gatt);
            }
        } else if (helper.mIsMtuRequesting) {
            helper.mIsMtuRequesting = false;
            helper.closeGattSerice();
            if (connectCallback != null) {
                connectCallback.invokeOnCancellation(gatt);
            }
        }
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        this.wrappedCallback.onReadRemoteRssi(gatt, rssi, status);
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        this.wrappedCallback.onReliableWriteCompleted(gatt, status);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        this.wrappedCallback.onServicesDiscovered(gatt, status);
        // A failed discovery or a null gatt stops here after forwarding. Below API 21 no MTU is
        // requested, so resume is never reached.
        if (gatt != null && status == BluetoothGatt.GATT_SUCCESS) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                L.i(TAG, "onServicesDiscovered Services Discovered");
                // The flag is set before requestMtu, so the reply on the binder thread passes the
                // guard in onMtuChanged.
                helper.mIsMtuRequesting = true;
                gatt.requestMtu(247);
            }
        }
    }
}
