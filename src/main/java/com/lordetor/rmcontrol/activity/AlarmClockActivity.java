/*
 * A phone screen for setting a bed's alarm. The user picks a time and bed or massage actions, and
 * the screen sends them over Bluetooth as two 4-byte frames holding the minutes from now until the
 * alarm. initView must run before initData, because initData uses time_picker and btn_icon.
 * initData builds the bed and massage checkbox lists from utils.alarmCommandList and restores the
 * choices saved for the connected device. A set press goes through setDataToControlBox, then
 * combineCommand, then sendData. onUpdate reacts to the device's reply strings by saving the
 * checked tags under ALARM_CLOCK, keyed by device address, or by deleting them and clearing the
 * checkboxes.
 */
package com.lordetor.rmcontrol.activity;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lordetor.rmcontrol.R;
import com.lordetor.rmcontrol.base.BaseActivity;
import com.lordetor.rmcontrol.bean.AlarmFunBean;
import com.lordetor.rmcontrol.tools.LogUtil;
import com.lordetor.rmcontrol.tools.SpDataUtil;
import com.lordetor.rmcontrol.tools.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

//闹钟界面
public class AlarmClockActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
    /**
     * onUpdate compares each incoming reply string with this one; a match saves the current
     * checkbox choices and shows the alarm icon.
     */
    private final String RX_ALARM_CLOCK_SET = "6e07010177";   //设置闹钟数据
    /**
     * onUpdate compares each incoming reply string with this one; a match deletes the saved
     * choices and, when the delete succeeds, clears the screen.
     */
    private final String RX_ALARM_CLOCK_CANCEL = "6e07010278";   //取消闹钟数据
    private TimePicker time_picker;  //时间控件
    /**
     * -1 means the picker has not been moved since the screen opened, because only onTimeChanged
     * writes these fields; setDataToControlBox then sends the full 24-hour delay.
     */
    private int mHour = -1, mMinute = -1;  //用于记录时间控件的时和分
    /**
     * 1440 minutes is the delay sent when no time has been picked or the picked time equals the
     * current time.
     */
    private static final int TOTAL_MINS = 24 * 60;  //24小时对应多少分钟
    /**
     * The checkbox tags are the hex command strings that get sent and saved; initData decides
     * which boxes join the bed or massage list.
     */
    private CheckBox cbMode1, cbMode2, cb_tv, cb_snore, cb_zg, cb_lounge, cb_m1, cb_m2, cb_m3, cb_buzzer, cb_all_on, cb_head_on, cb_foot_on;
    /**
     * Every row starts hidden in initData and is shown only when its command appears in
     * utils.alarmCommandList.
     */
    private LinearLayout llMode1, llMode2, ll_tv, ll_snore, ll_zg, ll_lounge, ll_m1, ll_m2, ll_m3, ll_buzzer, ll_all_on, ll_head_on, ll_foot_on;
    /**
     * Storage name passed to SpDataUtil; each entry under it is keyed by the connected device's
     * Bluetooth address.
     */
    private static final String ALARM_CLOCK = "ALARM_CLOCK";
    /**
     * Bed action boxes in alarmCommandList order; onCheckedChanged lets only one of them be
     * checked at a time.
     */
    private List<CheckBox> bedCheckBoxeList;
    /**
     * Massage boxes, which may be checked together; two or more checked are sent as the single
     * all-on command.
     */
    private List<CheckBox> masCheckBoxeList;
    /**
     * Shows the alarm icon while an alarm is saved and is cleared to no background after a
     * confirmed cancel.
     */
    private Button btn_icon;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_clock);
        // initView must come first so that time_picker and btn_icon exist when initData attaches
        // the listener and restores the icon.
        initView();
        initData();
    }

    @SuppressLint("NewApi")
    public void initView() {
        btn_icon = findViewById(R.id.btn_icon);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_set_alarm).setOnClickListener(this);
        findViewById(R.id.btn_cancel_alarm).setOnClickListener(this);
        time_picker = findViewById(R.id.time_picker);
        cbMode1 = findViewById(R.id.cbMode1);
        cbMode1.setOnCheckedChangeListener(this);
        cbMode2 = findViewById(R.id.cbMode2);
        cbMode2.setOnCheckedChangeListener(this);
        cb_tv = findViewById(R.id.cb_tv);
        cb_tv.setOnCheckedChangeListener(this);
        cb_snore = findViewById(R.id.cb_snore);
        cb_snore.setOnCheckedChangeListener(this);
        cb_zg = findViewById(R.id.cb_zg);
        cb_zg.setOnCheckedChangeListener(this);
        cb_lounge = findViewById(R.id.cb_lounge);
        cb_lounge.setOnCheckedChangeListener(this);
        cb_m1 = findViewById(R.id.cb_m1);
        cb_m1.setOnCheckedChangeListener(this);
        cb_m2 = findViewById(R.id.cb_m2);
        cb_m2.setOnCheckedChangeListener(this);
        cb_m3 = findViewById(R.id.cb_m3);
        cb_m3.setOnCheckedChangeListener(this);
        cb_buzzer = findViewById(R.id.cb_buzzer);
        cb_buzzer.setOnCheckedChangeListener(this);
        cb_all_on = findViewById(R.id.cb_all_on);
        cb_all_on.setOnCheckedChangeListener(this);
        cb_head_on = findViewById(R.id.cb_head_on);
        cb_head_on.setOnCheckedChangeListener(this);
        cb_foot_on = findViewById(R.id.cb_foot_on);
        cb_foot_on.setOnCheckedChangeListener(this);

        final TextView tvTv = findViewById(R.id.tv_tv);
        // The match ignores case; for this interface number the TV row label shows the
        // reading-mode text instead.
        if(utils.localInterfaceNo.toLowerCase().equals("wjrm")){
            tvTv.setText(getString(R.string.f_reading_model));
        }

        LinearLayout llParent = findViewById(R.id.llParent);
        // This interface number gets its own background; every other value uses the default one.
        if(utils.localInterfaceNo.toLowerCase().equals("y6rm")){
            llParent.setBackgroundResource(R.drawable.mengbaihe_bg);
        }else{
            llParent.setBackgroundResource(R.drawable.bg);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_back:  //返回
                utils.backWithoutDisconnect(this);
                break;
            case R.id.btn_set_alarm:  //设置闹钟
                //检测蓝牙是否连接成功
                if (!utils.getBluetoothStatus()) {
                    // When Bluetooth is not connected, the base class check runs and no frame is
                    // sent.
                    checkBluetoothStatus();
                } else {
                    // The branch after a send calls TimePicker.setHour and setMinute, which exist
                    // only from API 23; on older versions the button does nothing.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                        setDataToControlBox();
                    }
                }
                break;
            case R.id.btn_cancel_alarm:  //取消闹铃
                //检测蓝牙是否连接成功
                if (!utils.getBluetoothStatus()) {
                    checkBluetoothStatus();
                } else {
                    // Saved choices are deleted here before the cancel reply arrives. In onUpdate
                    // the UI is reset when that second delete is written, which it also is when
                    // this first delete already cleared the entry.
                    SpDataUtil.deleteHashMapData(this, ALARM_CLOCK, Utils.bleDevice.device.getAddress());
                    cancelAlarmToControlBox();
                    
                }
                break;
            default:
                break;
        }
    }

    /**
     * 取消闹铃
     *
     * @return boolean
     */
    private boolean cancelAlarmToControlBox() {
        // Uses the same two frame headers as sendData, but with a zero delay and a zero command
        // byte. The 300 ms pauses space the frames apart. The method always returns true.
        Utils.sendBytesData(new Byte[]{(byte) 0x6e, (byte) 0x05, (byte) 0x00, (byte) 0x00});
        utils.threadSleep(300);
        Utils.sendBytesData(new Byte[]{(byte) 0x6e, (byte) 0x06, (byte) 0x00, (byte) 0x00});
        utils.threadSleep(300);
        return true;
    }

    /**
     * 发送闹铃指令
     */
    private void setDataToControlBox() {
        // Starts from the 1440-minute default and is replaced below only when a picked time
        // differs from now; sendData reads elements 2 and 3 of this array.
        byte[] totalMinsArray = Utils.intToBytes(TOTAL_MINS);  //24小时的分钟
        for (int i = 0; i < totalMinsArray.length; i++) {
            LogUtil.e(totalMinsArray[i] + "==");
        }
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY); // 当前 时
        int minute = Calendar.getInstance().get(Calendar.MINUTE); // 分
        //获取到要执行的床命令
        String byteStringUI = null;
        // Takes the first checked bed box that has a tag; the list normally holds at most one
        // checked box because onCheckedChanged keeps them exclusive.
        for (int i = 0; i < bedCheckBoxeList.size(); i++) {
            if (bedCheckBoxeList.get(i).isChecked() && bedCheckBoxeList.get(i).getTag() != null) {
                byteStringUI = bedCheckBoxeList.get(i).getTag().toString();
                break;
            }
        }
        //获取到要执行的按摩命令
        String massageByteStringUI = null;
        int checkCount = 0;
        // Counts the checked massage boxes and keeps the tag of the last one found.
        for (int i = 0; i < masCheckBoxeList.size(); i++) {
            if (masCheckBoxeList.get(i).isChecked() && masCheckBoxeList.get(i).getTag() != null) {
                checkCount++;
                massageByteStringUI = masCheckBoxeList.get(i).getTag().toString();
            }
        }
        // Two or more massage options checked are sent as the single "all on" command. A count of 1
        // keeps the one checked tag.
        if (checkCount >= 2) { //this is all function on
            massageByteStringUI = getString(R.string.com_msg_on);
        }
        // With no bed and no massage action chosen, an error message is shown and nothing is sent.
        if (byteStringUI == null && massageByteStringUI == null) {
            showMessage(getString(R.string.m_error_alarm_clock_command));
            return;
        }
        if (mHour != -1 && mMinute != -1) {
            // Computes the minutes until the next time the clock shows mHour:mMinute, adding 24 to
            // the hour when that time has already passed today. Example: now 08:15 and alarm 09:30
            // gives (9-8)*60+15 = 75.
            if (!(mHour - hour == 0 && mMinute - minute == 0)) {
                int alarmHour = mHour;
                int tempTotalMins = 0;
                if (mMinute - minute >= 0) {
                    if (alarmHour - hour < 0) {
                        alarmHour += 24;
                    }
                    tempTotalMins = (alarmHour - hour) * 60 + (mMinute - minute);
                } else {
                    if ((alarmHour - hour) <= 0) {
                        alarmHour += 24;
                    }
                    tempTotalMins = (alarmHour - hour - 1) * 60 + (mMinute - minute + 60);
                }
                totalMinsArray = Utils.intToBytes(tempTotalMins);
            }
            //闹铃时间等于当前时间时按24小时发送
            combineCommand(totalMinsArray, byteStringUI, massageByteStringUI);
            return;
        }
        //未选择时间时按24小时发送，并将时间控件设为当前时间
        combineCommand(totalMinsArray, byteStringUI, massageByteStringUI);
        // After a send with no picked time, the picker is set to the current time.
        time_picker.setHour(hour);
        time_picker.setMinute(minute);
    }

    /**
     * 此方法用于合并床和闹铃的命令
     *
     * @param totalMinsArray          时间差
     * @param byteStringUI            床命令
     * @param massageByteStringUI     按摩命令
     */
    private void combineCommand(byte[] totalMinsArray, String byteStringUI, String massageByteStringUI) {
        // When only one kind of action is chosen, its tag is sent unchanged.
        if (massageByteStringUI == null) {  //当未点击全开、头部开和脚部开的时候
            sendData(totalMinsArray, byteStringUI);
            return;
        }
        if (byteStringUI == null) {  //当未点击TV return zero yes no wake alarm时
            sendData(totalMinsArray, massageByteStringUI);
            return;
        }
        // When both kinds are chosen, the bed command and the massage choice (all, head or foot)
        // map to one combined command string from the resources. If the bed tag matches none of
        // these branches, or the massage tag matches none of the three massage strings, no frame
        // is sent.
        if (byteStringUI.equals(getString(R.string.com_tv_return))) { //点击TV return zero命令
            if (massageByteStringUI.equals(getString(R.string.com_msg_on))) {
                sendData(totalMinsArray, getString(R.string.com_tv_all_on));
            } else if (massageByteStringUI.equals(getString(R.string.com_msg_first_intensity_inc))) {
                sendData(totalMinsArray, getString(R.string.com_tv_head_on));
            } else if (massageByteStringUI.equals(getString(R.string.com_msg_second_intensity_inc))) {
                sendData(totalMinsArray, getString(R.string.com_tv_foot_on));
            }
        } else if (byteStringUI.equals(getString(R.string.com_snore_return))) {  //点击无噪 rerurn zero命令
            if (massageByteStringUI.equals(getString(R.string.com_msg_on))) {
                sendData(totalMinsArray, getString(R.string.com_snore_all_on));
            } else if (massageByteStringUI.equals(getString(R.string.com_msg_first_intensity_inc))) {
                sendData(totalMinsArray, getString(R.string.com_snore_head_on));
            } else if (massageByteStringUI.equals(getString(R.string.com_msg_second_intensity_inc))) {
                sendData(totalMinsArray, getString(R.string.com_snore_foot_on));
            }
        } else if (byteStringUI.equals(getString(R.string.com_zg_return))) {  //点击重力 rerurn zero命令
            if (massageByteStringUI.equals(getString(R.string.com_msg_on))) {
                sendData(totalMinsArray, getString(R.string.com_zg_all_on));
            } else if (massageByteStringUI.equals(getString(R.string.com_msg_first_intensity_inc))) {
                sendData(totalMinsArray, getString(R.string.com_zg_head_on));
            } else if (massageByteStringUI.equals(getString(R.string.com_msg_second_intensity_inc))) {
                sendData(totalMinsArray, getString(R.string.com_zg_foot_on));
            }
        } else if (byteStringUI.equals(getString(R.string.com_buzzer))) {  //点击闹铃命令
            // The buzzer has no combined variant, so only the buzzer command is sent and the
            // massage choice is dropped.
            sendData(totalMinsArray, getString(R.string.com_buzzer));
        } else if (byteStringUI.equals(getString(R.string.com_lounge_return))) {
            if (massageByteStringUI.equals(getString(R.string.com_msg_on))) {
                sendData(totalMinsArray, getString(R.string.lounge_all_on));
            } else if (massageByteStringUI.equals(getString(R.string.com_msg_first_intensity_inc))) {
                sendData(totalMinsArray, getString(R.string.lounge_head_on));
            } else if (massageByteStringUI.equals(getString(R.string.com_msg_second_intensity_inc))) {
                sendData(totalMinsArray, getString(R.string.lounge_foot_on));
            }
        } else if (byteStringUI.equals(getString(R.string.com_m1_return))) {
            if (massageByteStringUI.equals(getString(R.string.com_msg_on))) {
                sendData(totalMinsArray, getString(R.string.com_m1_all_on));
            } else if (massageByteStringUI.equals(getString(R.string.com_msg_first_intensity_inc))) {
                sendData(totalMinsArray, getString(R.string.com_m1_head_on));
            } else if (massageByteStringUI.equals(getString(R.string.com_msg_second_intensity_inc))) {
                sendData(totalMinsArray, getString(R.string.com_m1_foot_on));
            }
        } else if (byteStringUI.equals(getString(R.string.com_m2_return))) {
            if (massageByteStringUI.equals(getString(R.string.com_msg_on))) {
                sendData(totalMinsArray, getString(R.string.com_m2_all_on));
            } else if (massageByteStringUI.equals(getString(R.string.com_msg_first_intensity_inc))) {
                sendData(totalMinsArray, getString(R.string.com_m2_head_on));
            } else if (massageByteStringUI.equals(getString(R.string.com_msg_second_intensity_inc))) {
                sendData(totalMinsArray, getString(R.string.com_m2_foot_on));
            }
        } else if (byteStringUI.equals(getString(R.string.com_m3_return))) {
            if (massageByteStringUI.equals(getString(R.string.com_msg_on))) {
                sendData(totalMinsArray, getString(R.string.m3_all_on));
            } else if (massageByteStringUI.equals(getString(R.string.com_msg_first_intensity_inc))) {
                sendData(totalMinsArray, getString(R.string.m3_head_on));
            } else if (massageByteStringUI.equals(getString(R.string.com_msg_second_intensity_inc))) {
                sendData(totalMinsArray, getString(R.string.m3_foot_on));
            }
        }
    }

    /**
     * 发送数据
     *
     * @param totalMinsArray 时间差
     * @param command        指令的十六进制字符串
     */
    private void sendData(byte[] totalMinsArray, String command) {
        //注释: 设置闹钟(总共需要两次命令)
        Utils.sendBytesData(new Byte[]{(byte) 0x6e, (byte) 0x05, totalMinsArray[3], (byte) 0x00});
        // The first frame carries element 3 of the delay array. The second carries element 2 plus
        // only the first byte decoded from the command hex, so totalMinsArray must have at least
        // four elements.
        utils.threadSleep(300);
            Utils.sendBytesData(new Byte[]{(byte) 0x6e, (byte) 0x06, totalMinsArray[2], Utils.hexStringToBytes(command)[0]});
        utils.threadSleep(300);
    }

    /**
     * 接收闹铃信息返回数据
     *
     * @param dataValue update data
     */
    @SuppressLint("NewApi")
    @Override
    public void onUpdate(final String dataValue) {
        super.onUpdate(dataValue);
        // Runs on the UI thread because it reads checkbox states and changes views.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dataValue.equals(RX_ALARM_CLOCK_SET)) {
                    // The map holds every checked bed and massage tag, each mapped to an
                    // AlarmFunBean of the same tag. It reflects the boxes when the reply arrives,
                    // not when the frames were sent.
                    HashMap<String, AlarmFunBean> dataMap = new HashMap<String, AlarmFunBean>();
                    for (int i = 0; i < bedCheckBoxeList.size(); i++) {
                        if (bedCheckBoxeList.get(i).isChecked()) {
                            dataMap.put(bedCheckBoxeList.get(i).getTag().toString(),
                                    new AlarmFunBean(bedCheckBoxeList.get(i).getTag().toString()));
                        }
                    }
                    for (int i = 0; i < masCheckBoxeList.size(); i++) {
                        if (masCheckBoxeList.get(i).isChecked()) {
                            dataMap.put(masCheckBoxeList.get(i).getTag().toString(),
                                    new AlarmFunBean(masCheckBoxeList.get(i).getTag().toString()));
                        }
                    }
                    // Replaces this device's saved entry; initData reads the same name and address
                    // to restore the boxes when the screen reopens.
                    SpDataUtil.putHashMapData(AlarmClockActivity.this, ALARM_CLOCK, Utils.bleDevice.device.getAddress(), dataMap);
                    btn_icon.setBackgroundResource(R.drawable.alarm_clock);
                    showMessage(getString(R.string.m_set_alarm_clock_success));
                } else if (dataValue.equals(RX_ALARM_CLOCK_CANCEL)) {
                    // Unchecking the boxes here runs onCheckedChanged with false, which changes
                    // nothing.
                    if (SpDataUtil.deleteHashMapData(AlarmClockActivity.this, ALARM_CLOCK, Utils.bleDevice.device.getAddress())) {
                        btn_icon.setBackgroundResource(0);
                        for (int i = 0; i < bedCheckBoxeList.size(); i++) {
                            bedCheckBoxeList.get(i).setChecked(false);
                        }
                        for (int i = 0; i < masCheckBoxeList.size(); i++) {
                            masCheckBoxeList.get(i).setChecked(false);
                        }
                        showMessage(getString(R.string.m_cancel_alarm_clock_success));
                    }
                }
            }
        });
    }

    /**
     * 此方法用初始化控件的数据
     */
    public void initData() {
        bedCheckBoxeList = new ArrayList<CheckBox>();  //床的控制命令
        masCheckBoxeList = new ArrayList<CheckBox>();  //按摩的命令
        // The listener only copies changes into mHour and mMinute, so a picker the user never
        // moves leaves them at -1.
        time_picker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {  //设置时间控件的监听
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                mHour = hourOfDay;
                mMinute = minute;
            }
        });
        llMode1 = findViewById(R.id.llMode1);
        llMode1.setVisibility(View.GONE);
        llMode2 = findViewById(R.id.llMode2);
        llMode2.setVisibility(View.GONE);
        ll_tv = findViewById(R.id.ll_tv);
        ll_tv.setVisibility(View.GONE);
        ll_snore = findViewById(R.id.ll_snore);
        ll_snore.setVisibility(View.GONE);
        ll_zg = findViewById(R.id.ll_zg);
        ll_zg.setVisibility(View.GONE);
        ll_lounge = findViewById(R.id.ll_lounge);
        ll_lounge.setVisibility(View.GONE);
        ll_m1 = findViewById(R.id.ll_m1);
        ll_m1.setVisibility(View.GONE);
        ll_m2 = findViewById(R.id.ll_m2);
        ll_m2.setVisibility(View.GONE);
        ll_m3 = findViewById(R.id.ll_m3);
        ll_m3.setVisibility(View.GONE);
        ll_buzzer = findViewById(R.id.ll_buzzer);
        ll_buzzer.setVisibility(View.GONE);
        ll_all_on = findViewById(R.id.ll_all_on);
        ll_all_on.setVisibility(View.GONE);
        ll_head_on = findViewById(R.id.ll_head_on);
        ll_head_on.setVisibility(View.GONE);
        ll_foot_on = findViewById(R.id.ll_foot_on);
        ll_foot_on.setVisibility(View.GONE);
        // Each entry in alarmCommandList that equals one of the command strings shows its row and
        // adds its checkbox to the bed or massage list; other entries are ignored. A repeated
        // entry would add the same checkbox twice.
        for (int i = 0; i < utils.alarmCommandList.size(); i++) {
            if (utils.alarmCommandList.get(i).equals(getString(R.string.alarm_mode1))) {
                llMode1.setVisibility(View.VISIBLE);
                bedCheckBoxeList.add(cbMode1);
            } else if (utils.alarmCommandList.get(i).equals(getString(R.string.alarm_mode2))) {
                llMode2.setVisibility(View.VISIBLE);
                bedCheckBoxeList.add(cbMode2);
            } else if (utils.alarmCommandList.get(i).equals(getString(R.string.com_tv_return))) {
                ll_tv.setVisibility(View.VISIBLE);
                bedCheckBoxeList.add(cb_tv);
            } else if (utils.alarmCommandList.get(i).equals(getString(R.string.com_snore_return))) {
                ll_snore.setVisibility(View.VISIBLE);
                bedCheckBoxeList.add(cb_snore);
            } else if (utils.alarmCommandList.get(i).equals(getString(R.string.com_zg_return))) {
                ll_zg.setVisibility(View.VISIBLE);
                bedCheckBoxeList.add(cb_zg);
            } else if (utils.alarmCommandList.get(i).equals(getString(R.string.com_lounge_return))) {
                ll_lounge.setVisibility(View.VISIBLE);
                bedCheckBoxeList.add(cb_lounge);
            } else if (utils.alarmCommandList.get(i).equals(getString(R.string.com_m1_return))) {
                ll_m1.setVisibility(View.VISIBLE);
                bedCheckBoxeList.add(cb_m1);
            } else if (utils.alarmCommandList.get(i).equals(getString(R.string.com_m2_return))) {
                ll_m2.setVisibility(View.VISIBLE);
                bedCheckBoxeList.add(cb_m2);
            } else if (utils.alarmCommandList.get(i).equals(getString(R.string.com_m3_return))) {
                ll_m3.setVisibility(View.VISIBLE);
                bedCheckBoxeList.add(cb_m3);
            } else if (utils.alarmCommandList.get(i).equals(getString(R.string.com_buzzer))) {
                ll_buzzer.setVisibility(View.VISIBLE);
                bedCheckBoxeList.add(cb_buzzer);
            } else if (utils.alarmCommandList.get(i).equals(getString(R.string.com_msg_on))) {
                ll_all_on.setVisibility(View.VISIBLE);
                masCheckBoxeList.add(cb_all_on);
            } else if (utils.alarmCommandList.get(i).equals(getString(R.string.com_msg_first_intensity_inc))) {
                ll_head_on.setVisibility(View.VISIBLE);
                masCheckBoxeList.add(cb_head_on);
            } else if (utils.alarmCommandList.get(i).equals(getString(R.string.com_msg_second_intensity_inc))) {
                ll_foot_on.setVisibility(View.VISIBLE);
                masCheckBoxeList.add(cb_foot_on);
            }
        }
        // A null result means nothing is saved for this device, and nothing is restored.
        HashMap<String, AlarmFunBean> dataHashMap = SpDataUtil.getHashMapData(AlarmClockActivity.this,
                ALARM_CLOCK, Utils.bleDevice.device.getAddress(), AlarmFunBean.class);
        if (dataHashMap != null) {
            // Each list box whose tag is a key in the saved map is re-checked, and the alarm icon
            // is shown. Every setChecked(true) on a bed box runs onCheckedChanged, so only the
            // last matching bed box stays checked.
            for (int i = 0; i < bedCheckBoxeList.size(); i++) {
                String tag = (String) bedCheckBoxeList.get(i).getTag();
                if (tag != null && dataHashMap.get(tag) != null) {
                    bedCheckBoxeList.get(i).setChecked(true);
                    btn_icon.setBackgroundResource(R.drawable.alarm_clock);
                }
            }
            for (int i = 0; i < masCheckBoxeList.size(); i++) {
                String tag = (String) masCheckBoxeList.get(i).getTag();
                if (tag != null && dataHashMap.get(tag) != null) {
                    masCheckBoxeList.get(i).setChecked(true);
                    btn_icon.setBackgroundResource(R.drawable.alarm_clock);
                }
            }
        }
    }

    /**
     * 此方法用于修改CheckBox的状态
     *
     * @param buttonView checkbox ui
     * @param isChecked  true is checked,else is false
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only a check is handled; unchecking changes nothing here.
        if (isChecked) {
            switch (buttonView.getId()) {
                // Massage boxes are not exclusive; setDataToControlBox turns two or more checked
                // ones into the all-on command.
                case R.id.cb_all_on:  //按摩的按钮不设互斥关系
                case R.id.cb_head_on:
                case R.id.cb_foot_on:
                    break;
                default:
                    // The clicked bed box stays checked and every other box in the list is
                    // unchecked. CompoundButton calls the listener only when the state actually
                    // changes, and those calls pass false, so this does not loop.
                    for (int i = 0; i < bedCheckBoxeList.size(); i++) {
                        if (buttonView.getId() == bedCheckBoxeList.get(i).getId()) {
                            bedCheckBoxeList.get(i).setChecked(true);
                        } else {
                            bedCheckBoxeList.get(i).setChecked(false);
                        }
                    }
                    break;
            }
        }
    }
}
