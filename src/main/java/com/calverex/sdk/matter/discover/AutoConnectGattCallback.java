/*
 * Wraps the chip BLE manager's GATT callback for the auto-connect path and runs a fixed sequence
 * on top of it, forwarding every other event unchanged. A successful connection starts service
 * discovery, a successful discovery requests MTU 247 with helper.mIsMtuRequesting set, and a
 * successful MTU reply reads the THING_C3 characteristic of the THING_CHIP service. The completed
 * read then resumes the MatterConnectCallback. A failed or dropped connection with status 62 or
 * 133 schedules a GattRetryRunnable on the helper's main-thread handler, and every non-success
 * state closes the GATT held by BluetoothHelper.
 */
package com.calverex.sdk.matter.discover;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothGattService;
import android.os.Build;

import com.calverex.sdk.matter.api.MatterConnectCallback;
import com.calverex.sdk.matterlib.PairStepLogger;
import com.calverex.smart.android.common.utils.L;

import java.util.UUID;

/**
 * 自动蓝牙回调
 */
public class AutoConnectGattCallback extends BluetoothGattCallback {
    private static final String TAG = "thing_matter BluetoothManager";
    public final BluetoothHelper helper;
    /**
     * The chip BLE manager's own callback, supplied by BluetoothHelper.getAutoGattCallback; it is
     * the receiver of every forwarded event.
     */
    public final BluetoothGattCallback wrappedCallback;
    /**
     * A one-element array, so GattRetryRunnable can increment the same counter this callback
     * tests. BluetoothHelper creates it as {0} each time it builds a callback.
     */
    public final int[] retryCount;
    public final BluetoothDevice device;
    public final MatterConnectCallback connectCallback;

    public AutoConnectGattCallback(BluetoothHelper helper, BluetoothGattCallback wrappedCallback, int[] retryCount, BluetoothDevice device, MatterConnectCallback connectCallback) {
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
        // A read of the THING_C3 characteristic is not forwarded to the wrapped callback. It
        // resumes the connect callback whatever its status, so a failed read also resumes.
        if (UUID.fromString(BluetoothHelper.THING_C3_UUID).equals(characteristic.getUuid())) {
            if (connectCallback != null) {
                connectCallback.resume(gatt);
            }
        } else {
            this.wrappedCallback.onCharacteristicRead(gatt, characteristic, status);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        this.wrappedCallback.onCharacteristicWrite(gatt, characteristic, status);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        L.i(TAG, gatt.getDevice().getName() + ".onConnectionStateChange status = " + status + ", newState= " + newState);
        // The wrapped callback hears every state change first, before this class retries or closes
        // anything.
        this.wrappedCallback.onConnectionStateChange(gatt, status, newState);
        if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            PairStepLogger.log(TAG, "connect success");
            L.i(TAG, "Discovering Services...");
            gatt.discoverServices();
        } else {
            L.i(TAG, "newState==BluetoothProfile.STATE_CONN");
            // Example: status 133 with retryCount[0] = 0, which is below the limit of 3, posts a
            // retry that runs 1000 ms later. The GATT is then closed right away, before the retry
            // runs.
            if ((status == 62 || status == 133)) {
                if (retryCount[0] < BluetoothHelper.GATT_CONNECT_RETRY_MAX_COUNT) {
                    helper.mHandler.postDelayed(new GattRetryRunnable(this, gatt), helper.START_GATT_DELAY);
                }
            }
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
        // Same flag guard as PairGattCallback: only the reply to this class's own MTU request
        // continues the sequence, and a failed exchange closes and reports as it does there.
        if (helper.mIsMtuRequesting && status == BluetoothGatt.GATT_SUCCESS) {
            helper.mIsMtuRequesting = false;
            L.i(TAG, "AutoDiscovery DionMtuChanged..");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                this.wrappedCallback.onMtuChanged(gatt, mtu, status);
            }
            // If the service or characteristic is missing, or readCharacteristic returns false,
            // nothing here calls resume or invokeOnCancellation.
            BluetoothGattService service = gatt.getService(UUID.fromString(BluetoothHelper.THING_CHIP_UUID));
            if (service != null) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(BluetoothHelper.THING_C3_UUID));
                if (characteristic != null) {
                    L.i(TAG, "read Characteristic 3 Result " + gatt.readCharacteristic(characteristic));
                }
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
        // A failed discovery stops the sequence after forwarding.
        if (gatt != null && status == BluetoothGatt.GATT_SUCCESS) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                L.i(TAG, "onServicesDiscovered Services Discovered");
                // The flag is set before requestMtu, so an MTU reply that arrives on a binder
                // thread sees it. Below API 21 no request is made, and the sequence ends here.
                helper.mIsMtuRequesting = true;
                gatt.requestMtu(247);
            }
        }
    }
}
