/*
 * Static helpers that read and write saved lights in ble_device_tb through the SqliteOperation
 * singleton, keyed by Bluetooth address. Rows hold only the address, name and icon path. Devices
 * built from them therefore keep the default disconnected status.
 */
package com.sylatia.respeed.db;

import android.database.Cursor;

import com.sylatia.respeed.domain.BleDevice;

import java.util.ArrayList;
import java.util.List;

public class MyDataController {

	
	/**
	 * address is a unique column, so inserting an address that is already stored breaks that
	 * constraint. isBleDeviceExist can check for it first.
	 */
	public static void addBleDevice(String address, String name){
		SqliteOperation.getInstance().execSql("insert into ble_device_tb(address,name)" +
				" values(?,?)" , new String[]{address, name});
	}
	
	public static void deleteBleDevice(String address){
		SqliteOperation.getInstance().execSql("delete from ble_device_tb"
				+ " where address=?", new String[]{address});
	}
	
	/**
	 * Both name and iconPath are overwritten, so a caller changing only one of them must pass the
	 * current value of the other.
	 */
	public static void updateBleDevice(String address, String name, String iconPath){
		SqliteOperation.getInstance().execSql("update ble_device_tb set "
				+ "name=?,"
				+ "iconPath=? where " 
				+ "address=?", 
				new String[]{name, iconPath, address});
	}
	
	public static BleDevice getBleDevice(String address){
		Cursor cursor = SqliteOperation.getInstance().query("select * from ble_device_tb where address=?", new String[]{address});
		BleDevice device = null;
		// Only the first row is read, and the unique address column means there is at most one.
		if (cursor != null && cursor.moveToNext()) {
			device = new BleDevice();
			device.setAddress(cursor.getString(cursor.getColumnIndex("address")));
			device.setName(cursor.getString(cursor.getColumnIndex("name")));
			device.setIconPath(cursor.getString(cursor.getColumnIndex("iconPath")));
		}
		if (cursor != null) {
			cursor.close();
		}
		return device;
	}
	
	public static List<BleDevice> getDbDeviceList(){
		// Returns null when the query yields no cursor, and an empty list when the table has no
		// rows.
		List<BleDevice> deviceList = null;
		Cursor cursor = SqliteOperation.getInstance().query("select address,name,iconPath from ble_device_tb", null);
		if (cursor != null) {
			deviceList = new ArrayList<>();
			while (cursor.moveToNext()) {
				BleDevice device = new BleDevice();
				// Columns are read by position, in the same order as the select above.
				device.setAddress(cursor.getString(0));
				device.setName(cursor.getString(1));
				device.setIconPath(cursor.getString(2));
				deviceList.add(device);
			}
			cursor.close();
		}
		return deviceList;
	}
	
	public static boolean isBleDeviceExist(String address){
		Cursor cursor = SqliteOperation.getInstance().query("select id from ble_device_tb where address=?", new String[]{address});
		if (cursor != null && cursor.moveToNext()) {
			cursor.close();
			return true;
		}
		if (cursor != null) {
			cursor.close();
		}
		return false;
	}
}
