/*
 * Runs Matter device discovery over DNS-SD and Bluetooth LE behind a lazily created singleton.
 * startDiscoveryServicesByNsd records an absolute deadline in a RetryBean, starts DNS-SD browsing
 * at once and queues a delayed retry message on the main-looper handler. Each retry either
 * restarts browsing or, past the deadline, reports a timeout through the same listener. Each
 * DNS-SD record is filtered by the onNetwork flag, has its rotating identifier parsed into a
 * UuidInfo and is forwarded to the caller. connectBleDevice opens a GATT connection, registers it
 * with the chip BLE manager and keeps the returned id in shared state for getBleConnectionId.
 */
package com.calverex.sdk.matter.discover;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.calverex.sdk.matter.api.IDiscoverBonjourService;
import com.calverex.sdk.matter.api.IHostAddressListener;
import com.calverex.sdk.matter.api.IMatterNsdDiscoverListener;
import com.calverex.sdk.matter.api.MatterConnectCallback;
import com.calverex.sdk.matter.discover.ble.ThingMatterBleScanManager;
import com.calverex.sdk.matter.util.uuid.ThingMatterUUIDParser;
import com.calverex.sdk.matterlib.MatterPairStatus;
import com.calverex.sdk.matterlib.MatterChipManager;
import com.calverex.smart.android.base.ThingSmartSdk;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.sdk.api.IDiscoveryServiceListener;
import com.calverex.smart.sdk.bean.DiscoveryResult;
import com.calverex.smart.sdk.bean.MatterDiscoveryInfo;
import com.calverex.smart.sdk.bean.UuidInfo;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * matter service discovery service, includes mdns and ble service.
 *
 *
 * @see IDiscoverBonjourService
 **/
@RequiresApi
public class DiscoverServiceImp implements IDiscoverBonjourService {
    private static final String TAG = "thing_matter DiscoverServiceImp";

    /**
     * Both the interval between DNS-SD restarts and the delay before the first deadline check, so
     * a timeout can be reported up to this many milliseconds late; a 2000 ms timeout, for example,
     * is only reported when the first retry fires at 6000 ms.
     */
    public static final int RETRY_DELAY_MS = 6000;
    private static final int MSG_RETRY = 111;
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile DiscoverServiceImp instance;

