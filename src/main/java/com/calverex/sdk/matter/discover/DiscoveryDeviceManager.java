/*
 * Fans Matter device discovery out to registered DeviceDiscoveryListener instances through an enum
 * singleton. searchDevice reads the discriminator and discovery capabilities from a SetupPayload
 * and, on an executor, picks mDNS only, BLE only, or both channels through dualChannelScan.
 * autoSearchDevice runs both channels for five minutes without discriminator filtering. BLE
 * results come from ThingMatterBleScanManager and mDNS records from DiscoverServiceImp, whose NSD
 * and scan state stopDiscovery also stops. Each accepted device is wrapped in a fresh
 * DiscoveryBean per listener, tagged with its channel, a device type and whether it carries the
 * vendor identifier.
 */
package com.calverex.sdk.matter.discover;

import androidx.annotation.RequiresApi;

import com.calverex.sdk.blescan.ScanLeBean;
import com.calverex.sdk.matter.activator.SetupPayload;
import com.calverex.sdk.matter.api.IMatterNsdDiscoverListener;
import com.calverex.sdk.matter.discover.bean.DiscoveryBean;
import com.calverex.sdk.matter.discover.ble.ThingMatterBleScanManager;
import com.calverex.sdk.matter.discover.ble.bean.ThingMatterLeBean;
import com.calverex.sdk.matterlib.DeviceDiscoveryListener;
import com.calverex.sdk.matterlib.DiscriminatorMatcher;
import com.calverex.sdk.matterlib.MatterBleScanCallback;
import com.calverex.sdk.matterlib.PairStepLogger;
import com.calverex.smart.android.common.task.ThingExecutor;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.sdk.bean.DiscoveryResult;
import com.calverex.smart.sdk.bean.MatterDiscoveryInfo;
import com.calverex.smart.sdk.enums.DiscoveryCapability;
import com.calverex.smart.sdk.enums.MatterDeviceTypeEnum;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

@RequiresApi
public enum DiscoveryDeviceManager {

    INSTANCE;

    private static final String TAG = "thing_matter DiscoveryDevice";
    /**
     * Copy-on-write list: dispatch loops iterate over a snapshot, so listeners added or removed
     * while callbacks run do not cause ConcurrentModificationException. Duplicates are allowed and
     * receive each event once per registration.
     */
    List<DeviceDiscoveryListener> mDiscoveryListenerList = new CopyOnWriteArrayList<>();

