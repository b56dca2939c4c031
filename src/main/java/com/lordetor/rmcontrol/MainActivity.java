/*
 * Lists the Bluetooth LE devices found by a scan and opens the remote-control screen for the
 * device the user taps. Scans start on launch and on pull-to-refresh. Each start passes through
 * scanLeDevice, which checks, in order, the Bluetooth state, the scan permission on API 31+ and
 * the location permission before handing off to the base class. A tap asks for phone-state
 * permission and a live Bluetooth state, then calls getServices, and RemoteActivity opens once
 * onGetBleGattService fires. The device list and its adapter are shared with utils, the menu popup
 * and the mesh dialog.
 */
package com.lordetor.rmcontrol;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lx.permission.IPermissionCallback;
import com.lordetor.rmcontrol.activity.RemoteActivity;
import com.lordetor.rmcontrol.adapter.ListViewAdapter;
import com.lordetor.rmcontrol.base.BaseActivity;
import com.lordetor.rmcontrol.dialog.PhoneDialog;
import com.lordetor.rmcontrol.dialog.WifiDialog;
import com.lordetor.rmcontrol.fragment.MeshDialogFragment;
import com.lordetor.rmcontrol.popupwindow.MorePopupWindow;
import com.lordetor.rmcontrol.tools.Constant;
import com.lordetor.rmcontrol.tools.Utils;

import java.util.ArrayList;
import java.util.List;

// MainActivity本质继承于BaseActivity
public class MainActivity extends BaseActivity implements Utils.OnEndOfScanListener, Utils.OnGetBleGattServiceListener {
    private static final String SECTION = "GUIDE";

    // 下拉刷新
    private SwipeRefreshLayout srl_refresh;
    private FloatingActionButton mFabPhone;
    private TextView tv_title;
    private RecyclerView rv_list;
    // 结合Adapter, 用于展示扫描到的列表
    private ArrayList<ListViewAdapter.BleDevice> mBleDeviceList;
    private MorePopupWindow mMorePopupWindow;

    private MeshDialogFragment mMeshDialogFragment;
    // 退出时间
    private long mExitTime;
    // 电话
    private String mPhoneNumber;
    private RelativeLayout rlParent;

    private ProgressBar pb_loading;

