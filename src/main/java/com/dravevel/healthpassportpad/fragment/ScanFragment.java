/*
 * Shows a QR code for a phone app to scan, then polls the server until that login succeeds, and
 * lets the user unbind afterwards. onCreateView builds the views and starts a background thread.
 * Every 5 seconds that thread posts message 0 to handler, which calls isLogin only while the
 * stored login flag is false. A successful isLogin decrypts and stores the user, switches from the
 * unbound panel to the bound one, and sends a local broadcast. cancleBunding reverses the stored
 * flag and the panels. onDestroyView interrupts the thread so the polling stops with the view.
 */
package com.dravevel.healthpassportpad.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravevel.healthpassportpad.R;
import com.dravevel.healthpassportpad.base.BaseApplication;
import com.dravevel.healthpassportpad.bean.UserBean;
import com.dravevel.healthpassportpad.common.AESOperator;
import com.dravevel.healthpassportpad.common.ImageUtil;
import com.dravevel.healthpassportpad.common.JsonUtils;
import com.dravevel.healthpassportpad.common.ShareCookie;
import com.dravevel.healthpassportpad.common.ZXingUtils;
import com.dravevel.healthpassportpad.http.WebServiceImpl;
import com.dravevel.healthpassportpad.view.XCRoundRectImageView;

import org.json.JSONObject;
import org.braletor.connector.utils.PackAgeUtils;
import org.xutils.common.Callback;

public class ScanFragment extends Fragment implements View.OnClickListener {

    /**
     * Filled once in initView through setQrcode; polling does not regenerate it.
     */
    private ImageView ivQrcode;//二维码图片
    private View view;
    private TextView tvCancleBunding;//解除绑定
    /**
     * Exactly one of llLogin and llNologin is visible after initView, and each network callback
     * swaps them together.
     */
    private LinearLayout llLogin;//绑定以后的页面
    private LinearLayout llNologin;//未绑定时的页面

    private XCRoundRectImageView civUserImg;
    private TextView tvUserName;//登录用户的信息
    /**
     * Created in onCreateView and interrupted in onDestroyView, so each view lifetime gets its own
     * thread.
     */
    private Thread pollThread;//每5秒检查登录的线程


