// Stand-in: a small working replacement for the heaton BLE library's notify callback,
// written from this project's callers (BleUtil); only the members they use.
package cn.com.heaton.blelibrary.ble.callback;

import android.bluetooth.BluetoothGattCharacteristic;

public abstract class BleNotifyCallback<T> {
    public abstract void onChanged(T device, BluetoothGattCharacteristic characteristic);

    public void onNotifySuccess(T device) {
    }

    public void onNotifyCanceled(T device) {
    }
}
