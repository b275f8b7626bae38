/*
 * Process-wide singleton that scans for a Matter device by discriminator and opens the GATT
 * connection to it, holding at most one BluetoothGatt in bleGatt. A scan stores a
 * MatterBleScanCallback, arms a Timer and starts MatterBleScanner. The first matching
 * advertisement, scanner failure or timeout is delivered on the main-looper handler, and that
 * delivery clears the callback so later ones are dropped. connect and autoConnect close any held
 * GATT, then open a new one with a PairGattCallback or an AutoConnectGattCallback wrapping the
 * chip BLE manager's callback. They also register this enum as the manager's BleCallback. openGatt
 * and refreshGattCache must run on the main thread; callbacks share mHandler, mIsMtuRequesting and
 * closeGattSerice with this class.
 */
package com.calverex.sdk.matter.discover;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.le.ScanRecord;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import androidx.annotation.RequiresApi;

import chip.platform.BleCallback;

import com.calverex.sdk.blescan.ScanLeBean;
import com.calverex.sdk.matter.api.MatterConnectCallback;
import com.calverex.sdk.matterlib.DiscriminatorMatcher;
import com.calverex.sdk.matterlib.MatterBleScanCallback;
import com.calverex.sdk.matterlib.MatterChipManager;
import com.calverex.sdk.matterlib.MatterPairStatus;
import com.calverex.sdk.matterlib.PairStepLogger;
import com.calverex.sdk.matterlib.PermissionHelper;
import com.calverex.smart.android.base.ThingSmartSdk;
import com.calverex.smart.android.common.utils.L;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("MissingPermission")
@RequiresApi
public enum BluetoothHelper implements BleCallback {
    /**
     * The enum holds the single shared instance, so the scan callback, timer and GATT belong to
     * one object.
     */
    INSTANCE;
    
