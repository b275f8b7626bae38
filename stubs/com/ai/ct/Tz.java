// Stand-in for com.ai.ct, an outside call-marker library that is not served by any registry.
// Each call only counts itself and never throws.
package com.ai.ct;

import java.util.concurrent.atomic.AtomicLong;

public final class Tz {
    private static final AtomicLong CALLS = new AtomicLong();

    private Tz() {
    }

    public static void a() {
        CALLS.incrementAndGet();
    }

    public static void b(int value) {
        CALLS.incrementAndGet();
    }
}
