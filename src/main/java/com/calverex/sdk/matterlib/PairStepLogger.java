package com.calverex.sdk.matterlib;

import com.calverex.smart.android.common.utils.L;

/**
 * Logs one step of the pairing flow.
 */
public final class PairStepLogger {

    private PairStepLogger() {
    }

    public static void log(String tag, String msg) {
        L.i(tag, "[PAIR_STEP] " + msg);
    }
}
