package com.calverex.smart.android.common.task;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's shared thread pool.
 */
public final class ThingExecutor {
    private static final ThingExecutor INSTANCE = new ThingExecutor();

    // A full queue makes the caller run the task itself.
    private final ThreadPoolExecutor callerRunsExecutor = new ThreadPoolExecutor(2, 4, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(64), new ThreadPoolExecutor.CallerRunsPolicy());

    private ThingExecutor() {
    }

    public static ThingExecutor getInstance() {
        return INSTANCE;
    }

    public void excutorCallerRunsPolicy(Runnable runnable) {
        callerRunsExecutor.execute(runnable);
    }
}
