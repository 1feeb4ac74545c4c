/*
 * Scans for BLE devices and lists them, letting the user remove or disconnect entries. onCreate
 * binds BleService, and its connection callback initializes the service and starts a scan. The
 * service reports results as broadcasts that BleReceiver turns into list changes: a found device
 * is added to the list, and a connect event saves it to the database. Discovered services and
 * disconnects flip the row's status. mDevices is the shared model: the receiver, the
 * swipe-to-remove listener and outside callers through getmDevices all read or change it, and the
 * adapter is refreshed after each change.
 */
package com.sylatia.respeed.view;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.sylatia.respeed.R;
import com.sylatia.respeed.adapter.DeviceListAdapter;
import com.sylatia.respeed.db.MyDataController;
import com.sylatia.respeed.domain.BleDevice;
import com.sylatia.respeed.service.BleService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ConnectionActivity extends BaseActivity {
    private static final String TAG = "ConnectionActivity";
    private SwipeListView listView;
    private TopTitleBar topTitleBar;
    private ImageView iv_refresh;
    /**
     * Backing list for the screen, matched by address ignoring case; getmDevices hands out this
     * same list, not a copy.
     */
    private List<BleDevice> mDevices = new ArrayList<BleDevice>();
    private DeviceListAdapter mDeviceListAdapter;
    private BleService mBleService;
    private BleReceiver mBleReceiver;
    /**
     * Ignores any binder that is not a BleServiceBinder; if initialize fails, the activity
     * finishes instead of scanning.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            if (!(iBinder instanceof BleService.BleServiceBinder)) {
                return;
            }
            Log.d(TAG, "BleService initialize ...");
            mBleService = ((BleService.BleServiceBinder) iBinder).getService();
            if (mBleService.initialize()) {
                Log.d(TAG, "BleService initialize ...111");
                mBleService.scanLeDevice(true);
            } else {
                Log.d(TAG, "BleService initialize failed  ...");
                finish();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the reference makes the refresh button and removal skip service calls once
            // the service is gone.
            if (mBleService != null) {
                mBleService = null;
            }
        }
    };


    /**
     * Returns false when the Bluetooth manager or adapter is missing; otherwise the result is
     * whether the device reports the BLE feature.
     */
    private boolean checkBleHardwareAvailable() {
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null)
            return false;
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null)
            return false;
        return getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Same null checks as checkBleHardwareAvailable, then reports whether the adapter is switched
     * on.
     */
    private boolean isBtEnabled() {
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null)
            return false;
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null)
            return false;
        return bluetoothAdapter.isEnabled();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish() only schedules teardown, so the rest of onCreate still runs. This keeps the
        // service binding and receiver registration in place for onDestroy to undo.
        if (!checkBleHardwareAvailable()) {
            Toast.makeText(this, "BLE Hardware is required but not available!",
                    Toast.LENGTH_LONG).show();
            finish();
        }
        setContentView(R.layout.activity_connection);
        initService();
        initReceiver();
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // the service may not be bound yet when the activity finishes early
        if (mBleService != null) {
            mBleService.closeAll();
        }
        // bindService is always called in onCreate, so unbinding here is matched on every path.
        unbindService(mServiceConnection);
        if (mBleReceiver != null) {
            unregisterReceiver(mBleReceiver);
        }
    }

    private void initService() {
        Intent bleIntent = new Intent(this, BleService.class);
        bindService(bleIntent, mServiceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Listens for the service's device broadcasts; onReceive acts on the found, connected,
     * disconnected and services-discovered actions.
     */
    private void initReceiver() {
        mBleReceiver = new BleReceiver();
        IntentFilter bleFilter = new IntentFilter();
        bleFilter.addAction("com.sylatia.ble.action.device_gatt_services_discovered");
        bleFilter.addAction("com.sylatia.ble.action.device_found");
        bleFilter.addAction("com.sylatia.ble.action.device_connected");
        bleFilter.addAction("com.sylatia.ble.action.device_disconnected");
        bleFilter.addAction("com.sylatia.ble.action.device_scanning");
        bleFilter.addAction("com.sylatia.ble.action.device_stop_scan");
        registerReceiver(mBleReceiver, bleFilter);
    }

    private void initView() {
        topTitleBar = (TopTitleBar) findViewById(R.id.title_bar);
        listView = (SwipeListView) findViewById(R.id.listview);
        iv_refresh = (ImageView) findViewById(R.id.refresh);

        topTitleBar.setTitleText(R.string.connection_title);
        topTitleBar.setmLeftImage(R.drawable.back);
        topTitleBar.setLeftImageAction(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ConnectionActivity.this.finish();
            }
        });

        mDeviceListAdapter = new DeviceListAdapter(this);
        listView.setAdapter(mDeviceListAdapter);
        listView.setRemoveListener(new SwipeListView.RemoveListener() {
            // A connected device is closed first, then dropped from the list and from the database
            // by address.
            public void removeItem(SwipeListView.RemoveDirection direction, int position) {
                // The swipe position indexes mDevices directly, so the adapter must present rows
                // in the same order as this list.
                BleDevice device = mDevices.get(position);
                if (device.getStatus() == BleDevice.DEVICE_STATUS_CONNECTED) {
                    if (mBleService != null) {
                        mBleService.closeDevice(device.getAddress());
                    }
                }
                mDevices.remove(position);
                mDeviceListAdapter.notifyDataSetChanged();
                MyDataController.deleteBleDevice(device.getAddress());
            }
        });

        // Taps before the service is bound, or after it disconnects, do nothing.
        iv_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mBleService != null) {
                    mBleService.scanLeDevice(true);
                }
            }
        });
    }

    public List<BleDevice> getmDevices() {
        return mDevices;
    }

    /**
     * Null until onServiceConnected succeeds and again after onServiceDisconnected.
     */
    public BleService getBleServiceInstance() {
        return mBleService;
    }

    /**
     * 当设备连接状态改变时
     *
     * @param address 设备地址
     * @param status  连接状态，连接成功，或者断开连接
     */
    public void changeDeviceStatus(String address, int status) {
        // Finds the first entry whose address equals the given one ignoring case. An unknown or
        // null address changes nothing and leaves the adapter untouched.
        BleDevice device = null;
        Iterator<BleDevice> iterator = mDevices.iterator();
        while (iterator.hasNext()) {
            BleDevice d = iterator.next();
            if (!d.getAddress().equalsIgnoreCase(address))
                continue;
            device = d;
            break;
        }
        if (device != null) {
            device.setStatus(status);
            mDeviceListAdapter.notifyDataSetInvalidated();
        }
    }

    /**
     * add device to ListView
     *
     * @param address device address
     * @param name    device name
     */
    private void addDeviceToList(String address, String name) {
        // Broadcasts with an empty address or name are dropped, so unnamed devices never appear.
        // An address already listed in any letter case is skipped, so repeated scan results do not
        // add duplicate rows.
        if (TextUtils.isEmpty(address) || TextUtils.isEmpty(name)) {
            return;
        }
        if (mDevices.size() > 0) {
            for (BleDevice dev : mDevices) {
                if (dev.getAddress().equalsIgnoreCase(address)) {
                    return;
                }
            }
        }
        mDevices.add(new BleDevice(address, name));
        mDeviceListAdapter.notifyDataSetChanged();
    }

    private void addDeviceToDb(String address, String name) {
        if (TextUtils.isEmpty(address) || TextUtils.isEmpty(name)) {
            return;
        }

        // Checking first keeps one database row per address even when the same device connects
        // repeatedly.
        if (!MyDataController.isBleDeviceExist(address)) {
            MyDataController.addBleDevice(address, name);
        }
    }


    /**
     * 断开与设备的连接确认弹出框
     *
     * @param address 设备地址
     */
    public void requestDisconnectDevice(final String address) {
        // The dialog only asks the service to disconnect; the row changes later, when the
        // disconnected broadcast reaches changeDeviceStatus.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.hint_text));
        builder.setMessage(getString(R.string.sure_text));
        builder.setPositiveButton(getString(R.string.ok_text),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface,
                                        int which) {
                        mBleService.disconnect(address);
                        dialogInterface.dismiss();
                    }
                });
        builder.setNegativeButton(getString(R.string.cancel_text),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface,
                                        int which) {
                        dialogInterface.dismiss();
                    }
                });
        builder.create().show();
    }

    class BleReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }
            // Read once for the status branches; the found branch reads the same extra again
            // itself.
            String address = intent.getStringExtra("ble_address");
            // A connect only saves the device. The row turns connected when its services are
            // discovered, and back to disconnected on disconnect.
            if (action.equalsIgnoreCase("com.sylatia.ble.action.device_connected")) {
                // 保存身份到数据库
                addDeviceToDb(address, intent.getStringExtra("ble_name"));
            } else if (action.equalsIgnoreCase("com.sylatia.ble.action.device_disconnected")) {
                // Only an already listed device changes; a disconnect for an unlisted address is
                // ignored.
                changeDeviceStatus(address, BleDevice.DEVICE_STATUS_DISCONNECTED);
            } else if (action.equalsIgnoreCase("com.sylatia.ble.action.device_found")) {
                addDeviceToList(intent.getStringExtra("ble_address"),
                        intent.getStringExtra("ble_name"));
            } else if (action.equalsIgnoreCase("com.sylatia.ble.action.device_gatt_services_discovered")) {
                changeDeviceStatus(address, BleDevice.DEVICE_STATUS_CONNECTED);
            }
        }
    }

}
