// Stand-in for the Matter controller's Android BLE platform (package chip.platform), which no
// registry serves. It keeps the table of GATT connections that the controller talks over.
package chip.platform;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;

import java.util.HashMap;
import java.util.Map;

public class AndroidBleManager {
    private final Map<Integer, BluetoothGatt> connections = new HashMap<>();
    private int nextConnId = 1;
    private BleCallback bleCallback;
    // The controller's transport would read and write GATT through this; the stand-in has no
    // transport to feed.
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
    };

    public synchronized int addConnection(BluetoothGatt gatt) {
        int connId = nextConnId++;
        connections.put(connId, gatt);
        return connId;
    }

    public synchronized BluetoothGatt getConnection(int connId) {
        return connections.get(connId);
    }

    /**
     * Drops the connection and tells the callback, whose owner closes the GATT.
     */
    public void onCloseConnection(int connId) {
        BleCallback callback;
        synchronized (this) {
            if (connections.remove(connId) == null) {
                return;
            }
            callback = bleCallback;
        }
        if (callback != null) {
            callback.onNotifyChipConnectionClosed(connId);
            callback.onCloseBleComplete(connId);
        }
    }

    public synchronized void setBleCallback(BleCallback bleCallback) {
        this.bleCallback = bleCallback;
    }

    public BluetoothGattCallback getCallback() {
        return gattCallback;
    }
}