    /**
     * 自动发现BLE和MDNS设备,返回结果闲置
     * About 5 minute of cycle time
     */
    public void autoSearchDevice() {

        // Both channels are stopped before being restarted with the new timeout.
        ThingMatterBleScanManager.INSTANCE.stopScan();
        NsdManagerHelper.INSTANCE.stop();

        // 5 * 60 * 1000 = 300000 ms, used for both the BLE scan and the DNS-SD deadline; with 6000
        // ms restarts that is 50 DNS-SD cycles.
        long timeout = 5 * 60 * 1000;

        ThingMatterBleScanManager.INSTANCE.startScan(timeout, new MatterBleScanCallback() {
            @Override
            public void onScanResult(ScanLeBean leScanBean, int discriminator) {
                // The parse object is cast without a check, so BLE results must carry a
                // ThingMatterLeBean; the discriminator argument is not used on this path.
                ThingMatterLeBean thingMatterLeBean = (ThingMatterLeBean) leScanBean.parseObject;
                if (!mDiscoveryListenerList.isEmpty()) {
                    for (DeviceDiscoveryListener discoveryListener : mDiscoveryListenerList) {
                        DiscoveryBean discoverdBle = new DiscoveryBean();
                        discoverdBle.setDeviceType(thingMatterLeBean.getDeviceType());
                        discoverdBle.setThingMatter(thingMatterLeBean.isThingMatter());
                        discoverdBle.setDiscoveryType(DiscoveryResult.DiscoveryType.BLE);
                        discoverdBle.setParseObject(leScanBean);
                        discoveryListener.onDeviceDiscovered(discoverdBle);
                    }
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                L.w(TAG, "ble scan failed, errorCode = " + errorCode);
            }
        });


        // onNetwork is true, so DiscoverServiceImp forwards every record and the check below
        // decides what is kept.
        DiscoverServiceImp.getInstance().startDiscoveryServicesByNsd(true, timeout, new IMatterNsdDiscoverListener() {
            @Override
            public void matterDnsDiscover(MatterDiscoveryInfo mdnsBean) {
                // Records advertising the enhanced commissioning method are dropped here; every
                // remaining record is tagged ON_NETWORK.
                if (mdnsBean.isEnhanceCommissioningMethod()) {
                    L.i(TAG, "only support base thing gateway matter");
                    return;
                }
                boolean thingMatter;
                // Only a null vendor identifier counts as non-vendor; an empty string still marks
                // the device as vendor Matter.
                if (mdnsBean.thingRotatingDeviceIdentifier != null) {
                    thingMatter = true;
                } else {
                    thingMatter = false;
                }
                if (!mDiscoveryListenerList.isEmpty()) {
                    for (DeviceDiscoveryListener discoveryListener : mDiscoveryListenerList) {
                        DiscoveryBean discoverdMdns = new DiscoveryBean();
                        discoverdMdns.setDeviceType(MatterDeviceTypeEnum.ON_NETWORK);
                        discoverdMdns.setThingMatter(thingMatter);
                        discoverdMdns.setDiscoveryType(DiscoveryResult.DiscoveryType.MDNS);
                        discoverdMdns.setParseObject(mdnsBean);
                        discoveryListener.onDeviceDiscovered(discoverdMdns);
                    }
                }
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                // Errors, including the DNS-SD timeout, are only logged; registered listeners are
                // not told.
                L.w(TAG, "startDiscoveryServicesByNsd error: " + errorMsg);
            }
        });
    }

    /**
     * 双通道搜索设备，蓝牙和MDNS
     *
     * @param onNetwork                     是否是在网设备
     * @param timeout                       超时时长
     * @param discriminatorValue            筛选mdns
     * @param isShortDiscriminatorDiscovery 是否短码配网
     */
    public void dualChannelScan(boolean onNetwork, long timeout, int discriminatorValue, boolean isShortDiscriminatorDiscovery) {
        // BLE and mDNS run together with the same timeout, and only devices whose discriminator
        // matches reach the listeners. Errors on both channels are only logged.
        ThingMatterBleScanManager.INSTANCE.startScan(timeout, new MatterBleScanCallback() {

            @Override
            public void onScanResult(ScanLeBean leScanBean, int discriminator) {

                // DiscriminatorMatcher compares the advertised discriminator with the payload
                // value, in short form when isShortDiscriminatorDiscovery is set; non-matching
                // results are dropped before the cast.
                if (!DiscriminatorMatcher.matches(discriminator, discriminatorValue, isShortDiscriminatorDiscovery)) {
                    return;
                }

                ThingMatterLeBean thingMatterLeBean = (ThingMatterLeBean) leScanBean.parseObject;
                if (!mDiscoveryListenerList.isEmpty()) {
                    for (DeviceDiscoveryListener discoveryListener : mDiscoveryListenerList) {
                        DiscoveryBean discoverdBle = new DiscoveryBean();
                        discoverdBle.setDeviceType(thingMatterLeBean.getDeviceType());
                        discoverdBle.setThingMatter(thingMatterLeBean.isThingMatter());
                        discoverdBle.setDiscoveryType(DiscoveryResult.DiscoveryType.BLE);
                        discoverdBle.setParseObject(leScanBean);
                        discoveryListener.onDeviceDiscovered(discoverdBle);
                    }
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                L.w(TAG, "ble scan failed, errorCode = " + errorCode);
            }

        });


        DiscoverServiceImp discoverService = DiscoverServiceImp.getInstance();
        discoverService.startDiscoveryServicesByNsd(onNetwork, timeout, new IMatterNsdDiscoverListener() {
            @Override
            public void matterDnsDiscover(MatterDiscoveryInfo mdnsBean) {
                // mDNS records go through the same discriminator check; matches are tagged UN_KNOW
                // rather than ON_NETWORK as in autoSearchDevice.
                if (DiscriminatorMatcher.matches(mdnsBean.discriminator, discriminatorValue, isShortDiscriminatorDiscovery)) {

                    boolean thingMatter;
                    if (mdnsBean.thingRotatingDeviceIdentifier != null) {
                        thingMatter = true;
                    } else {
                        thingMatter = false;
                    }
                    if (!mDiscoveryListenerList.isEmpty()) {
                        for (DeviceDiscoveryListener discoveryListener : mDiscoveryListenerList) {
                            DiscoveryBean discoverdMdns = new DiscoveryBean();
                            discoverdMdns.setDeviceType(MatterDeviceTypeEnum.UN_KNOW);
                            discoverdMdns.setThingMatter(thingMatter);
                            discoverdMdns.setDiscoveryType(DiscoveryResult.DiscoveryType.MDNS);
                            discoverdMdns.setParseObject(mdnsBean);
                            discoveryListener.onDeviceDiscovered(discoverdMdns);
                        }
                    }
                }
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                L.w(TAG, "startDiscoveryServicesByNsd error: " + errorMsg);
            }
        });
    }


    /**
     * 添加设备发现监听
     *
     * @param discoveryListener 设备发现监听
     */
    public void registerSearchListener(DeviceDiscoveryListener discoveryListener) {
        // Null is ignored; adding the same listener twice makes it receive every event twice.
        if (null != discoveryListener) {
            this.mDiscoveryListenerList.add(discoveryListener);
        }
    }

    /**
     * 根据discriminator发现附近的MATTER设备
     *
     * @param timeout 超时时长
     * @param payload 设备属性
     */

    /**
     * There is a defining condition to the search case, that is,
     * whether the discriminator is normal or short
     */
    public void searchDevice(final long timeout, SetupPayload payload) {
        // The discriminator fields are read on the calling thread and captured as final locals, so
        // every callback filters against the same values.
        final int discriminatorValue = payload.discriminator.value;
        final boolean shortDiscriminator = payload.discriminator.shortDiscriminator;
        ThingExecutor.getInstance().excutorCallerRunsPolicy(new Runnable() {
            @Override
            public void run() {
                Set<DiscoveryCapability> discoveryCapabilities = payload.discoveryCapabilities;

                // Traced: ON_NETWORK alone gives mDNS only, ON_NETWORK plus another capability
                // gives both channels, and no ON_NETWORK gives BLE only. A short discriminator
                // forces onNetwork; because only the set size is checked, a set with one other
                // capability then becomes mDNS only, and an empty set goes to both channels.
                boolean onNetwork = discoveryCapabilities.contains(DiscoveryCapability.ON_NETWORK);
                if (shortDiscriminator) {
                    L.i(TAG, "short discriminator start discovery.");
                    onNetwork = true;
                }
                if (onNetwork) {
                    //A single capability: only MDNS search is done
                    if (discoveryCapabilities.size() == 1) {
                        PairStepLogger.log(TAG, "discover only mDns");

                        DiscoverServiceImp discoverService = DiscoverServiceImp.getInstance();

                        // Unlike the other paths, mDNS errors here, including the 3004 scan
                        // timeout, are forwarded to every registered listener.
                        discoverService.startDiscoveryServicesByNsd(onNetwork, timeout, new IMatterNsdDiscoverListener() {
                            @Override
                            public void matterDnsDiscover(MatterDiscoveryInfo mdnsBean) {
                                if (DiscriminatorMatcher.matches(mdnsBean.discriminator, discriminatorValue, shortDiscriminator)) {
                                    boolean thingMatter;
                                    if (mdnsBean.thingRotatingDeviceIdentifier != null) {
                                        thingMatter = true;
                                    } else {
                                        thingMatter = false;
                                    }
                                    if (!mDiscoveryListenerList.isEmpty()) {
                                        for (DeviceDiscoveryListener discoveryListener : mDiscoveryListenerList) {
                                            DiscoveryBean discoverdMdns = new DiscoveryBean();
                                            discoverdMdns.setDeviceType(MatterDeviceTypeEnum.UN_KNOW);
                                            discoverdMdns.setThingMatter(thingMatter);
                                            discoverdMdns.setDiscoveryType(DiscoveryResult.DiscoveryType.MDNS);
                                            discoverdMdns.setParseObject(mdnsBean);
                                            discoveryListener.onDeviceDiscovered(discoverdMdns);
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onError(String errorCode, String errorMsg) {
                                if (!mDiscoveryListenerList.isEmpty()) {
                                    for (DeviceDiscoveryListener discoveryListener : mDiscoveryListenerList) {
                                        discoveryListener.onError(errorCode, errorMsg);
                                    }
                                }
                            }
                        });
                    } else { //Allow ble和mdns list
                        PairStepLogger.log(TAG, "discover ble first");
                        // onNetwork is always true on this branch, so DiscoverServiceImp forwards
                        // every record before the discriminator check.
                        dualChannelScan(onNetwork, timeout, discriminatorValue, shortDiscriminator);
                    }
                } else { //off-network ，ble only
                    PairStepLogger.log(TAG, "discover only ble ");

                    // The only path where a BLE scan failure reaches listeners, as error 3003.
                    ThingMatterBleScanManager.INSTANCE.startScan(timeout, new MatterBleScanCallback() {
                        @Override
                        public void onScanResult(ScanLeBean leScanBean, int discriminator) {

                            if (!DiscriminatorMatcher.matches(discriminator, discriminatorValue, shortDiscriminator)) {
                                return;
                            }

                            ThingMatterLeBean thingMatterLeBean = (ThingMatterLeBean) leScanBean.parseObject;
                            if (!mDiscoveryListenerList.isEmpty()) {
                                for (DeviceDiscoveryListener discoveryListener : mDiscoveryListenerList) {
                                    DiscoveryBean discoverdBle = new DiscoveryBean();
                                    discoverdBle.setDeviceType(thingMatterLeBean.getDeviceType());
                                    discoverdBle.setThingMatter(thingMatterLeBean.isThingMatter());
                                    discoverdBle.setDiscoveryType(DiscoveryResult.DiscoveryType.BLE);
                                    discoverdBle.setParseObject(leScanBean);
                                    discoveryListener.onDeviceDiscovered(discoverdBle);
                                }
                            }
                        }

                        @Override
                        public void onScanFailed(int errorCode) {
                            L.w(TAG, "ble scan failed, errorCode = " + errorCode);
                            if (!mDiscoveryListenerList.isEmpty()) {
                                for (DeviceDiscoveryListener discoveryListener : mDiscoveryListenerList) {
                                    discoveryListener.onError("3003", "Bluetooth scan failed, errorCode = " + errorCode);
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * 停止设备发现
     */
    public void stopDiscovery() {
        // Registered listeners stay in place; they are removed only through
        // unregisterSearchListener.
        ThingMatterBleScanManager.INSTANCE.stopScan();
        NsdManagerHelper.INSTANCE.stop();
    }

    /**
     * 解除设备发现监听
     *
     * @param discoveryListener 设备发现监听
     */
    public void unregisterSearchListener(DeviceDiscoveryListener discoveryListener) {
        // Removes one registration; a listener added twice keeps receiving events until removed
        // again.
        if (null != discoveryListener) {
            this.mDiscoveryListenerList.remove(discoveryListener);
        }
    }
}