    public static final String C3_UUID = "64630238-8772-45F2-B87D-748A83218F04";
    public static final String CHIP_UUID = "0000FFF6-0000-1000-8000-00805F9B34FB";
    private static final long DEFAULT_SCAN_TIMEOUT = 10000;
    public static final String THING_C3_UUID = "00000103-0000-1001-8001-00805f9b07d0";
    public static final String THING_CHIP_UUID = "0000FD50-0000-1000-8000-00805F9B34FB";
    public static final int TIMEOUT_ERROR_CODE = -1;
    static int GATT_CONNECT_RETRY_MAX_COUNT = 3;
    private BluetoothGatt bleGatt;
    private final String TAG = "thing_matter BluetoothManager";
    /**
     * The delay, in milliseconds, before a posted reconnect attempt runs.
     */
    final long START_GATT_DELAY = 1000;
    /**
     * Set by the GATT callbacks in onServicesDiscovered and cleared in onMtuChanged. It is
     * volatile because the MTU reply arrives on a Bluetooth binder thread.
     */
    volatile boolean mIsMtuRequesting = false;
    private MatterBleScanCallback mBluetoothScanCallback;
    private Timer mTimer;
    /**
     * Bound to the main looper: scan deliveries and retries are posted here, and checkRuntime
     * compares against its thread.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());

    BluetoothHelper() {
        MatterBleScanner.INSTANCE.getBluetoothAdapter();
    }

    private void checkRuntime() {
        // Throws IllegalStateException when called off the main thread.
        if (Thread.currentThread() != this.mHandler.getLooper().getThread()) {
            throw new IllegalStateException("Thread Context Illegal");
        }
    }

    // 12-bit discriminator taken little-endian from bytes 1 and 2 of the service data
    public static int getDiscoverDiscriminator(byte[] serviceData) {
        // Example: service data {0x00, 0x34, 0x1F} gives (0x1F << 8 | 0x34) = 0x1F34, and masking
        // with 4095 keeps 0xF34 = 3892. Arrays shorter than 3 throw; the scan callback filters
        // those out first.
        return ((serviceData[2] & 255) << 8 | (serviceData[1] & 255)) & 4095;
    }

    public static boolean isHighLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public synchronized void autoConnect(Context context, BluetoothDevice device, MatterConnectCallback callback) {
        try {
            // Both early returns leave without calling the connect callback.
            if (!isBluetoothEnabled()) {
                L.e(TAG, "[autoConnect] Bluetooth is not available");
                return;
            }
            if (PermissionHelper.isDenied(ThingSmartSdk.getApplication(), "android.permission.BLUETOOTH_CONNECT")) {
                L.i(TAG, "autoConnect no connect permission");
                return;
            }
            // The new callback is built before the old GATT is closed, so it carries a fresh retry
            // counter of {0}.
            BluetoothGattCallback autoGattCallback = getAutoGattCallback(device, callback);
            L.i(TAG, "autoConnecting...");
            int bondState = device.getBondState();
            L.i(TAG, "autoConnect current bond status is :" + bondState);
            // Whatever the bond state, the held GATT is disconnected and closed before openGatt.
            closeGattSerice();
            MatterPairStatus.currentStatus = MatterPairStatus.STATUS_BLE_CONNECT;
            L.i(TAG, "[autoConnect ] current status is: " + MatterPairStatus.STATUS_BLE_CONNECT);
            // openGatt throws off the main thread; the catch below then reports cancellation with
            // bleGatt, which closeGattSerice has already set to null.
            openGatt(context, device, autoGattCallback);
            // Registers this enum as the chip BLE manager's BleCallback, so
            // onNotifyChipConnectionClosed below gets called.
            MatterChipManager.getInstance().getChipPlatform(context).getBLEManager().setBleCallback(this);
        } catch (Exception e) {
            L.i(TAG, "autoConnect bluetooth gatt service exception " + e.getMessage());
            callback.invokeOnCancellation(this.bleGatt);
        }
    }

    /**
     * Same steps as autoConnect, except that the GATT events go to a PairGattCallback.
     */
    public synchronized void connect(Context context, BluetoothDevice device, MatterConnectCallback callback) {
        try {
            if (!isBluetoothEnabled()) {
                L.e(TAG, "[connectDeviceByBle] Bluetooth is not available");
                return;
            }
            if (PermissionHelper.isDenied(ThingSmartSdk.getApplication(), "android.permission.BLUETOOTH_CONNECT")) {
                L.i(TAG, "connectBleDevice no connect permission");
                return;
            }
            BluetoothGattCallback bluetoothGattCallback = getBluetoothGattCallback(device, callback);
            L.i(TAG, "Connecting...");
            int bondState = device.getBondState();
            L.i(TAG, "current bond status is :" + bondState);
            closeGattSerice();
            MatterPairStatus.currentStatus = MatterPairStatus.STATUS_BLE_CONNECT;
            L.i(TAG, "[PAIR_MATTER_ ] current status is: " + MatterPairStatus.STATUS_BLE_CONNECT);
            openGatt(context, device, bluetoothGattCallback);
            MatterChipManager.getInstance().getChipPlatform(context).getBLEManager().setBleCallback(this);
        } catch (Exception e) {
            L.i(TAG, "Connect bluetooth gatt service exception " + e.getMessage());
            callback.invokeOnCancellation(this.bleGatt);
        }
    }

