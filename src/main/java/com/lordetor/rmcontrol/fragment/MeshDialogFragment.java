/*
 * Shows a full-width dialog over the scanned BLE device list, where devices can be ticked and then
 * added to or removed from a named mesh group. setAdapter must run before the dialog is shown. It
 * switches the shared adapter into check mode and swaps in a new item click listener, saving the
 * old listener so that back can restore it when the dialog closes. The create and remove buttons
 * copy the ticked devices into mUtils.mCmdBleDevices, show a loading view, post a delayed message
 * and call sendCmd. sendCmd connects to each ticked device in turn on a worker thread and polls
 * mUtils.MESH_STATUS.
 */
package com.lordetor.rmcontrol.fragment;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lordetor.rmcontrol.R;
import com.lordetor.rmcontrol.adapter.ListViewAdapter;
import com.lordetor.rmcontrol.base.BaseReclerViewAdapter;
import com.lordetor.rmcontrol.tools.Utils;

import java.util.List;

public class MeshDialogFragment extends BaseDialogFragment implements View.OnClickListener {
    private final static String TAG = "colin";

    /**
     * Set in onCreateView from the host activity and shared with the worker thread in sendCmd.
     */
    private Utils mUtils;

    private SwipeRefreshLayout mSrl_refresh1;//下拉刷新控件
    private RecyclerView mRv_list1;//显示列表
    private EditText et_group;
    /**
     * Taken from the adapter in setAdapter; its isChecked flags decide which devices get commands.
     * It stays null until setAdapter runs.
     */
    private List<ListViewAdapter.BleDevice> mBleDeviceList;
    private BaseReclerViewAdapter mBaseReclerViewAdapter;
    /**
     * The listener the adapter had before setAdapter replaced it; back puts it back.
     */
    private BaseReclerViewAdapter.OnItemClickListener mConnectItemClickListener;
    private BaseReclerViewAdapter.OnItemClickListener mCheckItemClickListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mUtils = Utils.getUtils(getActivity());

