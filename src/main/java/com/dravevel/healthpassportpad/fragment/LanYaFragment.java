/*
 * Screen that scans for Bluetooth LE devices, lists them and connects to the one tapped.
 * onCreateView builds the list, takes the shared IBle from the application, registers a receiver
 * for the BLE service's broadcasts and starts scanning; onDestroyView stops scanning and
 * unregisters. Each found device is added once, and addressList stays parallel to the adapter so a
 * tapped position maps to its address. When a connection broadcast arrives for the tapped address,
 * the device and fixed UUIDs are saved through ShareCookie and the state is marked connected.
 */
package com.dravevel.healthpassportpad.fragment;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dravevel.healthpassportpad.R;
import com.dravevel.healthpassportpad.base.BaseApplication;
import com.dravevel.healthpassportpad.bean.BluetoothBean;
import com.dravevel.healthpassportpad.common.ShareCookie;
import com.xtremeprog.sdk.ble.BleService;
import com.xtremeprog.sdk.ble.IBle;

import java.util.ArrayList;

public class LanYaFragment extends Fragment {
    /**
     * Fixed UUIDs stored with every paired device, whatever device was tapped.
     */
    private static final String SERVICE_UUID = "0000ffe0-0000-1000-8000-00805f9b34fb";//枕头的蓝牙服务
    private static final String CHARACTERISTIC_UUID = "0000ffe1-0000-1000-8000-00805f9b34fb";//枕头的蓝牙特征值

    private View view;
    private ListView lvLanya;//搜索到的设备列表
    private TextView tvLanyaState;//连接状态
    private ArrayAdapter<String> adapter;//设备列表的适配器
    /**
     * Kept index-aligned with the adapter's items; the receiver only ever appends to both
     * together.
     */
    private ArrayList<String> addressList = new ArrayList<>();//设备地址，与列表一一对应
    private IBle mBle;
    /**
     * Set on tap; a gatt_connected broadcast is treated as the pairing only for this address.
     */
    private String mConnectAddress;//正在连接的设备地址

    private final BroadcastReceiver mBleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String address = intent.getStringExtra("ADDRESS");
            if (address == null) {
                return;
            }
            if ("com.xtremeprog.sdk.ble.device_found".equals(action)) {
                // A scan can report the same device many times, so this keeps one list entry per
                // address.
                if (addressList.contains(address)) {
                    return;
                }
                BluetoothDevice device = intent.getParcelableExtra("DEVICE");
                String name = device == null ? null : device.getName();
                addressList.add(address);
                // Row text is the device name, or a placeholder when the name is unknown, then the
                // address on a second line.
                adapter.add((name == null ? "未知设备" : name) + "\n" + address);
            } else if ("com.xtremeprog.sdk.ble.gatt_connected".equals(action) && address.equals(mConnectAddress)) {
                BluetoothBean bean = new BluetoothBean();
                bean.setDeviceAddress(address);
                bean.setServiceUid(SERVICE_UUID);
                bean.setCharacteristicUid(CHARACTERISTIC_UUID);
                ShareCookie.saveBluetoothBean(bean);
                ShareCookie.saveState(true);
                tvLanyaState.setText("已连接：" + address);
            }
        }
    };

    private void initView() {
        lvLanya = (ListView) view.findViewById(R.id.lv_lanya);
        tvLanyaState = (TextView) view.findViewById(R.id.tv_lanya_state);
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        lvLanya.setAdapter(adapter);
        // Cleared because a recreated view starts with a fresh, empty adapter while this field
        // survives.
        addressList.clear();
        BluetoothBean bean = ShareCookie.getBluetoothBean();
        // Shows the saved device only when both the stored state and a saved bean exist.
        if (ShareCookie.getState() && bean != null) {
            tvLanyaState.setText("已连接：" + bean.getDeviceAddress());
        } else {
            tvLanyaState.setText("正在搜索设备，点击设备进行连接");
        }
        lvLanya.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                mBle.stopScan();
                mConnectAddress = addressList.get(position);
                tvLanyaState.setText("正在连接：" + mConnectAddress);
                mBle.requestConnect(mConnectAddress);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_lanya, container, false);
        initView();
        // Fetched after initView; the click listener uses mBle only on a tap, which cannot happen
        // before the scan fills the list.
        mBle = ((BaseApplication) getActivity().getApplication()).getIBle();
        // Registered before startScan so that early device_found broadcasts are not missed.
        getActivity().registerReceiver(mBleReceiver, BleService.getIntentFilter());
        mBle.startScan();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mBle.stopScan();
        getActivity().unregisterReceiver(mBleReceiver);
    }
}
