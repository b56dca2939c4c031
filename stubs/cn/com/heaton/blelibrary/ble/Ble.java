// Stand-in: a small working replacement for the heaton BLE library's Ble entry point, written
// from this project's callers (BleUtil); only the members they use. It works on Android's own
// BluetoothAdapter / BluetoothLeScanner / BluetoothGatt; the context comes from AppJava.getContext().
package cn.com.heaton.blelibrary.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import cn.com.heaton.blelibrary.ble.callback.BleConnectCallback;
import cn.com.heaton.blelibrary.ble.callback.BleNotifyCallback;
import cn.com.heaton.blelibrary.ble.callback.BleScanCallback;
import cn.com.heaton.blelibrary.ble.callback.BleStatusCallback;
import cn.com.heaton.blelibrary.ble.callback.BleWriteCallback;
import cn.com.heaton.blelibrary.ble.model.BleDevice;
import com.lordetor.rmcontrol.AppJava;

/**
 * Bridges the BLE callers onto Android's own BluetoothAdapter, LE scanner and GATT objects through
 * one shared instance, which getInstance casts to whatever device type the caller asks for.
 * startScan wraps each scan result as a device of the callback's type argument, built by
 * reflection, and stops itself after SCAN_PERIOD through a main-looper handler, ending with
 * onStop. connect files a Link under the device address in links; that GATT callback moves the
 * device through states 1, 2 and 0, keeps connectedDevices in step, starts service discovery and
 * reports onReady. Writes and notification changes use the link's gatt, and their results come
 * back through the callbacks stored on that Link.
 */
public class Ble<T extends BleDevice> {
    /** A scan ends by itself after this time (BleUtil waits for onStop). */
    private static final long SCAN_PERIOD = 10000L;
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final Ble<?> INSTANCE = new Ble<>();
    private static final Options OPTIONS = new Options();

    public final Object locker = new Object();
    private final List<T> connectedDevices = new ArrayList<>();
    private final Map<String, Link> links = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ScanCallback scanCallback;
    private BleScanCallback<T> bleScanCallback;
    private volatile boolean scanning;
    private BleStatusCallback statusCallback;
    private BroadcastReceiver statusReceiver;

    @SuppressWarnings("unchecked")
    public static <T extends BleDevice> Ble<T> getInstance() {
        return (Ble<T>) INSTANCE;
    }

    public static Options options() {
        return OPTIONS;
    }

    /** The UUIDs of the last discovered box, as BleUtil sets them. */
    public static class Options {
        public UUID uuidService;
        public UUID uuidWriteCha;
        public UUID uuidNotifyCha;

        public Options setUuidService(UUID uuid) {
            uuidService = uuid;
            return this;
        }

        public Options setUuidWriteCha(UUID uuid) {
            uuidWriteCha = uuid;
            return this;
        }

        public Options setUuidNotifyCha(UUID uuid) {
            uuidNotifyCha = uuid;
            return this;
        }
    }

