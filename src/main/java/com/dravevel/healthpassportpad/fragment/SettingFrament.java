/*
 * Runs the settings screen behind a six-digit admin password. A MyEditText takes the input, and
 * six TextViews each show an asterisk per character typed. When the text reaches six characters,
 * settingLogin sends it to the server. A "0" code hides the password overlay and opens
 * LanYaFragment. After that, the menu rows swap child fragments into R.id.fl_setting through
 * turnToFragment and highlight the chosen row with choseBackground. Other rows show toasts or
 * clear the cache.
 */
package com.dravevel.healthpassportpad.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravevel.healthpassportpad.R;
import com.dravevel.healthpassportpad.common.DataCleanManager;
import com.dravevel.healthpassportpad.http.WebServiceImpl;
import com.dravevel.healthpassportpad.view.MyEditText;

import org.json.JSONObject;
import org.xutils.common.Callback;

public class SettingFrament extends Fragment implements View.OnClickListener {

    private LinearLayout llSetingLogin;//设置登陆的主页面
    private LinearLayout llSettingLanya;//蓝牙设置
    private LinearLayout llSettingVoice;//鼾声检测
    private LinearLayout llSettingClear;//清除缓存
    private LinearLayout llSettingPwd;//修改密码
    private LinearLayout llSettingUpdate;//升级
    private LinearLayout llSettingRepair;//报修
    private LinearLayout llSettingHelp;//帮助
    private TextView tvClear;//显示缓存的大小

    /**
     * Holds the typed password; its listener mirrors the length into tvNumber1 to tvNumber6 and
     * submits at six characters.
     */
    private MyEditText editText;//输入的editText，用来提交管理台的密码
    private TextView tvNumber1;//用来显示密码
    private TextView tvNumber2;
    private TextView tvNumber3;
    private TextView tvNumber4;
    private TextView tvNumber5;
    private TextView tvNumber6;

    /**
     * Hidden on success and shown with the server message or a network error on failure.
     */
    private TextView tvLoginMessage;//用来显示是否登陆失败
    private View view;

    /**
     * 高亮选中的设置项，其余恢复白色背景
     *
     * @param number 选中项的编号
     */
    private void choseBackground(int number) {
        // All four selectable rows are reset to white first, so at most one is highlighted. A
        // number other than 1, 2, 4 or 7 leaves all four white.
        llSettingLanya.setBackgroundColor(getResources().getColor(R.color.white));
        llSettingPwd.setBackgroundColor(getResources().getColor(R.color.white));
        llSettingVoice.setBackgroundColor(getResources().getColor(R.color.white));
        llSettingClear.setBackgroundColor(getResources().getColor(R.color.white));
        if (number == 1) {
            llSettingLanya.setBackgroundColor(getResources().getColor(R.color.color_view));
        } else if (number == 2) {
            llSettingPwd.setBackgroundColor(getResources().getColor(R.color.color_view));
        } else if (number == 4) {
            llSettingVoice.setBackgroundColor(getResources().getColor(R.color.color_view));
        } else if (number == 7) {
            llSettingClear.setBackgroundColor(getResources().getColor(R.color.color_view));
        }
    }


