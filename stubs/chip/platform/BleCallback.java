// Stand-in for the Matter controller's Android BLE platform (package chip.platform), which no
// registry serves: the callback that the platform tells when it closes a BLE connection.
package chip.platform;

public interface BleCallback {

    void onCloseBleComplete(int connId);

    void onNotifyChipConnectionClosed(int connId);
}
