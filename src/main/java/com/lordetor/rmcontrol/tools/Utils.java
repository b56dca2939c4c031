/*
 * Keeps one process-wide instance that scans for BLE devices into a list adapter and connects
 * through a single static GATT callback. It writes frames to the write characteristic of the first
 * of five known services the device offers. In data mode one device stays linked, and its
 * notifications become lowercase hex handed on the main thread to each DataObserver and to the
 * desk listener. In the two group modes a device gets one join or exit frame and is dropped on the
 * write result, with MESH_STATUS tracking mCmdBleDevices. Key presses drive a repeat loop on the
 * main handler, and per-device settings sit in SharedPreferences keyed by Bluetooth address.
 */
package com.lordetor.rmcontrol.tools;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.lordetor.rmcontrol.AppJava;
import com.lordetor.rmcontrol.R;
import com.lordetor.rmcontrol.adapter.ListViewAdapter;
import com.lordetor.rmcontrol.base.BaseReclerViewAdapter;
import com.lordetor.rmcontrol.interfaces.DataObserver;
import com.lordetor.rmcontrol.interfaces.ITableOld;
import com.lordetor.rmcontrol.view.RichButton;
import com.teltevan.solar.utils.BleUtil;

import cn.com.heaton.blelibrary.ble.utils.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 蓝牙核心: 扫描列表, 连接控制盒, 发送按键帧, 分发回复, 群组命令及本地存储.
 * 按键帧 [6E 01 00 code sum], sum = 前四个字节之和的低 8 位.
 * 升降桌回复: 6e90 hi lo (高度 = (hi*100+lo)/10), 6e94 高度 hi lo, 最小 hi lo, 最大 hi lo, 单位,
 * 6e92 00 单位, 6e08 hi lo (旧协议高度).
 */
public class Utils {
    /**
     * Values of mMODE_TYPE. Data mode keeps one device linked with notifications on, while join
     * and exit each send a single group frame and then disconnect.
     */
    public static final int MODE_DATA = 0;
    public static final int MODE_CMD_JOIN = 1;
    public static final int MODE_CMD_EXIT = 2;
    /**
     * Scan length in ms used when scanLeDevice gets no positive period.
     */
    private static final long SCAN_PERIOD = 10 * 1000;
    /**
     * Spacing in ms between repeated key frames, between the sendData repeats and between split
     * packets.
     */
    private static final long TX_INTERVAL = 150;
    /**
     * Each row holds the service, the notify (read) characteristic and the write characteristic.
     * onServicesDiscovered takes the first row whose service the device has, so row order sets the
     * priority.
     */
    private static final String[][] UUID_SETS = {
            {Constant.UUID_SERVICE_W1, Constant.UUID_CHARACTERISTIC_READ_W1, Constant.UUID_CHARACTERISTIC_WRITE_W1},
            {Constant.UUID_SERVICE_W2, Constant.UUID_CHARACTERISTIC_READ_W2, Constant.UUID_CHARACTERISTIC_WRITE_W2},
            {Constant.UUID_SERVICE_W3, Constant.UUID_CHARACTERISTIC_READ_W3, Constant.UUID_CHARACTERISTIC_WRITE_W3},
            {Constant.UUID_SERVICE_W4, Constant.UUID_CHARACTERISTIC_READ_W4, Constant.UUID_CHARACTERISTIC_WRITE_W4},
            {Constant.UUID_SERVICE_N1, Constant.UUID_CHARACTERISTIC_READ_N1, Constant.UUID_CHARACTERISTIC_WRITE_N1}};
    /**
     * Standard client characteristic configuration descriptor; writing the enable value to it
     * switches notifications on at the peripheral.
     */
    private static final UUID CCC_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Set only in getUtils. The static GATT callback and the static write() reach the instance
     * through it, so getUtils must have run before any connection.
     */
    private static Utils sUtils;

    /**
     * Device of the current or last data link. reconnection reuses it, and deviceKey falls back to
     * its address.
     */
    public static ListViewAdapter.BleDevice bleDevice;
    /**
     * GATT of the data link that passed service discovery; write() sends only through it.
     */
    public static BluetoothGatt bleGatt;
    /**
     * Name put into the join frame. It must be set before a join-mode discovery, because joinFrame
     * reads its bytes.
     */
    public static String groupName;
    /**
     * Static because the static callback reads it to decide whether a write result is a group
     * answer.
     */
    public static int mMODE_TYPE = MODE_DATA;
    /**
     * Every GATT opened and not yet closed. A CopyOnWriteArrayList lets callback threads and
     * disconnectDevices change it while it is being iterated.
     */
    public static List<BluetoothGatt> mBluetoothGattList = new CopyOnWriteArrayList<>();

