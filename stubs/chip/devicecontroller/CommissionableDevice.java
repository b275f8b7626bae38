// Stand-in data for the Matter controller (package chip.devicecontroller): one device that a run
// registers, reached over BLE by its address or on the network by its ip and port.
package chip.devicecontroller;

public class CommissionableDevice {
    public String bleAddress;
    public String ipAddress;
    public int port;
    public long setupPinCode;
    public int discriminator;
    public int vendorId;
    public int productId;
    public boolean thread;
    public String uniqueId;
}
