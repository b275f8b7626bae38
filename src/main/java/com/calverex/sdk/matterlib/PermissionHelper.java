package com.calverex.sdk.matterlib;

import android.content.Context;
import android.content.pm.PackageManager;

public final class PermissionHelper {

    private PermissionHelper() {
    }

    /**
     * True when the app has not been granted the permission.
     */
    public static boolean isDenied(Context context, String permission) {
        return context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED;
    }
}
