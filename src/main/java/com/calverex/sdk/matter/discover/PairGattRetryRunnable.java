package com.calverex.sdk.matter.discover;

import android.bluetooth.BluetoothGatt;

import com.calverex.smart.android.base.ThingSmartSdk;
import com.calverex.smart.android.common.utils.L;

/**
 * Posted to the main looper by PairGattCallback. It refreshes the cache, increments the failed
 * callback's counter, then reconnects through connect.
 */
public class PairGattRetryRunnable implements Runnable {
    private static final String TAG = "thing_matter BluetoothManager";
    public final PairGattCallback owner;
    public final BluetoothGatt gatt;

    public PairGattRetryRunnable(PairGattCallback owner, BluetoothGatt gatt) {
        this.owner = owner;
        this.gatt = gatt;
    }

    @Override
    public void run() {
        L.i(TAG, "refresh Gatt cache" + this.owner.helper.refreshGattCache(gatt));
        this.owner.retryCount[0]++;
        this.owner.helper.connect(ThingSmartSdk.getApplication(),
                this.owner.device, this.owner.connectCallback);
    }
}
