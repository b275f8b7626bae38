/*
 * Bridges scanned devices to a connection and the discovery listener registered last. The plain
 * path passes the device and that listener to DiscoverServiceImp. The auto path connects through
 * BluetoothHelper.autoConnect, reads the pin into the caller's SetupPayload, registers the GATT
 * with the chip platform's BLE manager and reports the connection id it returns. The last id is
 * kept for getConnection.
 */
package com.calverex.sdk.matter.discover.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.calverex.sdk.blescan.ScanLeBean;
import com.calverex.sdk.matter.activator.SetupPayload;
import com.calverex.sdk.matter.api.MatterConnectCallback;
import com.calverex.sdk.matter.discover.BluetoothHelper;
import com.calverex.sdk.matter.discover.DiscoverServiceImp;
import com.calverex.sdk.matterlib.MatterChipManager;
import com.calverex.smart.android.base.ThingSmartSdk;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.sdk.api.IDiscoveryServiceListener;
import com.calverex.smart.sdk.bean.DiscoveryResult;
import com.calverex.smart.sdk.bean.UuidInfo;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Connects a scanned device over GATT and reports the connection to the registered listener.
 */
public enum BleServiceConnectManager {
    INSTANCE;

    private static final String TAG = "thing_matter BleServiceConnectManager";
    /**
     * Read once when an attempt begins, so registering a new listener doesn't redirect an attempt
     * already under way.
     */
    private volatile IDiscoveryServiceListener serviceListener;
    /**
     * Connection id from the chip platform's BLE manager, overwritten by each auto connect; 0
     * before the first.
     */
    private volatile int connection;

    public void registerConnectServiceListener(IDiscoveryServiceListener listener) {
        this.serviceListener = listener;
    }

    public void dealWithScanResult(BluetoothDevice device) {
        DiscoverServiceImp.getInstance().connectBleDevice(device, serviceListener);
    }

    /**
     * The auto path: the setup pin code is read from the device's THING_C3_UUID characteristic
     * (4 bytes, little-endian) before the connection is handed on.
     */
    public void dealWithAutoScanResult(ScanLeBean scanLeBean, SetupPayload payload) {
        // Captured so this attempt's callbacks report to the listener registered when it began.
        final IDiscoveryServiceListener listener = serviceListener;
        // Lets only the first resume call continue; later calls return at once.
        final AtomicBoolean connected = new AtomicBoolean(false);
        BluetoothHelper.INSTANCE.autoConnect(ThingSmartSdk.getApplication(), scanLeBean.device, new MatterConnectCallback() {
            @Override
            public void resume(BluetoothGatt gatt) {
                if (connected.getAndSet(true)) {
                    return;
                }
                // Uses the value already cached for THING_C3_UUID under the THING_CHIP_UUID
                // service; no read is issued here.
                BluetoothGattService service = gatt.getService(UUID.fromString(BluetoothHelper.THING_CHIP_UUID));
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(BluetoothHelper.THING_C3_UUID));
                byte[] value = characteristic.getValue();
                long pinCode = 0;
                // Bytes 3 down to 0 are assembled, so bytes 01 02 03 04 give 0x04030201 =
                // 67305985; & 0xFF stops bytes above 0x7F from sign-extending.
                for (int i = 3; i >= 0; i--) {
                    pinCode = (pinCode << 8) | (value[i] & 0xFF);
                }
                // Written into the caller's payload, which is how the pin reaches the steps after
                // this one.
                payload.setupPinCode = pinCode;
                connection = MatterChipManager.getInstance().getChipPlatform(ThingSmartSdk.getApplication())
                        .getBLEManager().addConnection(gatt);
                L.i(TAG, "auto connect success, connection " + connection);
                DiscoveryResult.BleDiscoveryResult result = new DiscoveryResult.BleDiscoveryResult(connection);
                // An empty UuidInfo is attached; no UUID is read on this path.
                result.uuidInfo = new UuidInfo();
                listener.onServiceConnected(result);
            }

            @Override
            public void invokeOnCancellation(BluetoothGatt gatt) {
                // Cancellation reaches the captured listener as code "3003".
                listener.onError("3003", "BluetoothGatt invoke on cancellation");
            }
        });
    }

    public int getConnection() {
        return connection;
    }
}
