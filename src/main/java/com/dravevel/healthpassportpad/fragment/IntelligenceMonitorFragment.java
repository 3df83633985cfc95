/*
 * Shows a bedside monitor panel that reads vital signs from a Bluetooth LE device, shows them in
 * an embedded web page, relays them to a local background service and uploads them in batches.
 * onCreateView calls initView, which sets up the WebView and registers mBleReceiver; if a
 * connection was saved, initView also posts a connect that starts a 5-second heartbeat. showState
 * then picks which panel is visible. Each type-0x02 frame from the device becomes a JSON sample in
 * updateDate, which the onCreate thread uploads and clears every 10 seconds while holding a lock
 * on that list. DataReceiver answers messages from MyService, and onDestroyView and onDestroy stop
 * the heartbeat, the receivers and the upload thread.
 */
package com.dravevel.healthpassportpad.fragment;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravevel.healthpassportpad.R;
import com.dravevel.healthpassportpad.base.BaseApplication;
import com.dravevel.healthpassportpad.bean.BluetoothBean;
import com.dravevel.healthpassportpad.bean.UserBean;
import com.dravevel.healthpassportpad.common.ImageUtil;
import com.dravevel.healthpassportpad.common.ShareCookie;
import com.dravevel.healthpassportpad.http.WebServiceImpl;
import com.dravevel.healthpassportpad.service.Constants;
import com.dravevel.healthpassportpad.service.MyService;
import com.dravevel.healthpassportpad.view.XCRoundRectImageView;
import com.xtremeprog.sdk.ble.BleGattCharacteristic;
import com.xtremeprog.sdk.ble.BleService;
import com.xtremeprog.sdk.ble.IBle;

import java.util.ArrayList;
import java.util.UUID;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.json.JSONObject;
import org.braletor.connector.utils.PackAgeUtils;
import org.xutils.common.Callback;

/**
 * The fragment is also the click listener for the bind button and the two checkboxes wired up in
 * initView.
 */
public class IntelligenceMonitorFragment extends Fragment implements View.OnClickListener {
    private View view;
    private TextView tvBunding, tvGoMessage, tvMeaageBtoom;
    private XCRoundRectImageView civMHeadImg;
    private TextView tvMName, tvMAge;
    private CheckBox cbMJC, cbMTJ;
    private LinearLayout llMnoBunding, llMMonitor;
    private DataReceiver dataReceiver;
    private static final String TAG = "senlin";
    private WebView mWebView;

    /**
     * Interval of 10,000 ms between batch uploads, used by both the upload thread and
     * updateDataRunnable.
     */
    private static final long UPDATE_DATA_RATE = 1000 * 10;//更新数据间隔时间
    /**
     * Started in onCreate and interrupted in onDestroy; the interrupt ends its loop because the
     * thread spends most of its time sleeping.
     */
    private Thread mTh;//定时上传的线程

    /* 更新数据 */
    private ArrayList<JSONObject> updateDate = new ArrayList<>();

    // 蓝牙配置
    private IBle mBle;
    /**
     * Handles broadcasts from the BLE service. It is registered in initView only after
     * mDeviceAddress has been read from the saved device, so the address comparison below has a
     * value to compare against.
     */
    private final BroadcastReceiver mBleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle mBundle = intent.getExtras();
            // Drops events that come from any device other than the saved one.
            if (!mDeviceAddress.equals(mBundle.getString("ADDRESS"))) {
                return;
            }

            // Once a characteristic has been resolved, events carrying the UUID of a different
            // characteristic are ignored; events with no UUID pass through.
            String uuidStr = mBundle.getString("UUID");
            if (mCharacteristic != null && uuidStr != null
                    && !mCharacteristic.getUuid().toString().equals(uuidStr)) {
                return;
            }