    private void initView() {
        tvNumber1 = (TextView) view.findViewById(R.id.tv_numver1);
        tvNumber2 = (TextView) view.findViewById(R.id.tv_numver2);
        tvNumber3 = (TextView) view.findViewById(R.id.tv_numver3);
        tvNumber4 = (TextView) view.findViewById(R.id.tv_numver4);
        tvNumber5 = (TextView) view.findViewById(R.id.tv_numver5);
        tvNumber6 = (TextView) view.findViewById(R.id.tv_numver6);
        editText = (MyEditText) view.findViewById(R.id.et_verification);
        tvLoginMessage = (TextView) view.findViewById(R.id.tv_login_message);
        llSetingLogin = (LinearLayout) view.findViewById(R.id.ll_seting_login);
        llSettingLanya = (LinearLayout) view.findViewById(R.id.ll_setting_lanya);
        llSettingLanya.setOnClickListener(this);
        llSettingVoice = (LinearLayout) view.findViewById(R.id.ll_setting_voice);
        llSettingVoice.setOnClickListener(this);
        llSettingClear = (LinearLayout) view.findViewById(R.id.ll_setting_clear);
        llSettingClear.setOnClickListener(this);
        llSettingPwd = (LinearLayout) view.findViewById(R.id.ll_setting_pwd);
        llSettingPwd.setOnClickListener(this);
        llSettingUpdate = (LinearLayout) view.findViewById(R.id.ll_setting_update);
        llSettingUpdate.setOnClickListener(this);
        llSettingRepair = (LinearLayout) view.findViewById(R.id.ll_setting_repair);
        llSettingRepair.setOnClickListener(this);
        llSettingHelp = (LinearLayout) view.findViewById(R.id.ll_setting_help);
        llSettingHelp.setOnClickListener(this);
        tvClear = (TextView) view.findViewById(R.id.tv_setting_clear);
        // If the size lookup throws, the exception is printed and the label keeps its layout text.
        try {
            tvClear.setText(DataCleanManager.getTotalCacheSize(getActivity()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The boxes start empty. The listener is attached last, after every view it touches has
        // been found.
        tvNumber1.setText("");
        tvNumber2.setText("");
        tvNumber3.setText("");
        tvNumber4.setText("");
        tvNumber5.setText("");
        tvNumber6.setText("");
        setEditTextListener();
    }

    private void setEditTextListener() {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every change first blanks all six boxes and then fills one per character. For
                // example, "123" shows asterisks in boxes 1 to 3.
                String editable = editText.getText().toString();
                tvNumber1.setText("");
                tvNumber2.setText("");
                tvNumber3.setText("");
                tvNumber4.setText("");
                tvNumber5.setText("");
                tvNumber6.setText("");
                // Length 0 and any length above 6 leave all boxes blank.
                if (editable.length() == 0) {
                } else if (editable.length() == 1) {
                    tvNumber1.setText("*");
                } else if (editable.length() == 2) {
                    tvNumber1.setText("*");
                    tvNumber2.setText("*");
                } else if (editable.length() == 3) {
                    tvNumber1.setText("*");
                    tvNumber2.setText("*");
                    tvNumber3.setText("*");
                } else if (editable.length() == 4) {
                    tvNumber1.setText("*");
                    tvNumber2.setText("*");
                    tvNumber3.setText("*");
                    tvNumber4.setText("*");
                } else if (editable.length() == 5) {
                    tvNumber1.setText("*");
                    tvNumber2.setText("*");
                    tvNumber3.setText("*");
                    tvNumber4.setText("*");
                    tvNumber5.setText("*");
                } else if (editable.length() == 6) {
                    // At exactly six characters the boxes stay blank and the password is sent. The
                    // next edit that brings the length back to six sends it again.
                    settingLogin();
                }
            }
        });
    }