    /**
     * app扫描登录
     */
    private void appSanLogin() {
        // Only the response is logged; failures and cancellation are ignored.
        new WebServiceImpl().appScanLogin("162", new Callback.CacheCallback<String>() {
            @Override
            public boolean onCache(String result) {
                return false;
            }

            @Override
            public void onSuccess(String result) {
                Log.e("app登录：", result);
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

    /**
     * 解除绑定
     */
    private void cancleBunding() {
        // Reads the uid from the user saved by isLogin, so it relies on ShareCookie still holding
        // a user.
        new WebServiceImpl().cancleBunding(ShareCookie.getUserBean().getUid(), new Callback.CacheCallback<String>() {
            @Override
            public boolean onCache(String result) {
                return false;
            }

            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // Only code "0" clears the flag and shows the unbound panel; any other code
                    // leaves the screen unchanged.
                    if (jsonObject.getString("code").equals("0")) {
                        ShareCookie.saveIsLogin(false);
                        llLogin.setVisibility(View.GONE);
                        llNologin.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Skips the toast when the fragment is no longer attached, since there is no
                // Activity to show it on.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
                }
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
     * Created without a Looper argument, so it binds to the thread that constructs the fragment,
     * and isLogin and its view updates run there rather than on the polling thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // The flag is checked on every tick, so once isLogin or initView has set it to
                    // true, the ticks keep arriving but make no requests.
                    if (!ShareCookie.getIsLogin()) {
                        isLogin();
                    }
                    break;
            }
        }
    };

    /**
     * 每5秒检查一次是否已登录
     */
    private void startPollThread() {
        pollThread = new Thread() {
            public void run() {
                super.run();
                // Sleeps before sending, so the first check comes 5 seconds after the view is
                // created.
                while (true) {
                    try {
                        sleep(5000);
                        Message msg = new Message();
                        msg.what = 0;
                        handler.sendMessage(msg);
                    } catch (InterruptedException e) {
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            ;
        };
        pollThread.start();
    }

    private void initView() {
        llLogin = (LinearLayout) view.findViewById(R.id.ll_san_login);
        llNologin = (LinearLayout) view.findViewById(R.id.ll_san_notlogin);
        ivQrcode = (ImageView) view.findViewById(R.id.iv_qrcode);
        ivQrcode.setOnClickListener(this);
        tvCancleBunding = (TextView) view.findViewById(R.id.tv_cancle_bunding);
        tvCancleBunding.setOnClickListener(this);
        civUserImg = (XCRoundRectImageView) view.findViewById(R.id.civ_user_img);
        tvUserName = (TextView) view.findViewById(R.id.tv_user_name);

        setQrcode(ivQrcode);
        // Both panels are hidden first and then one is chosen from the stored flag, so a restored
        // view starts in the state from the last session.
        llLogin.setVisibility(View.GONE);
        llNologin.setVisibility(View.GONE);
        if (ShareCookie.getIsLogin()) {
            llLogin.setVisibility(View.VISIBLE);
            UserBean userBean = ShareCookie.getUserBean();
            ImageUtil.getInstance().loadImg(userBean.getHeadimg(), civUserImg, getActivity(), R.mipmap.scanningusingsmartpillows_pic_avatar);
            tvUserName.setText(userBean.getRealname());
        } else {
            llNologin.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 是否登陆过
     */
    private void isLogin() {
        new WebServiceImpl().isLogin(new Callback.CacheCallback<String>() {
            @Override
            public boolean onCache(String result) {
                return false;
            }

            @Override
            public void onSuccess(String result) {
                Log.e("是否登录：", result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // The flag is saved and the panels are switched before the data is decrypted,
                    // so a failure in decrypting or parsing is caught below and leaves those
                    // changes in place.
                    if (jsonObject.getString("code").equals("0")) {
                        ShareCookie.saveIsLogin(true);
                        llLogin.setVisibility(View.VISIBLE);
                        llNologin.setVisibility(View.GONE);
                        // The "data" field is AES-encrypted JSON; it is decrypted with
                        // AESOperator.KM_ and mapped onto UserBean.
                        UserBean userBean = JsonUtils.jsonParse2Enity(AESOperator.decrypt(jsonObject.getString("data"), AESOperator.KM_), UserBean.class);

                        ShareCookie.saveUserBean(userBean);
                        ImageUtil.getInstance().loadImg(userBean.getHeadimg(), civUserImg, getActivity(), R.mipmap.scanningusingsmartpillows_pic_avatar);
                        tvUserName.setText(userBean.getRealname());
                        // Has its own try, so a failure while building or sending the broadcast
                        // does not undo the screen updates above.
                        try {
                            Intent intent = new Intent();
                            intent.setAction("com.dravevel.healthpassportpad.MyService");
                            intent.putExtra("cmd", 1);
                            // Re-reads the user from ShareCookie right after saving it. It packs
                            // the uid and pos with the fixed values shown into the "data" extra,
                            // next to cmd 1.
                            intent.putExtra("data", PackAgeUtils.packHeadinfo(1, ShareCookie.getUserBean().getUid(), "pad", ShareCookie.getUserBean().getPos(), "1".getBytes()));
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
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

    private void setQrcode(ImageView iv) {
        try {
            JSONObject object = new JSONObject();
            // The payload is JSON with the device MAC from BaseApplication under "code" and the
            // current time in milliseconds under "t". Each call therefore encodes different
            // content.
            object.put("code", BaseApplication.getAppContext().getMac());
            object.put("t", System.currentTimeMillis());

            // The image is 200 by 200 pixels; if building it throws, the exception is printed and
            // the ImageView keeps its previous image.
            Bitmap bitmap = ZXingUtils.createQRImage(object.toString(), 200, 200);
            ivQrcode.setImageBitmap(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_qrcode:
                appSanLogin();
                break;
            case R.id.tv_cancle_bunding:
                cancleBunding();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_san, container, false);
        initView();
        startPollThread();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Interrupting ends the poll loop: an interrupt that arrives between sleeps stays flagged,
        // so the next sleep throws at once.
        pollThread.interrupt();
    }
}
