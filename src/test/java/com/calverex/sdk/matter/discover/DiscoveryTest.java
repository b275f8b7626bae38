/*
 * Robolectric tests of device discovery through the shared DiscoveryDeviceManager,
 * BluetoothHelper, BLE scan manager and NSD helper, with MatterShadows playing the devices. A
 * single listener is registered before each test and removed after it; it records every reported
 * device in found and every error code in errors, in arrival order. Each test starts a search,
 * feeds adverts, services or failures into the running scans and discoveries, and then checks what
 * was reported. tearDown stops discovery and destroys BluetoothHelper so that no scan carries over
 * into the next test.
 */
package com.calverex.sdk.matter.discover;

import static com.calverex.sdk.matter.MatterShadows.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanCallback;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;

import com.calverex.sdk.blescan.ScanLeBean;
import com.calverex.sdk.matter.activator.SetupPayload;
import com.calverex.sdk.matter.api.IHostAddressListener;
import com.calverex.sdk.matter.api.MatterConnectCallback;
import com.calverex.sdk.matter.discover.ble.ThingMatterBleScanManager;
import com.calverex.sdk.matter.discover.bean.DiscoveryBean;
import com.calverex.sdk.matter.util.uuid.ThingMatterUUIDParser;
import com.calverex.sdk.matterlib.DeviceDiscoveryListener;
import com.calverex.sdk.matterlib.MatterBleScanCallback;
import com.calverex.smart.sdk.bean.DiscoveryResult.DiscoveryType;
import com.calverex.smart.sdk.bean.MatterDiscoveryInfo;
import com.calverex.smart.sdk.enums.DiscoveryCapability;
import com.calverex.smart.sdk.enums.MatterDeviceTypeEnum;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
    /**
     * Every test shares this one instance, which is why tearDown undoes its listener and its
     * discovery.
     */
    private static final DiscoveryDeviceManager MANAGER = DiscoveryDeviceManager.INSTANCE;
    private final List<DiscoveryBean> found = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private final DeviceDiscoveryListener listener = new DeviceDiscoveryListener() {
        @Override
        public void onDeviceDiscovered(DiscoveryBean discoveryBean) {
            found.add(discoveryBean);
        }

        @Override
        public void onError(String errorCode, String errorMsg) {
            errors.add(errorCode);
        }
    };

    @Before
    public void setUp() {
        enableBluetooth();
        MANAGER.registerSearchListener(listener);
    }

    @After
    public void tearDown() {
        MANAGER.unregisterSearchListener(listener);
        MANAGER.stopDiscovery();
        BluetoothHelper.INSTANCE.onDestroy();
    }

    @Test
    public void autoSearchReportsBleAndMdnsDevices() {
        MANAGER.autoSearchDevice();
        // Thing type 2 marks the first device as Thread; the second advert carries no FD50 data at
        // all.
        deliver(advert("00:11:22:33:44:01", 3840, 2));
        deliver(advert("00:11:22:33:44:02", 1000, null));
        // The TXT pairs give discriminator 3840, vendor and product 65521 and 32768, commissioning
        // mode 1 and TRI 0001A1B2. The check below expects TRI to become uuid a1b2, with the
        // four-digit counter dropped and the rest lowercased.
        playService("node", "192.168.1.20", 5540, "D", "3840", "VP", "65521+32768", "CM", "1", "TRI", "0001A1B2");
        // The indexes below assume the devices arrive in the order they were fed: the two adverts
        // first, then the service.
        waitFor(() -> found.size() == 3);

        DiscoveryBean thread = found.get(0);
        assertEquals(DiscoveryType.BLE, thread.getDiscoveryType());
        assertEquals("00:11:22:33:44:01", ((ScanLeBean) thread.getParseObject()).device.getAddress());
        assertEquals(MatterDeviceTypeEnum.THREAD, thread.getDeviceType());
        assertTrue(thread.isThingMatter());
        // no Thing service data: an old device
        assertNull(found.get(1).getDeviceType());
        assertFalse(found.get(1).isThingMatter());

        DiscoveryBean mdns = found.get(2);
        MatterDiscoveryInfo info = (MatterDiscoveryInfo) mdns.getParseObject();
        assertEquals(DiscoveryType.MDNS, mdns.getDiscoveryType());
        assertTrue(mdns.isThingMatter());
        // Joins all the fields into one string so that a single mismatch shows every value; the
        // address and port come from the resolved host, and the rest from the TXT record.
        assertEquals("192.168.1.20:5540 3840 65521/32768 1 a1b2", info.ipAddress + ":" + info.port + " " + info.discriminator
                + " " + info.vendorId + "/" + info.productId + " " + info.commissioningMode + " " + info.uuidInfo.uuid);
    }

    @Test
    public void getBluetoothDeviceReportsTheMatchingDevice() {
        List<ScanLeBean> got = new ArrayList<>();
        // Searches for discriminator 3840 with a 10000 ms limit; the first advert below is one off
        // and must be skipped.
        BluetoothHelper.INSTANCE.getBluetoothDevice(3840, false, 10000, callback(got, null));
        deliver(advert("00:11:22:33:44:03", 3841, null));
        deliver(advert("00:11:22:33:44:04", 3840, null));
        waitFor(() -> !got.isEmpty());

        assertEquals("00:11:22:33:44:04", got.get(0).device.getAddress());
        assertEquals(1, got.size());
        // With exactly one device reported and no scan left, the search must stop at its first
        // match.
        assertTrue(scans().isEmpty());
    }

    @Test
    public void searchDeviceTakesItsPathByCapabilitiesAndDiscriminator() {
        // a short discriminator searches mDNS only, whatever the capabilities
        MANAGER.searchDevice(10000, payload(15, true, DiscoveryCapability.BLE));
        waitFor(() -> matterDiscovery() != null);
        assertTrue(scans().isEmpty());
        // Only b is expected to match. A short discriminator stands for the top four bits of the
        // twelve-bit value: 3840 is 0xF00, whose top bits are 15, while 1000 is 0x3E8, whose top
        // bits are 3.
        playService("a", "192.168.1.21", 5540, "D", "1000");
        playService("b", "192.168.1.22", 5540, "D", "3840");
        waitFor(() -> !found.isEmpty());
        assertEquals(1, found.size());
        assertEquals(3840, ((MatterDiscoveryInfo) found.get(0).getParseObject()).discriminator);
        MANAGER.stopDiscovery();

        MANAGER.searchDevice(10000, payload(3840, false, DiscoveryCapability.BLE, DiscoveryCapability.ON_NETWORK));
        waitFor(() -> matterDiscovery() != null);
        // A full discriminator with both capabilities runs an mDNS discovery and exactly one BLE
        // scan at the same time.
        assertEquals(1, scans().size());
        MANAGER.stopDiscovery();

        found.clear();
        MANAGER.searchDevice(10000, payload(3840, false, DiscoveryCapability.BLE));
        waitFor(() -> !scans().isEmpty());
        // With BLE as the only capability, a scan runs and no NSD discovery starts.
        assertNull(matterDiscovery());
        deliver(advert("00:11:22:33:44:05", 3841, 1));
        // Thing type 1 on the matching advert must come back as WIFI, while the 3841 advert is
        // ignored.
        deliver(advert("00:11:22:33:44:06", 3840, 1));
        waitFor(() -> !found.isEmpty());
        assertEquals(1, found.size());
        assertEquals(MatterDeviceTypeEnum.WIFI, found.get(0).getDeviceType());
    }

    @Test
    public void mdnsOnlySearchReports3004AfterItsDeadlineUnlessCancelled() {
        // ON_NETWORK alone runs mDNS only, and no service is ever played, so only the 1000 ms
        // deadline can end this search.
        MANAGER.searchDevice(1000, payload(3840, false, DiscoveryCapability.ON_NETWORK));
        waitFor(() -> matterDiscovery() != null);
        // Moves the main looper's clock just past RETRY_DELAY_MS; by then exactly one 3004 must
        // have been reported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DiscoverServiceImp.RETRY_DELAY_MS + 1));
        assertEquals(Arrays.asList("3004"), errors);

        // a cancelled discovery is not restarted by its queued retry, nor timed out
        errors.clear();
        MANAGER.searchDevice(1000, payload(3840, false, DiscoveryCapability.ON_NETWORK));
        waitFor(() -> matterDiscovery() != null);
        DiscoverServiceImp.getInstance().cancelDiscover();
        // Twice the retry delay gives any queued retry and the deadline time to fire, yet neither
        // may restart discovery or report an error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DiscoverServiceImp.RETRY_DELAY_MS * 2));
        assertNull(matterDiscovery());
        assertTrue(errors.isEmpty());
    }

    @Test
    public void connectClosesTheGattItHeld() {
        MatterConnectCallback ignored = new MatterConnectCallback() {
            @Override
            public void resume(BluetoothGatt gatt) {
            }

            @Override
            public void invokeOnCancellation(BluetoothGatt gatt) {
            }
        };
        BluetoothDevice first = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:07");
        // The callback does nothing, so whatever happens to the first GATT comes from
        // BluetoothHelper's own handling of the second connect.
        BluetoothHelper.INSTANCE.connect(RuntimeEnvironment.getApplication(), first, ignored);
        BluetoothHelper.INSTANCE.connect(RuntimeEnvironment.getApplication(),
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:08"), ignored);
        // The first device's first GATT must be closed by the time a second device is connected.
        assertTrue(shadowOf(shadowOf(first).getBluetoothGatts().get(0)).isClosed());
    }

    @Test
    public void scanFailuresReachCallers() {
        MANAGER.searchDevice(10000, payload(3840, false, DiscoveryCapability.BLE));
        waitFor(() -> !scans().isEmpty());
        // Every running scan receives the failure, and the manager must report it as error code
        // 3003.
        failScans(ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED);
        waitFor(() -> !errors.isEmpty());
        assertEquals(Arrays.asList("3003"), errors);

        // with Bluetooth off no scan starts and the failure comes at once
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        List<Integer> failures = new ArrayList<>();
        // Passes null for results because, with Bluetooth off, no result may arrive; the failure
        // goes straight to the callback.
        BluetoothHelper.INSTANCE.getBluetoothDevice(3840, false, 10000, callback(null, failures));
        waitFor(() -> !failures.isEmpty());
        assertEquals(Arrays.asList(ScanCallback.SCAN_FAILED_INTERNAL_ERROR), failures);
    }

    @Test
    public void bleScanStopsAtItsTimeout() {
        ThingMatterBleScanManager.INSTANCE.startScan(1000, callback(null, null));
        assertEquals(1, scans().size());
        // One millisecond past the 1000 ms timeout, a task on the main looper must have stopped
        // the scan.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
        assertTrue(scans().isEmpty());
    }

    @Test
    public void nsdFailuresReachListeners() {
        List<String> failures = new ArrayList<>();
        NsdManagerHelper.INSTANCE.addListener(new IHostAddressListener() {
            @Override
            public void hostAddress(MatterDiscoveryInfo discoveryBean) {
            }

            @Override
            public void onFailure(String errorCode, String errorMsg) {
                failures.add(errorCode);
            }
        });
        NsdManagerHelper.INSTANCE.start(MATTER_TYPE);
        // A resolve failure with code 3 followed by a start failure with code 0 must reach the
        // listener as "3" and then "0".
        findService("x").onResolveFailed(new NsdServiceInfo(), 3);
        matterDiscovery().onStartDiscoveryFailed(MATTER_TYPE, 0);
        waitFor(() -> failures.size() == 2);
        assertEquals(Arrays.asList("3", "0"), failures);
    }

    @Test
    public void uuidParserSplitsCounterFromUuid() {
        // The first four hex digits are the counter and are dropped; the remaining digits come
        // back lowercased.
        assertEquals("a1b2c3", ThingMatterUUIDParser.INSTANCE.parseUuidInfo("0001A1B2C3").uuid);
        // Four digits hold only the counter and leave no uuid, so the result is null.
        assertNull(ThingMatterUUIDParser.INSTANCE.parseUuidInfo("00A1"));
        // A non-hex digit throws, even though the string is as short as the one above that gives
        // null.
        assertThrows(IllegalArgumentException.class, () -> ThingMatterUUIDParser.INSTANCE.parseUuidInfo("00g1"));
    }

    /**
     * Sets only the discriminator, its short flag and the capabilities; the pin code keeps its
     * default value.
     */
    private static SetupPayload payload(int discriminator, boolean shortDiscriminator, DiscoveryCapability... capabilities) {
        SetupPayload payload = new SetupPayload();
        payload.discriminator.value = discriminator;
        payload.discriminator.shortDiscriminator = shortDiscriminator;
        payload.discoveryCapabilities.addAll(Arrays.asList(capabilities));
        return payload;
    }

    /**
     * Adds each result or failure to the matching list; passing null is allowed only for a
     * callback the test never expects to fire, or a NullPointerException follows.
     */
    private static MatterBleScanCallback callback(List<ScanLeBean> results, List<Integer> failures) {
        return new MatterBleScanCallback() {
            @Override
            public void onScanResult(ScanLeBean scanLeBean, int discriminator) {
                results.add(scanLeBean);
            }

            @Override
            public void onScanFailed(int errorCode) {
                failures.add(errorCode);
            }
        };
    }
}
