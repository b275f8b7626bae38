// Stand-in for the Matter controller (package chip.devicecontroller), which no registry serves.
// It talks to the devices a run registers: PASE succeeds only with the device's setup pin code,
// and attribute reads over an open session return that device's values.
package chip.devicecontroller;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.Looper;

import chip.platform.AndroidChipPlatform;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Imitates the Matter controller for devices that a run registers. A device is found by its BLE
 * address or by its ip and port, and on the main looper a session is opened per node id. Four
 * attributes are then served over that session.
 */
public class ChipDeviceController {
    public static final int CLUSTER_BASIC_INFORMATION = 0x0028;
    public static final int CLUSTER_NETWORK_COMMISSIONING = 0x0031;
    public static final int ATTRIBUTE_VENDOR_ID = 0x0002;
    public static final int ATTRIBUTE_PRODUCT_ID = 0x0004;
    public static final int ATTRIBUTE_UNIQUE_ID = 0x0012;
    public static final int ATTRIBUTE_FEATURE_MAP = 0xFFFC;
    /** Network commissioning features: bit 0 Wi-Fi, bit 1 Thread. */
    public static final int FEATURE_WIFI = 1;
    public static final int FEATURE_THREAD = 2;

    public static final int ERROR_NOT_FOUND = 1;
    public static final int ERROR_PASE_FAILED = 2;
    public static final int ERROR_NO_SESSION = 3;
    public static final int ERROR_UNSUPPORTED_ATTRIBUTE = 4;

    private static final List<CommissionableDevice> DEVICES = new CopyOnWriteArrayList<>();

    private final AndroidChipPlatform platform;
    private final Map<Long, CommissionableDevice> sessions = new ConcurrentHashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface PaseListener {
        void onReadCommissioningInfo(int vendorId, int productId, int port, int discriminator);

        void onPaseEstablished();

        void onError(int errorCode, String message);
    }

    public interface ReadCallback {
        void onSuccess(Object value);

        void onError(int errorCode, String message);
    }

    public ChipDeviceController(AndroidChipPlatform platform) {
        this.platform = platform;
    }

    public static void addDevice(CommissionableDevice device) {
        DEVICES.add(device);
    }

    public static void clearDevices() {
        DEVICES.clear();
    }

    /** PASE over a BLE connection of the platform's connection table. */
    public void establishPaseConnection(long nodeId, int connId, long setupPinCode, PaseListener listener) {
        BluetoothGatt gatt = platform.getBLEManager().getConnection(connId);
        CommissionableDevice device = null;
        if (gatt != null) {
            for (CommissionableDevice d : DEVICES) {
                if (gatt.getDevice().getAddress().equalsIgnoreCase(String.valueOf(d.bleAddress))) {
                    device = d;
                }
            }
        }
        establish(nodeId, device, setupPinCode, listener);
    }

    /** PASE with a device on the network. */
    public void establishPaseConnection(long nodeId, String address, int port, long setupPinCode, PaseListener listener) {
        CommissionableDevice device = null;
        for (CommissionableDevice d : DEVICES) {
            if (d.port == port && String.valueOf(address).equals(d.ipAddress)) {
                device = d;
            }
        }
        establish(nodeId, device, setupPinCode, listener);
    }

    private void establish(long nodeId, CommissionableDevice device, long setupPinCode, PaseListener listener) {
        // PASE here is a plain equality check of the setup pin code, while Matter's PASE runs
        // SPAKE2+ on the passcode and fails the handshake when the two sides' passcodes differ.
        handler.post(() -> {
            if (device == null) {
                listener.onError(ERROR_NOT_FOUND, "No device at that connection");
            } else if (device.setupPinCode != setupPinCode) {
                listener.onError(ERROR_PASE_FAILED, "PASE failed: wrong setup pin code");
            } else {
                sessions.put(nodeId, device);
                listener.onReadCommissioningInfo(device.vendorId, device.productId, device.port, device.discriminator);
                listener.onPaseEstablished();
            }
        });
    }

    public void readAttribute(long nodeId, int endpoint, int clusterId, int attributeId, ReadCallback callback) {
        handler.post(() -> {
            CommissionableDevice device = sessions.get(nodeId);
            if (device == null) {
                callback.onError(ERROR_NO_SESSION, "No session with node " + nodeId);
                return;
            }
            Object value = null;
            if (clusterId == CLUSTER_BASIC_INFORMATION && attributeId == ATTRIBUTE_VENDOR_ID) {
                value = device.vendorId;
            } else if (clusterId == CLUSTER_BASIC_INFORMATION && attributeId == ATTRIBUTE_PRODUCT_ID) {
                value = device.productId;
            } else if (clusterId == CLUSTER_BASIC_INFORMATION && attributeId == ATTRIBUTE_UNIQUE_ID) {
                value = device.uniqueId;
            } else if (clusterId == CLUSTER_NETWORK_COMMISSIONING && attributeId == ATTRIBUTE_FEATURE_MAP) {
                value = device.thread ? FEATURE_THREAD : FEATURE_WIFI;
            }
            if (value == null) {
                callback.onError(ERROR_UNSUPPORTED_ATTRIBUTE, "Unsupported attribute " + attributeId);
            } else {
                callback.onSuccess(value);
            }
        });
    }

    /** Closes every PASE session but the one with keepNodeId. */
    public void closeSessionsExcept(long keepNodeId) {
        sessions.keySet().removeIf(nodeId -> nodeId != keepNodeId);
    }
}
