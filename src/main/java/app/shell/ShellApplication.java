package app.shell;

import android.app.Application;

import com.calverex.smart.android.base.ThingSmartSdk;

/**
 * Hands the application to the SDK before any screen or pairing code reads it.
 */
public class ShellApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ThingSmartSdk.init(this);
    }
}
