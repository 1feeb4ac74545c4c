/*
 * Holds one light's address, name, icon path and connection status, and turns the status into
 * display strings through the application's resources. The address, name and icon key constants
 * are the intent-extra keys BleService puts on its device broadcasts.
 */
package com.sylatia.respeed.domain;

import com.sylatia.respeed.MyApplication;
import com.sylatia.respeed.R;

public class BleDevice {
	public static final int DEVICE_STATUS_DISCONNECTED = 0;
	public static final int DEVICE_STATUS_CONNECTED = 1;
	public static final int DEVICE_STATUS_CONNECTING = 2;
	
	private String name;
	private String address;
	/**
	 * New devices start disconnected, including those loaded from the database.
	 */
	private int status = DEVICE_STATUS_DISCONNECTED;
	private String iconPath;

	public static final String BLE_DEVICE_FIELD_KEY_ADDRESS = "ble_address";
	public static final String BLE_DEVICE_FIELD_KEY_NAME = "ble_name";
	public static final String BLE_DEVICE_FIELD_KEY_ICON = "ble_icon";
	
	public static final String BLE_DEVICE_FIELD_KEY_ALL_FLAG = "all_flag";
	public static final String BLE_DEVICE_FIELD_KEY_STOP_TIME = "ble_stop_time";
	
	public BleDevice() {
		super();
	}
	
	public BleDevice(String _address, String _name) {
		super();
		address = _address;
		name = _name;
	}
	
	
	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getIconPath() {
		return iconPath;
	}

	public void setIconPath(String iconPath) {
		this.iconPath = iconPath;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Any status other than the three constants reads as disconnected. The MyApplication instance
	 * must already exist, because the resources come from it.
	 */
	public String getStatusDes(){
		return status == DEVICE_STATUS_DISCONNECTED ? MyApplication.getInstance().getResources().getString(R.string.ble_disconnected) :
			status == DEVICE_STATUS_CONNECTED ? MyApplication.getInstance().getResources().getString(R.string.ble_connected) :
			status == DEVICE_STATUS_CONNECTING ? MyApplication.getInstance().getResources().getString(R.string.ble_connecting) :
			MyApplication.getInstance().getResources().getString(R.string.ble_disconnected); 
	}
	
	/**
	 * Gives the row button label: connect when disconnected, disconnect when connected, and cancel
	 * connect while connecting. An unknown status keeps the initial resId, which is connect.
	 */
	public String getDeviceNextOperation(){
		int resId = R.string.ble_connect;
		
		switch (status) {
			case DEVICE_STATUS_DISCONNECTED:
				resId = R.string.ble_connect;
				break;
			case DEVICE_STATUS_CONNECTED:
				resId = R.string.ble_disconnect;
				break;
			case DEVICE_STATUS_CONNECTING:
				resId = R.string.ble_cancel_connect;
				break;
			default:
				break;
		}
		
		return MyApplication.getInstance().getResources().getString(resId);
	}
}
