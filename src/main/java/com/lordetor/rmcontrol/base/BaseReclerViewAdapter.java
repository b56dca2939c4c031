/*
 * Binds the caller's list of BleDevice rows to RecyclerView items and passes taps to one optional
 * listener. Subclasses supply the item view and the name, icon and lookup methods. This class
 * fills each row from the device's icon, name and RSSI, and shows the check box only in mode 1.
 * refreshList switches the mode and unticks every row. setCheckStatus flips one row's flag and its
 * check box in place, without a rebind.
 */
package com.lordetor.rmcontrol.base;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lordetor.rmcontrol.AppJava;
import com.lordetor.rmcontrol.R;
import com.lordetor.rmcontrol.adapter.ListViewAdapter.BleDevice;

import java.util.List;

/**
 * 扫描列表的适配器基类: 行显示图标, 名称 (别名优先) 和信号; 模式 1 (群组) 时每行多一个勾选框
 */
public abstract class BaseReclerViewAdapter extends RecyclerView.Adapter<BaseReclerViewAdapter.ViewHolder> {
    /**
     * The list is not copied; the adapter reads the caller's list directly.
     */
    protected List<BleDevice> mBleDeviceList;
    protected Context mAppContext;
    private OnItemClickListener mOnItemClickListener;
    private int mMode = 0;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public BaseReclerViewAdapter(List<BleDevice> bleDeviceList) {
        mBleDeviceList = bleDeviceList;
        mAppContext = AppJava.getContext();
    }

    protected abstract View getSubView(ViewGroup parent, int viewType);

    public abstract BleDevice getBleDevice(int position);

    public abstract BleDevice getBleDevice(BluetoothDevice device);

    public abstract String restoreDisplayName(int i);

    public abstract Bitmap restoreIcon(int i);

    public abstract String getDisplayName(int i);

    public abstract Bitmap getDevieIcon(int i);

    public abstract String getAvName(int i);

    public abstract void clear();

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    public OnItemClickListener getOnItemClickListener() {
        return mOnItemClickListener;
    }

    public List<BleDevice> getList() {
        return mBleDeviceList;
    }

    /**
     * @param mode 0 普通列表, 1 群组勾选列表; 切换时清除勾选
     */
    public void refreshList(int mode) {
        mMode = mode;
        // Every row is unticked, so ticks never carry over a mode change.
        for (BleDevice bleDevice : mBleDeviceList) {
            bleDevice.setChecked(false);
        }
        notifyDataSetChanged();
    }

    /**
     * Updates the check box directly instead of notifying, so the row is not rebound; position
     * must be in range, or get throws.
     */
    public void setCheckStatus(View view, int position) {
        BleDevice bleDevice = mBleDeviceList.get(position);
        bleDevice.setChecked(!bleDevice.isChecked());
        ((CheckBox) view.findViewById(R.id.item_check)).setChecked(bleDevice.isChecked());
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = getSubView(parent, viewType);
        // Makes every row full width and as tall as its content, whatever layout params the
        // subclass view came with.
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        BleDevice bleDevice = mBleDeviceList.get(position);
        holder.icon.setImageBitmap(bleDevice.getDevice_icon());
        holder.name.setText(bleDevice.getDevice_name());
        // Shown as, for example, "-60 dBm".
        holder.rssi.setText(bleDevice.getDevice_rssi() + " dBm");
        holder.check.setVisibility(mMode == 1 ? View.VISIBLE : View.GONE);
        // Set on every bind because a recycled holder still shows the previous row's tick.
        holder.check.setChecked(bleDevice.isChecked());
        holder.itemView.setOnClickListener(v -> {
            if (mOnItemClickListener != null) {
                // The position is read at click time rather than captured at bind, so it stays
                // right after rows move; during a removal it can be -1.
                mOnItemClickListener.onItemClick(v, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return mBleDeviceList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;
        final TextView rssi;
        final CheckBox check;

        ViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.item_icon);
            name = itemView.findViewById(R.id.item_name);
            rssi = itemView.findViewById(R.id.item_rssi);
            // Every subclass layout needs all four ids; a missing one leaves a null field, and
            // binding then throws.
            check = itemView.findViewById(R.id.item_check);
        }
    }
}
