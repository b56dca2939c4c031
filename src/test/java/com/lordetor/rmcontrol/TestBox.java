package com.lordetor.rmcontrol;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import androidx.recyclerview.widget.RecyclerView;

import com.lordetor.rmcontrol.tools.Constant;
import com.lordetor.rmcontrol.tools.Utils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Test helper that plays the bed or table control box through Robolectric's Bluetooth shadows:
 * it advertises remotes, accepts the link the app opens, records every frame the app writes and
 * sends notifications back.
 */
public class TestBox extends BluetoothGattCallback {
    /** Every frame the app wrote, as lowercase hex, oldest first. */
    public final List<String> writes = new ArrayList<>();
    public final BluetoothGatt gatt;
    public final BluetoothGattCharacteristic read;
    private final BluetoothGattCallback app;

    /** Bluetooth on and the runtime permissions the app asks for granted. */
    public static void bluetoothOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A remote advertising its name (and manufacturer data, if any); the next scan finds it. */
    public static BluetoothDevice advertise(String address, String name, int rssi, byte... manufacturerData) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        record.write(nameBytes.length + 1);
        record.write(0x09);
        record.write(nameBytes, 0, nameBytes.length);
        if (manufacturerData.length > 0) {
            record.write(manufacturerData.length + 3);
            record.write(0xFF);
            record.write(0x34);
            record.write(0x12);
            record.write(manufacturerData, 0, manufacturerData.length);
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), rssi, 0));
        return device;
    }

    /** The main screen's list of remotes, laid out so that its rows exist. */
    public static RecyclerView rows(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.rv_list);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** Answers the newest link the app opened to device, offering the service of Constant's W1 set. */
    public static TestBox accept(BluetoothDevice device) {
        return accept(device, Constant.UUID_SERVICE_W1, Constant.UUID_CHARACTERISTIC_READ_W1, Constant.UUID_CHARACTERISTIC_WRITE_W1);
    }

    /** Answers the newest link to device with the given service (another UUID: a box without ours). */
    public static TestBox accept(BluetoothDevice device, String service, String readUuid, String writeUuid) {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        TestBox box = new TestBox(gatts.get(gatts.size() - 1), service, readUuid, writeUuid);
        shadowOf(box.gatt).notifyConnection(device.getAddress());
        ShadowLooper.idleMainLooper();
        return box;
    }

    private TestBox(BluetoothGatt gatt, String service, String readUuid, String writeUuid) {
        this.gatt = gatt;
        app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(this);
        read = new BluetoothGattCharacteristic(UUID.fromString(readUuid),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        read.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        if (service != null) {
            BluetoothGattService gattService = new BluetoothGattService(UUID.fromString(service), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            gattService.addCharacteristic(read);
            gattService.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(writeUuid),
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            shadowOf(gatt).addDiscoverableService(gattService);
        }
    }

    /** The box notifies the app, e.g. reply("6e09010078"). */
    public void reply(String hex) {
        read.setValue(Utils.hexStringToBytes(hex));
        app.onCharacteristicChanged(gatt, read);
        ShadowLooper.idleMainLooper();
    }

    /** The box drops the link. */
    public void disconnect() {
        shadowOf(gatt).notifyDisconnection(gatt.getDevice().getAddress());
        ShadowLooper.idleMainLooper();
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        app.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        app.onServicesDiscovered(gatt, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        StringBuilder hex = new StringBuilder();
        for (byte b : characteristic.getValue()) {
            hex.append(String.format("%02x", b));
        }
        writes.add(hex.toString());
        app.onCharacteristicWrite(gatt, characteristic, status);
    }
}
