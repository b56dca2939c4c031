// Stand-in: a small working replacement for the heaton BLE library's scan callback,
// written from this project's callers (BleUtil); only the members they use.
package cn.com.heaton.blelibrary.ble.callback;

public abstract class BleScanCallback<T> {
    /** One scan result: the device, its RSSI and the raw advertisement bytes. */
    public abstract void onLeScan(T device, int rssi, byte[] scanRecord);

    public void onStart() {
    }

    public void onStop() {
    }

    public void onScanFailed(int errorCode) {
    }
}
