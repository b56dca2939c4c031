/*
 * Collects a Wi-Fi name and password. The name field is filled with the SSID of the connected
 * network, and an arrow opens a drop-down of the latest scan results whose rows copy their SSID
 * into that field. The eye icon toggles the password between masked and plain text, using the
 * icon's tag as its state. Confirm opens a WifiScanDialog and starts ScanTimerThread, which closes
 * that dialog after five seconds; cancel just dismisses. The list view, its adapter and the popup
 * are built in code and shared through fields, with the popup created on first use.
 */
package com.lordetor.rmcontrol.dialog;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.lordetor.rmcontrol.R;
import com.lordetor.rmcontrol.fragment.BaseDialogFrag;
import com.lordetor.rmcontrol.tools.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 1、wifi列表数据适配
 * 2、密码显示隐藏逻辑
 */
public class WifiDialog extends BaseDialogFrag implements View.OnClickListener {

    private ImageView mIvArrow;
    private EditText mEtSsid, mEtPwd;
    private ImageView mIvEye;

    private ListView mWifiListView;
    private WifiAdapter mWifiAdapter;
    private PopupWindow mPopupWindow;
    private WifiManager mWifiManager;
    private List<ScanResult> mScanResults;
    /**
     * Scan dialog returned by WifiScanDialog.show on confirm; ScanTimerThread dismisses it from
     * the UI thread.
     */
    private DialogFragment mDialogFragment;

    //存储Wifi信息
    private List<String> mWifiList = new ArrayList<>();

