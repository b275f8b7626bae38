/*
 * Runs one NsdManager DNS-SD discovery at a time for a service type the caller names, and fans the
 * results out to every registered IHostAddressListener. start replaces any running discovery with
 * a new DiscoveryListener. Each service found is resolved with a fresh ResolveListener, and its
 * host, port and TXT entries become a MatterDiscoveryInfo. Results and failures are posted to the
 * main looper, so listeners run there whatever thread NsdManager calls back on. stop ends
 * discovery and empties the listener list, so listeners must be added again to hear from the next
 * start.
 */
package com.calverex.sdk.matter.discover;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;

import com.calverex.sdk.matter.api.IHostAddressListener;
import com.calverex.smart.android.base.ThingSmartSdk;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.sdk.bean.MatterDiscoveryInfo;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * DNS-SD discovery over NsdManager. Each service found is resolved and handed to the listeners,
 * on the main looper, as a MatterDiscoveryInfo read from its TXT record.
 */
public enum NsdManagerHelper {
    INSTANCE;

    private static final String TAG = "thing_matter NsdManagerHelper";
    // TXT keys of a commissionable node
    private static final String KEY_DISCRIMINATOR = "D";
    private static final String KEY_VENDOR_PRODUCT = "VP";
    private static final String KEY_COMMISSIONING_MODE = "CM";
    private static final String KEY_ROTATING_ID = "RI";
    // Thing devices put their own rotating identifier under this key
    private static final String KEY_THING_ROTATING_ID = "TRI";

    /**
     * Copy-on-write, so posted notifications can iterate while addListener or stop changes the
     * list.
     */
    private final List<IHostAddressListener> mListeners = new CopyOnWriteArrayList<>();
    /**
     * Every listener call is posted through this handler, so listeners run on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept from the last start so stopDiscovery unregisters with the same manager that registered.
     */
    private NsdManager mNsdManager;
    // The discovery running now, null when none is
    private NsdManager.DiscoveryListener mDiscoveryListener;

