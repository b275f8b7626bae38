package com.calverex.sdk.matterlib;

import android.os.SystemClock;

import com.calverex.smart.android.common.utils.L;

/**
 * Logs each pairing step with the time since the attempt started.
 */
public final class PairTimeLog {
    private static volatile long startTime = SystemClock.elapsedRealtime();

    private PairTimeLog() {
    }

    public static void reset() {
        startTime = SystemClock.elapsedRealtime();
    }

    public static void record(String tag, String msg) {
        L.i(tag, msg + " +" + (SystemClock.elapsedRealtime() - startTime) + "ms");
    }
}
