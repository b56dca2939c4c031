// Stand-in: a small working replacement for the heaton BLE library's device model,
// written from this project's callers (BleUtil, BleRssiDevice); only the members they use.
package cn.com.heaton.blelibrary.ble.model;

/**
 * A remote device known by address and advertised name. Subclasses need a public
 * (String address, String name) constructor: Ble creates them with it.
 */
public class BleDevice {
    private String bleAddress;
    private String bleName;
    /** 0 disconnected, 1 connecting, 2 connected; not stored with the device. */
    private transient int connectionState;

    public BleDevice(String bleAddress, String bleName) {
        this.bleAddress = bleAddress;
        this.bleName = bleName;
    }

    public String getBleAddress() {
        return bleAddress;
    }

    public String getBleName() {
        return bleName;
    }

    public int getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(int connectionState) {
        this.connectionState = connectionState;
    }

    public boolean isConnected() {
        return connectionState == 2;
    }

    public void setConnected(boolean connected) {
        connectionState = connected ? 2 : 0;
    }

    public boolean isConnecting() {
        return connectionState == 1;
    }
}
