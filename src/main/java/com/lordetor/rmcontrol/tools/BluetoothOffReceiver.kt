/*
 * Listens for Bluetooth adapter state broadcasts and, when the adapter reports it has switched
 * off, posts a OneEvent with code 18 on the default EventBus so subscribers can react.
 */
package com.lordetor.rmcontrol.tools

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.lordetor.rmcontrol.event.OneEvent

import org.greenrobot.eventbus.EventBus

class BluetoothOffReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action ==BluetoothAdapter.ACTION_STATE_CHANGED) {
            // The default 0 is not STATE_OFF, so a broadcast missing the state extra posts
            // nothing.
            val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)
            if (state ==BluetoothAdapter.STATE_OFF) {
                // 18: bluetooth turned off
                EventBus.getDefault().post(OneEvent(18))
            }
        }
    }
}
