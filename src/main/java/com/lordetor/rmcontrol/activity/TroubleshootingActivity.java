/*
 * A static help screen whose only active view is the back button, which returns without dropping
 * the Bluetooth connection.
 */
package com.lordetor.rmcontrol.activity;

import android.os.Bundle;
import android.view.View;

import com.lordetor.rmcontrol.R;
import com.lordetor.rmcontrol.base.BaseActivity;

/**
 * Shows the troubleshooting advice (in the layout) and a back button.
 */
public class TroubleshootingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_troubleshooting);
        findViewById(R.id.btn_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Any click here comes from the back button.
        utils.backWithoutDisconnect(this);
    }
}
