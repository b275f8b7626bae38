package com.calverex.smart.android.base;

import android.app.Application;

/**
 * Holds the application that the SDK modules read their context from.
 */
public final class ThingSmartSdk {
    private static volatile Application application;

    private ThingSmartSdk() {
    }

    public static void init(Application app) {
        application = app;
    }

    public static Application getApplication() {
        return application;
    }
}
