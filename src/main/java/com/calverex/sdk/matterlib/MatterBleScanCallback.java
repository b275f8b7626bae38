/*
 * Receives each BLE scan result with its discriminator, or a scan failure code.
 */
package com.calverex.sdk.matterlib;

import com.calverex.sdk.blescan.ScanLeBean;

public interface MatterBleScanCallback {

    void onScanResult(ScanLeBean scanLeBean, int discriminator);

    void onScanFailed(int errorCode);
}