        // Back-key handling goes through back so that the devices are disconnected and the adapter
        // is restored before the dialog closes.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the key-up event is handled, so one press of back runs back once rather
                // than once for each of the down and up events.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {//表示按返回键 时的操作
                    back();
                    return true;  //拦截事件
                }
                return false;//不拦截
            }

        });
        View view = View.inflate(getContext(), R.layout.dialog_fragment_mesh, container);

        view.setFocusable(true);
        view.setFocusableInTouchMode(true);

        et_group = view.findViewById(R.id.et_group);
        view.findViewById(R.id.btn_back).setOnClickListener(this);
        view.findViewById(R.id.btn_create_group).setOnClickListener(this);
        view.findViewById(R.id.btn_remove_group).setOnClickListener(this);

        view.findViewById(R.id.btn_back).setOnClickListener(this);
        //获取UI控件对象
        mSrl_refresh1 = view.findViewById(R.id.srl_refresh1);
        mRv_list1 = view.findViewById(R.id.rv_list1);

        LinearLayoutManager mLinearLayoutManager1 = new LinearLayoutManager(getContext());
        mLinearLayoutManager1.setOrientation(LinearLayoutManager.VERTICAL);
        mLinearLayoutManager1.setReverseLayout(false);
        mRv_list1.setLayoutManager(mLinearLayoutManager1);

        //设置刷新监听
        mSrl_refresh1.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull starts a data-mode scan only when none is already running. The spinner is
                // hidden at once, not when the scan ends.
                if (!mUtils.isScanning()) {
                    mUtils.scanLeDevice(true, Utils.MODE_DATA,0);
                }
                mSrl_refresh1.setRefreshing(false);
            }
        });
        // The adapter is attached only if setAdapter ran before the view was created.
        if (mBaseReclerViewAdapter != null) {
            mRv_list1.setAdapter(mBaseReclerViewAdapter);//设置mRv_list适配器
        }

        //设置分割线
        mRv_list1.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // The window feature is requested before super.onActivityCreated, which puts the view into
        // the dialog; once the content is set, the feature can no longer be requested.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.onActivityCreated(savedInstanceState);
        getDialog().setCanceledOnTouchOutside(false);

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // The layout is set after super has attached the content: full screen width, height fitted
        // to the content.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Undoes setAdapter: refreshList(0) reverses the refreshList(1) made there, and the saved
     * listener goes back in place. This relies on setAdapter having run, because the adapter field
     * is used without a null check.
     */
    private void back() {
        mUtils.disconnectDevices();
        mBaseReclerViewAdapter.refreshList(0);

        mBaseReclerViewAdapter.setOnItemClickListener(mConnectItemClickListener);//恢复连接状态下的监听
        dismiss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                back();
                break;
            case R.id.btn_create_group:
                // With no list yet, the button does nothing.
                if (mBleDeviceList == null) {
                    return;
                }
                mUtils.disconnectDevices();
                // The trimmed name goes into the static Utils.groupName before it is checked. For
                // example, " ab " becomes "ab", length 2, so the error dialog is shown and no
                // command is sent.
                Utils.groupName = et_group.getText().toString().trim();
                if (Utils.groupName.length() < 4) {
                    Utils.showDialog(getActivity(), getString(R.string.m_error_group_name_error));
                    return;
                }

                // At least one ticked device is needed.
                boolean isChecked = false;
                // This loop only tests whether any device is ticked; the copying is done by the
                // loop below.
                for (int i = 0; i < mBleDeviceList.size(); i++) {
                    if (mBleDeviceList.get(i).isChecked) {
                        isChecked = true;
                        break;
                    }
                }
                if (!isChecked) {
                    //没有选择设备
                    Utils.showDialog(getActivity(), getString(R.string.m_select_device));
                    return;
                }
                // The shared command list is emptied and refilled with the ticked devices, in list
                // order.
                mUtils.mCmdBleDevices.clear();
                for (int i = 0; i < mBleDeviceList.size(); i++) {
                    if (mBleDeviceList.get(i).isChecked) {
                        mUtils.mCmdBleDevices.add(mBleDeviceList.get(i));
                    }
                }
                mUtils.showLoading(getActivity(), null);
                // Posts message 3 to run after 12 * 1000 = 12000 ms. sendCmd removes it when it
                // finishes.
                mUtils.mHandler.sendEmptyMessageDelayed(3, 12 * 1000);
                sendCmd(Utils.MODE_CMD_JOIN);
                break;
            case R.id.btn_remove_group:
                if (mBleDeviceList == null) {
                    return;
                }

                mUtils.disconnectDevices();
                // The remove path has two guards: an empty list fails here, and a list with
                // nothing ticked fails after the copy below. Both show the same select-device
                // dialog.
                if (mBleDeviceList.size() <= 0) {
                    //没有选择设备
                    Utils.showDialog(getActivity(), getString(R.string.m_select_device));
                    return;
                }
                mUtils.mCmdBleDevices.clear();
                for (int i = 0; i < mBleDeviceList.size(); i++) {
                    if (mBleDeviceList.get(i).isChecked) {
                        mUtils.mCmdBleDevices.add(mBleDeviceList.get(i));
                    }
                }

                if (mUtils.mCmdBleDevices.size() <= 0) {
                    //没有选择设备
                    Utils.showDialog(getActivity(), getString(R.string.m_select_device));
                    return;
                }
                mUtils.showLoading(getActivity(), null);
                mUtils.mHandler.sendEmptyMessageDelayed(3, 12 * 1000);
                sendCmd(Utils.MODE_CMD_EXIT);
                break;
        }
    }

    /**
     * Connects to each checked device one at a time on a worker thread and waits for the GATT
     * callback to change MESH_STATUS before moving on. It keeps the activity of the moment it
     * starts, so it still finishes if the dialog is closed meanwhile.
     */
    private void sendCmd(int modeCmd) {
        FragmentActivity activity = getActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < mBleDeviceList.size(); i++) {
                    if (mBleDeviceList.get(i).isChecked) {
                        // Status is set to 1 before each connection, so the poll below waits until
                        // something else changes it.
                        mUtils.MESH_STATUS = 1;
                        Utils.mMODE_TYPE = modeCmd;
                        // Each connection is stored in the static Utils.mBluetoothGattList, using
                        // the activity captured before the thread started.
                        Utils.mBluetoothGattList.add(mBleDeviceList.get(i).device.connectGatt(activity, false, Utils.mGattCallback));
                        // 轮询等待当前设备的操作状态变化
                        do {
                            // The status is re-read every 500 ms. Any value other than 1 ends the
                            // wait within one pass: 2, 3 and 0 are tested by name, and any other
                            // value fails the test for 1 on the next pass.
                            if (mUtils.MESH_STATUS == 1) {
                                mUtils.threadSleep(500);
                            } else {
                                break;
                            }
                            if (mUtils.MESH_STATUS == 2) {
                                break;
                            }
                            if (mUtils.MESH_STATUS == 3) {
                                break;
                            }
                            if (mUtils.MESH_STATUS == 0) {
                                break;
                            }
                        } while (true);
                        // Status 0 stops the loop, so later ticked devices are skipped. Status 2
                        // or 3 moves on to the next ticked device. For example, three ticked
                        // devices ending in 2, 3, 2 are all tried, and the final 2 leads to
                        // message 3 being sent at once.
                        if (mUtils.MESH_STATUS == 0) {
                            break;
                        }
                    }
                }
                // Clears the pending 12 second message posted by onClick along with anything else
                // queued on the shared handler; any status but 0 sends it at once instead.
                mUtils.mHandler.removeCallbacksAndMessages(null);
                if (mUtils.MESH_STATUS != 0) {
                    mUtils.mHandler.sendEmptyMessage(3);
                }
                // Only status 0 gets the success dialog and a rescan.
                if (mUtils.MESH_STATUS == 0) {
                    // After a one-second pause, the loading view is closed and the result is shown
                    // on the UI thread of the captured activity.
                    mUtils.threadSleep(1000);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mUtils.closeLoading();
                            if (modeCmd == Utils.MODE_CMD_JOIN) {
                                Utils.showDialog(activity, activity.getString(R.string.m_john_group));
                            } else if (modeCmd == Utils.MODE_CMD_EXIT) {
                                Utils.showDialog(activity, activity.getString(R.string.m_exit_group));
                            }
                            // A data-mode scan is started again after the group change.
                            mUtils.startScan(Utils.MODE_DATA);
                        }
                    });
                }
            }
        }).start();
    }

    public void setAdapter(BaseReclerViewAdapter baseReclerViewAdapter) {
        // The check-mode listener is created once and reused by later calls. It toggles the tick
        // on the clicked row.
        if (mCheckItemClickListener == null) {
            mCheckItemClickListener = new BaseReclerViewAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int postion) {
                    Log.e(TAG, "onItemClick: onCreateView");
                    mBaseReclerViewAdapter.setCheckStatus(view, postion);
                }
            };
        }
        mBaseReclerViewAdapter = baseReclerViewAdapter;
        // Mode 1 is set here and undone by refreshList(0) in back.
        baseReclerViewAdapter.refreshList(1);
        //设置条目点击监听事件
        mConnectItemClickListener = mBaseReclerViewAdapter.getOnItemClickListener();//记录连接状态的监听，等待back的时候恢复
        mBaseReclerViewAdapter.setOnItemClickListener(mCheckItemClickListener);//切换为网络配置状态的监听
        mBleDeviceList = mBaseReclerViewAdapter.getList();
    }


}
