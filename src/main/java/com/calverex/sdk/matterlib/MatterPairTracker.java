/*
 * Process-wide singleton that marks the end of a pairing attempt's connection step in the timing
 * log.
 */
package com.calverex.sdk.matterlib;

import com.calverex.smart.android.common.utils.L;

/**
 * Tracks the end of each pairing attempt.
 */
public final class MatterPairTracker {
    private static final MatterPairTracker INSTANCE = new MatterPairTracker();

    private MatterPairTracker() {
    }

    public static MatterPairTracker getInstance() {
        return INSTANCE;
    }

    public void onConnectFinished() {
        // The elapsed time counts from the last PairTimeLog.reset call.
        PairTimeLog.record("thing_matter MatterPairTracker", "connect finished");
    }
}
