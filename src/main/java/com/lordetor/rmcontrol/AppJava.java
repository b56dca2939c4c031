package com.lordetor.rmcontrol;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.IntentFilter;

import com.lordetor.rmcontrol.tools.BluetoothOffReceiver;
import com.lordetor.rmcontrol.tools.LangUtils;

/**
 * 应用入口, 保存全局的 application context
 */
public class AppJava extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        LangUtils.changeLanguage(context, LangUtils.getLang(context));
        // From SDK 26 the Bluetooth state broadcast no longer reaches manifest receivers, so it is
        // registered here at run time.
        registerReceiver(new BluetoothOffReceiver(), new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    public static Context getContext() {
        return context;
    }
}
