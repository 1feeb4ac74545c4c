/*
 * Builds the rows of a device list from the host activity's list, inflating one row per BleDevice.
 * Each row's name, status text, button label and two images come from the device's state when the
 * row is drawn. The button sends a connect or disconnect request back to the host activity. The
 * host must be a ConnectionActivity or a MainActivity, and the constructor and each click tell
 * them apart with instanceof checks.
 */
package com.sylatia.respeed.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylatia.respeed.R;
import com.sylatia.respeed.domain.BleDevice;
import com.sylatia.respeed.view.ConnectionActivity;
import com.sylatia.respeed.view.MainActivity;

import java.util.List;

/**
 * Shows one row per BleDevice with its name, status text and a connect or disconnect button.
 * Button clicks are passed on to the activity that hosts the list, MainActivity or
 * ConnectionActivity.
 */
public class DeviceListAdapter extends BaseAdapter {

	// ListView中的设备的List
	private List<BleDevice> mDevices;
	private Context context;
	
	/**
	 * context must be a MainActivity or a ConnectionActivity, whose list is shown. The list
	 * reference is taken once, so later reads use mDevices, not getmDevices().
	 */
	public DeviceListAdapter(Context context) {
		mDevices = context instanceof ConnectionActivity
				? ((ConnectionActivity) context).getmDevices()
				: ((MainActivity) context).getmDevices();
		this.context = context;
	}

	@Override
	public int getCount() {
		Log.i("getCount", "----" + mDevices.size());
		return mDevices != null ? mDevices.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mDevices.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the item id, so ids change whenever the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.i("getView", "----" + mDevices.size());
		
        View device_list_view = LayoutInflater.from(context).inflate(R.layout.bluetooth_list_item, null);
        TextView tvDeviceName = (TextView) device_list_view.findViewById(R.id.device_name_tv);
        TextView tvDeviceStatus = (TextView) device_list_view.findViewById(R.id.device_status_tv);
        Button btnOperate = (Button) device_list_view.findViewById(R.id.operation_btn);

        // The click listener below keeps this same device object and reads its status when the
        // button is clicked, not when the row was drawn.
        final BleDevice device = mDevices.get(position);
        tvDeviceName.setText(device.getName());
        tvDeviceStatus.setText(device.getStatusDes());
        btnOperate.setText(device.getDeviceNextOperation());
        btnOperate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Only disconnected and connected devices react to a click. A device that is
            	// connecting, or has any other status, falls to default and nothing happens.
            	switch (device.getStatus()) {
				case BleDevice.DEVICE_STATUS_DISCONNECTED:
					// ConnectionActivity's click calls connect on the object returned by
					// getBleServiceInstance, while MainActivity's click goes through its own
					// justConnect.
					if (context instanceof ConnectionActivity) {
						((ConnectionActivity) context).getBleServiceInstance().connect(device.getAddress());
					} else {
						((MainActivity) context).justConnect(device.getAddress());
					}
					break;
				case BleDevice.DEVICE_STATUS_CONNECTED:
					if (context instanceof ConnectionActivity) {
						((ConnectionActivity) context).requestDisconnectDevice(device.getAddress());
					} else {
						((MainActivity) context).requestDisconnectDevice(device.getAddress());
					}
					break;
				default:
					break;
				}
            }
        });
        
        //动态更新图片状态
        ImageView settingImg = (ImageView) device_list_view.findViewById(R.id.device_setting_img);
        ImageView imgLight = (ImageView)device_list_view.findViewById(R.id.icon_img);
        // Connected devices get the active setting image and the connected icon. Every other
        // status, including connecting, shows the gray setting image and the disconnected icon.
        if(device.getStatus() == BleDevice.DEVICE_STATUS_CONNECTED){
        	settingImg.setImageResource(R.drawable.i_setting_active);
        	settingImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
        	imgLight.setImageResource(R.drawable.connected);
        }else{
        	settingImg.setImageResource(R.drawable.i_setting_gray);
        	imgLight.setImageResource(R.drawable.distconnected);
        }

        return device_list_view;
    }
}
