package com.calverex.smart.dynamic.resource;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

/**
 * Serves a screen's resources. No downloaded resources and no overrides: the wrapper hands out
 * the base context's own resources.
 */
public final class DynamicResource {

    private DynamicResource() {
    }

    /**
     * Wraps base so that every resource lookup through the wrapper is served here.
     */
    public static Context wrap(Context base) {
        return new ResourceContext(base);
    }

    static Resources resources(Context base) {
        return base.getResources();
    }

    static final class ResourceContext extends ContextWrapper {
        ResourceContext(Context base) {
            super(base);
        }

        @Override
        public Resources getResources() {
            return resources(getBaseContext());
        }
    }
}
