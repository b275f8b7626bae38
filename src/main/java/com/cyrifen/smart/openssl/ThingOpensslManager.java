/*
 * Loads two native libraries, crypto then ssl, through a shared loader, with a synchronized init
 * as the entry point. A static volatile flag records success so later calls skip loading, while a
 * failure leaves it false so the next init tries again.
 */
package com.cyrifen.smart.openssl;

import androidx.annotation.Keep;

import com.ai.ct.TraceHelper;
import com.calverex.smart.avlogger.toolkit.ToolKit;

@Keep
public class ThingOpensslManager {
    private static final String TAG = "ThingOpensslManager";
    private static volatile boolean mIsLibLoaded;

    /**
     * Synchronized, so concurrent callers cannot run the load-and-flag sequence at once.
     */
    public static synchronized void init() {
        TraceHelper.trace();
        TraceHelper.trace();
        TraceHelper.traceValue(0);
        TraceHelper.traceValue(0);
        TraceHelper.trace();
        loadLibraries();
    }

    private static void loadLibraries() {
        ToolKit.L().i(TAG, "loadLibrary openssl libs");
        if (!mIsLibLoaded) {
            try {
                ToolKit.ILibLoader().loadLibrary("crypto.1.1");
                ToolKit.ILibLoader().loadLibrary("ssl.1.1");
                // Set only after both loads return; if crypto loads but ssl throws, the flag stays
                // false and a retry loads crypto again.
                mIsLibLoaded = true;
            } catch (Exception e) {
                ToolKit.L().e(TAG, "loadLibrary failed :" + e.getMessage());
                mIsLibLoaded = false;
            }
        }
        TraceHelper.trace();
        TraceHelper.traceValue(0);
        TraceHelper.trace();
        TraceHelper.traceValue(0);
        TraceHelper.trace();
        TraceHelper.traceValue(0);
        TraceHelper.traceValue(0);
        TraceHelper.trace();
        TraceHelper.traceValue(0);
    }
}