    public void addListener(IHostAddressListener listener) {
        // A listener added twice is kept and notified only once.
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    /**
     * Restarts discovery if it is running already; the listeners stay.
     */
    public synchronized void start(String serviceType) {
        // Stopping first keeps at most one DiscoveryListener registered; stopDiscovery relies on
        // the lock that start and stop hold.
        stopDiscovery();
        Context context = ThingSmartSdk.getApplication();
        NsdManager nsdManager = context == null ? null : (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        if (nsdManager == null) {
            // "-1" marks failures raised here rather than NsdManager error codes.
            notifyFailure("-1", "NsdManager is not available");
            return;
        }
        mNsdManager = nsdManager;
        // A new listener on each start; onStartDiscoveryFailed compares against it, so a late
        // failure from an old discovery doesn't clear the new one.
        mDiscoveryListener = new DiscoveryListener(nsdManager);
        L.i(TAG, "discover " + serviceType);
        try {
            // An exception thrown while registering is reported as "-1" and leaves no listener
            // recorded.
            nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);
        } catch (RuntimeException e) {
            mDiscoveryListener = null;
            notifyFailure("-1", "discover services: " + e.getMessage());
        }
    }

    /**
     * Stops discovery and drops the listeners. Does nothing when nothing is running.
     */
    public synchronized void stop() {
        stopDiscovery();
        // Cleared after stopping, so notifications already posted but not yet run find an empty
        // list and reach no one.
        mListeners.clear();
    }

    private void stopDiscovery() {
        NsdManager.DiscoveryListener listener = mDiscoveryListener;
        if (listener == null) {
            return;
        }
        // Cleared before unregistering, so a second stop returns early instead of unregistering
        // twice.
        mDiscoveryListener = null;
        try {
            mNsdManager.stopServiceDiscovery(listener);
        } catch (IllegalArgumentException e) {
            L.w(TAG, "stop discovery: " + e.getMessage());
        }
    }

    private void notifyFailure(final String errorCode, final String errorMsg) {
        L.w(TAG, errorMsg + ", errorCode = " + errorCode);
        // Failures are posted like results, so both stay in order on the main looper.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IHostAddressListener listener : mListeners) {
                    listener.onFailure(errorCode, errorMsg);
                }
            }
        });
    }

    private void notifyResolved(NsdServiceInfo serviceInfo) {
        final MatterDiscoveryInfo info = new MatterDiscoveryInfo();
        // getHost can be null, which leaves ipAddress null.
        InetAddress host = serviceInfo.getHost();
        info.ipAddress = host == null ? null : host.getHostAddress();
        info.port = serviceInfo.getPort();
        Map<String, byte[]> txt = serviceInfo.getAttributes();
        // Read as decimal text; an absent or non-numeric value gives 0.
        info.discriminator = parseInt(txt(txt, KEY_DISCRIMINATOR));
        // "vendor+product"
        String vendorProduct = txt(txt, KEY_VENDOR_PRODUCT);
        if (vendorProduct != null) {
            // Example: "65521+32768" gives vendorId 65521 and productId 32768; "65521" has no
            // plus, so it gives vendorId 65521 and productId 0.
            int plus = vendorProduct.indexOf('+');
            info.vendorId = parseInt(plus < 0 ? vendorProduct : vendorProduct.substring(0, plus));
            info.productId = plus < 0 ? 0 : parseInt(vendorProduct.substring(plus + 1));
        }
        info.commissioningMode = parseInt(txt(txt, KEY_COMMISSIONING_MODE));
        // Identifiers are kept as raw strings: a key with no value gives "", and an absent key
        // gives null.
        info.rotatingDeviceIdentifier = txt(txt, KEY_ROTATING_ID);
        info.thingRotatingDeviceIdentifier = txt(txt, KEY_THING_ROTATING_ID);
        // info is built on the NsdManager callback thread and after that only read on the main
        // looper.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IHostAddressListener listener : mListeners) {
                    listener.hostAddress(info);
                }
            }
        });
    }

    // A key with no value reads as "", an absent key as null
    private static String txt(Map<String, byte[]> txt, String key) {
        if (txt == null || !txt.containsKey(key)) {
            return null;
        }
        byte[] value = txt.get(key);
        // Decoded as UTF-8; malformed bytes become replacement characters instead of throwing.
        return value == null ? "" : new String(value, StandardCharsets.UTF_8);
    }

    private static int parseInt(String value) {
        if (value == null) {
            return 0;
        }
        try {
            // Trimmed so that surrounding spaces don't cause a parse failure; any failure maps to
            // 0, the same as an absent key.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            L.w(TAG, "not a number: " + value);
            return 0;
        }
    }

    /**
     * An inner class, so it reaches the helper's listener list, its handler and its monitor.
     */
    private class DiscoveryListener implements NsdManager.DiscoveryListener {
        /**
         * The manager this discovery was started on; resolve requests go to it.
         */
        private final NsdManager nsdManager;

        DiscoveryListener(NsdManager nsdManager) {
            this.nsdManager = nsdManager;
        }

        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            // Locks the helper as start and stop do, so this check and clear cannot interleave
            // with a restart.
            synchronized (NsdManagerHelper.this) {
                // never registered, so there is nothing to stop
                if (mDiscoveryListener == this) {
                    mDiscoveryListener = null;
                }
            }
            // Reported even when this listener has already been replaced by a newer start.
            notifyFailure(String.valueOf(errorCode), "start discovery failed");
        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            // Only logged; mDiscoveryListener was already cleared by stopDiscovery and listeners
            // are not told.
            L.w(TAG, "stop discovery failed, errorCode = " + errorCode);
        }

        @Override
        public void onDiscoveryStarted(String serviceType) {
            L.i(TAG, "discovery started " + serviceType);
        }

        @Override
        public void onDiscoveryStopped(String serviceType) {
            L.i(TAG, "discovery stopped " + serviceType);
        }

        @Override
        public void onServiceFound(NsdServiceInfo serviceInfo) {
            L.i(TAG, "service found " + serviceInfo.getServiceName());
            // a resolve listener serves one request only
            try {
                // Each found service resolves on its own; if one resolve fails, that failure is
                // reported and discovery goes on.
                nsdManager.resolveService(serviceInfo, newResolveListener());
            } catch (RuntimeException e) {
                notifyFailure("-1", "resolve " + serviceInfo.getServiceName() + ": " + e.getMessage());
            }
        }

        private NsdManager.ResolveListener newResolveListener() {
            return new NsdManager.ResolveListener() {
                @Override
                public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                    // Listeners get NsdManager's resolve error code as text.
                    notifyFailure(String.valueOf(errorCode), "resolve " + serviceInfo.getServiceName() + " failed");
                }

                @Override
                public void onServiceResolved(NsdServiceInfo serviceInfo) {
                    notifyResolved(serviceInfo);
                }
            };
        }

        @Override
        public void onServiceLost(NsdServiceInfo serviceInfo) {
            // A lost service is only logged; listeners are not told and keep whatever info they
            // already got.
            L.i(TAG, "service lost " + serviceInfo.getServiceName());
        }
    }
}
