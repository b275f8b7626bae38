/*
 * Runs low-latency BLE scans and forwards each result to the single ScanResultCallback set with
 * setScanCallback, which must be set before startScan for anything to reach a listener.
 * mLeScanCallback marks the live scan: deliver compares each result's source against it, so
 * results from a stopped or replaced scan are dropped. Failures carry no such check and always
 * reach the current callback. startScan, stopScan and the failure handler all lock the enum
 * instance, so registering and clearing the live scan cannot interleave.
 */
package com.calverex.sdk.matter.discover;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;

import com.calverex.sdk.matterlib.PermissionHelper;
import com.calverex.smart.android.base.ThingSmartSdk;
import com.calverex.smart.android.common.utils.L;

import java.util.List;

/**
 * One LE scan at a time over the adapter's scanner. Results go to the callback set last, on the
 * thread the system delivers them on.
 */
@SuppressLint("MissingPermission")
public enum MatterBleScanner {
    INSTANCE;

    private static final String TAG = "thing_matter MatterBleScanner";

    /**
     * Read once per delivery, so replacing it redirects results of a scan already running.
     */
    private volatile ScanResultCallback mScanResultCallback;
    // The scan running now, null when none is
    private volatile ScanCallback mLeScanCallback;

    /**
     * Read anew on each call, so a restarted Bluetooth stack is picked up.
     */
    public BluetoothAdapter getBluetoothAdapter() {
        // Prefers the BluetoothManager's adapter and falls back to the default adapter when there
        // is no application or no manager service.
        Context context = ThingSmartSdk.getApplication();
        BluetoothManager manager = context == null ? null : (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager != null ? manager.getAdapter() : BluetoothAdapter.getDefaultAdapter();
    }

    public void setScanCallback(ScanResultCallback callback) {
        this.mScanResultCallback = callback;
    }

    /**
     * A scan already running is stopped first. Bluetooth off or a denied BLUETOOTH_SCAN ends in
     * onScanFailed with SCAN_FAILED_INTERNAL_ERROR.
     */
    public synchronized void startScan() {
        // Stopping first keeps at most one ScanCallback registered; the nested call is allowed
        // because both methods lock the same monitor.
        stopScan();
        BluetoothAdapter adapter = getBluetoothAdapter();
        // isEnabled is checked because getBluetoothLeScanner returns null while Bluetooth is off.
        BluetoothLeScanner scanner = adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            L.e(TAG, "startScan: Bluetooth is not available");
            notifyFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
            return;
        }
        // The runtime BLUETOOTH_SCAN check only runs on Android 12 (S) and later; older versions
        // skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && PermissionHelper.isDenied(ThingSmartSdk.getApplication(), "android.permission.BLUETOOTH_SCAN")) {
            L.e(TAG, "startScan: no scan permission");
            notifyFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
            return;
        }
        // Each scan gets its own ScanCallback instance, so its identity can be compared with
        // mLeScanCallback.
        ScanCallback leScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                deliver(this, result);
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                for (ScanResult result : results) {
                    deliver(this, result);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                L.w(TAG, "onScanFailed " + errorCode);
                // Locks the monitor that startScan holds, so clearing cannot race the registration
                // of a newer scan.
                synchronized (MatterBleScanner.this) {
                    // a failed scan is not registered any more, so stopScan must not stop it
                    if (mLeScanCallback == this) {
                        mLeScanCallback = null;
                    }
                }
                notifyFailed(errorCode);
            }
        };
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        try {
            // Set before the scan starts, so a result that arrives at once already passes the
            // identity check in deliver.
            mLeScanCallback = leScanCallback;
            // A null filter list reports every advertisement; picking Matter advertisements is
            // left to the ScanResultCallback.
            scanner.startScan(null, settings, leScanCallback);
            L.i(TAG, "startScan");
        } catch (Exception e) {
            // Cleared so a later stopScan won't try to stop a scan the system never accepted.
            mLeScanCallback = null;
            L.e(TAG, "startScan exception " + e.getMessage());
            notifyFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        }
    }

    /**
     * Does nothing when no scan is running.
     */
    public synchronized void stopScan() {
        ScanCallback leScanCallback = mLeScanCallback;
        if (leScanCallback == null) {
            return;
        }
        // Cleared before the scanner is called, so results still in flight fail the identity check
        // in deliver.
        mLeScanCallback = null;
        try {
            BluetoothAdapter adapter = getBluetoothAdapter();
            BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.stopScan(leScanCallback);
            }
            L.i(TAG, "stopScan");
        } catch (Exception e) {
            L.e(TAG, "stopScan exception " + e.getMessage());
        }
    }

    // Late results of a stopped scan are dropped
    private void deliver(ScanCallback source, ScanResult result) {
        ScanResultCallback callback = mScanResultCallback;
        // Example: startScan replaces scan A with scan B; a late result from A has source A, which
        // is not B, so it is discarded.
        if (source == mLeScanCallback && callback != null && result != null) {
            // success is always true on this path, though the scan record itself may be null.
            callback.onScanResult(true, result.getScanRecord(), result.getDevice());
        }
    }

    /**
     * No identity check here: a failure from any scan reaches the callback set now.
     */
    private void notifyFailed(int errorCode) {
        ScanResultCallback callback = mScanResultCallback;
        if (callback != null) {
            callback.onScanFailed(errorCode);
        }
    }

    public interface ScanResultCallback {

        void onScanResult(boolean success, ScanRecord scanRecord, BluetoothDevice device);

        void onScanFailed(int errorCode);
    }
}
