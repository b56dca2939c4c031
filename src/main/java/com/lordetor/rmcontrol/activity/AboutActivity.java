/*
 * Shows the app's version after a localized label and goes back without dropping the Bluetooth
 * connection.
 */
package com.lordetor.rmcontrol.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lordetor.rmcontrol.R;
import com.lordetor.rmcontrol.base.BaseActivity;
import com.lordetor.rmcontrol.tools.Utils;

/**
 * Shows the app's name (in the layout) and its version.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        findViewById(R.id.btn_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_version)).setText(getString(R.string.f_version) + ": " + Utils.getVersionName());
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The back button is the only view given this listener, so every click here means back.
        utils.backWithoutDisconnect(this);
    }
}