            String action = intent.getAction();
            // A disconnect clears the saved connection state and swaps back to the not-bound
            // panel, with prompts that depend on login.
            if ("com.xtremeprog.sdk.ble.gatt_disconnected".equals(action)) {
                Toast.makeText(getActivity(), "Device disconnected...", Toast.LENGTH_SHORT).show();
                ShareCookie.saveState(false);
                llMnoBunding.setVisibility(View.VISIBLE);
                llMMonitor.setVisibility(View.GONE);
                goMessage();
            } else if ("com.xtremeprog.sdk.ble.characteristic_read".equals(action)
                    || "com.xtremeprog.sdk.ble.characteristic_changed".equals(action)) {
                //读数据
                byte[] frame = mBundle.getByteArray("VALUE");
                // Frame layout as read here: byte 0 is a prefix, byte 1 the length, byte 3 the
                // message type, and the payload starts at byte 4.
                byte[] precode = new byte[]{frame[0]};
                // Java bytes are signed, so adding 256 to a negative value gives the unsigned
                // length; for example 0xC8 reads as -56 and becomes 200.
                int length = frame[1];
                if (length < 0) {
                    length = length + 256;
                }

                byte[] type = new byte[]{frame[3]};
                String typeHex = new String(Hex.encodeHex(type));

                Log.i("ADMD", "precode:0x" + new String(Hex.encodeHex(precode)) + ",onReceive: 消息长度" + length + ",消息类型：0x" + typeHex);
                // The type is compared as lowercase hex text, because encodeHex produces lowercase
                // digits; a frame whose type byte is 0x02 carries the vital-sign payload.
                if (("0x" + typeHex).equals("0x02")) {

                    // The payload is the length minus 2 bytes, copied from offset 4. A frame
                    // shorter than that, or a length below 2, makes the copy or the allocation
                    // throw, and the catch below logs it.
                    length = length - 2;
                    try {
                        byte[] payload = new byte[length];
                        System.arraycopy(frame, 4, payload, 0, payload.length);
                        // Each field is read as an unsigned byte: heart at payload index 0, breath
                        // at 1, snore at 3, on-bed at 5 and the snoring flag at 10. The payload
                        // must reach index 11, or the exception goes to the catch.
                        int breath = payload[1];
                        String vitals = "";
                        if (breath < 0) {
                            breath = breath + 256;
                        }
                        // vitals is built in the order breath, heart, on-bed, snore; for example
                        // breath 16, heart 72, on-bed 1 and snore 0 give "16,72,1,0".
                        vitals += breath + ",";
                        int heart = payload[0];
                        if (heart < 0) {
                            heart = heart + 256;
                        }
                        vitals += heart + ",";
                        byte Mhert = payload[2];
                        int bodyState = payload[4];

                        int onBed = payload[5];
                        if (onBed < 0) {
                            onBed = onBed + 256;
                        }
                        vitals += onBed + ",";
                        int snore = payload[3];
                        if (snore < 0) {
                            snore = snore + 256;
                        }
                        vitals += snore;
                        int isSnore = payload[10];
                        String isSnoreText = "";
                        if (isSnore < 0) {
                            isSnore = isSnore + 256;
                        }
                        isSnoreText += isSnore;
                        byte sleepState = payload[11];

                        // Splitting the comma string returns the four values by position, so
                        // list[3] holds the snore reading and is stored under the "body" key.
                        String[] list = vitals.split(",");

                        JSONObject j = new JSONObject();
                        j.put("breath", list[0]);
                        j.put("heart", list[1]);
                        j.put("onbed", list[2]);
                        j.put("body", list[3]);
                        j.put("isSnore", isSnoreText);
                        j.put("snoreCount", "0");
                        // snoreCount is always "0", and time is the phone's clock in milliseconds
                        // when the frame arrives, not a value from the device.
                        j.put("time", System.currentTimeMillis());
                        // Locked because the upload thread reads and clears the same list.
                        synchronized (updateDate) {
                            updateDate.add(j);
                        }
                        // Two messages are queued: what=1 updates the web page with the comma
                        // string, and what=0 forwards the JSON text to MyService.
                        Message msg = new Message();
                        msg.what = 1;
                        msg.obj = vitals;
                        handler.sendMessage(msg);
                        //通知服务

                        Message msg2 = new Message();
                        msg2.what = 0;
                        msg2.obj = j.toString();
                        handler.sendMessage(msg2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (("0x" + typeHex).equals("0xa5")) {//消息类型为0xa5
                    length = length - 2;
                    byte[] bt = new byte[length];
                    System.arraycopy(frame, 4, bt, 0, bt.length);
                } else if (("0x" + typeHex).equals("0x08")) {//消息类型为0x08
                    length = length - 2;
                    byte[] bt = new byte[length];
                    System.arraycopy(frame, 4, bt, 0, bt.length);
                    if (bt.length >= 16) {
                        int snore = bt[15];
                        ShareCookie.saveSonreValue(snore + "");
                    }
                }
            } else if ("com.xtremeprog.sdk.ble.characteristic_notification".equals(action)) {
                // Records whether notifications are now on, as reported by the BLE service.
                mNotifyStarted = mBundle.getBoolean("VALUE");
            } else if ("com.xtremeprog.sdk.ble.characteristic_indication".equals(action)) {
                Toast.makeText(getActivity(), "Indication state changed!", Toast.LENGTH_SHORT).show();
            }
            if ("com.xtremeprog.sdk.ble.gatt_connected".equals(action)) {
                Log.e("sdf", "ee");
            }
        }
    };


    /**
     * Resolves the saved service and characteristic, restarts the heartbeat, writes the fixed
     * start command and asks for notifications so that data frames reach mBleReceiver. Any
     * exception, such as a null service lookup, is logged, and nothing here retries.
     */
    private void doConnet() {
        try {
            mCharacteristic = mBle.getService(mDeviceAddress, UUID.fromString(service)).getCharacteristic(
                    UUID.fromString(characteristic));
            // Removing the callback before posting it keeps only one heartbeat chain running even
            // when doConnet runs more than once.
            mHandler.removeCallbacks(heartBeatRunnable);
            mHandler.postDelayed(heartBeatRunnable, HEART_BEAT_RATE);
            try {
                // The command bytes come from a fixed hex string; decodeHex fails only on
                // malformed text.
                byte[] command = Hex.decodeHex("FA03CF0201".toCharArray());

                mCharacteristic.setValue(command);
                mBle.requestWriteCharacteristic(mDeviceAddress, mCharacteristic, "");
            } catch (DecoderException e) {
                e.printStackTrace();
            }
            mBle.requestCharacteristicNotification(mDeviceAddress, mCharacteristic);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs work sent from the BLE receiver on the thread that owns this handler: what=0 forwards a
     * sample to MyService and what=1 pushes values to the page.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    //传入蓝牙数据
                    Intent intent = new Intent();
                    intent.setAction("com.dravevel.healthpassportpad.MyService");
                    intent.putExtra("cmd", 1);
                    // Packs the JSON text behind a type-0 header holding the user id, the "pad"
                    // label and the user's position, then hands it to MyService through a local
                    // broadcast.
                    intent.putExtra("data", PackAgeUtils.packHeadinfo(0, ShareCookie.getUserBean().getUid(), "pad", ShareCookie.getUserBean().getPos(), msg.obj.toString().getBytes()));
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                    break;
                // Calls the page's setVal function with the comma string as its argument list, so
                // "16,72,1,0" becomes setVal(16,72,1,0).
                case 1:
                    //向H5主动推送数据
                    mWebView.loadUrl("javascript:setVal(" + msg.obj.toString() + ")");
                    break;
            }
        }
    };


