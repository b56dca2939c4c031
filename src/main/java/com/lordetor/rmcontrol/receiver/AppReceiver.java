/*
 * Maps the call-state extra of each broadcast to one of three callbacks on a single static
 * listener, which the remote screen installs through setPhoneStateLisener. A broadcast that
 * arrives with no listener set, or with any other state, is dropped.
 */
package com.lordetor.rmcontrol.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * 来电状态广播 (android.intent.action.PHONE_STATE), 转给遥控界面设置的监听
 */
public class AppReceiver extends BroadcastReceiver {
    /**
     * The listener is static so any instance of this receiver reaches it. Only one is held: a new
     * call replaces the old one, and null stops delivery.
     */
    private static PhoneStateLisener sPhoneStateLisener;

    public static void setPhoneStateLisener(PhoneStateLisener lisener) {
        sPhoneStateLisener = lisener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if (sPhoneStateLisener == null) {
            return;
        }
        if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            sPhoneStateLisener.onPhoneIdle();
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            sPhoneStateLisener.onPhoneOffhook();
        } else if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            sPhoneStateLisener.onPhoneRinging();
        }
    }

    public interface PhoneStateLisener {
        void onPhoneIdle();

        void onPhoneOffhook();

        void onPhoneRinging();
    }
}