    /**
     * A timeout of 0 or less falls back to 10 s. The task reports TIMEOUT_ERROR_CODE (-1) through
     * postScanFailure, the path of a scan failure. A new scan, a delivered result and onDestroy
     * cancel the timer.
     */
    private void startTimeoutTimer(long timeout) {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                MatterBleScanner.INSTANCE.stopScan();
                L.i(TAG, "scan timeout");
                BluetoothHelper.this.postScanFailure(TIMEOUT_ERROR_CODE);
            }
        };
        // A cancelled Timer cannot schedule again, so a new one replaces the old one. Cancelling
        // also drops the previous scan's pending timeout.
        if (this.mTimer != null) {
            this.mTimer.cancel();
        }
        this.mTimer = new Timer();
        if (timeout > 0) {
            this.mTimer.schedule(task, timeout);
        } else {
            this.mTimer.schedule(task, DEFAULT_SCAN_TIMEOUT);
        }
    }

    @RequiresApi
    public void getBluetoothDevice(final int discriminator, final boolean shortDiscriminator, long timeout, MatterBleScanCallback scanCallback) {
        try {
            // The timer is armed before the callback is stored and the scan started. If a later
            // step throws, the catch only logs, and the timeout still delivers -1.
            startTimeoutTimer(timeout);
            this.mBluetoothScanCallback = scanCallback;
            MatterBleScanner instance = MatterBleScanner.INSTANCE;
            instance.setScanCallback(new MatterBleScanner.ScanResultCallback() {

                @Override
                public void onScanResult(boolean success, ScanRecord scanRecord, final BluetoothDevice device) {
                    byte[] serviceData;
                    // Only advertisements that carry at least three bytes of service data under
                    // CHIP_UUID are considered.
                    if (success && scanRecord != null && (serviceData = scanRecord.getServiceData(ParcelUuid.fromString(CHIP_UUID))) != null && serviceData.length >= 3) {
                        // Only a first byte of 0 or 1 passes, together with a discriminator
                        // accepted by DiscriminatorMatcher.
                        byte b = serviceData[0];
                        int discoverDiscriminator = getDiscoverDiscriminator(serviceData);
                        if ((b == 0 || b == 1) && DiscriminatorMatcher.matches(discoverDiscriminator, discriminator, shortDiscriminator)) {
                            L.i(TAG, "Scan success ");
                            // The scan stops on the scanner's callback thread, and delivery moves
                            // to the main thread.
                            MatterBleScanner.INSTANCE.stopScan();
                            BluetoothHelper.this.mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    final MatterBleScanCallback callback = BluetoothHelper.this.mBluetoothScanCallback;
                                    if (callback != null) {
                                        // Clearing the callback makes this result the only
                                        // delivery. Other matches already posted, a failure or the
                                        // timeout then find null and report nothing.
                                        BluetoothHelper.this.mBluetoothScanCallback = null;
                                        BluetoothHelper.this.mTimer.cancel();
                                        L.i(TAG, "scan success callback");
                                        ScanLeBean scanLeBean = new ScanLeBean();
                                        scanLeBean.device = device;
                                        callback.onScanResult(scanLeBean, discoverDiscriminator);
                                    }
                                }
                            });
                        }
                    }
                }

                @Override
                public void onScanFailed(final int errorCode) {
                    BluetoothHelper.this.postScanFailure(errorCode);
                }
            });
            // Records the scan phase in the shared status before the scanner starts.
            MatterPairStatus.currentStatus = MatterPairStatus.STATUS_BLE_SCAN;
            L.i(TAG, "[PAIR_MATTER_ ] current status is: " + MatterPairStatus.STATUS_BLE_SCAN);
            instance.startScan();
        } catch (Exception e) {
            L.i(TAG, " bluetooth scan exception " + e.getMessage());
        }
    }

    /**
     * Runs callbacks from the scanner and from the Timer thread on the main thread. The same
     * null-and-clear step lets only the first outcome reach the caller.
     */
    private void postScanFailure(final int errorCode) {
        this.mHandler.post(new Runnable() {
            @Override
            public void run() {
                final MatterBleScanCallback callback = BluetoothHelper.this.mBluetoothScanCallback;
                if (callback != null) {
                    BluetoothHelper.this.mBluetoothScanCallback = null;
                    BluetoothHelper.this.mTimer.cancel();
                    L.i(TAG, "scan failed callback");
                    callback.onScanFailed(errorCode);
                }
            }
        });
    }

    public boolean isBluetoothEnabled() {
        // The turning-on and turning-off states count as disabled.
        return MatterBleScanner.INSTANCE.getBluetoothAdapter().getState() == BluetoothAdapter.STATE_ON;
    }

    /**
     * Cancels the timeout, stops scanning and drops the callback, so runnables already posted
     * deliver nothing. It then disconnects and closes any held GATT.
     */
    public void onDestroy() {
        L.i(TAG, ".....");
        Timer timer = this.mTimer;
        if (timer != null) {
            timer.cancel();
        }
        MatterBleScanner.INSTANCE.stopScan();
        this.mBluetoothScanCallback = null;
        closeGattSerice();
    }

    @Override
    public void onCloseBleComplete(int connPtr) {
    }

    @Override
    public void onNotifyChipConnectionClosed(int connId) {
        // Closes the held GATT without clearing bleGatt, so a later closeGattSerice or openGatt
        // closes the same object again.
        BluetoothGatt gatt = this.bleGatt;
        if (gatt != null) {
            gatt.close();
        }
    }

    public void openGatt(Context context, BluetoothDevice device, BluetoothGattCallback gattCallback) {
        checkRuntime();
        // connect and autoConnect have already cleared bleGatt, so this branch only runs when
        // openGatt is called directly over a live GATT.
        if (this.bleGatt != null) {
            L.e(TAG, format("Previous gatt not closed"));
            this.bleGatt.close();
        }
        PairStepLogger.log(TAG, "start BLE connect");
        try {
            // TRANSPORT_LE forces LE on dual-mode devices. The public overload exists from API 23,
            // so API 21 and 22 go through reflection.
            if (isMarshmallow()) {
                this.bleGatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
            } else if (isHighLollipop()) {
                this.bleGatt = connectGattApi21(context, device, false, gattCallback);
            } else {
                this.bleGatt = device.connectGatt(context, false, gattCallback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String format(String format, Object... args) {
        return String.format(Locale.getDefault(), format, args);
    }

    // Hidden connectGatt overload with a transport argument
    private BluetoothGatt connectGattApi21(Context context, BluetoothDevice bluetoothDevice, boolean autoConnect, BluetoothGattCallback bluetoothGattCallback) {
        try {
            // If the hidden overload is missing or throws, the plain three-argument connectGatt is
            // used, without the LE transport; null comes back only if that also throws.
            Method method = bluetoothDevice.getClass().getMethod("connectGatt", Context.class, Boolean.TYPE, BluetoothGattCallback.class, Integer.TYPE);
            L.w(TAG, "gatt = device.connectGatt(autoConnect = " + autoConnect + ", TRANSPORT_LE) (hidden)");
            return (BluetoothGatt) method.invoke(bluetoothDevice, context, autoConnect, bluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                return bluetoothDevice.connectGatt(context, false, bluetoothGattCallback);
            } catch (Exception e2) {
                e2.printStackTrace();
                return null;
            }
        }
    }

    private BluetoothGattCallback getBluetoothGattCallback(BluetoothDevice bluetoothDevice, MatterConnectCallback matterConnectCallback) {
        // Builds the pairing callback around the chip BLE manager's callback, with a new
        // one-element retry counter starting at 0.
        return new PairGattCallback(this, MatterChipManager.getInstance().getChipPlatform(ThingSmartSdk.getApplication()).getBLEManager().getCallback(), new int[]{0}, bluetoothDevice, matterConnectCallback);
    }

    private BluetoothGattCallback getAutoGattCallback(BluetoothDevice bluetoothDevice, MatterConnectCallback matterConnectCallback) {
        return new AutoConnectGattCallback(this, MatterChipManager.getInstance().getChipPlatform(ThingSmartSdk.getApplication()).getBLEManager().getCallback(), new int[]{0}, bluetoothDevice, matterConnectCallback);
    }

    final void closeGattSerice() {
        BluetoothGatt gatt = this.bleGatt;
        if (gatt != null) {
            // Cleared first: a disconnect callback that comes back on this thread finds nothing
            // left to close.
            this.bleGatt = null;
            // disconnect comes before close, so the link is torn down before the client is
            // unregistered.
            gatt.disconnect();
            gatt.close();
        }
    }

    public boolean refreshGattCache(BluetoothGatt bluetoothGatt) {
        // Off the main thread this throws before the try, so that case never returns false.
        checkRuntime();
        boolean refreshed;
        if (bluetoothGatt != null) {
            try {
                // Calls the hidden BluetoothGatt.refresh through reflection. A null gatt or any
                // Throwable yields false; otherwise the method's own Boolean is returned.
                Method method = BluetoothGatt.class.getMethod("refresh");
                if (method != null) {
                    method.setAccessible(true);
                    refreshed = (Boolean) method.invoke(bluetoothGatt);
                } else {
                    refreshed = false;
                }
            } catch (Throwable e) {
                L.i(TAG, e.getMessage());
                refreshed = false;
            }
        } else {
            refreshed = false;
        }
        return refreshed;
    }
}
