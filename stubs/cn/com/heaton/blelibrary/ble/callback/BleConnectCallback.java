// Stand-in: a small working replacement for the heaton BLE library's connect callback,
// written from this project's callers (BleUtil); only the members they use.
package cn.com.heaton.blelibrary.ble.callback;

import android.bluetooth.BluetoothGatt;

public abstract class BleConnectCallback<T> {
    /** The device's connection state (0, 1, 2) changed. */
    public abstract void onConnectionChanged(T device);

    public void onConnectCancel(T device) {
    }

    public void onServicesDiscovered(T device, BluetoothGatt gatt) {
    }

    public void onReady(T device) {
    }

    public void onConnectFailed(T device, int errorCode) {
    }
}
