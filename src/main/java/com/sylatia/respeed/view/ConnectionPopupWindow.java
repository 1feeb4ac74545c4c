/*
 * Shows the device list as a full-height popup inside MainActivity rather than as its own screen.
 * It reuses the connection layout and works on MainActivity's device list and BleService, both
 * taken from that activity when the popup is built. Swiping a row disconnects and closes a
 * connected device, then removes it from the shared list and the database. The caller supplies
 * both the item click listener and the adapter, and setDeviceListAdapter must be called before
 * rows can be shown or removed.
 */
package com.sylatia.respeed.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.sylatia.respeed.R;
import com.sylatia.respeed.adapter.DeviceListAdapter;
import com.sylatia.respeed.db.MyDataController;
import com.sylatia.respeed.domain.BleDevice;
import com.sylatia.respeed.service.BleService;

import java.util.List;

public class ConnectionPopupWindow extends PopupWindow {
    private MainActivity context;
    private View root;
    private TopTitleBar topTitleBar;
    private SwipeListView listView;
    private ImageView refresh;
    private DeviceListAdapter mDeviceListAdapter;
    private List<BleDevice> mDevices;
    private BleService mBleService;

    @SuppressLint("InflateParams")
    public ConnectionPopupWindow(Activity context,
                                 AdapterView.OnItemClickListener itemsOnClick) {
        super(context);
        // The constructor requires a MainActivity; any other Activity fails this cast.
        this.context = (MainActivity) context;
        // The list is shared with MainActivity, so removals here change it there too. The service
        // is captured once, and if it is null now, refresh and close stay no-ops for this popup.
        this.mDevices = this.context.getmDevices();
        this.mBleService = this.context.getmBleService();
        // 获取布局文件
        root = ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.activity_connection, null);
        // initView assigns listView, so it must run before the click listener is attached.
        initView(context);
        listView.setOnItemClickListener(itemsOnClick);
    }

    private void initView(final Activity context) {
        // The content view is set before the lookups below, which all search root.
        this.initWindow();
        topTitleBar = (TopTitleBar) root.findViewById(R.id.title_bar);
        listView = (SwipeListView) root.findViewById(R.id.listview);
        refresh = (ImageView) root.findViewById(R.id.refresh);

        topTitleBar.setTitleText(R.string.connection_title);
        topTitleBar.setmLeftImage(R.drawable.back);
        topTitleBar.setLeftImageAction(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ConnectionPopupWindow.this.dismiss();
            }
        });

        listView.setRemoveListener(new SwipeListView.RemoveListener() {
            @Override
            public void removeItem(SwipeListView.RemoveDirection direction, int position) {
                // Removal here also tells MainActivity to disconnect before closing the device in
                // the service. After that the row leaves the shared list and the database, and the
                // adapter given to setDeviceListAdapter is refreshed.
                BleDevice device = mDevices.get(position);
                if (device.getStatus() == BleDevice.DEVICE_STATUS_CONNECTED) {
                    // 断开蓝牙连接，并移除改设备
                    ((MainActivity) context).justDisconnect(device
                            .getAddress());
                    if (mBleService != null) {
                        mBleService.closeDevice(device.getAddress());
                    }
                }
                mDevices.remove(position);
                mDeviceListAdapter.notifyDataSetChanged();
                // 更新数据库
                MyDataController
                        .deleteBleDevice(device.getAddress());
            }
        });

        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mBleService != null) {
                    mBleService.scanLeDevice(true);
                }
            }
        });
    }

    /**
     * Until this is called, mDeviceListAdapter is null and the list has no adapter, so a swipe
     * removal would fail at the notify call.
     */
    public void setDeviceListAdapter(DeviceListAdapter mDeviceListAdapter) {
        this.mDeviceListAdapter = mDeviceListAdapter;
        listView.setAdapter(this.mDeviceListAdapter);
    }

    private void initWindow() {
        // 设置弹出窗口的布局界面
        this.setContentView(root);
        // 窗口Width
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // 窗口Height
        this.setHeight(context.getWindowManager().getDefaultDisplay()
                .getHeight());
        // Focusable so the popup receives touches and the back key instead of the activity
        // beneath.
        this.setFocusable(true);
        ColorDrawable dw = new ColorDrawable(868686);
        this.setBackgroundDrawable(dw);
    }
}