    public BluetoothAdapter bleAdapter;
    public BaseReclerViewAdapter mBaseReclerViewAdapter;
    public String mOriginalInterfaceNo;
    /**
     * Lowercase first four characters of the advertised name after a connection, or the value last
     * given to setFragment.
     */
    public String localInterfaceNo = "";
    public String bleAvName;
    public int blePosition;
    public BluetoothGattCharacteristic bleGattCharacteristicWrite;
    public List<String> alarmCommandList = new ArrayList<>();
    public boolean isConnected;
    public int curMode;
    public LoadingDialog loadingDialog;
    /**
     * Devices still waiting for the group command; onMeshAnswer removes each one that answers
     * successfully.
     */
    public List<ListViewAdapter.BleDevice> mCmdBleDevices = new ArrayList<>();
    /**
     * Volatile because onMeshAnswer writes it on GATT callback threads while the handler writes it
     * on the main thread.
     */
    public volatile int MESH_STATUS;

    private final Context mContext;
    private final List<DataObserver> mDataObserverList = new CopyOnWriteArrayList<>();
    private OnEndOfScanListener mOnEndOfScanListener;
    private OnGetBleGattServiceListener mOnGetBleGattServiceListener;
    private LiftingLisenter mLiftingLisenter;
    private ITableOld mITableOld;
    private String mOldPack;
    private boolean mScanning;
    private boolean mLoadFinished;
    private boolean mPressed;
    private ListViewAdapter.BleDevice mConnectingDevice;
    private boolean mReconnecting;
    private int mComMode = -1;
    /**
     * Delay in ms before a press_long key starts sending; it is 0 until setCountTime is called.
     */
    private int mCountTime;
    /**
     * Frame of the key currently pressed, reused by every tick of mRepeatRunnable.
     */
    private byte[] mKeyFrame;
    /**
     * True while a repeating, non-continue key is held down.
     */
    private boolean mHolding;
    /**
     * True when the current key is press_continue, whose loop follows mComMode instead of
     * mHolding.
     */
    private boolean mContinue;
    /**
     * Whether any frame of the current press was written, so stopKey sends the end frame only when
     * something went out.
     */
    private boolean mKeySent;

