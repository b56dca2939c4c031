package com.lordetor.rmcontrol;

import android.app.Application;
import android.content.Context;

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
    }

    public static Context getContext() {
        return context;
    }
}