    /**
     * Runs on the main looper. Each retry either reports a timeout or restarts DNS-SD and
     * schedules itself again, so discovery cycles every RETRY_DELAY_MS until the deadline passes
     * or cancelDiscover drops the queued retry.
     */
    private final Handler retryHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            if (MSG_RETRY == msg.what) {
                RetryBean obj = (RetryBean) msg.obj;

                // Elapsed realtime is monotonic and keeps counting in deep sleep, the same clock
                // used for endTimestamp. Example: a start at 1000 with a 20000 ms timeout gives a
                // deadline of 21000; retries at 7000, 13000 and 19000 restart browsing, and the
                // check at 25000 reports the timeout.
                long currentElapsedRealtime = SystemClock.elapsedRealtime();
                if (currentElapsedRealtime > obj.endTimestamp) {
                    // Drops any other queued retry so nothing restarts after the timeout; error
                    // 3004 is only sent from this branch.
                    removeMessages(MSG_RETRY);
                    L.i(TAG, "Scan time out.");
                    obj.listener.onError("3004", "Scan time out.");
                } else {
                    L.i(TAG, "Retry dns sd discovery, " + obj);
                    // The same RetryBean goes into the next message, so the original deadline and
                    // listener carry through every cycle.
                    NsdManagerHelper.INSTANCE.stop();
                    startDnsSdDiscovery(obj.onNetwork, obj.listener);
                    Message retryMsg = Message.obtain();
                    retryMsg.what = MSG_RETRY;
                    retryMsg.obj = obj;
                    sendMessageDelayed(retryMsg, RETRY_DELAY_MS);
                }
            }
        }
    };


    /**
     * Id from the chip BLE manager for the latest connection made through connectBleDevice; 0
     * until one succeeds.
     */
    private int bleConnectionId = 0;

    private DiscoverServiceImp() {
    }

    public static DiscoverServiceImp getInstance() {
        if (instance == null) {
            synchronized (DiscoverServiceImp.class) {
                if (instance == null) {
                    instance = new DiscoverServiceImp();
                }
            }
        }
        return instance;
    }


    /**
     * cancel matter bonjour service discover
     */
    @Override
    public void cancelDiscover() {
        // Removing the queued retry also removes the timeout path, so the listener gets no 3004
        // error after cancellation.
        retryHandler.removeMessages(MSG_RETRY); // 清除排队的重试, 不再重启发现
        NsdManagerHelper.INSTANCE.stop();  // 停止 NSD 发现
        BluetoothHelper.INSTANCE.onDestroy();
        ThingMatterBleScanManager.INSTANCE.stopScan(); // 停止 Matter BLE 扫描
    }


    /**
     * start matter device discover
     *
     * @param onNetwork discover on-network commissioned device
     * @param timeout   discover device timeout, in millisecond
     * @param listener  discover service listener
     */
    @Override
    public void startDiscoveryServicesByNsd(boolean onNetwork, long timeout, IMatterNsdDiscoverListener listener) {
        L.i(TAG, "start discovery services by nsd, timeout: " + timeout);
        // A timeout of 0 or less gives a deadline already passed, so the first retry reports the
        // timeout without restarting.
        long currentElapsedRealtime = SystemClock.elapsedRealtime();
        long allElapsedRealtime = currentElapsedRealtime + timeout;
        // Only the latest call's deadline and listener drive the retry loop; an earlier caller
        // gets no further restarts and no timeout error.
        retryHandler.removeMessages(MSG_RETRY); //清除已存在的重试消息
        Message retryMsg = Message.obtain();    // 创建并发送一个延迟重试消息
        retryMsg.what = MSG_RETRY;
        retryMsg.obj = new RetryBean(allElapsedRealtime, onNetwork, listener);
        retryHandler.sendMessageDelayed(retryMsg, RETRY_DELAY_MS);
        startDnsSdDiscovery(onNetwork, listener);
    }


    /**
     * start dns sd discovery service
     */
    private void startDnsSdDiscovery(boolean onNetwork, IMatterNsdDiscoverListener listener) {
        // Adds a new host-address listener on every call, including each retry, then browses for
        // the commissionable-node service type.
        L.i(TAG, "discover dns sd record");
        NsdManagerHelper.INSTANCE.addListener(new IHostAddressListener() {
            @Override
            public void hostAddress(@NonNull MatterDiscoveryInfo discoveryBean) {
                // With onNetwork true every record is forwarded; otherwise only records reporting
                // the enhanced commissioning method pass. Failures are only logged, so the caller
                // hears nothing until the deadline.
                if (onNetwork || discoveryBean.isEnhanceCommissioningMethod()) {
                    parseUuidInfo(discoveryBean);
                    listener.matterDnsDiscover(discoveryBean);
                }
            }

            @Override
            public void onFailure(String errorCode, String errorMsg) {
                L.w(TAG, errorMsg);
            }
        });

        try {
            // switch the pairing status to discovery
            MatterPairStatus.currentStatus = MatterPairStatus.DISCOVERING;
            L.i(TAG, "[PAIR_MATTER_ ] current status is: " + MatterPairStatus.currentStatus);
            // The shared pairing status is set before start and is not reverted in the catch, so
            // it reads DISCOVERING even if start throws.
            NsdManagerHelper.INSTANCE.start("_matterc._udp.");
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            NsdManagerHelper.INSTANCE.stop();
            L.e(TAG, throwable.toString());
        }
    }


    /**
     * Fills uuidInfo in place, preferring the vendor rotating identifier and falling back to the
     * standard one when it is null or empty. With both empty, or when parsing throws, uuidInfo is
     * left as it was; a null parse result gets an empty UuidInfo.
     */
    private void parseUuidInfo(@NonNull MatterDiscoveryInfo discoveryBean) {
        String uuid = discoveryBean.thingRotatingDeviceIdentifier;
        if (TextUtils.isEmpty(uuid)) {
            uuid = discoveryBean.rotatingDeviceIdentifier;
        }
        if (!TextUtils.isEmpty(uuid)) {
            try {
                UuidInfo parsedUuidInfo = ThingMatterUUIDParser.INSTANCE.parseUuidInfo(uuid);
                if (parsedUuidInfo != null) {
                    discoveryBean.uuidInfo = parsedUuidInfo;
                } else {
                    L.w(TAG, "zentro uuid info is empty.");
                    discoveryBean.uuidInfo = new UuidInfo();
                }
            } catch (Throwable throwable) {
                L.w(TAG, "parse zentro uuid error：" + throwable);
            }
        }
    }


    @Override
    public void connectDeviceByBle(int deviceType, boolean onNetwork, long timeout, IDiscoveryServiceListener listener) {

    }

    /**
     * Reports a BleDiscoveryResult with the chip-manager connection id and an empty UuidInfo. The
     * flag is local to this call, so repeated success callbacks for one connection are ignored;
     * cancellation reports 3003 and is not guarded by it.
     */
    public void connectBleDevice(BluetoothDevice device, IDiscoveryServiceListener listener) {
        AtomicBoolean connected = new AtomicBoolean(false);
        BluetoothHelper.INSTANCE.connect(ThingSmartSdk.getApplication(), device, new MatterConnectCallback() {
            @Override
            public void resume(BluetoothGatt result) {
                L.i(TAG, "[dealWithScanResult ] Bluetooth device connect success");
                // only the first connect callback is handled
                if (connected.get()) {
                    return;
                } else {
                    connected.set(true);
                }
                // Also overwrites the shared bleConnectionId, which getBleConnectionId returns
                // from here on.
                int connectionId = addBleConnection(result);
                if (connectionId != 1) {
                    L.w(TAG, "**bleConnectionId** " + connectionId);
                }
                DiscoveryResult.BleDiscoveryResult discoveryResult = new DiscoveryResult.BleDiscoveryResult(connectionId);
                discoveryResult.uuidInfo = new UuidInfo();
                listener.onServiceConnected(discoveryResult);
            }

            @Override
            public void invokeOnCancellation(BluetoothGatt gatt) {
                listener.onError("3003", "BluetoothGatt invoke on cancellation");
            }
        });
    }

    private int addBleConnection(BluetoothGatt bluetoothGatt) {
        return bleConnectionId = MatterChipManager.getInstance()
                .getChipPlatform(ThingSmartSdk.getApplication())
                .getBLEManager()
                .addConnection(bluetoothGatt);
    }

    public int getBleConnectionId() {
        return bleConnectionId;
    }

    /**
     * Carries the deadline, onNetwork flag and listener from one retry message to the next; one
     * instance serves a whole discovery run.
     */
    public static class RetryBean implements Serializable {
        public long endTimestamp;
        public boolean onNetwork;
        public IMatterNsdDiscoverListener listener;

        public RetryBean(long endTimestamp, boolean onNetwork, IMatterNsdDiscoverListener listener) {
            this.endTimestamp = endTimestamp;
            this.onNetwork = onNetwork;
            this.listener = listener;
        }

        @Override
        public String toString() {
            return "RetryBean{" +
                    ", endTimestamp=" + endTimestamp +
                    ", onNetwork=" + onNetwork +
                    ", listener=" + listener +
                    '}';
        }
    }

}
