package com.lordetor.rmcontrol.tools;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 本地存储: 每个 section 是一个 SharedPreferences 文件, 值是字符串或 Gson 的 JSON
 */
public class SpDataUtil {
    public static final String SECTION_BLE_MODIFY = "section_ble_modify";
    public static final String SECTION_SINGLE_ID = "section_single_id";
    public static final String SECTION_GROUP_ID = Constant.SECTION_GROUP_ID;
    public static final String SECTION_BLE = "section_ble";
    public static final String KEY_BLE_ADDRESS = "key_ble_address";

    private static final Gson GSON = new Gson();

    private static SharedPreferences sp(Context context, String section) {
        return context.getSharedPreferences(section, Context.MODE_PRIVATE);
    }

    /** Stores the value as its text. */
    public static boolean putData(Context context, String section, String key, Object value) {
        return sp(context, section).edit().putString(key, String.valueOf(value)).commit();
    }

    /** The stored text, or def (a String) when nothing is stored under key. */
    public static Object getData(Context context, String section, String key, Object def) {
        return sp(context, section).getString(key, (String) def);
    }

    public static <T> boolean putHashMapData(Context context, String section, String key, Map<String, T> map) {
        return sp(context, section).edit().putString(key, GSON.toJson(map)).commit();
    }

    /** The stored map, or null when nothing is stored under key. */
    public static <T> HashMap<String, T> getHashMapData(Context context, String section, String key, Class<T> clazz) {
        return GSON.fromJson(sp(context, section).getString(key, null),
                TypeToken.getParameterized(HashMap.class, String.class, clazz).getType());
    }

    /** True when the removal is written (also when nothing was stored under key). */
    public static boolean deleteHashMapData(Context context, String section, String key) {
        return sp(context, section).edit().remove(key).commit();
    }

    /** The stored list, or null when nothing is stored under key. */
    public static <T> List<T> getListData(Context context, String section, String key, Class<T> clazz) {
        return GSON.fromJson(sp(context, section).getString(key, null),
                TypeToken.getParameterized(ArrayList.class, clazz).getType());
    }
}
