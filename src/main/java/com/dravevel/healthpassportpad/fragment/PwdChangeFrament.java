/*
 * Form for changing the settings password. onClick checks locally that the new password is exactly
 * six digits, then posts both values through WebServiceImpl.changePassword. The callback parses
 * the JSON reply: when code is "0" it clears both fields and shows success, and otherwise it shows
 * the reply's message. Errors, cancellation and cache hits leave the screen unchanged.
 */
package com.dravevel.healthpassportpad.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dravevel.healthpassportpad.R;
import com.dravevel.healthpassportpad.http.WebServiceImpl;

import org.json.JSONObject;
import org.xutils.common.Callback;

public class PwdChangeFrament extends Fragment implements View.OnClickListener {
    private View view;
    private EditText etOldPwd;//原密码
    private EditText etNewPwd;//新密码
    private Button btnPwdChange;//确认修改
    private TextView tvPwdMessage;//显示修改结果

    private void initView() {
        etOldPwd = (EditText) view.findViewById(R.id.et_old_pwd);
        etNewPwd = (EditText) view.findViewById(R.id.et_new_pwd);
        btnPwdChange = (Button) view.findViewById(R.id.btn_pwd_change);
        btnPwdChange.setOnClickListener(this);
        tvPwdMessage = (TextView) view.findViewById(R.id.tv_pwd_message);
    }

    /**
     * 修改管理台密码
     */
    private void changePassword(String oldPwd, String newPwd) {
        new WebServiceImpl().changePassword(oldPwd, newPwd, new Callback.CacheCallback<String>() {
            @Override
            public boolean onCache(String result) {
                // False means a cached result is not trusted, so the server's answer is waited
                // for.
                return false;
            }

            @Override
            public void onSuccess(String result) {
                Log.e("修改密码结果：", result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // code is compared as a string; a reply without code or message throws a
                    // JSONException, which is only printed, so the message shown stays as it was.
                    if (jsonObject.getString("code").equals("0")) {
                        etOldPwd.setText("");
                        etNewPwd.setText("");
                        tvPwdMessage.setText("修改成功");
                    } else {
                        tvPwdMessage.setText(jsonObject.getString("message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {

            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_pwd_change:
                // Both values are trimmed, so surrounding spaces never reach the server.
                String oldPwd = etOldPwd.getText().toString().trim();
                String newPwd = etNewPwd.getText().toString().trim();
                // Only the new password is validated: e.g. "12345" or "12a456" is rejected here
                // while "123456" is sent, and the old password may be empty.
                if (!newPwd.matches("\\d{6}")) {
                    tvPwdMessage.setText("新密码须为6位数字");
                    return;
                }
                changePassword(oldPwd, newPwd);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_pwd_change, container, false);
        initView();
        return view;
    }
}
