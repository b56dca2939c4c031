/*
 * Lets the user pick a color and a timer length for an LED lamp on a connected Bluetooth LE
 * device, and stores both for that device. Color changes from the picker are encoded into a
 * 10-byte frame and handed to a background thread, which writes it to the GATT characteristic held
 * in Utils. The timer from the seek bar only updates labels until Save sends it and stores color
 * and time in SharedPreferences. onCreate must run initView before initData, because initData ends
 * by loading saved values into those views; onDestroy stops the sender thread.
 */
package com.lordetor.rmcontrol.activity;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lordetor.rmcontrol.R;
import com.lordetor.rmcontrol.base.BaseActivity;
import com.lordetor.rmcontrol.seekbar.SignSeekBar;
import com.lordetor.rmcontrol.tools.Utils;
import com.lordetor.rmcontrol.view.SeekBarColorPicker;

public class LedLampActivity extends BaseActivity {

    private static final String TAG = "colin";
    private SeekBarColorPicker mSeekBarColorPicker;
    private SignSeekBar sb_lep_lamp_time;
    private TextView tv_led_setting;
    private TextView tv_time;
    private TextView tv_unit;

    private volatile boolean threadFalg = true;

    //发送数据
    private byte[] bytes = new byte[10];
    /**
     * Set by the color listener after it replaces bytes and cleared by the worker before it
     * writes, so together with bytes it passes the newest frame from the UI thread to the worker.
     */
    private volatile boolean sendFlag = false;
    /**
     * Timer length in seconds, 0 to 300 as the seek bar limits it; 0 means the lamp stays on.
     */
    private int totalSecs = 300;//总时长
    /**
     * Last chosen color as six hex digits without '#', the form saved under RGB and passed to
     * hexStringToBytes.
     */
    private String rgb = "00FF00";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_led_lamp);
        initView();
        initData();
    }

    /**
     * 从本地获取数据
     */
    private void readDataFromLocate(){
        // One preferences file per device, named by its Bluetooth address plus LED_LAMP, so each
        // lamp keeps its own values; Save writes the same file.
        String bleMac = Utils.bleDevice.device.getAddress();
        String FILE_NAME = bleMac + "LED_LAMP";
        SharedPreferences shared = getSharedPreferences(FILE_NAME,
                MODE_PRIVATE);
        // With nothing stored the "00FF00" default, which the picker also starts at, is kept for
        // Save, and nothing is sent.
        rgb = shared.getString("RGB", rgb);
        if (shared.contains("RGB")) {
            //改变RGB显示颜色
            mSeekBarColorPicker.setColorByhtmlRGB("#" + rgb);
            byte[] rgbBytes = Utils.hexStringToBytes(rgb);
            // A fresh array, so the += sums below start from zero.
            bytes = new byte[10];
            // Two 5-byte messages: 0x6e 0x0c 0xff red plus a checksum, then 0x6e 0x0d green blue
            // plus a checksum. Each checksum is the byte-wrapped sum of the four bytes before it:
            // for a red byte of 0x00, 0x6e+0x0c = 0x7a, and adding 0xff wraps to 0x79. handleColor
            // builds the same layout.
            bytes[0] = 0x6e;
            bytes[1] = 0x0c;
            bytes[2] = (byte) 0xff;
            bytes[3] = rgbBytes[0];
            for (int i = 0; i < 4; i++) {
                bytes[4] += bytes[i];
            }
            bytes[5] = 0x6e;
            bytes[6] = 0x0d;
            bytes[7] = rgbBytes[1];
            bytes[8] = rgbBytes[2];
            for (int i = 5; i < bytes.length - 1; i++) {
                bytes[9] += bytes[i];
            }
            // The stored color is written at once on this thread, not through the worker's flag.
            if (Utils.bleGatt != null && utils.bleGattCharacteristicWrite != null) {
                utils.bleGattCharacteristicWrite.setValue(bytes);
                Utils.bleGatt.writeCharacteristic(utils.bleGattCharacteristicWrite);
            }
        }
        String STARTUP_TIME = shared.getString("STARTUP_TIME",
                null);
        if (STARTUP_TIME != null) {
            // Save stores the time as a decimal string, so it is parsed back here.
            totalSecs = Integer.parseInt(STARTUP_TIME);
        }
        // From API 23 on the labels are set here; on older devices the seek bar listener sets
        // them. Both take their colours through ContextCompat, which works on every API level.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            setLedLampUi(totalSecs);
        }
        // The bar was built with the default 300 before this ran, so it is moved to the loaded
        // value here.
        sb_lep_lamp_time.setProgress(totalSecs);

    }

    private void setLedLampUi(int totalSecs ) {
        // Zero shows the keep-on text and hides the number and unit.
        if (totalSecs  == 0) {
            tv_led_setting.setText(getString(R.string.f_led_keep_on));
            tv_led_setting.setTextColor(ContextCompat.getColor(this, R.color.scan_dot));
            tv_time.setVisibility(View.GONE);
            tv_unit.setVisibility(View.GONE);
        } else {
            // Values from 60 to 119 all show totalSecs / 60, which is 1 (90 shows "1" with the
            // minute unit). From 120 up the integer quotient is shown, so 300 gives 5 with the
            // plural unit.
            if (totalSecs == 1) {
                tv_time.setText(String.valueOf(totalSecs));
                tv_unit.setText(getString(R.string.f_unit_sec));
            } else if (totalSecs < 60) {
//              取0,1,2...秒
                tv_time.setText(String.valueOf(totalSecs));
                tv_unit.setText(getString(R.string.f_unit_secs));
            } else if (totalSecs == 60) {
                tv_time.setText(String.valueOf(totalSecs / 60));
                tv_unit.setText(getString(R.string.f_unit_min));
            } else if (totalSecs < 60 * 2) {
                tv_time.setText(String.valueOf(totalSecs / 60));
                tv_unit.setText(getString(R.string.f_unit_min));
            } else {
//              取0,1,2...分钟
                tv_time.setText(String.valueOf(totalSecs / 60));
                tv_unit.setText(getString(R.string.f_unit_mins));
            }
            //改变字体颜色
            tv_led_setting.setText(getString(R.string.f_led_setting));
            tv_led_setting.setTextColor(ContextCompat.getColor(this, R.color.text_color_normal));
            tv_time.setVisibility(View.VISIBLE);
            tv_unit.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts a worker thread that polls sendFlag until onDestroy clears threadFalg. The flags are
     * volatile, so this thread sees changes made on the UI thread.
     */
    public void initData() {
        // Both flags are reset before the thread starts, so it runs and sends nothing until a
        // color is picked.
        sendFlag = false;
        threadFalg = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (threadFalg) {
                    if (sendFlag) {
                        sendFlag = false;
                        if (Utils.bleGatt != null && utils.bleGattCharacteristicWrite != null) {
                            utils.bleGattCharacteristicWrite.setValue(bytes);
                            Utils.bleGatt.writeCharacteristic(utils.bleGattCharacteristicWrite);
                        }
                        // The 150 ms pause limits writes to about one every 150 ms. A color that
                        // arrives during the pause sets sendFlag again and is sent after it.
                        utils.threadSleep(150);
                    }
                }
            }
        }).start();
        // Runs after the thread has started and uses views that initView set up.
        readDataFromLocate();
    }

    public void initView() {
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_save).setOnClickListener(this);
        tv_led_setting = findViewById(R.id.tv_led_setting);
        tv_time = findViewById(R.id.tv_time);
        tv_unit = findViewById(R.id.tv_unit);
        mSeekBarColorPicker = findViewById(R.id.mSeekBarColorPicker);
        // Dragging and tapping a small circle both go through handleColor, so either one produces
        // a frame.
        mSeekBarColorPicker.setSeekBarColorPickerChangeListener(new SeekBarColorPicker.SeekBarColorPickerChangeListener() {
            @Override
            public void onProgressChange(SeekBarColorPicker view, int progress, String color) {
                handleColor(color);
            }

            @Override
            public void onSmallCircleClick(String color) {
                handleColor(color);
            }

            private void handleColor(String color){
                // The new frame is built in a local array and only then replaces the pending one,
                // so the worker thread never picks up a half-built frame and always sends the
                // newest color.
                byte[] rgbBytes = Utils.hexStringToBytes(color);
                byte[] frame = new byte[10];
                frame[0] = 0x6e;
                frame[1] = 0x0c;
                frame[2] = (byte) 0xff;
                frame[3] = rgbBytes[0];
                for (int i = 0; i < 4; i++) {
                    frame[4] += frame[i];
                }
                frame[5] = 0x6e;
                frame[6] = 0x0d;
                frame[7] = rgbBytes[1];
                frame[8] = rgbBytes[2];
                // Same checksum rule as above: for a green byte of 0xff and a blue byte of 0x00,
                // 0x6e+0x0d = 0x7b, and adding 0xff wraps to 0x7a.
                for (int i = 5; i < frame.length - 1; i++) {
                    frame[9] += frame[i];
                }
                bytes = frame;
                rgb = color;
                // Set last, after the frame is complete.
                sendFlag = true;
            }
        });

        sb_lep_lamp_time = findViewById(R.id.sign_seek_bar);
        // Range 0 to 300 matches the cases setLedLampUi handles. The progress passed here is the
        // default 300, since saved values are loaded later in initData.
        sb_lep_lamp_time.getConfigBuilder()
                .min(0.0F)
                .max(300.0F)
                .progress(totalSecs)
                .sectionCount(5)
                .thumbColor(ContextCompat.getColor(this, R.color.sign_seek_bar_trace))
                .sectionTextColor(ContextCompat.getColor(this, R.color.sign_seek_bar_text))
                .sectionTextSize(15)
                .setUnit(getString(R.string.f_unit_sec))
                .sectionTextPosition(2)
                .build();
        sb_lep_lamp_time.setOnProgressChangedListener(new SignSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(SignSeekBar signSeekBar, int progress, float progressFloat, boolean fromUser) {
                // Only the labels change here; the time reaches the device only on Save.
                totalSecs =  progress;
                setLedLampUi(totalSecs);
            }

            @Override
            public void getProgressOnActionUp(SignSeekBar signSeekBar, int progress, float progressFloat) {

            }

            @Override
            public void getProgressOnFinally(SignSeekBar signSeekBar, int progress, float progressFloat, boolean fromUser) {

            }
        });

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_back:
                // Back does not save, so a changed timer is lost, though colors were already sent
                // while picking.
                utils.backWithoutDisconnect(LedLampActivity.this);
                break;
            case R.id.btn_save:
                if (utils.getBluetoothStatus()) {
                    // The timer message is 0x6e 0x0b followed by the bytes at index 2 and 3 of
                    // intToBytes' result; any value from 0 to 300 fits in two bytes.
                    byte[] startByte = Utils.intToBytes(totalSecs);
                    Utils.sendBytesData(new Byte[]{(byte) 0x6e, (byte) 0x0b, startByte[2], startByte[3]});
                    String bleMac = Utils.bleDevice.device.getAddress();
                    String FILE_NAME = bleMac + "LED_LAMP";
                    SharedPreferences shared = getSharedPreferences(FILE_NAME,
                            MODE_PRIVATE);
                    SharedPreferences.Editor editor = shared.edit();
                    editor.putString("RGB", rgb);
                    editor.putString("STARTUP_TIME", String.valueOf(totalSecs));
                    // commit writes synchronously, so the values are stored before the success
                    // dialog appears.
                    editor.commit();
                    Utils.showDialog(this, getString(R.string.m_save_success));
                } else {
                    // With Bluetooth unavailable, nothing is sent or stored.
                    checkBluetoothStatus();
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // The worker loop ends at its next check of the flag; the thread is not joined.
        threadFalg = false;
        super.onDestroy();
    }

    /**
     * Preset colors are passed as '#'-prefixed HTML strings, the same form readDataFromLocate
     * uses.
     */
    public void btRed(View view) {
        mSeekBarColorPicker.setColorByhtmlRGB("#ff4444");
    }

    public void btGreen(View view) {
        mSeekBarColorPicker.setColorByhtmlRGB("#98CB00");
    }

    public void btBlue(View view) {
        mSeekBarColorPicker.setColorByhtmlRGB("#01DDFF");
    }
}
