/*
 * Sends the aroma on or off command from two buttons and reports the box's reply as a message. A
 * press writes the four-byte frame only while Bluetooth is on; otherwise the base class's
 * checkBluetoothStatus runs instead. Replies come in through onUpdate and are matched by prefix
 * against the success and failure codes.
 */
package com.lordetor.rmcontrol.activity;

import android.os.Bundle;
import android.view.View;

import com.lordetor.rmcontrol.R;
import com.lordetor.rmcontrol.base.BaseActivity;
import com.lordetor.rmcontrol.tools.Constant;
import com.lordetor.rmcontrol.tools.Utils;

/**
 * Turns the aroma on or off with the frame 6E 1A 01 on|off (+ checksum) and shows the box's reply.
 */
public class AromaActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aroma);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_aroma_on).setOnClickListener(this);
        findViewById(R.id.btn_aroma_off).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_back:
                utils.backWithoutDisconnect(this);
                break;
            case R.id.btn_aroma_on:
                setAroma((byte) 0x01);
                break;
            case R.id.btn_aroma_off:
                setAroma((byte) 0x00);
                break;
        }
    }

    private void setAroma(byte value) {
        // With Bluetooth off nothing is written; the base class check handles that case.
        if (utils.getBluetoothStatus()) {
            Utils.sendBytesData(new Byte[]{(byte) 0x6e, (byte) 0x1a, (byte) 0x01, value});
        } else {
            checkBluetoothStatus();
        }
    }

    @Override
    public void onUpdate(final String hexData) {
        super.onUpdate(hexData);
        // showMessage touches views, so it is posted to the UI thread in case the reply arrives on
        // another thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A reply that matches neither prefix is ignored.
                if (hexData.startsWith(Constant.RX_AROMA_SET_SUCCESS)) {
                    showMessage(getString(R.string.m_aroma_set_success));
                } else if (hexData.startsWith(Constant.RX_AROMA_SET_FALIURE)) {
                    showMessage(getString(R.string.m_aroma_set_failure));
                }
            }
        });
    }
}
