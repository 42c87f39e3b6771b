package com.zenvalix.x318.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvalix.x318.activity.MainApplication;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * App settings kept in SharedPreferences: the road-info categories, one-time hints, the
 * interphone account, the volume-key setting and values stored under a key of their own (e.g.
 * the pending upload key of a ride record, stored under the record's local id).
 */
public final class AppConfig {

    private static final String PREFS = "app_config";
    private static final String KEY_INFO_TYPES = "info_types";
    private static final String KEY_GUIDE_SHOWN = "guide_shown";
    private static final String KEY_PROCESS_TIP_SHOWN = "process_tip_shown";
    private static final String KEY_INTERPHONE_USERNAME = "interphone_username";
    private static final String KEY_INTERPHONE_PASSWORD = "interphone_password";
    private static final String KEY_VOLUME_KEY_ACTION = "volume_key_action";

    /**
     * Road-info categories used until others are stored: category ids 1..6 with their
     * sub-categories, in the order the road book screen maps them to icons.
     */
    private static final String[][] DEFAULT_INFO_TYPES = {
            {"餐饮", "饭店", "便利店"},
            {"住宿", "旅店"},
            {"坡道", "上坡", "下坡", "山顶"},
            {"路况", "市区", "郊区", "碎石路", "柏油路", "隧道", "天桥"},
            {"骑行", "起点", "终点", "补给", "签到", "物资"},
            {"周边", "风景区", "厕所", "医院", "车店", "商场"},
    };

    private static final AppConfig INSTANCE = new AppConfig();

    private AppConfig() {
    }

    public static AppConfig getInstance() {
        return INSTANCE;
    }

    /**
     * The road-info categories as a JSON array of {id, name, subtype: [{id, name, icon}]}; never
     * null.
     */
    public String getInfoTypesJson() {
        String stored = prefs().getString(KEY_INFO_TYPES, null);
        return stored != null ? stored : defaultInfoTypesJson();
    }

    /**
     * True the first time only: the route editing guide is shown once.
     */
    public boolean shouldShowGuide() {
        return firstTime(KEY_GUIDE_SHOWN);
    }

    /**
     * True the first time only: the route editing tip is shown once.
     */
    public boolean shouldShowProcessTip() {
        return firstTime(KEY_PROCESS_TIP_SHOWN);
    }

    /**
     * The value stored under key, or null.
     */
    public String getString(String key) {
        return prefs().getString(key, null);
    }

    /** Interphone account name; "" when none is set. */
    public String getUsername() {
        return prefs().getString(KEY_INTERPHONE_USERNAME, "");
    }

    /** Interphone account password; "" when none is set. */
    public String getPassword() {
        return prefs().getString(KEY_INTERPHONE_PASSWORD, "");
    }

    /**
     * What the device's volume key does: "0" play/pause music (default), "1" ride, "2" answer a
     * call.
     */
    public String getVolumeKeyAction() {
        return prefs().getString(KEY_VOLUME_KEY_ACTION, "0");
    }

    private boolean firstTime(String key) {
        SharedPreferences prefs = prefs();
        if (prefs.getBoolean(key, false)) {
            return false;
        }
        prefs.edit().putBoolean(key, true).apply();
        return true;
    }

    private static String defaultInfoTypesJson() {
        List<Map<String, Object>> types = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < DEFAULT_INFO_TYPES.length; i++) {
            String[] names = DEFAULT_INFO_TYPES[i];
            List<Map<String, Object>> subtypes = new ArrayList<Map<String, Object>>();
            for (int j = 1; j < names.length; j++) {
                Map<String, Object> subtype = new LinkedHashMap<String, Object>();
                subtype.put("id", j);
                subtype.put("name", names[j]);
                subtype.put("icon", "");
                subtypes.add(subtype);
            }
            Map<String, Object> type = new LinkedHashMap<String, Object>();
            type.put("id", i + 1);
            type.put("name", names[0]);
            type.put("subtype", subtypes);
            types.add(type);
        }
        return JsonUtils.toJson(types);
    }

    private static SharedPreferences prefs() {
        return MainApplication.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
