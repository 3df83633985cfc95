/*
 * Static wrappers over one private SharedPreferences file, reached through the application
 * instance. The file holds the connection state, the login flag, the user and the paired device as
 * Gson JSON, and a snore value string. Each save commits synchronously, so the value is on disk
 * when the call returns. BaseApplication.onCreate must have run first, or sp() dereferences a null
 * instance.
 */
package com.dravevel.healthpassportpad.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.dravevel.healthpassportpad.base.BaseApplication;
import com.dravevel.healthpassportpad.bean.BluetoothBean;
import com.dravevel.healthpassportpad.bean.UserBean;
import com.google.gson.Gson;

/**
 * 本地保存的状态：蓝牙连接、登录用户、绑定的枕头、鼾声值
 */
public class ShareCookie {
    private static final String NAME = "healthpassportpad";
    private static final String STATE = "state";
    private static final String IS_LOGIN = "is_login";
    private static final String USER = "user";
    private static final String BLUETOOTH = "bluetooth";
    private static final String SNORE = "snore";

    private static SharedPreferences sp() {
        return BaseApplication.getAppContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * 枕头是否已连接
     */
    public static void saveState(boolean state) {
        sp().edit().putBoolean(STATE, state).commit();
    }

    public static boolean getState() {
        return sp().getBoolean(STATE, false);
    }

    public static void saveIsLogin(boolean isLogin) {
        sp().edit().putBoolean(IS_LOGIN, isLogin).commit();
    }

    public static boolean getIsLogin() {
        return sp().getBoolean(IS_LOGIN, false);
    }

    public static void saveUserBean(UserBean userBean) {
        sp().edit().putString(USER, new Gson().toJson(userBean)).commit();
    }

    /**
     * 没有用户登录时返回空的用户，不返回null
     */
    public static UserBean getUserBean() {
        // The "{}" default parses to a UserBean whose fields are all null.
        return JsonUtils.jsonParse2Enity(sp().getString(USER, "{}"), UserBean.class);
    }

    public static void saveBluetoothBean(BluetoothBean bean) {
        sp().edit().putString(BLUETOOTH, new Gson().toJson(bean)).commit();
    }

    public static BluetoothBean getBluetoothBean() {
        String json = sp().getString(BLUETOOTH, null);
        // Unlike getUserBean, this returns null until a device has been saved, and LanYaFragment
        // checks for that.
        return json == null ? null : JsonUtils.jsonParse2Enity(json, BluetoothBean.class);
    }

    public static void saveSonreValue(String value) {
        sp().edit().putString(SNORE, value).commit();
    }

    public static String getSonreValue() {
        // Empty string until a value has been saved.
        return sp().getString(SNORE, "");
    }
}
