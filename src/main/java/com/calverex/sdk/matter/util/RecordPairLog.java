package com.calverex.sdk.matter.util;

import com.calverex.smart.android.common.utils.L;

/**
 * What the pairing attempt under way records for its log.
 */
public enum RecordPairLog {
    INSTANCE;

    public volatile String deviceKind;
    /** Start of the attempt, in seconds. */
    public volatile long start;
    public volatile long vendorBelong;
    public volatile String multipleFabric;

    public void recordPairFailLog(String code, String msg) {
        L.w("thing_matter RecordPairLog", "pair fail code: " + code + ", msg: " + msg + ", deviceKind: " + deviceKind
                + ", start: " + start + ", vendorBelong: " + vendorBelong + ", multipleFabric: " + multipleFabric);
    }
}
