/*
 * Backs a device list view with the scanned BleDevice entries held in the base adapter's
 * mBleDeviceList, inflating one item_list_device row per entry. Lookups go by position, or by
 * BluetoothDevice when a scan result arrives as a new object. The setters and restore methods
 * change an entry's alias name or icon in place, then call notifyDataSetChanged so visible rows
 * redraw from the changed data. BleDevice is the per-device record filled from scans, and its
 * compareTo lets a sort put the strongest signal first.
 */
package com.lordetor.rmcontrol.adapter;

import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;

import com.lordetor.rmcontrol.R;
import com.lordetor.rmcontrol.base.BaseReclerViewAdapter;
import com.lordetor.rmcontrol.tools.Utils;

import java.util.List;

public class ListViewAdapter extends BaseReclerViewAdapter {
    private final String TAG="colin";
    public ListViewAdapter(List<BleDevice> mBleDeviceList) {
        super(mBleDeviceList);
    }

    @Override
    protected View getSubView(ViewGroup parent, int viewType) {
        // The null root means inflation itself applies no layout parameters from the XML root to
        // the row.
        return View.inflate(parent.getContext(), R.layout.item_list_device, null);
    }

    @Override
    public BleDevice getBleDevice(final int position) {
        // Reads straight from the list with no bounds or null check, so callers must pass a
        // position inside the list.
        return mBleDeviceList.get(position);
    }
    @Override
    public BleDevice getBleDevice(final BluetoothDevice device) {
        for (int i = 0; i < mBleDeviceList.size(); i++) {
            // BluetoothDevice.equals compares addresses, so a later scan's object for the same
            // device finds the stored entry.
            if(device.equals(mBleDeviceList.get(i).getDevice())){
                return mBleDeviceList.get(i);
            }
        }

        // Null when no entry matches. device must be non-null, because equals is called on it.
        return null;
    }

    @Override
    public String restoreDisplayName(final int i){
        // Resets the local alias in device_name to the platform name of the device and returns
        // it; getName() may be null.
        BleDevice bleDevice=mBleDeviceList.get(i);
        // The null check covers a null entry stored in the list, not an index outside it.
        if(bleDevice!=null){
            String name=bleDevice.getDevice().getName();
            bleDevice.setDevice_name(name);
            notifyDataSetChanged();
            return name;
        }
        return null;
    }
    @Override
    public Bitmap restoreIcon(final int i){
        BleDevice bleDevice=mBleDeviceList.get(i);
        if(bleDevice!=null){
            // Uses the rmoffice drawable when Utils.getPackageName() is com.lordetor.rmoffice,
            // compared without case. A null or any other package name gets device_icon.
            int id=(Utils.getPackageName()!=null&&Utils.getPackageName().equalsIgnoreCase("com.lordetor.rmoffice"))?R.drawable.rmoffice:R.drawable.device_icon;
            // A new Bitmap is decoded on each call and stored on the entry, so the returned bitmap
            // is the one the row shows.
            Bitmap bitmap = BitmapFactory.decodeResource(mAppContext.getResources(), id);
            bleDevice.setDevice_icon(bitmap);
            notifyDataSetChanged();
            return bitmap;
        }
        return null;
    }
    public boolean setDisplayName(final int i,final String name){
        // Returns false and changes nothing when name is null or the entry is null. Otherwise it
        // stores the alias and refreshes the list.
        if(name!=null){
            BleDevice bleDevice=mBleDeviceList.get(i);
            if(bleDevice!=null){
                bleDevice.setDevice_name(name);
                notifyDataSetChanged();
                return true;
            }
        }
        return false;
    }
    @Override
    public String getDisplayName(final int i){
        BleDevice bleDevice=mBleDeviceList.get(i);
        if(bleDevice!=null){
            return bleDevice.getDevice_name();
        }
        // Gives an empty string, not null, for a null entry; a stored alias can still be null.
        return "";
    }
    public boolean setDeviceIcon(final int i,final Bitmap icon){
        // Follows the same rule as setDisplayName: a null icon or a null entry returns false with
        // no change.
        if(icon!=null){
            BleDevice bleDevice=mBleDeviceList.get(i);
            if(bleDevice!=null){
                bleDevice.setDevice_icon(icon);
                notifyDataSetChanged();
                return true;
            }
        }
        return false;
    }
    @Override
    public Bitmap getDevieIcon(final int i){
        BleDevice bleDevice=mBleDeviceList.get(i);
        if(bleDevice!=null){
            return bleDevice.getDevice_icon();
        }
        return null;
    }

    public String getDeviceMac(final int i) {
        BleDevice bleDevice = mBleDeviceList.get(i);
        if (bleDevice != null) {
            // Reads the address from the BluetoothDevice itself, not from the device_address
            // field, so it does not depend on that field being set.
            return bleDevice.getDevice().getAddress();
        }
        return null;
    }

    @Override
    public String getAvName(final int i) {
        BleDevice bleDevice = mBleDeviceList.get(i);
        if (bleDevice != null) {
            // adName is the advertised name taken from the scan, kept apart from the local alias
            // in device_name.
            return bleDevice.adName;
        }
        return "";
    }

    @Override
    public void clear(){
        // Empties the list without calling notifyDataSetChanged, so the caller has to refresh the
        // view after clearing.
        mBleDeviceList.clear();
    }

    /**
     * Has public fields alongside matching accessors, and both are used: getAvName reads adName
     * directly.
     */
    public static class BleDevice implements Comparable<BleDevice> {
        public BluetoothDevice device; //蓝牙设备
        public String adName; //广播名称
        public byte[] scanRecord; //广播数据
        public String device_name; //本地别名
        public String device_address; //蓝牙设备地址
        public Bitmap device_icon; //设备图标
        public String device_group; //设备归组
        public int device_rssi; //radio signal strength indication 信号强度
        public boolean isChecked;

        public BluetoothDevice getDevice() {
            return device;
        }

        public void setDevice(final BluetoothDevice device) {
            this.device = device;
        }

        public Bitmap getDevice_icon() {
            return device_icon;
        }

        public void setDevice_icon(final Bitmap device_icon) {
            this.device_icon = device_icon;
        }

        public String getDevice_group() {
            return device_group;
        }

        public void setDevice_group(final String device_group) {
            this.device_group = device_group;
        }


        public String getDevice_name() {
            return device_name;
        }

        public void setDevice_name(final String device_name) {
            this.device_name = device_name;
        }

        public int getDevice_rssi() {
            return device_rssi;
        }

        public void setDevice_rssi(final int device_rssi) {
            this.device_rssi = device_rssi;
        }

        public String getDevice_address() {
            return device_address;
        }

        public void setDevice_address(final String device_address) {
            this.device_address = device_address;
        }

        public boolean isChecked() {
            return isChecked;
        }

        public void setChecked(final boolean checked) {
            isChecked = checked;
        }

        public byte[] getScanRecord() {
            return scanRecord;
        }

        public void setScanRecord(final byte[] scanRecord) {
            this.scanRecord = scanRecord;
        }


        @Override
        public int compareTo(final ListViewAdapter.BleDevice bleDevice) {
            // Sorts by descending RSSI. For this entry at -40 and the other at -70, the result is
            // -70 - (-40) = -30, so this stronger entry comes first.
            return bleDevice.device_rssi - this.device_rssi;
        }

    }
}
