/*
 * Robolectric tests that pair one device end to end through ThingConnectMatterDevice, over BLE or
 * mDNS, against devices registered with ChipDeviceController and products registered with
 * MatterCloud. start begins a pairing in space 7 with gateway gw-1 and records each callback in
 * events. playBleDevice plays the scanned device and its GATT server, and awaitEnd waits for the
 * first connected or error event. setUp empties both registries and adds the space; tearDown stops
 * the countdown, discovery and BluetoothHelper so that no timer or scan reaches the next test.
 */
package com.calverex.sdk.matterlib;

import static com.calverex.sdk.matter.MatterShadows.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.os.Looper;

import com.calverex.sdk.matter.activator.SetupPayload;
import com.calverex.sdk.matter.discover.BluetoothHelper;
import com.calverex.sdk.matter.discover.DiscoveryDeviceManager;
import com.calverex.sdk.matter.util.CountdownUtil;
import com.calverex.smart.sdk.api.IThingConnectDeviceCallback;
import com.calverex.smart.sdk.bean.ConnectDeviceBuilder;
import com.calverex.smart.sdk.bean.ConnectResult;
import com.calverex.smart.sdk.enums.DiscoveryCapability;
import com.calverex.smart.sdk.enums.MatterDeviceTypeEnum;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import chip.devicecontroller.ChipDeviceController;
import chip.devicecontroller.CommissionableDevice;
import cloud.MatterCloud;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    private static final long SPACE = 7;
    private static final long PIN = 20202021L;
    private static final String ADDRESS = "00:11:22:33:44:55";
    private final List<String> events = new ArrayList<>();
    private ConnectResult connected;
    private BluetoothGatt gatt;
    /**
     * When true, playBleDevice makes every MTU exchange on the played GATT fail.
     */
    private boolean mtuFails;

    @Before
    public void setUp() {
        enableBluetooth();
        ChipDeviceController.clearDevices();
        MatterCloud.reset();
        MatterCloud.addSpace(SPACE);
    }

    @After
    public void tearDown() {
        CountdownUtil.INSTANCE.stopCountdown();
        DiscoveryDeviceManager.INSTANCE.stopDiscovery();
        BluetoothHelper.INSTANCE.onDestroy();
    }

    /**
     * Each callback appends one event, such as "found true WIFI" or "error 3007", so a test can
     * compare the whole sequence and would see any duplicate report.
     */
    private ThingConnectMatterDevice start(SetupPayload payload, long timeout) {
        ThingConnectMatterDevice device = new ThingConnectMatterDevice(new ConnectDeviceBuilder()
                .setSetupPayload(payload).setSpaceId(SPACE).setTimeout(timeout).setGwId("gw-1")
                .setConnectCallback(new IThingConnectDeviceCallback() {
                    @Override
                    public void onFound(boolean isThingMatter, MatterDeviceTypeEnum deviceType) {
                        events.add("found " + isThingMatter + " " + deviceType);
                    }

                    @Override
                    public void onConnected(ConnectResult result) {
                        connected = result;
                        events.add("connected");
                    }

                    @Override
                    public void onError(String errorCode, String errorMsg) {
                        events.add("error " + errorCode);
                    }
                }));
        // startDiscovery can report an error before it returns; with a null payload, 3013 is
        // already in events.
        device.startDiscovery();
        return device;
    }

    private static SetupPayload payload(long pin, DiscoveryCapability capability) {
        SetupPayload payload = new SetupPayload();
        // 3840 is the discriminator the played advert carries, so the search matches it.
        payload.discriminator.value = 3840;
        payload.setupPinCode = pin;
        payload.discoveryCapabilities.add(capability);
        return payload;
    }

    private static CommissionableDevice device(boolean thread) {
        CommissionableDevice device = new CommissionableDevice();
        device.bleAddress = ADDRESS;
        // A pairing with any other pin must fail PASE, which the errors test relies on by setting
        // PIN + 1.
        device.setupPinCode = PIN;
        // These ids match the vendor and product ids that advert sends and that the MatterCloud
        // products are keyed by.
        device.vendorId = 0xFFF1;
        device.productId = 0x8000;
        device.thread = thread;
        // The Thread test expects this value back as the result's uuid.
        device.uniqueId = "5a6b7c8d";
        ChipDeviceController.addDevice(device);
        return device;
    }

    /** Advertises the device, then plays its GATT server, whose C3 characteristic holds the pin code. */
    private void playBleDevice(Integer thingType) {
        // Waits for the pairing's scan first, because deliver reaches only scans that are already
        // running.
        waitFor(() -> !scans().isEmpty());
        ScanResult advert = advert(ADDRESS, 3840, thingType);
        List<BluetoothGatt> gatts = shadowOf(advert.getDevice()).getBluetoothGatts();
        // Counts the GATTs this address already has, since one test pairs several times; the new
        // connection is the one at index opened.
        int opened = gatts.size();
        deliver(advert);
        waitFor(() -> gatts.size() > opened);
        gatt = gatts.get(opened);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(BluetoothHelper.THING_CHIP_UUID),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic c3 = new BluetoothGattCharacteristic(UUID.fromString(BluetoothHelper.THING_C3_UUID),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        // Writes the pin as four bytes, lowest first: 20202021 is 0x01344225, which gives 0x25,
        // 0x42, 0x34, 0x01.
        c3.setValue(new byte[]{(byte) PIN, (byte) (PIN >> 8), (byte) (PIN >> 16), (byte) (PIN >> 24)});
        service.addCharacteristic(c3);
        shadowOf(gatt).addDiscoverableService(service);
        if (mtuFails) {
            BluetoothGattCallback pairing = shadowOf(gatt).getGattCallback();
            // Wraps the pairing's callback so that connection and service-discovery events pass
            // through unchanged while every MTU result becomes a failure.
            shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                    pairing.onConnectionStateChange(g, status, newState);
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt g, int status) {
                    pairing.onServicesDiscovered(g, status);
                }

                @Override
                public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                    // Whatever MTU was requested, reports 23 together with GATT_FAILURE.
                    pairing.onMtuChanged(g, 23, BluetoothGatt.GATT_FAILURE);
                }
            });
        }
        // The connection is announced only after the service and any wrapper are in place, so the
        // pairing's first callback already sees them.
        shadowOf(gatt).notifyConnection(ADDRESS);
    }

    private void awaitEnd() {
        waitFor(() -> events.stream().anyMatch(e -> e.startsWith("connected") || e.startsWith("error")));
        // One more idle after the first end event lets any late callback land in events, so the
        // checks can catch a second report.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pairsBleWifiDeviceWithItsPinCode() {
        device(false);
        MatterCloud.addProduct(0xFFF1, 0x8000, "p-wifi", 0, null);
        start(payload(PIN, DiscoveryCapability.BLE), 60_000);
        playBleDevice(null);
        awaitEnd();

        // An advert without FD50 data gives "found false null": not a Thing device, and no network
        // type.
        assertEquals(List.of("found false null", "connected"), events);
        assertEquals(ConnectResult.DiscoveryType.BLE, connected.discoveryType);
        // 7 * 1000 + 1 is 7001, the node id expected for the first device paired in space 7.
        assertEquals(SPACE * 1000 + 1, connected.nodeId);
        assertEquals("p-wifi", connected.thingProductId);
        assertEquals(MatterDeviceTypeEnum.WIFI, connected.typeEnum);
    }

    @Test
    public void pairsMdnsDeviceThroughEnhancedCommissioning() {
        CommissionableDevice device = device(false);
        device.ipAddress = "127.0.0.1";
        device.port = 5540;
        // check method 1: the cloud accepts only the uuid that the device advertises
        MatterCloud.addProduct(0xFFF1, 0x8000, "p-mdns", 1, "a1b2c3d4");
        start(payload(PIN, DiscoveryCapability.ON_NETWORK), 60_000);
        waitFor(() -> matterDiscovery() != null);
        // CM 2 selects enhanced commissioning, and RI 0001A1B2C3D4 yields uuid a1b2c3d4 once the
        // counter is dropped, which is the uuid the product accepts.
        playService("node", "127.0.0.1", 5540, "D", "3840", "VP", "65521+32768", "CM", "2", "RI", "0001A1B2C3D4");
        awaitEnd();

        assertEquals(ConnectResult.DiscoveryType.MDNS, connected.discoveryType);
        assertEquals("a1b2c3d4", connected.uuid);
        assertEquals("127.0.0.1", connected.ipAddress);
        assertEquals("p-mdns", connected.thingProductId);
    }

    @Test
    public void autoPathReadsPinCodeFromDevice() {
        device(false);
        // With pin code 0 in the payload, the pairing has to take the code from the device's C3
        // characteristic.
        start(payload(0, DiscoveryCapability.BLE), 60_000);
        playBleDevice(1);
        awaitEnd();

        // a Thing device found over BLE needs no product lookup
        assertEquals(List.of("found true WIFI", "connected"), events);
        assertEquals(SPACE * 1000 + 1, connected.nodeId);
        assertTrue(connected.isThingMatter);
        // the countdown ended with the pairing: its expiry releases nothing
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertNotEquals(MatterPairStatus.STATUS_IDLE, MatterPairStatus.currentStatus);
        assertFalse(shadowOf(gatt).isClosed());
    }

    @Test
    public void pairsThreadDeviceWithItsUuidAndGateway() {
        device(true);
        start(payload(PIN, DiscoveryCapability.BLE), 60_000);
        // Thing type 2 marks the advert as Thread; the gateway expected below is the gw-1 that
        // start passes to the builder.
        playBleDevice(2);
        awaitEnd();

        assertEquals(MatterDeviceTypeEnum.THREAD, connected.typeEnum);
        assertEquals("5a6b7c8d", connected.uuid);
        assertEquals("gw-1", connected.gwId);
    }

    @Test
    public void errorsAreReportedOnceAndReleaseTheConnection() {
        // A null payload fails before any scan, and the error is already recorded when start
        // returns.
        start(null, 60_000);
        assertEquals(List.of("error 3013"), events);

        events.clear();
        // The registered pin no longer equals the payload's, so PASE must fail and the GATT must
        // be closed.
        device(false).setupPinCode = PIN + 1;
        start(payload(PIN, DiscoveryCapability.BLE), 60_000);
        playBleDevice(null);
        awaitEnd();
        assertEquals(List.of("found false null", "error " + ChipDeviceController.ERROR_PASE_FAILED), events);
        assertTrue(shadowOf(gatt).isClosed());

        events.clear();
        // Removes the device with the wrong pin; the fresh device pairs, but no product is
        // registered for its ids.
        ChipDeviceController.clearDevices();
        device(false);
        start(payload(PIN, DiscoveryCapability.BLE), 60_000);
        playBleDevice(null);
        awaitEnd();
        assertEquals(List.of("found false null", "error PRODUCT_NOT_EXIST"), events);
        assertTrue(shadowOf(gatt).isClosed());

        // a failed MTU exchange ends the attempt instead of leaving it waiting
        events.clear();
        // From here on, playBleDevice fails the MTU exchange, which must end the attempt with
        // 3003.
        mtuFails = true;
        start(payload(PIN, DiscoveryCapability.BLE), 60_000);
        playBleDevice(null);
        awaitEnd();
        assertEquals(List.of("found false null", "error 3003"), events);
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void timeoutIsReportedOnce() {
        // With a 1000 ms timeout and no advert, idling for five seconds, five times the timeout,
        // must still give only one error.
        start(payload(PIN, DiscoveryCapability.BLE), 1_000);
        waitFor(() -> !scans().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(List.of("error 3007"), events);
    }
}