    private static BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    public boolean isSupportBle(Context context) {
        return adapter() != null
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBleEnable() {
        return adapter() != null && adapter().isEnabled();
    }

    public boolean isScanning() {
        return scanning;
    }

    public List<T> getConnectedDevices() {
        return connectedDevices;
    }

    /** Devices are made as the callback's type argument T, through its (address, name) constructor. */
    @SuppressWarnings("unchecked")
    private T newDevice(Object callback, BluetoothDevice device, String name) {
        try {
            Class<?> type = (Class<?>) ((ParameterizedType) callback.getClass().getGenericSuperclass())
                    .getActualTypeArguments()[0];
            return (T) type.getConstructor(String.class, String.class)
                    .newInstance(device.getAddress(), name);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public void startScan(BleScanCallback<T> callback) {
        if (scanning) {
            return;
        }
        BluetoothLeScanner scanner = adapter() == null ? null : adapter().getBluetoothLeScanner();
        if (scanner == null) {
            callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
            return;
        }
        bleScanCallback = callback;
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                android.bluetooth.le.ScanRecord record = result.getScanRecord();
                // The advertised name, as the phone's stack reports it; else the device's known name.
                String name = record != null && record.getDeviceName() != null
                        ? record.getDeviceName() : result.getDevice().getName();
                callback.onLeScan(newDevice(callback, result.getDevice(), name), result.getRssi(),
                        record == null ? new byte[0] : record.getBytes());
            }

            @Override
            public void onScanFailed(int errorCode) {
                scanning = false;
                callback.onScanFailed(errorCode);
            }
        };
        scanner.startScan(scanCallback);
        scanning = true;
        callback.onStart();
        handler.postDelayed(this::stopScan, SCAN_PERIOD);
    }

    public void stopScan() {
        if (!scanning) {
            return;
        }
        scanning = false;
        handler.removeCallbacksAndMessages(null);
        if (isBleEnable()) {
            adapter().getBluetoothLeScanner().stopScan(scanCallback);
        }
        bleScanCallback.onStop();
    }

    public void connect(T device, BleConnectCallback<T> callback) {
        Link link = new Link(device, callback);
        links.put(device.getBleAddress(), link);
        device.setConnectionState(1);
        callback.onConnectionChanged(device);
        link.gatt = adapter().getRemoteDevice(device.getBleAddress())
                .connectGatt(AppJava.getContext(), false, link);
    }

    public void connect(String address, BleConnectCallback<T> callback) {
        BluetoothDevice device = adapter().getRemoteDevice(address);
        connect(newDevice(callback, device, device.getName()), callback);
    }

    public void connects(List<T> devices, BleConnectCallback<T> callback) {
        for (T device : devices) {
            connect(device, callback);
        }
    }

    /** Stops a connect that has not completed yet; no other callback follows. */
    public void cancelConnecting(T device) {
        Link link = links.get(device.getBleAddress());
        if (link == null || !device.isConnecting()) {
            return;
        }
        links.remove(device.getBleAddress());
        if (link.gatt != null) {
            link.gatt.close();
        }
        device.setConnectionState(0);
        link.connectCallback.onConnectCancel(device);
    }

    public void cancelConnectings(List<T> devices) {
        for (T device : devices) {
            cancelConnecting(device);
        }
    }

    /** The link reports the disconnect through onConnectionChanged. */
    public void disconnect(T device) {
        Link link = links.get(device.getBleAddress());
        if (link != null && link.gatt != null) {
            link.gatt.disconnect();
        }
    }

    public void disconnectAll() {
        for (T device : new ArrayList<>(connectedDevices)) {
            disconnect(device);
        }
    }

    /** Clears Android's cached services of the device (hidden BluetoothGatt.refresh()). */
    public void refreshDeviceCache(String address) {
        Link link = links.get(address);
        if (link == null || link.gatt == null) {
            return;
        }
        try {
            link.gatt.getClass().getMethod("refresh").invoke(link.gatt);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    public void enableNotifyByUuid(T device, boolean enable, UUID serviceUuid, UUID characteristicUuid,
                                   BleNotifyCallback<T> callback) {
        Link link = links.get(device.getBleAddress());
        BluetoothGattCharacteristic characteristic =
                link.gatt.getService(serviceUuid).getCharacteristic(characteristicUuid);
        link.notifyCallback = callback;
        link.notifyOn = enable;
        link.gatt.setCharacteristicNotification(characteristic, enable);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD);
        if (descriptor != null) {
            descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            link.gatt.writeDescriptor(descriptor);
        }
    }

    public void writeByUuid(T device, byte[] data, UUID serviceUuid, UUID characteristicUuid,
                            BleWriteCallback<T> callback) {
        Link link = links.get(device.getBleAddress());
        // No link, or the device has no such service: the write fails through the callback.
        BluetoothGattService service = link == null || link.gatt == null ? null : link.gatt.getService(serviceUuid);
        if (service == null) {
            callback.onWriteFailed(device, -1);
            return;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
        characteristic.setValue(data);
        link.writeCallback = callback;
        if (!link.gatt.writeCharacteristic(characteristic)) {
            callback.onWriteFailed(device, -1);
        }
    }

    public void setBleStatusCallback(BleStatusCallback callback) {
        statusCallback = callback;
        if (statusReceiver != null) {
            return;
        }
        statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
                    statusCallback.onBluetoothStatusChanged(state == BluetoothAdapter.STATE_ON);
                }
            }
        };
        AppJava.getContext().registerReceiver(statusReceiver,
                new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /** One GATT connection: its device, its gatt and the callbacks given for it. */
    private class Link extends BluetoothGattCallback {
        final T device;
        final BleConnectCallback<T> connectCallback;
        BleNotifyCallback<T> notifyCallback;
        BleWriteCallback<T> writeCallback;
        BluetoothGatt gatt;
        boolean notifyOn;

        Link(T device, BleConnectCallback<T> connectCallback) {
            this.device = device;
            this.connectCallback = connectCallback;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            gatt = g;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                device.setConnectionState(2);
                connectedDevices.add(device);
                connectCallback.onConnectionChanged(device);
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A drop while still connecting is a failed connect.
                boolean failed = device.isConnecting();
                device.setConnectionState(0);
                connectedDevices.remove(device);
                if (links.get(device.getBleAddress()) == this) {
                    links.remove(device.getBleAddress());
                }
                g.close();
                if (failed) {
                    connectCallback.onConnectFailed(device, status);
                } else {
                    connectCallback.onConnectionChanged(device);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            connectCallback.onServicesDiscovered(device, g);
            connectCallback.onReady(device);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            if (notifyCallback != null) {
                notifyCallback.onChanged(device, characteristic);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (writeCallback == null) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                writeCallback.onWriteSuccess(device, characteristic);
            } else {
                writeCallback.onWriteFailed(device, status);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (notifyCallback == null || status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            if (notifyOn) {
                notifyCallback.onNotifySuccess(device);
            } else {
                notifyCallback.onNotifyCanceled(device);
            }
        }
    }
}