    /**
     * Runs on the main looper and carries all UI work posted from GATT threads, as well as the
     * scan-stop and key-repeat runnables. Only message 3 is acted on.
     */
    public final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            // 3: 群组命令超时
            if (msg.what == 3) {
                MESH_STATUS = 3;
                // The owner activity is read before closeLoading clears loadingDialog, because
                // afterwards there is no way to reach it.
                Activity activity = loadingDialog == null ? null : loadingDialog.getOwnerActivity();
                closeLoading();
                disconnectDevices();
                if (activity != null) {
                    showDialog(activity, activity.getString(R.string.m_group_failure));
                }
            }
        }
    };

    private final Runnable mStopScanRunnable = this::stopScan;

    private final Runnable mRepeatRunnable = new Runnable() {
        @Override
        public void run() {
            // A continue key repeats while mComMode stays 1 and ignores mHolding, while other keys
            // repeat while held. When a continue key's mode drops to 0, one end frame is sent and
            // the mode becomes -1. Any other case just ends the loop.
            if (mContinue ? mComMode == 1 : mHolding) {
                mKeySent = true;
                write(mKeyFrame);
                // Re-posting itself makes a 150 ms loop that ends only through the condition above
                // or through removeCallbacks.
                mHandler.postDelayed(this, TX_INTERVAL);
            } else if (mContinue && mComMode == 0) {
                write(Constant.INSTANCE.getTX_END());
                mComMode = -1;
            }
        }
    };

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Scan results arrive off the main thread; posting keeps every change to the adapter's
            // list on the main thread.
            mHandler.post(() -> addScanResult(result));
        }
    };

    /**
     * One static callback is shared by every connection. It tells them apart only by the gatt
     * argument and routes all work to sUtils.
     */
    public static BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Services are discovered right after the link comes up, and nothing is sent until
                // onServicesDiscovered has found a characteristic set.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && mBluetoothGattList.contains(gatt)) {
                sUtils.onLinkFailed(gatt, R.string.m_connect_failure);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            sUtils.onServicesDiscovered(gatt);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // In data mode write results are ignored. In group modes the result of the one frame
            // written is taken as the device's answer.
            if (mMODE_TYPE != MODE_DATA) {
                sUtils.onMeshAnswer(gatt, status == BluetoothGatt.GATT_SUCCESS);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            sUtils.onReply(characteristic.getValue());
        }

        // Newer platform versions call this overload with the value passed in, and older ones call
        // the two-argument form; both feed onReply.
        @Override
        public void onCharacteristicChanged(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic, @NonNull byte[] value) {
            sUtils.onReply(value);
        }
    };

    public interface OnEndOfScanListener {
        void onEndOfScan();
    }

    public interface OnGetBleGattServiceListener {
        void onGetBleGattService();
    }

    /**
     * A new instance starts with no device, no data GATT and an empty GATT list, since these are
     * static and shared.
     */
    private Utils(Context context) {
        mContext = context;
        bleAdapter = BluetoothAdapter.getDefaultAdapter();
        bleDevice = null;
        bleGatt = null;
        mBluetoothGattList.clear();
    }

    public static synchronized Utils getUtils(Context context) {
        Context appContext = context.getApplicationContext();
        // A new instance is made only on first use or when a different application context is
        // passed in; otherwise the existing one is returned.
        if (sUtils == null || sUtils.mContext != appContext) {
            sUtils = new Utils(appContext);
        }
        return sUtils;
    }

    public static Utils getInstance() {
        return getUtils(AppJava.getContext());
    }

    /* ---------------------------------------- 扫描 ---------------------------------------- */

    public void scanLeDevice(boolean enable, int mode, int scanPeriod) {
        // The mode is recorded even when only stopping a scan. getServices and reconnection set it
        // back to data mode.
        mMODE_TYPE = mode;
        if (!enable) {
            stopScan();
            return;
        }
        BluetoothLeScanner scanner = bleAdapter == null ? null : bleAdapter.getBluetoothLeScanner();
        // A scan already running is left alone and its timer is not extended. With no adapter, or
        // with no scanner (as when Bluetooth is off), no scan starts and onEndOfScan never fires.
        if (mScanning || scanner == null) {
            return;
        }
        mScanning = true;
        if (mBaseReclerViewAdapter != null) {
            // The list is emptied at the start of each scan, so only devices seen in this scan are
            // shown.
            mBaseReclerViewAdapter.clear();
            mBaseReclerViewAdapter.notifyDataSetChanged();
        }
        // The stop timer is posted before the scan starts, and a period of 0 or less falls back to
        // SCAN_PERIOD, which is 10 s.
        mHandler.postDelayed(mStopScanRunnable, scanPeriod > 0 ? scanPeriod : SCAN_PERIOD);
        scanner.startScan(mScanCallback);
    }

    public void startScan(int mode) {
        scanLeDevice(true, mode, 0);
    }

    public void stopScan() {
        // Returning early keeps onEndOfScan from firing twice when both the timer and a caller
        // stop the same scan.
        if (!mScanning) {
            return;
        }
        mScanning = false;
        // Cancels the pending timer when the scan is stopped early.
        mHandler.removeCallbacks(mStopScanRunnable);
        BluetoothLeScanner scanner = bleAdapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(mScanCallback);
        }
        if (mOnEndOfScanListener != null) {
            mOnEndOfScanListener.onEndOfScan();
        }
    }

    public boolean isScanning() {
        return mScanning;
    }

    private void addScanResult(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        // Prefers the name in the advertisement record and falls back to the device's cached name,
        // which may be null.
        String adName = record != null && record.getDeviceName() != null ? record.getDeviceName() : result.getDevice().getName();
        // Devices whose name BleUtil rejects are never listed, and nothing is added while no
        // adapter is attached.
        if (mBaseReclerViewAdapter == null || !BleUtil.Companion.instance().isValidBleName(adName)) {
            return;
        }
        List<ListViewAdapter.BleDevice> list = mBaseReclerViewAdapter.getList();
        ListViewAdapter.BleDevice device = null;
        // Looks up the device by address with no break, so the last match wins. This method adds
        // each address only once.
        for (ListViewAdapter.BleDevice item : list) {
            if (item.device.getAddress().equals(result.getDevice().getAddress())) {
                device = item;
            }
        }
        // An entry is built on first sighting only. A stored DEVICE/NAME alias overrides the
        // advertised name, a stored icon overrides the default drawable, and the group is the
        // first manufacturer data block as lowercase hex, or empty.
        if (device == null) {
            device = new ListViewAdapter.BleDevice();
            device.device = result.getDevice();
            device.device_address = device.device.getAddress();
            device.adName = adName;
            device.scanRecord = record == null ? null : record.getBytes();
            String alias = readStringFromLocate("DEVICE", device.device_address, "NAME");
            device.device_name = alias == null || alias.isEmpty() ? adName : alias;
            Bitmap icon = readIcon(device.device_address);
            device.device_icon = icon != null ? icon : BitmapFactory.decodeResource(mContext.getResources(), R.drawable.device_icon);
            device.device_group = record == null || record.getManufacturerSpecificData().size() == 0 ? ""
                    : ByteUtils.bytes2HexStr(record.getManufacturerSpecificData().valueAt(0)).toLowerCase(Locale.ROOT);
            list.add(device);
        }
        // RSSI is refreshed on every result, and the whole list is re-sorted by BleDevice's
        // natural order each time.
        device.device_rssi = result.getRssi();
        Collections.sort(list);
        mBaseReclerViewAdapter.notifyDataSetChanged();
    }

    /* ---------------------------------------- 连接 ---------------------------------------- */

    public void getServices(Activity activity, int position) {
        // Stops the scan and drops every open GATT first, so at most one data link is being set
        // up.
        stopScan();
        disconnectDevices();
        mMODE_TYPE = MODE_DATA;
        mReconnecting = false;
        blePosition = position;
        // position indexes the adapter's current list, so it must refer to the list as the user
        // saw it.
        mConnectingDevice = mBaseReclerViewAdapter.getBleDevice(position);
        showLoading(activity, activity.getString(R.string.m_connecting));
        // autoConnect is false, so this is a direct attempt; its outcome arrives through
        // mGattCallback.
        mBluetoothGattList.add(mConnectingDevice.device.connectGatt(activity, false, mGattCallback));
    }

    public void reconnection(Activity activity) {
        // Before any successful connection there is nothing to reconnect to, but the loading
        // dialog is still closed.
        if (bleDevice == null) {
            mHandler.post(this::closeLoading);
            return;
        }
        disconnectDevices();
        mMODE_TYPE = MODE_DATA;
        // mReconnecting suppresses onGetBleGattService, so the screen is not set up a second time
        // after a reconnect.
        mReconnecting = true;
        mConnectingDevice = bleDevice;
        mBluetoothGattList.add(bleDevice.device.connectGatt(activity, false, mGattCallback));
    }

    private void onServicesDiscovered(BluetoothGatt gatt) {
        BluetoothGattCharacteristic write = null;
        BluetoothGattCharacteristic read = null;
        // The first set whose service exists is used even if its characteristics are missing, and
        // later sets are not tried.
        for (String[] set : UUID_SETS) {
            BluetoothGattService service = gatt.getService(UUID.fromString(set[0]));
            if (service != null) {
                read = service.getCharacteristic(UUID.fromString(set[1]));
                write = service.getCharacteristic(UUID.fromString(set[2]));
                break;
            }
        }
        // Group frames need only the write characteristic, whereas data mode also needs the notify
        // one.
        if (write == null || (mMODE_TYPE == MODE_DATA && read == null)) {
            onLinkFailed(gatt, R.string.m_no_service);
            return;
        }
        if (mMODE_TYPE != MODE_DATA) {
            // The exit frame is 6E 0D 00 00 followed by its sum byte, 7B.
            write.setValue(mMODE_TYPE == MODE_CMD_JOIN ? joinFrame(groupName) : addSum(new byte[]{0x6E, 0x0D, 0x00, 0x00}));
            // A false return means the write never started, so no write callback will come; it is
            // treated as a failed answer right away.
            if (!gatt.writeCharacteristic(write)) {
                onMeshAnswer(gatt, false);
            }
            return;
        }
        // Notifications are enabled locally and, through the descriptor, on the device;
        // onCharacteristicChanged needs both.
        gatt.setCharacteristicNotification(read, true);
        BluetoothGattDescriptor descriptor = read.getDescriptor(CCC_DESCRIPTOR);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }
        // These fields are set only after discovery succeeds, and until then write() refuses to
        // send.
        bleGatt = gatt;
        bleGattCharacteristicWrite = write;
        bleDevice = mConnectingDevice;
        bleAvName = bleDevice.adName;
        // Assumes the advertised name has at least four characters.
        localInterfaceNo = bleAvName.substring(0, 4).toLowerCase(Locale.ROOT);
        isConnected = true;
        // Copied because the posted lambda runs later, when mReconnecting may already have
        // changed.
        boolean reconnect = mReconnecting;
        mHandler.post(() -> {
            closeLoading();
            if (!reconnect && mOnGetBleGattServiceListener != null) {
                mOnGetBleGattServiceListener.onGetBleGattService();
            }
        });
    }

    private void onLinkFailed(BluetoothGatt gatt, int msgId) {
        // In group modes a failed link counts as a failed answer, with no dialog shown.
        if (mMODE_TYPE != MODE_DATA) {
            onMeshAnswer(gatt, false);
            return;
        }
        gatt.close();
        mBluetoothGattList.remove(gatt);
        // Only a failure of the active data link clears the connected state.
        boolean wasConnected = gatt == bleGatt;
        if (wasConnected) {
            bleGatt = null;
            isConnected = false;
        }
        // Posted to the main thread because this runs on a GATT callback thread and shows a
        // dialog.
        mHandler.post(() -> {
            Activity activity = loadingDialog == null ? null : loadingDialog.getOwnerActivity();
            closeLoading();
            if (activity != null) {
                showDialog(activity, activity.getString(msgId));
            }
        });
    }

    /**
     * 群组命令: 设备应答后断开, 全部完成为 0, 还有待处理设备为 2, 失败为 3
     */
    private void onMeshAnswer(BluetoothGatt gatt, boolean success) {
        // Removed from the list before disconnecting, so the disconnect callback does not report
        // this GATT again.
        mBluetoothGattList.remove(gatt);
        gatt.disconnect();
        gatt.close();
        if (!success) {
            MESH_STATUS = 3;
            return;
        }
        for (ListViewAdapter.BleDevice device : mCmdBleDevices) {
            if (device.device.getAddress().equals(gatt.getDevice().getAddress())) {
                mCmdBleDevices.remove(device);
                break;
            }
        }
        // With three devices pending, the first answer leaves two and sets status 2, and the third
        // empties the list and sets 0. A failure sets 3 without touching the list.
        MESH_STATUS = mCmdBleDevices.isEmpty() ? 0 : 2;
    }

    /**
     * Frame layout is 6E 0C, the name length, the UTF-8 name bytes, then the sum byte; "ab" gives
     * 6E 0C 02 61 62 3F. The length byte keeps only the low 8 bits of longer names.
     */
    private static byte[] joinFrame(String name) {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] frame = new byte[3 + nameBytes.length];
        frame[0] = 0x6E;
        frame[1] = 0x0C;
        frame[2] = (byte) nameBytes.length;
        System.arraycopy(nameBytes, 0, frame, 3, nameBytes.length);
        return addSum(frame);
    }

    public void disconnectDevices() {
        // Iteration works on a snapshot of the copy-on-write list, so removing inside the loop is
        // allowed.
        for (BluetoothGatt gatt : mBluetoothGattList) {
            mBluetoothGattList.remove(gatt);
            gatt.disconnect();
            gatt.close();
        }
        mBluetoothGattList.clear();
        // Clears the data link but keeps bleDevice, so reconnection can reuse it.
        bleGatt = null;
        isConnected = false;
    }

    public void backWithoutDisconnect(Activity activity) {
        // Only closes the screen; the Bluetooth link stays as it is.
        activity.finish();
    }

    public boolean getBluetoothStatus() {
        return bleAdapter != null && bleAdapter.isEnabled();
    }

    /* ---------------------------------------- 发送 ---------------------------------------- */

    private static byte[] addSum(byte[] data) {
        // Appends the low 8 bits of the sum of the data bytes. For 6E 01 00 05, 110 + 1 + 0 + 5 =
        // 116 gives 74. Signed addition leaves the same low 8 bits as unsigned addition.
        byte[] frame = new byte[data.length + 1];
        int sum = 0;
        for (int i = 0; i < data.length; i++) {
            frame[i] = data[i];
            sum += data[i];
        }
        frame[data.length] = (byte) sum;
        return frame;
    }

    private static byte[] keyFrame(byte code) {
        return addSum(new byte[]{0x6E, 0x01, 0x00, code});
    }

    /**
     * Synchronized on the class, so handler ticks and the sleeping send loops never overlap a
     * setValue with another write. It returns false when not fully linked, or when the platform
     * refuses the write, for example while an earlier write is still pending.
     */
    private static synchronized boolean write(byte[] frame) {
        if (sUtils == null || !sUtils.isConnected || bleGatt == null || sUtils.bleGattCharacteristicWrite == null) {
            return false;
        }
        sUtils.bleGattCharacteristicWrite.setValue(frame);
        return bleGatt.writeCharacteristic(sUtils.bleGattCharacteristicWrite);
    }

    /**
     * 四个字节的命令加上校验和后发送
     */
    public static void sendBytesData(Byte[] data) {
        // Unboxes the array, then appends the sum byte to however many bytes it holds.
        byte[] bytes = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            bytes[i] = data[i];
        }
        write(addSum(bytes));
    }

    /**
     * 发送按键帧, 之后每 150 ms 重发 repeat 次
     */
    public void sendData(int repeat, byte[] code) {
        // Only code[0] is used. The method sleeps on the calling thread, so repeat 2 makes three
        // writes over about 300 ms.
        byte[] frame = keyFrame(code[0]);
        write(frame);
        for (int i = 0; i < repeat; i++) {
            threadSleep((int) TX_INTERVAL);
            write(frame);
        }
    }

    /**
     * 长数据按 20 字节分包, 每包间隔 150 ms
     */
    public void splitPacketSend(String hex) {
        byte[] bytes = hexStringToBytes(hex);
        // A 45-byte message goes out as packets of 20, 20 and 5 bytes, with 150 ms sleeps between
        // them.
        for (int i = 0; i < bytes.length; i += 20) {
            if (i > 0) {
                threadSleep((int) TX_INTERVAL);
            }
            byte[] piece = new byte[Math.min(20, bytes.length - i)];
            System.arraycopy(bytes, i, piece, 0, piece.length);
            write(piece);
        }
    }

    public void readDataFromControlBox() {
        // The three requests are spaced 0, 300 and 600 ms apart on the handler, so their writes
        // don't collide.
        write(Constant.INSTANCE.getTX_ALARM());
        mHandler.postDelayed(() -> write(Constant.INSTANCE.getTX_LED()), 300);
        mHandler.postDelayed(() -> write(Constant.INSTANCE.getTX_AROMA()), 600);
    }

    public void setTorch(boolean isOpen) {
        // Only the first byte of the torch string resource is sent, as a single key frame.
        write(keyFrame(hexStringToBytes(mContext.getString(isOpen ? R.string.com_torch_on : R.string.com_torch_off))[0]));
    }

    /**
     * 按键处理: 普通键按住每 150 ms 重发, 松开发送结束帧; press_once 按下只发一次;
     * press_long 按住 countTime 毫秒后才开始发送; press_continue 按 comMode 联动 (1 发送中, 0 停止, -1 已结束).
     * 代码取自按钮 tag (十六进制), 无 tag 时取按钮按床头/床脚和模式给出的代码.
     */
    public void combineData(Activity activity, MotionEvent event, RichButton richButton, int pressStatus, String tagFlag, boolean isHead) {
        // Press types are integers stored as string resources, parsed on every event.
        boolean isOnce = pressStatus == Integer.parseInt(activity.getString(R.string.press_once));
        boolean isLong = pressStatus == Integer.parseInt(activity.getString(R.string.press_long));
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mKeySent = false;
            mContinue = false;
            // With the tag_none tag, the button's own table picks the code from head or foot and
            // curMode. A null code means the button has nothing to send, and the press is ignored.
            String code = tagFlag.equals(activity.getString(R.string.tag_none)) ? richButton.getCommand(isHead, curMode) : tagFlag;
            if (code == null) {
                return;
            }
            mKeyFrame = keyFrame(hexStringToBytes(code)[0]);
            mContinue = pressStatus == Integer.parseInt(activity.getString(R.string.press_continue));
            mHolding = !isOnce;
            // Cancels any loop still left from an earlier press before starting this one.
            mHandler.removeCallbacks(mRepeatRunnable);
            if (mContinue) {
                mComMode = 1;
            }
            if (isOnce) {
                // mKeySent records whether the single frame went out, so the release sends the end
                // frame only after a real send.
                mKeySent = write(mKeyFrame);
            } else {
                // A long-press key waits mCountTime ms first. Releasing earlier removes the
                // callback before any frame is sent, so no end frame follows either.
                mHandler.postDelayed(mRepeatRunnable, isLong ? mCountTime : 0);
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            mHolding = false;
            // A continue key's release only sets mode 0, and the running loop sends the end frame
            // on its next tick.
            if (mContinue) {
                mComMode = 0;
                return;
            }
            stopKey();
        }
    }

    /** 停止重发; 已发过按键帧时补发结束帧 */
    private void stopKey() {
        mHandler.removeCallbacks(mRepeatRunnable);
        if (mKeySent) {
            write(Constant.INSTANCE.getTX_END());
        }
        mKeySent = false;
    }

    public int getComMode() {
        return mComMode;
    }

    /** 0 停止按住的键: 联动键由 mRepeatRunnable 发结束帧, 其它键在此结束 (如来电时) */
    public void setComMode(int comMode) {
        mComMode = comMode;
        if (comMode == 0 && !mContinue) {
            mHolding = false;
            stopKey();
        }
    }

    public void setCountTime(int countTime) {
        mCountTime = countTime;
    }

    public void setPressed(boolean pressed) {
        mPressed = pressed;
    }

    public void setLoadFinished(boolean loadFinished) {
        mLoadFinished = loadFinished;
    }

    /* ---------------------------------------- 回复 ---------------------------------------- */

    public void addDataObserver(DataObserver observer) {
        mDataObserverList.add(observer);
    }

    public void deleteDataObserver(DataObserver observer) {
        mDataObserverList.remove(observer);
    }

    public List<DataObserver> getDataObserverList() {
        return mDataObserverList;
    }

    public void setLiftingLisenter(LiftingLisenter liftingLisenter) {
        mLiftingLisenter = liftingLisenter;
    }

    public void setITableOld(ITableOld iTableOld) {
        mITableOld = iTableOld;
    }

    public void setOldPack(String oldPack) {
        mOldPack = oldPack;
    }

    private void onReply(byte[] value) {
        // Converted to hex on the callback thread straight away. Observers and desk parsing then
        // run on the main thread.
        String hex = ByteUtils.bytes2HexStr(value).toLowerCase(Locale.ROOT);
        mHandler.post(() -> {
            for (DataObserver observer : mDataObserverList) {
                observer.onUpdate(hex);
            }
            dispatchTable(hex, value);
        });
    }

    private static float tableValue(byte[] value, int index) {
        // Reads two bytes as hi * 100 + lo over 10; hi 7 and lo 25 give (700 + 25) / 10 = 72.5.
        return ((value[index] & 0xFF) * 100 + (value[index + 1] & 0xFF)) / 10f;
    }

    private void dispatchTable(String hex, byte[] value) {
        // Needs a desk listener and at least 4 bytes; shorter frames are ignored.
        if (mLiftingLisenter == null || value.length < 4) {
            return;
        }
        if (hex.startsWith(Constant.RX_TABLE_HEIGHT)) {
            float height = tableValue(value, 2);
            // The inch value is the height divided by 2.54, to one decimal; 72.5 gives 28.5.
            mLiftingLisenter.setHeight(height, getFloatNum(height / 2.54f, 1));
        } else if (hex.startsWith(Constant.RX_TABLE_INIT) && value.length >= 9) {
            float height = tableValue(value, 2);
            if (mITableOld != null) {
                mITableOld.setBtnVisible(true);
            }
            mLiftingLisenter.setRange(tableValue(value, 4), tableValue(value, 6));
            mLiftingLisenter.setInitHeight(height, getFloatNum(height / 2.54f, 1));
            // The unit byte is passed on as two lowercase hex digits, for example 00 or 01.
            mLiftingLisenter.setUnit(String.format("%02x", value[8]));
        } else if (hex.startsWith(Constant.RX_TABLE_UNIT)) {
            mLiftingLisenter.setUnit(String.format("%02x", value[3]));
        } else if (hex.startsWith(Constant.RX_TABLE_HEIGHT_OLD)) {
            // The buttons are hidden only on the first old-protocol frame after mOldPack was
            // cleared. Each such frame is then kept in mOldPack.
            if (mOldPack == null && mITableOld != null) {
                mITableOld.setBtnVisible(false);
            }
            mOldPack = hex;
            float height = tableValue(value, 2);
            mLiftingLisenter.setHeight(height, getFloatNum(height / 2.54f, 1));
        }
    }

    /* ---------------------------------------- 界面 ---------------------------------------- */

    public void setOnEndOfScanListener(OnEndOfScanListener onEndOfScanListener) {
        mOnEndOfScanListener = onEndOfScanListener;
    }

    public void setOnGetBleGattServiceListener(OnGetBleGattServiceListener onGetBleGattServiceListener) {
        mOnGetBleGattServiceListener = onGetBleGattServiceListener;
    }

    public void setFragment(Activity activity, String interfaceNo) {
        // The interface number is stored in lowercase, and the cast that follows requires the
        // activity to be a RemoteActivity.
        localInterfaceNo = interfaceNo.toLowerCase(Locale.ROOT);
        ((com.lordetor.rmcontrol.activity.RemoteActivity) activity).showRemote(localInterfaceNo);
    }

    public void showLoading(Activity activity, String msg) {
        // Only one loading dialog exists at a time; any previous one is dismissed first.
        closeLoading();
        loadingDialog = new LoadingDialog(activity, msg);
        loadingDialog.show();
    }

    public void closeLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    public static void showDialog(Context context, String msg) {
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.f_prompt))
                .setMessage(msg)
                .setPositiveButton(context.getString(R.string.f_confirm), null)
                .show();
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 加载中对话框, 消息可为空
     */
    public static class LoadingDialog extends Dialog {
        LoadingDialog(Activity activity, String msg) {
            super(activity);
            setOwnerActivity(activity);
            // Cannot be cancelled by the user, so only closeLoading dismisses it.
            setCancelable(false);
            LinearLayout layout = new LinearLayout(activity);
            layout.setGravity(Gravity.CENTER_VERTICAL);
            layout.setPadding(40, 40, 40, 40);
            layout.addView(new ProgressBar(activity));
            if (msg != null) {
                TextView textView = new TextView(activity);
                textView.setText(msg);
                layout.addView(textView);
            }
            setContentView(layout);
        }

        public boolean isShow() {
            return isShowing();
        }
    }

    /* ---------------------------------------- 工具 ---------------------------------------- */

    public static String getPackageName() {
        Context context = AppJava.getContext();
        // Null while the application context is not yet available.
        return context == null ? null : context.getPackageName();
    }

    public static String getVersionName() {
        try {
            // Any failure, including a missing context, gives an empty name.
            return AppJava.getContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean hasSdcard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static byte[] hexStringToBytes(String hex) {
        return ByteUtils.hexStr2Bytes(hex);
    }

    public static int hexToInt(String hex) {
        return ByteUtils.hexToInt(hex.trim());
    }

    public static byte[] intToBytes(int value) {
        // Big-endian, so 0x01020304 becomes 01 02 03 04.
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }


    public float getFloatNum(float value, int decimals) {
        // Goes through Float.toString, so the rounding starts from the float's shortest decimal
        // form; 28.543307f gives 28.5.
        return new BigDecimal(Float.toString(value)).setScale(decimals, BigDecimal.ROUND_HALF_UP).floatValue();
    }

    public void threadSleep(int ms) {
        try {
            // An interrupt is printed and swallowed, and the caller carries on as if the sleep had
            // finished.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /* ---------------------------------------- 本地存储 (按当前连接的设备) ---------------------------------------- */

    private static SharedPreferences prefs(String section) {
        return AppJava.getContext().getSharedPreferences(section, Context.MODE_PRIVATE);
    }

    private static String deviceKey(String address, String key) {
        // A null address means the connected or last device. Each device's values therefore sit
        // side by side in one file under address_key names.
        if (address == null) {
            address = bleDevice == null ? "" : bleDevice.device.getAddress();
        }
        return address + "_" + key;
    }

    public static String readPhoneNumber() {
        // An empty string comes back before any number has been saved.
        return prefs("PHONE").getString("NUMBER", "");
    }

    public static boolean savePhoneNumber(String phoneNumber) {
        return prefs("PHONE").edit().putString("NUMBER", phoneNumber).commit();
    }

    public static void saveStringToLoate(String section, Map<String, String> values) {
        SharedPreferences.Editor editor = prefs(section).edit();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            editor.putString(deviceKey(null, entry.getKey()), entry.getValue());
        }
        // apply() writes asynchronously and reports nothing, unlike the commit() calls beside it.
        editor.apply();
    }

    /**
     * @param address 设备地址, null 表示当前连接的设备
     */
    public static String readStringFromLocate(String section, String address, String key) {
        return prefs(section).getString(deviceKey(address, key), null);
    }

    public static String readValueFromLocate(String section, String key, String defValue) {
        return prefs(section).getString(deviceKey(null, key), defValue);
    }

    public static boolean saveValueFromLocate(String section, String key, String value) {
        return prefs(section).edit().putString(deviceKey(null, key), value).commit();
    }

    public static void saveIcon(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        // Stored as Base64 PNG under the current device's ICON key, which addScanResult reads back
        // for the list icon.
        prefs("DEVICE").edit().putString(deviceKey(null, "ICON"), Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT)).apply();
    }

    private static Bitmap readIcon(String address) {
        String icon = readStringFromLocate("DEVICE", address, "ICON");
        if (icon == null) {
            return null;
        }
        byte[] bytes = Base64.decode(icon, Base64.DEFAULT);
        // A string that does not decode to an image gives null, and addScanResult then falls back
        // to the default icon.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
