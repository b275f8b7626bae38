// Stand-in for com.ai.ct, an outside call-marker library that is not served by any registry.
// Each call only counts itself and never throws.
package com.ai.ct;

import java.util.concurrent.atomic.AtomicLong;

public final class TraceHelper {
    private static final AtomicLong CALLS = new AtomicLong();

    private TraceHelper() {
    }

    public static void tick() {
        CALLS.incrementAndGet();
    }

    public static void tickValue(int value) {
        CALLS.incrementAndGet();
    }

    public static void mark(int value) {
        CALLS.incrementAndGet();
    }

    public static void check() {
        CALLS.incrementAndGet();
    }

    public static void check(int value) {
        CALLS.incrementAndGet();
    }

    public static void enter() {
        CALLS.incrementAndGet();
    }

    public static void trace() {
        CALLS.incrementAndGet();
    }

    public static void traceValue(int value) {
        CALLS.incrementAndGet();
    }
}
