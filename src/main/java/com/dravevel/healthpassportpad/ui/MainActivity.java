/*
 * Main screen with three tabs (monitor, scan, setting) that swap fragments into the fl_content
 * container. initView binds the tab views and their click handlers, then opens the monitor tab.
 * choseFragment greys every label, hides every indicator view, highlights the chosen tab and
 * passes its fragment class to turnToFragment. turnToFragment reuses a fragment found under the
 * class's simple-name tag or creates a new one. A local "setting" broadcast opens the setting tab
 * when ShareCookie.getIsLogin is true, otherwise the scan tab.
 */
package com.dravevel.healthpassportpad.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravevel.healthpassportpad.R;
import com.dravevel.healthpassportpad.base.BaseActivity;
import com.dravevel.healthpassportpad.common.BinStr;
import com.dravevel.healthpassportpad.common.CRC8;
import com.dravevel.healthpassportpad.common.ShareCookie;
import com.dravevel.healthpassportpad.fragment.IntelligenceMonitorFragment;
import com.dravevel.healthpassportpad.fragment.ScanFragment;
import com.dravevel.healthpassportpad.fragment.SettingFrament;

public class MainActivity extends BaseActivity implements View.OnClickListener {
    //定义fragment
    private static int MONITOR = 1;
    /**
     * Tab codes passed to choseFragment; any other value leaves all three tabs greyed out and
     * changes no fragment.
     */
    private static int SCAN = 2;
    private static int SETTING = 3;

    private LinearLayout llMonitor;
    private LinearLayout llSan;
    private LinearLayout llSetting;
    private TextView tvMonitor;
    private TextView tvSetting;
    private TextView tvScan;
    private View vMonitor;
    private View vSan;
    private View vSetting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Keeps the display from sleeping while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // initView must run first because it opens the monitor tab, which needs the views it
        // binds.
        initView();
        initReceiver();


        byte[] bytes = BinStr.str2byte("0301");


        Log.e("e", CRC8.getCRC8("04010101"));
        System.out.println("" + CRC8.getCRC8("040464"));
    }
    private BroadcastReceiver settingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("setting")) {
                if (ShareCookie.getIsLogin()) {
                    choseFragment(SETTING);
                } else {
                    choseFragment(SCAN);
                }
            }
        }
    };
    private LocalBroadcastManager broadcastManager;
    /**
     * Registered with LocalBroadcastManager, so only broadcasts sent inside this process reach
     * settingReceiver; onDestroy unregisters it through the same manager.
     */
    private void initReceiver() {
        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("setting");
        broadcastManager.registerReceiver(settingReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        broadcastManager.unregisterReceiver(settingReceiver);
    }

    /**
     * Every tab is reset before one is highlighted, so after a valid call exactly one label uses
     * color_main and exactly one indicator is visible.
     */
    private void choseFragment(int type) {
        tvMonitor.setTextColor(getResources().getColor(R.color.color_text_gray_deep));
        tvScan.setTextColor(getResources().getColor(R.color.color_text_gray_deep));
        tvSetting.setTextColor(getResources().getColor(R.color.color_text_gray_deep));

        vSan.setVisibility(View.INVISIBLE);
        vMonitor.setVisibility(View.INVISIBLE);
        vSetting.setVisibility(View.INVISIBLE);

        if (type == MONITOR) {
            tvMonitor.setTextColor(getResources().getColor(R.color.color_main));
            vMonitor.setVisibility(View.VISIBLE);
            turnToFragment(IntelligenceMonitorFragment.class);
        } else if (type == SCAN) {
            tvScan.setTextColor(getResources().getColor(R.color.color_main));
            vSan.setVisibility(View.VISIBLE);
            turnToFragment(ScanFragment.class);
        } else if (type == SETTING) {
            tvSetting.setTextColor(getResources().getColor(R.color.color_main));
            vSetting.setVisibility(View.VISIBLE);
            turnToFragment(SettingFrament.class);
        }
    }

    private void initView() {
        llMonitor = (LinearLayout) findViewById(R.id.ll_monitor);
        llMonitor.setOnClickListener(this);
        llSan = (LinearLayout) findViewById(R.id.ll_san);
        llSan.setOnClickListener(this);
        llSetting = (LinearLayout) findViewById(R.id.ll_setting);
        llSetting.setOnClickListener(this);
        tvMonitor = (TextView) findViewById(R.id.text_monitor);
        tvScan = (TextView) findViewById(R.id.text_san);
        tvSetting = (TextView) findViewById(R.id.text_setting);
        vMonitor = findViewById(R.id.v_monitor);
        vSan = findViewById(R.id.v_san);
        vSetting = findViewById(R.id.v_setting);

        choseFragment(MONITOR);
    }


    /**
     * Uses the class's simple name as the tag; for example, ScanFragment.class gives
     * "ScanFragment", so each tab class maps to a single fragment kept by the manager.
     */
    public void turnToFragment(Class<? extends Fragment> clazz) {
        turnToFragment(getSupportFragmentManager(), clazz, clazz.getSimpleName(), null);
    }

    private void turnToFragment(FragmentManager fm, Class<? extends Fragment> clazz, String tag, Bundle bundle) {
        boolean isExisted = true;
        Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment == null) {
            isExisted = false;
            try {
                // Creation needs a public no-argument constructor; on failure the exception is
                // only printed and fragment stays null.
                fragment = clazz.newInstance();
                // An empty argument bundle is always attached, so the putAll below has a bundle to
                // merge into.
                Bundle args = new Bundle();
                fragment.setArguments(args);
            } catch (InstantiationException e1) {
                e1.printStackTrace();
            } catch (IllegalAccessException e1) {
                e1.printStackTrace();
            }
        }

        // If the fragment is already added, for example when its tab is tapped again, nothing
        // changes.
        if (fragment.isAdded()) {
            return;
        }

        // The public overload passes null, so this merge only runs for callers that supply a
        // non-empty bundle.
        if (bundle != null && !bundle.isEmpty()) {
            fragment.getArguments().putAll(bundle);
        }

        FragmentTransaction transaction = fm.beginTransaction();

        transaction.setCustomAnimations(
                android.R.anim.fade_in, android.R.anim.fade_out,
                android.R.anim.fade_in, android.R.anim.fade_out);
        // Only a newly created fragment needs the tag; a fragment found by tag already carries it.
        if (isExisted) {
            transaction.replace(R.id.fl_content, fragment);
        } else {
            transaction.replace(R.id.fl_content, fragment, tag);
        }

        // Each switch is pushed onto the back stack under its tag, so Back reverses the most
        // recent switch.
        transaction.addToBackStack(tag);
        transaction.commit();

    }

    @Override
    public void onClick(View v) {
        // Clicks from any other view id are ignored.
        switch (v.getId()) {
            case R.id.ll_monitor:
                choseFragment(MONITOR);
                break;
            case R.id.ll_san:
                choseFragment(SCAN);
                break;
            case R.id.ll_setting:
                choseFragment(SETTING);
                break;
            default:
                break;
        }
    }


}