    /**
     * 管理台登录
     */
    private void settingLogin() {
        // The typed text is trimmed before it is sent.
        new WebServiceImpl().settingLogin(editText.getText().toString().trim(), new Callback.CacheCallback<String>() {
            @Override
            public boolean onCache(String result) {
                return false;
            }

            @Override
            public void onSuccess(String result) {
                Log.e("管理台登录结果：", result);
                // Returns before touching the keyboard or views if the fragment is no longer
                // attached.
                if (getActivity() == null) {//已离开设置页
                    return;
                }
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm.isActive()) {
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);//关闭软键盘
                }
                try {
                    // The boxes and the input are cleared before the result is read, whatever the
                    // outcome. Clearing editText fires afterTextChanged with length 0, which only
                    // blanks the boxes, so nothing is resubmitted.
                    tvNumber1.setText("");
                    tvNumber2.setText("");
                    tvNumber3.setText("");
                    tvNumber4.setText("");
                    tvNumber5.setText("");
                    tvNumber6.setText("");
                    editText.setText("");
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getString("code").equals("0")) {
                        tvLoginMessage.setVisibility(View.GONE);
                        llSetingLogin.setVisibility(View.GONE);
                        // A successful login opens the same page as tapping the lanya row, with
                        // that row highlighted.
                        turnToFragment(LanYaFragment.class);
                        choseBackground(1);
                    } else {
                        tvLoginMessage.setVisibility(View.VISIBLE);
                        // On any non-zero code, the server's "message" field is shown as the error
                        // text.
                        tvLoginMessage.setText(jsonObject.getString("message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Clearing the input lets the user type a fresh six digits to retry.
                editText.setText("");
                tvLoginMessage.setVisibility(View.VISIBLE);
                tvLoginMessage.setText("网络异常，请稍后重试");
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }


    /**
     * Swaps a child fragment into R.id.fl_setting, using tag to find an existing instance. An
     * instance found by tag is replaced in without a tag; a new one is created reflectively with
     * an empty argument Bundle and added under tag. For example, the first tap on the pwd row
     * finds no "PwdChangeFrament", creates one, and adds it tagged.
     */
    private void turnToFragment(FragmentManager fm, Class<? extends Fragment> targetClazz, String tag, Bundle bundle) {
        Fragment fragment = fm.findFragmentByTag(tag);
        boolean replace = true;
        if (fragment == null) {
            try {
                fragment = targetClazz.newInstance();
                fragment.setArguments(new Bundle());
                replace = false;
            } catch (java.lang.InstantiationException e) {
                e.printStackTrace();
                replace = false;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                replace = false;
            }
        }

        // An instance that is already added is left alone, so tapping the row of the page already
        // shown does nothing.
        if (fragment.isAdded())
            return;

        Bundle argument = fragment.getArguments();
        // A non-empty bundle is merged into the fragment's existing arguments; a null or empty one
        // adds nothing.
        if (bundle != null && !bundle.isEmpty()) {
            argument.putAll(bundle);
        }
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        // 设置Fragment切换动画效果
        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out);
        if (replace) {
            fragmentTransaction.replace(R.id.fl_setting, fragment);
        } else {
            fragmentTransaction.replace(R.id.fl_setting, fragment, tag);
        }
        // Each switch becomes a back-stack entry named by the tag, so Back returns to the previous
        // settings page.
        fragmentTransaction.addToBackStack(tag);
        fragmentTransaction.commit();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_setting_lanya:
                turnToFragment(LanYaFragment.class);
                choseBackground(1);
                break;
            case R.id.ll_setting_pwd:
                turnToFragment(PwdChangeFrament.class);
                choseBackground(2);
                break;
            case R.id.ll_setting_repair:
                // The repair, help and update rows only show a toast and change neither the page
                // nor the highlight.
                Toast.makeText(getActivity(), "敬请期待", Toast.LENGTH_SHORT).show();
                break;
            case R.id.ll_setting_voice:
                turnToFragment(SnoreFragment.class);
                choseBackground(4);
                break;
            case R.id.ll_setting_help:
                Toast.makeText(getActivity(), "敬请期待", Toast.LENGTH_SHORT).show();
                break;
            case R.id.ll_setting_update:
                Toast.makeText(getActivity(), "已是最新版本", Toast.LENGTH_SHORT).show();
                break;
            case R.id.ll_setting_clear:
                // The label is set to the literal "0K" rather than measured again after clearing.
                // This row does not change the highlight.
                DataCleanManager.clearAllCache(getActivity());
                tvClear.setText("0K");
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_setting, container, false);
        initView();
        return view;
    }


    /**
     * Uses the child fragment manager and the class's simple name as the tag, so each page class
     * has at most one tagged instance. No extra arguments are passed.
     */
    public void turnToFragment(Class<? extends Fragment> targetClazz) {
        turnToFragment(getChildFragmentManager(), targetClazz, targetClazz.getSimpleName(), null);
    }
}
