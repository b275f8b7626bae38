/*
 * Stands in for Matter devices by feeding Robolectric's Bluetooth LE and NSD shadows. advert
 * builds a scan result; deliver and failScans push a result or an error into every running scan;
 * findService and playService drive the running _matterc._udp. discovery and its resolve. waitFor
 * lets main-looper tasks and background work run until a condition holds. All state lives in the
 * shadows of the application's adapter and NsdManager, so each helper sees whatever scans and
 * listeners the code under test registered.
 */
package com.calverex.sdk.matter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.net.InetAddresses;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNsdManager;

/** Plays Matter devices through Robolectric's BLE and NSD shadows. */
public final class MatterShadows {
    public static final String MATTER_TYPE = "_matterc._udp.";

    private MatterShadows() {
    }

    public static void enableBluetooth() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Also grants the runtime scan and connect permissions.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    /** Service data under FFF6 (vid 0xFFF1, pid 0x8000); thingType 1 WIFI, 2 THREAD, null: no FD50 data. */
    public static ScanResult advert(String address, int discriminator, Integer thingType) {
        // The discriminator is split into its low byte followed by its next four bits, so 3840
        // gives 0x00 and then 0x0F, and any bits above the twelfth are dropped.
        byte[] chip = {10, 0x16, (byte) 0xF6, (byte) 0xFF, 0, (byte) discriminator, (byte) ((discriminator >> 8) & 0x0F),
                (byte) 0xF1, (byte) 0xFF, 0x00, (byte) 0x80};
        byte[] bytes = chip;
        if (thingType != null) {
            // Appends the five extra bytes after the eleven-byte record, ending with thingType;
            // when thingType is null the record stays at eleven bytes.
            bytes = Arrays.copyOf(chip, chip.length + 5);
            System.arraycopy(new byte[]{4, 0x16, 0x50, (byte) 0xFD, thingType.byteValue()}, 0, bytes, chip.length, 5);
        }
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address), 1, 1, 0, 255, 127, -50, 0,
                ScanRecord.parseFromBytes(bytes), 0);
    }

    /** The callbacks of the LE scans running now. */
    public static List<ScanCallback> scans() {
        // Returns a copy, so deliver and failScans loop over a snapshot that a callback stopping
        // its own scan cannot change.
        return new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks());
    }

    public static void deliver(ScanResult result) {
        for (ScanCallback callback : scans()) {
            callback.onScanResult(1, result);
        }
    }

    public static void failScans(int errorCode) {
        for (ScanCallback callback : scans()) {
            callback.onScanFailed(errorCode);
        }
    }

    /** The running discovery of MATTER_TYPE, or null. */
    public static NsdManager.DiscoveryListener matterDiscovery() {
        List<NsdManager.DiscoveryListener> listeners = nsd().getDiscoveryListeners(MATTER_TYPE);
        // Gives null both when no listener list exists for the type and when the list is empty;
        // only the first listener is used.
        return listeners == null || listeners.isEmpty() ? null : listeners.get(0);
    }

    /** Reports service name as found; returns the resolve listener that the finding started. */
    public static NsdManager.ResolveListener findService(String name) {
        NsdServiceInfo info = service(name);
        // Needs a running discovery; if none is running, matterDiscovery returns null and this
        // line throws a NullPointerException.
        matterDiscovery().onServiceFound(info);
        List<NsdManager.ResolveListener> resolves = nsd().getResolveListeners(info);
        // Takes the last resolve registered for this service, which is the one onServiceFound just
        // started; if none was started, this line throws.
        return resolves.get(resolves.size() - 1);
    }

    /** Finds and resolves a service; txt holds key, value pairs. */
    public static void playService(String name, String host, int port, String... txt) {
        NsdServiceInfo info = service(name);
        info.setHost(InetAddresses.parseNumericAddress(host));
        info.setPort(port);
        // Reads txt in pairs, so "D", "3840" sets attribute D to 3840; an odd number of strings
        // throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < txt.length; i += 2) {
            info.setAttribute(txt[i], txt[i + 1]);
        }
        findService(name).onServiceResolved(info);
    }

    /** Idles the main looper until condition holds, for up to 5 s. */
    public static void waitFor(BooleanSupplier condition) {
        // 500 rounds, each idling the looper and then sleeping 10 ms, give the condition at least
        // five seconds before the AssertionError below.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("condition not met");
    }

    private static NsdServiceInfo service(String name) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(MATTER_TYPE);
        return info;
    }

    private static ShadowNsdManager nsd() {
        // Shadows the NsdManager of the application context, whose listeners matterDiscovery and
        // findService read.
        return shadowOf((NsdManager) RuntimeEnvironment.getApplication().getSystemService(Context.NSD_SERVICE));
    }
}
