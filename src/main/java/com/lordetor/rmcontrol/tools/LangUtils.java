package com.lordetor.rmcontrol.tools;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.lordetor.rmcontrol.AppJava;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The app's language: the saved choice, the languages it ships, and applying one to a context.
 */
public class LangUtils {
    private static final String SECTION = "LANG";
    private static final String KEY = "LANG_KEY";

    // Display name -> language code, in list order.
    public static Map<String, String> getLangMap() {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("English", "en");
        map.put("中文", "zh");
        return map;
    }

    // The saved code; before any choice, the system language if the app ships it, else "en".
    public static String getLang(Context context) {
        String sys = Locale.getDefault().getLanguage();
        return context.getSharedPreferences(SECTION, Context.MODE_PRIVATE)
                .getString(KEY, getLangMap().containsValue(sys) ? sys : "en");
    }

    public static void setLang(Context context, String lang) {
        context.getSharedPreferences(SECTION, Context.MODE_PRIVATE).edit().putString(KEY, lang).apply();
    }

    public static Context attachBaseContext(Context context, String lang) {
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(new Locale(lang));
        return context.createConfigurationContext(config);
    }

    public static void changeLanguage(Context context, String lang) {
        Resources res = context.getResources();
        Configuration config = res.getConfiguration();
        config.setLocale(new Locale(lang));
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    // Saves the choice and applies it to the application; the screen's own Resources are shared and
    // left alone, as the caller (LangDialog) recreates the screen and attachBaseContext applies it.
    public static void onChangeLanguage(Activity activity, String code) {
        setLang(activity, code);
        changeLanguage(AppJava.getContext(), code);
    }
}