    /**
     * When the permission this callback is registered for is granted, the Wi-Fi dialog is shown.
     */
    public IPermissionCallback mIWifiSettingCallback = new IPermissionCallback() {
        @Override
        public void granted(int requestCode) {
            WifiDialog.show(MainActivity.this);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Both listeners are registered before initData starts the first scan, so the end-of-scan
        // and service callbacks of that scan are not missed.
        utils.setOnEndOfScanListener(this);
        utils.setOnGetBleGattServiceListener(this);
        initView();
        initData();
        handleDownPullUpdate();
    }

    public void initView() {
        mFabPhone = findViewById(R.id.fabPhone);
        mFabPhone.setOnClickListener(this);
        // The phone button starts hidden, and nothing in this class shows it again.
        mFabPhone.hide();
        Utils.getPackageName().equals("com.lordetor.rmcontrol2");
        rlParent = findViewById(R.id.rlParent);
        // 下拉刷新
        srl_refresh = findViewById(R.id.srl_refresh);
        findViewById(R.id.iv_more).setOnClickListener(this);
        pb_loading = findViewById(R.id.pb_loading);
        tv_title = findViewById(R.id.tv_title);
        rv_list = findViewById(R.id.rv_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.setReverseLayout(false);
        rv_list.setLayoutManager(layoutManager);
        mBleDeviceList = new ArrayList<>();
        // The adapter wraps mBleDeviceList itself, so the adapter and this field work on the same
        // list object.
        mBaseReclerViewAdapter = new ListViewAdapter(mBleDeviceList);
        mBaseReclerViewAdapter.setOnItemClickListener((view, position) -> {
            String[] permission_list = new String[]{Manifest.permission.READ_PHONE_STATE};
            for (String permission : permission_list) {
                int selfPermission = checkSelfPermission(permission);
                // If phone-state permission is missing, it is requested and this tap ends without
                // connecting, so the user has to tap the device again.
                if (selfPermission != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(permission_list, 111);
                    return;
                }
            }

            // 短时间内禁止重复点击
            view.setEnabled(false);
            // The row is re-enabled after 500 ms, so a quick double tap cannot start two
            // connections.
            view.postDelayed(() -> view.setEnabled(true), 500);
            // 如果获取不到蓝牙状态 则检查蓝牙状态
            if (!utils.getBluetoothStatus()) {
                checkBluetoothStatus();
                return;
            }
            getServices(position);
        });
        mBaseReclerViewAdapter.refreshList(0);
        // The same adapter is given to utils, so whatever utils puts in it appears in this list.
        utils.mBaseReclerViewAdapter = mBaseReclerViewAdapter;
        rv_list.setAdapter(mBaseReclerViewAdapter);
        rv_list.addItemDecoration(new DividerItemDecoration(MainActivity.this, DividerItemDecoration.VERTICAL));
    }

    /**
     * Returns true on API levels below 23 without any check. On 23+ with GPS off, it shows a
     * prompt that leads to the location settings and returns false.
     */
    public boolean checkGpsStatus(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!cn.com.heaton.blelibrary.ble.utils.Utils.isGpsOpen(context)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getString(R.string.f_prompt))
                        .setMessage(context.getString(R.string.m_turn_on_gps_to_scan_ble))
                        .setPositiveButton(context.getString(R.string.f_confirm), (dialog, which) -> {
                            // The settings screen is started for result with REQUEST_GPS, which
                            // onActivityResult does not handle, so the scan does not restart on
                            // return.
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            ((Activity) context).startActivityForResult(intent, Constant.REQUEST_GPS);
                        })
                        .setNegativeButton(context.getString(R.string.f_cancel), null).create().show();
                return false;
            }
        }
        return true;
    }

    /**
     * Pull-to-refresh only triggers the scan. The swipe spinner is stopped right away, and
     * pb_loading shows progress instead until onEndOfScan hides it.
     */
    private void handleDownPullUpdate() {
        // 下拉就会重新扫描蓝牙
        srl_refresh.setOnRefreshListener(() -> {
            if (!checkGpsStatus(MainActivity.this)) {
                // With GPS off, a scan that is still running is stopped, so the list is not
                // refilled behind the prompt.
                if (isScanning()) {
                    stopScan();
                }
                srl_refresh.setRefreshing(false);
                return;
            }
            // 全部清零
            mBaseReclerViewAdapter.refreshList(0);
            scanLeDevice(true);
            srl_refresh.setRefreshing(false);
        });
    }

    /**
     * Branding is chosen by the package name at run time. Below API 21 neither branch runs, and
     * the layout defaults are kept.
     */
    private void setData() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (Utils.getPackageName().equals("com.lordetor.aeroflex")) {
                tv_title.setText("Aeroflex");
                findViewById(R.id.iv_icon).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.iv_icon).setVisibility(View.GONE);
            }
            if (Utils.getPackageName().equals("com.lordetor.longlife")) {
                rlParent.setBackgroundResource(R.drawable.longlife_bg);
            }
        }
    }

    public void initData() {
        setData();
        // 传递一个扫描标识, 以展示loading
        scanLeDevice(true);
    }

    /**
     * Each failed check returns without scanning. A later grant under PER_LOCATION or PER_BLE_SCAN
     * comes back through onPermissionsGranted, which calls this method again.
     */
    @Override
    public void scanLeDevice(boolean enable) {
        if (!utils.getBluetoothStatus()) {
            checkBluetoothStatus();
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!checkPermission(PER_BLE_SCAN)) {
                return;
            }
        }
        if (checkPermission(PER_LOCATION)) {
            // A scan that is already running is left alone, and the loading bar is not touched.
            if (isScanning()) {
                return;
            }
            if (enable) {
                pb_loading.setVisibility(View.VISIBLE);
            } else {
                pb_loading.setVisibility(View.GONE);
            }
            super.scanLeDevice(enable);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result of the Bluetooth-enable request is handled: on OK the scan is retried,
        // and on cancel a message asks the user to turn Bluetooth on.
        if (requestCode == REQUEST_CODE_BLUETOOTH_ON) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    scanLeDevice(true);
                    break;
                case Activity.RESULT_CANCELED:
                    showMessage(getString(R.string.m_request_bluetooth_on));
                    break;
            }
        }
    }

    /**
     * On API 23+ without CALL_PHONE, this requests the permission and returns without calling; the
     * grant, under REQUEST_CODE_CALL_PHONE, comes back to onPermissionsGranted, which calls again.
     */
    private void callPhone(String phoneNumber) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] mPermissionList = new String[]{Manifest.permission.CALL_PHONE};
            for (String permission : mPermissionList) {
                int mPermission = this.checkSelfPermission(permission);
                if (mPermission != PackageManager.PERMISSION_GRANTED) {
                    this.requestPermissions(mPermissionList, REQUEST_CODE_CALL_PHONE);
                    return;
                }
            }
        }
        Intent intent = new Intent(Intent.ACTION_CALL);
        Uri data = Uri.parse("tel:" + phoneNumber);
        intent.setData(data);
        startActivity(intent);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        super.onPermissionsGranted(requestCode, perms);
        // A grant of a scan or location permission restarts the scan. A grant of the call
        // permission dials mPhoneNumber, which showPhoneDialog stored before calling.
        if (requestCode == PER_LOCATION || requestCode == PER_BLE_SCAN) {
            scanLeDevice(true);
        } else if (requestCode == REQUEST_CODE_CALL_PHONE) {
            callPhone(mPhoneNumber);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_more:
                // The popup is built once, on the first menu tap, and reused after that. Its
                // listener closes the popup before it acts on the chosen item.
                if (mMorePopupWindow == null) {
                    // 菜单弹窗的点击事件
                    View.OnClickListener listener = menuItem -> {
                        mMorePopupWindow.dismiss();
                        switch (menuItem.getId()) {
                            case R.id.tvVersion:
                                showMessage(getString(R.string.f_version) + ": " + Utils.getVersionName());
                                break;
                            case R.id.tvPhone:
                                PhoneDialog.show(this);
                                break;
                            case R.id.tv_mesh:
                                showMeshDialog();
                                break;
                        }
                    };
                    mMorePopupWindow = new MorePopupWindow(MainActivity.this, listener);
                }
                // A popup that is already open is closed first and then shown again, anchored half
                // the button's width to the right.
                if (mMorePopupWindow.isShowing()) {
                    mMorePopupWindow.dismiss();
                }
                mMorePopupWindow.showAsDropDown(v, v.getWidth() / 2, 0);
                break;
            case R.id.fabPhone:
                showPhoneDialog();
                break;
        }
    }

    /**
     * For one package name, a fixed number is dialled without any SIM check. For the others, a SIM
     * is required, and an empty number from readPhoneNumber opens PhoneDialog so one can be
     * entered.
     */
    private void showPhoneDialog() {
        if (Utils.getPackageName().equals("com.lordetor.revive3")) {
            mPhoneNumber = "15550001234";
            callPhone(mPhoneNumber);
            return;
        }
        if (hasSimCard(this)) {
            mPhoneNumber = Utils.readPhoneNumber();
            if (mPhoneNumber.equals("")) {
                PhoneDialog.show(this);
            } else {
                callPhone(mPhoneNumber);
            }
        } else {
            Utils.showDialog(this, getString(R.string.m_no_phone_card));
        }
    }

    /**
     * Only the ABSENT and UNKNOWN states count as no SIM. Every other state, such as a locked SIM,
     * is treated as present.
     */
    public static boolean hasSimCard(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int simState = telephonyManager.getSimState();
        boolean result = true;
        switch (simState) {
            case TelephonyManager.SIM_STATE_ABSENT:
                result = false;
                break;
            case TelephonyManager.SIM_STATE_UNKNOWN:
                result = false;
                break;
        }
        return result;
    }

    /**
     * 弹出Mesh群组设置对话框
     */
    private void showMeshDialog() {
        boolean isGroup = false;
        // 判断是否有可群组的设备

        mBaseReclerViewAdapter.getList();
        // One device with a non-empty device_group is enough to allow the dialog.
        for (int i = 0; i < mBaseReclerViewAdapter.getList().size(); i++) {
            if (!mBaseReclerViewAdapter.getList().get(i).device_group.equals("")) {
                isGroup = true;
                break;
            }
        }
        if (!isGroup) {
            showMessage(getString(R.string.m_can_not_group));
            return;
        }

        // 停止扫描
        utils.stopScan();

        // The fragment is created once and reused, and it gets the current adapter each time it is
        // shown.
        if (mMeshDialogFragment == null) {
            mMeshDialogFragment = new MeshDialogFragment();
        }
        mMeshDialogFragment.setAdapter(mBaseReclerViewAdapter);
        mMeshDialogFragment.show(getSupportFragmentManager(), "mesh");
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // 连按两次返回键退出
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // mExitTime starts at 0, so the first back press always shows the toast. For example,
            // a press at t and another at t+1500 ms exits, while a second press at t+2500 ms only
            // shows the toast again.
            if ((System.currentTimeMillis() - mExitTime) > 2000) {
                Utils.showToast(MainActivity.this, getString(R.string.m_press_again_to_exit));
                mExitTime = System.currentTimeMillis();
            } else {
                finish();
                // After finish, System.exit ends the whole process, not just this screen.
                System.exit(0);
            }
            return true;
        } else {
            // Keys other than back get the normal key-up handling.
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public void onEndOfScan() {
        // The visibility change is posted to the UI thread, so it works whatever thread the scan
        // callback arrives on.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 关闭那个Loading progressbar
                pb_loading.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onGetBleGattService() {
        startActivity(new Intent(this, RemoteActivity.class));
    }
}
