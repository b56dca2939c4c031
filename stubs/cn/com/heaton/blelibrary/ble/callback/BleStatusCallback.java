// Stand-in: a small working replacement for the heaton BLE library's adapter-state callback,
// written from this project's callers (BleUtil); only the members they use.
package cn.com.heaton.blelibrary.ble.callback;

public abstract class BleStatusCallback {
    /** Called when the Bluetooth adapter turns on (true) or off (false). */
    public abstract void onBluetoothStatusChanged(boolean isOn);
}