    /**
     * Set only when this fragment started MyService itself; DataReceiver reuses it for the restart
     * command.
     */
    private Intent myIntent = null;
    /**
     * The device address and UUID strings come from the saved BluetoothBean in initView, and
     * doConnet parses the two UUIDs.
     */
    private String mDeviceAddress;
    private String service;
    private String characteristic;
    private BleGattCharacteristic mCharacteristic;
    private boolean mNotifyStarted;

    /**
     * Binds the views, configures and loads the monitor web page, sets up the BLE link when a
     * device is saved and the BLE interface exists, and starts MyService if it is not already
     * running. It must run after view is inflated, because every lookup goes through view.
     */
    private void initView() {
        tvBunding = (TextView) view.findViewById(R.id.tv_go_bunding);
        tvGoMessage = (TextView) view.findViewById(R.id.tv_go_bunding_message);
        tvMeaageBtoom = (TextView) view.findViewById(R.id.tv_go_bunding_message_bettom);
        tvBunding.setOnClickListener(this);
        civMHeadImg = (XCRoundRectImageView) view.findViewById(R.id.civ_mHeadImg);
        tvMName = (TextView) view.findViewById(R.id.tv_mName);
        tvMAge = (TextView) view.findViewById(R.id.tv_mAge);
        cbMJC = (CheckBox) view.findViewById(R.id.cb_mJC);
        cbMTJ = (CheckBox) view.findViewById(R.id.cb_mTJ);
        cbMJC.setOnClickListener(this);
        cbMTJ.setOnClickListener(this);
        llMnoBunding = (LinearLayout) view.findViewById(R.id.ll_m_nobunding);
        llMMonitor = (LinearLayout) view.findViewById(R.id.ll_m_monitor);
        mWebView = (WebView) view.findViewById(R.id.wv_view);
        WebSettings settings = mWebView.getSettings();
        // JavaScript must be enabled because data reaches the page through javascript: URLs that
        // call setVal.
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        //设置缓存大小为8M
        settings.setAppCacheMaxSize(1024 * 1024 * 8);
        //关闭dom缓存
        mWebView.getSettings().setDomStorageEnabled(false);
        //使用数据库缓存
        mWebView.getSettings().setDatabaseEnabled(true);
        //application的缓存目录
        String dir = getActivity().getFilesDir().getAbsolutePath() + "/cashe";
        mWebView.getSettings().setAppCachePath(dir);
        mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.loadUrl("http://203.0.113.10:8080/ky/userindex");

        // Alerts from the page are logged and confirmed at once, so no dialog appears.
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                //对alert 进行拦截
                Log.e("结果：", message);
                result.confirm();
                return true;
            }

        });

        mBle = ((BaseApplication) getActivity().getApplication()).getIBle();
        BluetoothBean bean = ShareCookie.getBluetoothBean();
        // Without a saved device or a BLE interface, the receiver is not registered and the
        // not-bound panel is shown.
        if (bean != null && mBle != null) {
            mDeviceAddress = bean.getDeviceAddress();
            service = bean.getServiceUid();
            characteristic = bean.getCharacteristicUid();
            getActivity().registerReceiver(mBleReceiver, BleService.getIntentFilter());
            // Reconnects only if the last saved state was connected; posting the runnable defers
            // doConnet until view setup has finished.
            if (ShareCookie.getState()) {
                mHandler.post(bleConectRunnable);
            }
        } else {
            ShareCookie.saveState(false);
            llMnoBunding.setVisibility(View.VISIBLE);
            llMMonitor.setVisibility(View.GONE);
            goMessage();
        }


        // Listens on the local broadcast action named after this class for messages from
        // MyService.
        dataReceiver = new DataReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dravevel.healthpassportpad.fragment.IntelligenceMonitorFragment");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(dataReceiver, filter);
        if (!isServiceRunning()) {
            myIntent = new Intent(getActivity(), MyService.class);
            getActivity().startService(myIntent);
        }
    }

    /**
     * Scans all running services for MyService's class name, so that initView starts the service
     * only when it is absent.
     */
    private boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (MyService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private Runnable bleConectRunnable = new Runnable() {
        @Override
        public void run() {
            doConnet();
        }
    };

    /**
     * Asks the BLE layer to connect to the saved device address.
     */
    private Runnable bleReConectRunnable = new Runnable() {
        @Override
        public void run() {
            mBle.requestConnect(mDeviceAddress);
        }
    };

    /**
     * 心跳
     */
    private static final long HEART_BEAT_RATE = 5 * 1000;
    /**
     * Writes two fixed commands on each beat and reposts itself every HEART_BEAT_RATE ms until
     * onDestroyView removes it; it relies on doConnet having already set mCharacteristic.
     */
    private Runnable heartBeatRunnable = new Runnable() {

        @Override
        public void run() {
            try {
                byte[] command = Hex.decodeHex("FA025E01".toCharArray());

                mCharacteristic.setValue(command);
                mBle.requestWriteCharacteristic(mDeviceAddress, mCharacteristic, "");
            } catch (DecoderException e) {
                e.printStackTrace();
            }
            try {
                byte[] command = Hex.decodeHex("FA03CF0201".toCharArray());

                mCharacteristic.setValue(command);
                mBle.requestWriteCharacteristic(mDeviceAddress, mCharacteristic, "");
            } catch (DecoderException e) {
                e.printStackTrace();
            }
            mHandler.postDelayed(this, HEART_BEAT_RATE);
        }
    };

    // 定时上传监测数据
    private Runnable updateDataRunnable = new Runnable() {

        @Override
        public void run() {
            // Uploads only while connected and logged in, and skips empty batches; it reposts
            // itself every 10 seconds either way.
            if (ShareCookie.getState() && ShareCookie.getIsLogin()) {
                Log.e("时间", "....");
                if (updateDate.size() > 0) {
                    updateMonitorData();
                    updateDate.clear();
                }
            }
            mHandler.postDelayed(this, UPDATE_DATA_RATE);
        }
    };
    /**
     * Has no message handling of its own and serves only to schedule the runnables on its thread.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
        }
    };

    /**
     * The button and prompt text depend on login: logged-in users are asked to connect, while
     * others are asked to bind and also see the bottom hint.
     */
    private void goMessage() {
        if (ShareCookie.getIsLogin()) {
            tvBunding.setText("去连接");
            tvGoMessage.setText(getResources().getText(R.string.monitor_noburning));
            tvMeaageBtoom.setVisibility(View.GONE);
        } else {
            tvBunding.setText("去绑定");
            tvGoMessage.setText(getResources().getText(R.string.monitor_nologin));
            tvMeaageBtoom.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Not connected shows the not-bound panel; connected and logged in shows the monitor panel
     * with name, phone and avatar; connected but not logged in leaves both panels unchanged.
     */
    private void showState() {
        if (!ShareCookie.getState()) {
            llMnoBunding.setVisibility(View.VISIBLE);
            llMMonitor.setVisibility(View.GONE);
            goMessage();
        } else {
            if ((ShareCookie.getIsLogin())) {
                llMnoBunding.setVisibility(View.GONE);
                llMMonitor.setVisibility(View.VISIBLE);
                // 用户信息
                UserBean bean = ShareCookie.getUserBean();
                tvMName.setText(bean.getRealname());
                tvMAge.setText(bean.getPhone());
                ImageUtil.getInstance().loadImg(bean.getHeadimg(), civMHeadImg, getActivity(), R.mipmap.scanningusingsmartpillows_pic_avatar);
            }
        }
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every 10 seconds, while connected and logged in, uploads the collected samples and
        // clears the list inside its lock, so the receiver cannot add a sample between the upload
        // call and the clear.
        mTh = new Thread() {
            @Override
            public void run() {
                super.run();
                while (true) {
                    try {
                        Thread.sleep(UPDATE_DATA_RATE);

                        if (ShareCookie.getState() && ShareCookie.getIsLogin()) {
                            synchronized (updateDate) {
                                updateMonitorData();//上传监测数据
                                updateDate.clear();
                            }
                        }
                    } catch (InterruptedException e) {
                        // The interrupt from onDestroy ends the thread; any other exception is
                        // logged and the loop continues.
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        mTh.start();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 将布局文件映射成view对象
        view = inflater.inflate(R.layout.fragment_monitor, container, false);
        initView();
        showState();
        return view;
    }

    /**
     * 上传参数
     */
    private void updateMonitorData() {
        // Sends the user id and the current updateDate list. The callback only parses or logs the
        // response, so neither success nor error changes any state here.
        WebServiceImpl webService = new WebServiceImpl();
        webService.updateMonitorData(ShareCookie.getUserBean().getUid(), updateDate, new Callback.CacheCallback<String>() {
            @Override
            public boolean onCache(String result) {
                return false;
            }

            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject j = new JSONObject(result);
                    boolean bo = j.getString("code").equals("0");
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.e("error", "eeor");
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
    public void onClick(View view) {
        // The bind button sends a local "setting" broadcast. The first checkbox is forced to stay
        // checked, while the second shows a notice and is unchecked again, so only the first can
        // remain selected.
        switch (view.getId()) {
            case R.id.tv_go_bunding:
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("setting"));
                break;
            case R.id.cb_mJC:
                cbMJC.setChecked(true);
                cbMTJ.setChecked(false);
                cbMTJ.setTextColor(this.getResources().getColor(R.color.color_main_light));
                cbMJC.setTextColor(this.getResources().getColor(R.color.white));
                break;
            case R.id.cb_mTJ:
                Toast.makeText(getActivity(), "30分钟后才会生成统计数据", Toast.LENGTH_SHORT).show();
                cbMTJ.setChecked(false);
                cbMTJ.setTextColor(this.getResources().getColor(R.color.color_main_light));
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the heartbeat so that it no longer writes after the view is gone. The BLE receiver
        // is unregistered under a condition that matches the one under which initView registered
        // it.
        mHandler.removeCallbacks(heartBeatRunnable);
        try {
            if (mBle != null && mDeviceAddress != null) {
                getActivity().unregisterReceiver(mBleReceiver);
            }
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dataReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Interrupting wakes the upload thread from its sleep, which makes it return.
        mTh.interrupt();
    }

    /**
     * Handles commands from MyService. cmd 1 with data 0 sends a type-1 header with the user id
     * and payload "1"; cmd 1 with data 1 clears the two Constants flags; cmd 999 restarts
     * MyService if this fragment started it.
     */
    private class DataReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int cmd = intent.getIntExtra("cmd", 0);
            if (cmd == 1) {
                // A missing data extra defaults to 99, which matches neither branch, so nothing
                // happens.
                int data = intent.getIntExtra("data", 99);
                if (data == 0) {
                    try {
                        Intent loginIntent = new Intent();
                        loginIntent.setAction("com.dravevel.healthpassportpad.MyService");
                        loginIntent.putExtra("cmd", 1);
                        loginIntent.putExtra("data", PackAgeUtils.packHeadinfo(1, ShareCookie.getUserBean().getUid(), "pad", "", "1".getBytes()));
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(loginIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (data == 1) {
                    Constants.ISAUTHOR = false;
                    Constants.ISMY = false;
                }

            } else if (cmd == 2) {
                // cmd 2 parses the header of the byte payload, and any failure is logged.
                byte[] data = intent.getByteArrayExtra("data");
                try {
                    String[] header = PackAgeUtils.getHeadinfo(data);
                    if (header[0].equals("110")) {
                        boolean Ismy = Constants.ISMY;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (cmd == 999) { //重新启动服务
                // myIntent is null when MyService was already running during initView, so in that
                // case nothing is restarted.
                if (myIntent != null) {
                    getActivity().startService(myIntent);
                }
            }
        }
    }
}