    /**
     * threadFlag keeps the timer loop running; confirm sets it before starting the thread, and the
     * thread clears it after five seconds.
     */
    private ScanTimerThread mScanTimerThread;
    private boolean threadFlag = false;
    //Wifi扫描的状态
    private boolean scanning = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle);

        // show() sets no arguments, so this block runs only for a caller that supplies them; the
        // fields it fills are inherited from BaseDialogFrag.
        Bundle arg = getArguments();
        if (arg != null) {
            mViewId = arg.getInt("view_id");
            mDefValue = arg.getString("def_value");
            mOnResultListner = (OnResultListner) arg.getSerializable("result");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_wifi, container, false);
        bindEvents(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getDialog().setCancelable(true);
        // Back closes the dialog, but taps outside it are ignored.
        getDialog().setCanceledOnTouchOutside(false);
    }

    private void bindEvents(View view) {

        mEtSsid = view.findViewById(R.id.etSsid);
        mEtSsid.setOnClickListener(this);

        mIvArrow = view.findViewById(R.id.ivArrow);
        mIvArrow.setOnClickListener(this);

        mEtPwd = view.findViewById(R.id.etPwd);
        mEtPwd.setOnClickListener(this);

        mIvEye = view.findViewById(R.id.ivEye);
        mIvEye.setOnClickListener(this);

        View btnConfirm = view.findViewById(R.id.btnConfirm);
        View btnCancel = view.findViewById(R.id.btnCancel);

        btnConfirm.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        // The list is created here but not placed in the layout; the arrow click later sets it as
        // the popup's content.
        mWifiListView = new ListView(getActivity());
        mWifiAdapter = new WifiAdapter(getActivity());
        mWifiListView.setAdapter(mWifiAdapter);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Scanning waits until here so that bindEvents has already created the adapter and found
        // mEtSsid.
        scanWifi(getActivity());
    }

    /**
     * 扫描Wifi，并显示在mEtSsid中
     * 将数据填充进mWifiListView的Adapter中用于显示
     *
     * @param context 上下文
     */
    private void scanWifi(Context context) {
        if (mWifiManager == null) {
            mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }

        // getScanResults returns the results the system already holds; no new scan is started
        // here. With an empty list, neither the adapter nor the name field is touched.
        mScanResults = mWifiManager.getScanResults();
        if (mScanResults.size() > 0) {
            mWifiAdapter.setDatas(mScanResults);

            //已连接上Wifi的SSID
            String connectWifiSsid = getConnectWifiSsid(context);
            // A UTF-8 SSID is reported wrapped in double quotes, which are cut off: "Home" becomes
            // Home. Other names stay as reported, and <unknown ssid> (not connected) fills nothing.
            String connectSsid = connectWifiSsid.matches("\".*\"") ? connectWifiSsid.substring(1, connectWifiSsid.length() - 1)
                    : WifiManager.UNKNOWN_SSID.equals(connectWifiSsid) ? "" : connectWifiSsid;
            //将Wifi的名字显示至输入框
            mEtSsid.setText(connectSsid);
            textInEnd(mEtSsid);
        }
    }

    /**
     * Creates the manager itself as well, so it works even if called before scanWifi.
     */
    private String getConnectWifiSsid(Context context) {
        if (mWifiManager == null) {
            mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        return wifiInfo.getSSID();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.etSsid:
                break;
            case R.id.ivArrow:
                // The popup is built once. Its width is taken from the SSID field at first open,
                // when the field has been laid out, and its height is fixed at 1000 pixels.
                if (mPopupWindow == null) {
                    mPopupWindow = new PopupWindow(getActivity());
                    // 设置一个合适的宽度
                    mPopupWindow.setWidth(mEtSsid.getWidth());
                    mPopupWindow.setHeight(1000);
                    mPopupWindow.setContentView(mWifiListView);
                    //设置此参数获得焦点，否则无法点击
                    mPopupWindow.setFocusable(true);
                }

                mPopupWindow.showAsDropDown(mEtSsid, 0, 0);
                break;
            case R.id.etPwd:
                break;
            case R.id.ivEye:
                // The tag holds "0" for masked and "1" for visible, and it must already be a
                // String at the first tap or the cast fails. TYPE_CLASS_TEXT combined with
                // TYPE_TEXT_VARIATION_PASSWORD masks the text; TYPE_CLASS_TEXT alone shows it.
                if (((String) mIvEye.getTag()).equals("0")) {
                    mIvEye.setImageResource(R.drawable.ic_eye_open);
                    mIvEye.setTag("1");
                    mEtPwd.setInputType(InputType.TYPE_CLASS_TEXT);
                } else {
                    mIvEye.setImageResource(R.drawable.ic_eye_close);
                    mIvEye.setTag("0");
                    mEtPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                textInEnd(mEtPwd);
                break;
            case R.id.btnConfirm:
                mDialogFragment = WifiScanDialog.show(getActivity());
                // The flag is set before start so that the loop's first check passes.
                threadFlag = true;
                mScanTimerThread = new ScanTimerThread();
                mScanTimerThread.start();
                break;
            case R.id.btnCancel:
                dismiss();
                break;
            default:
                break;
        }


    }

    public static void show(FragmentActivity activity) {

        WifiDialog dialog = new WifiDialog();
        dialog.show(activity.getSupportFragmentManager(), WifiDialog.class.getSimpleName());
    }

    /**
     * Keeps its own list of scan results for the drop-down. Each row shows a signal icon, the SSID
     * and the signal strength, and tapping a row writes its SSID into mEtSsid.
     */
    public class WifiAdapter extends BaseAdapter {

        private LayoutInflater inflater;//得到一个LayoutInfalter对象用来导入布局
        private List<ScanResult> mDatas = new ArrayList<>();

        public WifiAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        /**
         * Appends to the rows already held instead of replacing them; null or empty input changes
         * nothing. After a removal the filter steps i back, so the element that slid into slot i
         * is checked too. With [A, "", "", B], removing slot 1 moves the second blank into that
         * slot, and the next pass removes it.
         */
        public void setDatas(List<ScanResult> datas) {
            if (datas != null && datas.size() > 0) {
                mDatas.addAll(datas);

                //过滤掉SSID为空的数据
                for (int i = 0; i < mDatas.size(); i++) {
                    if (TextUtils.isEmpty(mDatas.get(i).SSID)) {
                        mDatas.remove(i);
                        i--;
                    }
                }
            }
        }

        @Override
        public int getCount() {
            return mDatas.size();
        }

        @Override
        public Object getItem(int position) {
            return mDatas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.adapter_item_wifi, null);
            }

            // The listener is set on every bind, not only on inflate, so a recycled row copies the
            // SSID of its current position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mEtSsid.setText(mDatas.get(position).SSID);
                    textInEnd(mEtSsid);
                }
            });

            ScanResult scanResult = mDatas.get(position);
            ImageView signal = convertView.findViewById(R.id.ivWifiSignal);
            // level is the signal strength in dBm, a negative number, and its absolute value picks
            // the icon: -75 gives 75, which passes the >70 test and shows signal_2. Any value of
            // 60 or less shows signal_4, by either of the last two branches.
            if (Math.abs(scanResult.level) > 100) {
                signal.setImageDrawable(getResources().getDrawable(R.drawable.ic_wifi_signal_0));
            } else if (Math.abs(scanResult.level) > 80) {
                signal.setImageDrawable(getResources().getDrawable(R.drawable.ic_wifi_signal_1));
            } else if (Math.abs(scanResult.level) > 70) {
                signal.setImageDrawable(getResources().getDrawable(R.drawable.ic_wifi_signal_2));
            } else if (Math.abs(scanResult.level) > 60) {
                signal.setImageDrawable(getResources().getDrawable(R.drawable.ic_wifi_signal_3));
            } else if (Math.abs(scanResult.level) > 50) {
                signal.setImageDrawable(getResources().getDrawable(R.drawable.ic_wifi_signal_4));
            } else {
                signal.setImageDrawable(getResources().getDrawable(R.drawable.ic_wifi_signal_4));
            }

            TextView ssid = convertView.findViewById(R.id.tvWifiSsid);
            ssid.setText(scanResult.SSID);

            TextView level = convertView.findViewById(R.id.tvWifiLevel);
            // The strength is shown without its sign, so -75 dBm appears as 75.
            level.setText(String.valueOf(Math.abs(scanResult.level)));

            return convertView;
        }
    }

    /**
     * Counts whole seconds while threadFlag is set. After the fifth, it clears both flags and
     * closes the scan dialog on the UI thread of the activity taken when confirm was pressed, which
     * stays even if this dialog was closed meanwhile.
     */
    class ScanTimerThread extends Thread {
        /**
         * Taken at construction, on the UI thread during the confirm click, while the fragment is
         * still attached.
         */
        private final FragmentActivity activity = getActivity();

        @Override
        public void run() {
            super.run();
            int seconds = 0;
            scanning = true;
            // threadFlag is checked after each one-second sleep, so the loop ends right after the
            // pass that reaches five seconds clears it. An interrupted sleep is only logged; that
            // second is not counted and the loop goes on.
            while (threadFlag) {
                try {
                    Thread.sleep(1000);
                    seconds++;
                    LogUtil.e("run: times = " + seconds);
                    if (seconds >= 5) {
                        scanning = false;
                        threadFlag = false;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Nothing is dismissed or shown if WifiScanDialog.show returned
                                // null.
                                if (mDialogFragment != null) {
                                    mDialogFragment.dismiss();
                                    Toast.makeText(activity, "ok",
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
