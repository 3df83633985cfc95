/*
 * Builds xUtils POST requests to the backend. params() adds the pad's Wi-Fi MAC from
 * BaseApplication to every request as a "mac" body parameter, and each method adds its own fields.
 * Each method returns the Cancelable from x.http().post and passes the raw reply to the caller's
 * callback, which does the parsing.
 */
package com.dravevel.healthpassportpad.http;

import com.dravevel.healthpassportpad.base.BaseApplication;
import com.dravevel.healthpassportpad.service.Constants;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

import java.util.List;

/**
 * 后台接口，均以POST请求 Constants.URL + 接口名
 */
public class WebServiceImpl {

    private RequestParams params(String method) {
        // Constants.URL is joined directly with the method name, so it must end where a method
        // name can follow, such as with a slash.
        RequestParams params = new RequestParams(Constants.URL + method);
        // getMac runs on every request, reading the network interface each time.
        params.addBodyParameter("mac", BaseApplication.getAppContext().getMac());
        return params;
    }

    /**
     * 是否有用户在本pad上扫码登录
     */
    public Callback.Cancelable isLogin(Callback.CommonCallback<String> callback) {
        return x.http().post(params("padIsLogin"), callback);
    }

    /**
     * 用户在本pad上扫码登录（手机app扫码时调用）
     */
    public Callback.Cancelable appScanLogin(String uid, Callback.CommonCallback<String> callback) {
        RequestParams params = params("appScanLogin");
        params.addBodyParameter("uid", uid);
        return x.http().post(params, callback);
    }

    /**
     * 解除绑定（退出登录）
     */
    public Callback.Cancelable cancleBunding(String uid, Callback.CommonCallback<String> callback) {
        RequestParams params = params("cancleBunding");
        params.addBodyParameter("uid", uid);
        return x.http().post(params, callback);
    }

    /**
     * 管理台登录
     */
    public Callback.Cancelable settingLogin(String password, Callback.CommonCallback<String> callback) {
        RequestParams params = params("settingLogin");
        params.addBodyParameter("password", password);
        return x.http().post(params, callback);
    }

    /**
     * 修改管理台密码
     */
    public Callback.Cancelable changePassword(String oldPassword, String newPassword, Callback.CommonCallback<String> callback) {
        RequestParams params = params("changePassword");
        params.addBodyParameter("oldPassword", oldPassword);
        params.addBodyParameter("newPassword", newPassword);
        return x.http().post(params, callback);
    }

    /**
     * 上传监测数据，调用时即序列化（调用方随后会清空列表）
     */
    public Callback.Cancelable updateMonitorData(String uid, List<JSONObject> data, Callback.CommonCallback<String> callback) {
        RequestParams params = params("updateMonitorData");
        params.addBodyParameter("uid", uid);
        params.addBodyParameter("data", new JSONArray(data).toString());
        return x.http().post(params, callback);
    }
}
