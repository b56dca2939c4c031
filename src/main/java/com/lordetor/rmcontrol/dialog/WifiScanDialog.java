package com.lordetor.rmcontrol.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.lordetor.rmcontrol.R;

/**
 * Progress shown while the Wi-Fi settings are sent; WifiDialog's timer closes it after about five
 * seconds and shows "ok".
 */
public class WifiScanDialog extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_wifi_scan, container, false);
    }

    public static WifiScanDialog show(FragmentActivity activity) {
        WifiScanDialog dialog = new WifiScanDialog();
        dialog.show(activity.getSupportFragmentManager(), WifiScanDialog.class.getSimpleName());
        return dialog;
    }
}
