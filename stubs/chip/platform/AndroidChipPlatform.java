// Stand-in for the Matter controller's Android platform (package chip.platform), which no
// registry serves.
package chip.platform;

public class AndroidChipPlatform {
    private final AndroidBleManager bleManager;

    public AndroidChipPlatform(AndroidBleManager bleManager) {
        this.bleManager = bleManager;
    }

    public AndroidBleManager getBLEManager() {
        return bleManager;
    }
}
