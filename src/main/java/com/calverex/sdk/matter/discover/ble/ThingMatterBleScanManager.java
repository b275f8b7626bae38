package com.calverex.sdk.matter.discover.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.calverex.sdk.blescan.ScanLeBean;
import com.calverex.sdk.matter.discover.BluetoothHelper;
import com.calverex.sdk.matter.discover.MatterBleScanner;
import com.calverex.sdk.matter.discover.ble.bean.ThingMatterLeBean;
import com.calverex.sdk.matterlib.MatterBleScanCallback;
import com.calverex.smart.android.common.utils.L;

/**
 * Scans for Matter advertisements (service data under CHIP_UUID) until a timeout. Results and
 * failures reach the callback on the main looper, where the pairing that follows opens GATT.
 */
public enum ThingMatterBleScanManager {
    INSTANCE;

    private static final String TAG = "thing_matter ThingMatterBleScanManager";
    private static final ParcelUuid CHIP_UUID = ParcelUuid.fromString(BluetoothHelper.CHIP_UUID);
    private static final ParcelUuid THING_CHIP_UUID = ParcelUuid.fromString(BluetoothHelper.THING_CHIP_UUID);

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            L.i(TAG, "scan timeout");
            stopScan();
        }
    };
    // The callback of the scan running now; posted results of an ended scan find it changed
    private volatile MatterBleScanCallback mScanCallback;

    /**
     * Replaces any scan this manager is running.
     */
    public synchronized void startScan(long timeout, final MatterBleScanCallback callback) {
        stopScan();
        mScanCallback = callback;
        MatterBleScanner scanner = MatterBleScanner.INSTANCE;
        scanner.setScanCallback(new MatterBleScanner.ScanResultCallback() {
            @Override
            public void onScanResult(boolean success, ScanRecord scanRecord, BluetoothDevice device) {
                byte[] serviceData = success && scanRecord != null ? scanRecord.getServiceData(CHIP_UUID) : null;
                // the discriminator sits in bytes 1 and 2
                if (serviceData == null || serviceData.length < 3) {
                    return;
                }
                final int discriminator = BluetoothHelper.getDiscoverDiscriminator(serviceData);
                final ScanLeBean scanLeBean = new ScanLeBean();
                scanLeBean.device = device;
                scanLeBean.parseObject = new ThingMatterLeBean(scanRecord.getServiceData(THING_CHIP_UUID));
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mScanCallback == callback) {
                            callback.onScanResult(scanLeBean, discriminator);
                        }
                    }
                });
            }

            @Override
            public void onScanFailed(final int errorCode) {
                L.w(TAG, "scan failed, errorCode = " + errorCode);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // the failed scan ends here, so its failure is reported once
                        if (mScanCallback == callback) {
                            mScanCallback = null;
                            mHandler.removeCallbacks(mTimeoutRunnable);
                            callback.onScanFailed(errorCode);
                        }
                    }
                });
            }
        });
        mHandler.postDelayed(mTimeoutRunnable, timeout);
        scanner.startScan();
    }

    /**
     * Stops the scan and drops results still queued for the callback.
     */
    public synchronized void stopScan() {
        mHandler.removeCallbacks(mTimeoutRunnable);
        if (mScanCallback != null) {
            mScanCallback = null;
            MatterBleScanner.INSTANCE.stopScan();
        }
    }
}
