/*
 * Bound service that scans for Bluetooth LE lights, keeps one GATT connection per address and
 * writes fixed-layout command frames to each light's control characteristic. Clients bind, call
 * getService through BleServiceBinder, and must call initialize before scanning or connecting,
 * because the adapter is set there. Results flow back only as broadcasts. Scan hits carry name,
 * address and icon path, using the stored name and icon when the address is saved. Connection,
 * disconnection and service-discovery events carry the address. Commands reach a light only once
 * its gatt is in mMapBleGatt and its services are discovered, because the characteristic is looked
 * up on the gatt each time.
 */
package com.sylatia.respeed.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.sylatia.respeed.db.MyDataController;
import com.sylatia.respeed.domain.BleDevice;
import com.sylatia.respeed.domain.DeviceUUID;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class is service for ble communication
 * 
 */
public class BleService extends Service {

	private final static String TAG = "BleService";
	
	/**
	 * 发现了LED设备
	 */
	public static final String ACTION_DEV_FOUND = "com.sylatia.ble.action.device_found";
	/**
	 * 设备连接成功
	 */
	public final static String ACTION_DEV_CONNECTED = "com.sylatia.ble.action.device_connected";
	/**
	 * 设备断开连接
	 */
	public static final String ACTION_DEV_DISCONNECTED = "com.sylatia.ble.action.device_disconnected";
	/**
	 * 搜索设备
	 */
	public static final String ACTION_DEV_SCANNING = "com.sylatia.ble.action.device_scanning";
	/**
	 * 停止搜索设备
	 */
	public static final String ACTION_DEV_STOP_SCAN = "com.sylatia.ble.action.device_stop_scan";
	/**
	 * 发现了LED设备 服务信息
	 */
	public static final String ACTION_DEV_GATT_SERVICE_DISCOVERED = "com.sylatia.ble.action.device_gatt_services_discovered";
	/**
	 * 设备连接超时
	 */
	public static final String ACTION_DEV_CONNECT_TIMEOUT = "com.sylatia.ble.action.device_connect_timeout";
	/**
	 * 灯控，开灯
	 */
	public static final String ACTION_LIGHT_CONTROL_POWER_ON = "com.sylatia.ble.action.light_power_on";
	/**
	 * 灯控，关灯
	 */
	public static final String ACTION_LIGHT_CONTROL_POWER_OFF = "com.sylatia.ble.action.light_power_off";
	
	//灯控 自动模式 
	public static final String ACTION_LIGHT_CONTROL_AUTO = "com.sylatia.smartbulb.light_auto_control";
	//灯控 手动模式
	public static final String ACTION_LIGHT_CONTROL_MANUAL = "com.sylatia.smartbulb.light_manual_control";
	//灯控 音乐模式
	public static final String ACTION_LIGHT_CONTROL_MUSIC = "com.sylatia.smartbulb.light_auto_control_music";
	
	//灯控 启动FM模式
	public static final String ACTION_CONNECT_FM = "CONNECT_FM";
	//灯控 变换颜色
	public static final String ACTION_CHANGE_COLOR = "ACTION_CHANGE_COLOR";
	//灯控 设置关灯时间
	public static final String ACTION_LIGHT_CONTROL_CLOSE_TIME_SET = "com.sylatia.smartbulb.light_close_time_set";
	//灯控 取消关灯时间设置
	public static final String ACTION_LIGHT_CONTROL_CLOSE_TIME_CANCEL = "com.sylatia.smartbulb.light_close_time_cancel";
	
	
	public static final String ACTION_LIGHT_CONTROL_WHITE_BRIGHTNESS = "com.sylatia.smartbulb.light_control_white_brightness";
	public static final String ACTION_LIGHT_CONTROL_COLORFUL_BRIGHTNESS = "com.sylatia.smartbulb.light_control_colorful_brightness";
	/**
	 * 灯控，设置颜色
	 */
	public static final String ACTION_LIGHT_CONTROL_CHANGE_COLOR  = "com.sylatia.smartbulb.light_change_color";
	
	/**
	 * Length of one scan in milliseconds, counted from the startLeScan call.
	 */
	public static final long SCAN_PERIOD = 5000;

	/**
	 * The same binder instance is returned to every client.
	 */
	private BleServiceBinder mBinder = new BleServiceBinder();
	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * One BluetoothGatt per device address. An entry lives from connect until closeDevice or
	 * closeAll, and commands reach only addresses present here. Concurrent, since a disconnect
	 * callback removes its entry off the main thread.
	 */
	private Map<String, BluetoothGatt> mMapBleGatt = new ConcurrentHashMap<String, BluetoothGatt>();
	/**
	 * Created when the service is constructed, so it runs posted work on that thread's looper. It
	 * holds the pending scan stop and the delayed service discoveries.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Service and characteristic UUID pairs, filled in onCreate. Both lookups walk the list in
	 * order, so the first pair wins when a light offers both.
	 */
	private List<DeviceUUID> listUUID;

	public BleService() {
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "onCreate");
		
		// Both characteristic lookups depend on this list being built here, in onCreate.
		listUUID = new ArrayList<DeviceUUID>();
		listUUID.add(new DeviceUUID("00001c00-d102-11e1-9b23-00025b00a5a5",
				"0000a5a5-0000-1000-8000-00805f9b34fb"));
		listUUID.add(new DeviceUUID("00007777-0000-1000-8000-00805f9b34fb",
				"00008877-0000-1000-8000-00805f9b34fb"));
	}

	@Override
	public void onDestroy() {
		// Once the last client has gone, the posted scan stop and discoveries are dropped, the
		// scan stops and every gatt is closed.
		mHandler.removeCallbacksAndMessages(null);
		if (mBluetoothAdapter != null) {
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
		closeAll();
		super.onDestroy();
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		Log.i("onBind", "enter");
		return mBinder;
	}

	/**
	 * 有设备被搜索到
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Devices with no address or no advertised name are dropped without a broadcast.
			// Nothing here removes duplicates, so receivers may get the same address many times in
			// one scan.
			if (!TextUtils.isEmpty(device.getAddress()) && !TextUtils.isEmpty(device.getName())) {
				Log.d(TAG, "onLeScan---" + device.getAddress() + "," + device.getName());

				if (isMyBLE(device.getName())) {

					String deviceName = device.getName();
					String iconPath = null;
					// A saved row overrides the advertised name and supplies the icon path. For an
					// address that is not saved, the icon extra is null.
					BleDevice bleDevice = MyDataController.getBleDevice(device
							.getAddress());
					if(bleDevice != null){
						deviceName = bleDevice.getName();
						iconPath = bleDevice.getIconPath();
					}
					
					//广播发送 发现新设备
					Intent intent = new Intent(ACTION_DEV_FOUND);
					intent.putExtra(BleDevice.BLE_DEVICE_FIELD_KEY_NAME, deviceName);
					intent.putExtra(BleDevice.BLE_DEVICE_FIELD_KEY_ADDRESS, device.getAddress());
					intent.putExtra(BleDevice.BLE_DEVICE_FIELD_KEY_ICON, iconPath);
					sendBroadcast(intent);
				}
			}
		}
	};

	private boolean isMyBLE(String name) {
		return true;
	}

	/**
	 * 断开所有连接的蓝牙
	 */
	public void closeAll() {
		BluetoothGatt gatt;
		// The loop walks the live concurrent map and closes each gatt. The whole map is then
		// cleared, which also drops any entry put during the loop.
		for (Iterator<String> iterator = mMapBleGatt.keySet().iterator(); iterator.hasNext();) {
			String host = iterator.next();
			gatt = mMapBleGatt.get(host);
			if (gatt == null) {
				continue;
			}
			gatt.close();
		}

		mMapBleGatt.clear();
	}

	/**
	 * 断开指定蓝牙设备
	 */
	public void closeDevice(String device_address) {
		// Also reached from the disconnect callback. Removing an address that is not present does
		// nothing.
		BluetoothGatt gatt = mMapBleGatt.get(device_address);
		if (gatt != null) {
			gatt.close();
		}
		mMapBleGatt.remove(device_address);
	}

	/**
	 * Reconnects every address that still has a gatt entry. Each connect call closes the old gatt
	 * and replaces its entry.
	 */
	public void connAll() {
		Iterator<String> iterator = this.mMapBleGatt.keySet().iterator();
		while (iterator.hasNext()) {
			connect(iterator.next());
		}
	}

	/**
	 * 连接指定蓝牙设备
	 */
	public boolean connect(String device_address) {
		boolean isConnecting = false;
		Log.d(TAG, "enter connect ..." + device_address);
		// Returns false without acting when initialize has not set the adapter or the address is
		// null.
		if ((mBluetoothAdapter != null) && (device_address != null)) {
			BluetoothGatt gatt = this.mMapBleGatt.get(device_address);
			// Closing any earlier gatt first keeps at most one open gatt per address.
			if (gatt != null) {
				gatt.close();
			}
			// getRemoteDevice throws IllegalArgumentException for a string that is not a valid
			// Bluetooth address, and this call sits outside the try below.
			BluetoothDevice device = this.mBluetoothAdapter
					.getRemoteDevice(device_address);
			if (device == null) {
				return isConnecting;
			}
			try {
				// autoConnect false asks for a direct connection. The outcome arrives later
				// through this GattCallback, not through the return value.
				gatt = device.connectGatt(this, false,
						new GattCallback());
			} catch (RuntimeException e) {
				Log.e(TAG, "connect device failed ...", e);
				e.printStackTrace();
				return isConnecting;
			}
			if (gatt != null) {
				mMapBleGatt.put(device_address, gatt);
			}
			Log.d(TAG, "exit connect ..." + device_address);
			// True means a connection attempt was started, not that the light is connected.
			// ACTION_DEV_CONNECTED reports the connection itself.
			isConnecting = true;
		}
		return isConnecting;
	}

	/**
	 * 断开指定蓝牙设备的连接
	 */
	public void disconnect(String device_address) {

		Log.d(TAG, "enter disconnect ...");
		// This only asks the gatt to disconnect. The entry stays in the map until the
		// STATE_DISCONNECTED callback closes it and removes it.
		if ((this.mBluetoothAdapter != null) && (device_address != null)) {
			BluetoothGatt gatt = this.mMapBleGatt.get(device_address);
			if (gatt != null) {
				gatt.disconnect();
			}

			Log.d(TAG, "exit disconnect ...");
		}
	}

	/**
	 * 搜索设备
	 */
	public void scanLeDevice(boolean isEnable) {

		// mBluetoothAdapter is used unchecked in both branches, so initialize must have returned
		// true first.
		if (isEnable) {
			// Stops scanning after a pre-defined scan period. A stop still pending from an earlier
			// scan is dropped, so this scan runs its full period.
			mHandler.removeCallbacksAndMessages(mLeScanCallback);
			mBluetoothAdapter.startLeScan(mLeScanCallback);
			broadcastDeviceUpdate(ACTION_DEV_SCANNING);// broadcast action: scanning
			// The stop runnable is posted with mLeScanCallback as its token, and that token is
			// what the removal above matches.
			mHandler.postAtTime(new Runnable() {
				@Override
				public void run() {
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
					broadcastDeviceUpdate(ACTION_DEV_STOP_SCAN);// broadcast action:stop scan
				}
			}, mLeScanCallback, SystemClock.uptimeMillis() + SCAN_PERIOD);
		} else {// 停止扫描
			// This branch leaves any pending timed stop on mHandler. That stop still runs later
			// and broadcasts ACTION_DEV_STOP_SCAN again.
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
			broadcastDeviceUpdate(ACTION_DEV_STOP_SCAN);// broadcast action:
																// stop scan
		}
	}

	public boolean initialize() {
		boolean initialized = false;
		Log.d("CALM", "enter initialize ...");
		// The manager is fetched once and kept, while the adapter is read again on every call.
		// Returns false when either one is unavailable.
		if (this.mBluetoothManager == null) {
			this.mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (this.mBluetoothManager == null) {
				return initialized;
			}
		}
		this.mBluetoothAdapter = this.mBluetoothManager.getAdapter();
		Log.d("CALM", "exit initialize ...");
		if (this.mBluetoothAdapter != null) {
			initialized = true;
		}
		return initialized;
	}

	/**
	 * 灯控 打开灯
	 * @param address
	 */
	public void controlLightPowerOn(String address) {
		// Sixteen-byte frame whose bytes 0-6 are the header shared by the other 16-byte light
		// commands. Its bytes are identical to what controlLightWhiteBrightness sends for
		// brightness 0xff.
		byte[] cmd = new byte[16];
		cmd[0] = (byte) 0x01;
		cmd[1] = (byte) 0xfe;// 固定指令
		cmd[2] = (byte) 0x00;
		cmd[3] = (byte) 0x00;
		cmd[4] = (byte) 0x53;// 固定指令
		cmd[5] = (byte) 0x83;// 固定指令
		cmd[6] = (byte) 0x10;// 固定指令

		cmd[7] = (byte) 0x00;
		cmd[8] = (byte) 0x00;
		cmd[9] = (byte) 0x00;

		cmd[10] = (byte) 0x00;
		cmd[11] = (byte) 0x00;
		cmd[12] = (byte) 0x50;
		cmd[13] = (byte) 0xff;

		cmd[14] = (byte) 0x00;
		cmd[15] = (byte) 0x00;

		sendCommandToLight(address, cmd);
	}

	/**
	 * 灯控 关灯
	 * @param address
	 */
	public void controlLightPowerOff(String address) {
		// Same bytes as controlLightPowerOn except that byte 13 is zero, which matches
		// controlLightWhiteBrightness with brightness 0.
		byte[] cmd = new byte[16];
		cmd[0] = (byte) 0x01;
		cmd[1] = (byte) 0xfe;// 固定指令
		cmd[2] = (byte) 0x00;
		cmd[3] = (byte) 0x00;
		cmd[4] = (byte) 0x53;// 固定指令
		cmd[5] = (byte) 0x83;// 固定指令
		cmd[6] = (byte) 0x10;// 固定指令

		cmd[7] = (byte) 0x00;
		cmd[8] = (byte) 0x00;
		cmd[9] = (byte) 0x00;

		cmd[10] = (byte) 0x00;
		cmd[11] = (byte) 0x00;
		cmd[12] = (byte) 0x50;
		cmd[13] = (byte) 0x00;

		cmd[14] = (byte) 0x00;
		cmd[15] = (byte) 0x00;

		sendCommandToLight(address, cmd);
	}

	/**
	 * 灯控, 自动模式
	 * 
	 * @param address
	 */
	public void controlLightAutoMode(String address) {
		// Differs from controlLightManualMode only in byte 12.
		byte[] cmd = new byte[16];
		cmd[0] = (byte) 0x01;
		cmd[1] = (byte) 0xfe;// 固定指令
		cmd[2] = (byte) 0x00;
		cmd[3] = (byte) 0x00;
		cmd[4] = (byte) 0x53;// 固定指令
		cmd[5] = (byte) 0x83;// 固定指令
		cmd[6] = (byte) 0x10;// 固定指令

		cmd[7] = (byte) 0x00;
		cmd[8] = (byte) 0x00;
		cmd[9] = (byte) 0x00;

		cmd[10] = (byte) 0x00;
		cmd[11] = (byte) 0x00;
		cmd[12] = (byte) 0x51;// 自动模式
		cmd[13] = (byte) 0x05;

		cmd[14] = (byte) 0x00;
		cmd[15] = (byte) 0x00;

		sendCommandToLight(address, cmd);
	}

	/**
	 * 灯控，手 动模式
	 * 
	 * @param address
	 */
	public void controlLightManualMode(String address) {
		// Byte for byte the frame that controlLightWhiteBrightness sends for brightness 5.
		byte[] cmd = new byte[16];
		cmd[0] = (byte) 0x01;
		cmd[1] = (byte) 0xfe;// 固定指令
		cmd[2] = (byte) 0x00;
		cmd[3] = (byte) 0x00;
		cmd[4] = (byte) 0x53;// 固定指令
		cmd[5] = (byte) 0x83;// 固定指令
		cmd[6] = (byte) 0x10;// 固定指令

		cmd[7] = (byte) 0x00;
		cmd[8] = (byte) 0x00;
		cmd[9] = (byte) 0x00;

		cmd[10] = (byte) 0x00;
		cmd[11] = (byte) 0x00;
		cmd[12] = (byte) 0x50;// 手动模式
		cmd[13] = (byte) 0x05;

		cmd[14] = (byte) 0x00;
		cmd[15] = (byte) 0x00;

		sendCommandToLight(address, cmd);
	}

	/**
	 * 灯控，变色
	 * 
	 * @param address
	 */
	public void controlLightChangeColor(String address, int color) {

		byte[] cmd = new byte[16];
		cmd[0] = (byte) 0x01;
		cmd[1] = (byte) 0xfe;// 固定指令
		cmd[2] = (byte) 0x00;
		cmd[3] = (byte) 0x00;
		cmd[4] = (byte) 0x53;// 固定指令
		cmd[5] = (byte) 0x83;// 固定指令
		cmd[6] = (byte) 0x10;// 固定指令

		cmd[7] = (byte) 0x00;
		// Channels are written in green, blue, red order into bytes 8-10, and alpha is dropped.
		// For color 0xFF102030 (red 0x10, green 0x20, blue 0x30), bytes 8-10 become 0x20, 0x30,
		// 0x10.
		cmd[8] = (byte) (Color.green(color));// green
		cmd[9] = (byte) (Color.blue(color));// blue
		cmd[10] = (byte) (Color.red(color));// red

		cmd[11] = (byte) 0x00;
		cmd[12] = (byte) 0x50;// 变色
		cmd[13] = (byte) 0x00;

		cmd[14] = (byte) 0x00;
		cmd[15] = (byte) 0x00;

		sendCommandToLight(address, cmd);
	}

	/**
	 * 灯控，白色亮度控制
	 * 
	 * @param address
	 * @param brightness
	 */
	public void controlLightWhiteBrightness(String address, int brightness) {

		byte[] cmd = new byte[16];
		cmd[0] = (byte) 0x01;
		cmd[1] = (byte) 0xfe;// 固定指令
		cmd[2] = (byte) 0x00;
		cmd[3] = (byte) 0x00;
		cmd[4] = (byte) 0x53;// 固定指令
		cmd[5] = (byte) 0x83;// 固定指令
		cmd[6] = (byte) 0x10;// 固定指令

		cmd[7] = (byte) 0x00;
		cmd[8] = (byte) 0x00;
		cmd[9] = (byte) 0x00;

		cmd[10] = (byte) 0x00;
		cmd[11] = (byte) 0x00;
		cmd[12] = (byte) 0x50;
		// The cast keeps the low eight bits. So 255 sends 0xff, 300 sends 0x2c (300 - 256 = 44),
		// and -1 also sends 0xff.
		cmd[13] = (byte) brightness;

		cmd[14] = (byte) 0x00;
		cmd[15] = (byte) 0x00;

		sendCommandToLight(address, cmd);
	}

	/**
	 * 灯控，FM模式
	 * 
	 * @param address
	 * @param fmArray
	 */
	public void launchFM(String address, int[] fmArray) {

		// Twenty-byte frame in which byte 5 holds 0x81 where the light commands hold 0x83. fmArray
		// needs at least three entries, or indexing throws ArrayIndexOutOfBoundsException.
		byte[] cmd = new byte[20];
		cmd[0] = (byte) 0x01;
		cmd[1] = (byte) 0xfe;// 固定指令
		cmd[2] = (byte) 0x00;
		cmd[3] = (byte) 0x00;
		cmd[4] = (byte) 0x53;// 固定指令
		cmd[5] = (byte) 0x81;// 固定指令
		cmd[6] = (byte) 0x10;// 固定指令

		cmd[7] = (byte) 0x00;
		cmd[8] = (byte) fmArray[0];
		cmd[9] = (byte) fmArray[1];
		cmd[10] = (byte) fmArray[2];

		cmd[11] = (byte) 0x00;
		cmd[12] = (byte) 0x00;
		cmd[13] = (byte) 0x00;

		cmd[14] = (byte) 0x00;
		cmd[15] = (byte) 0x00;
		cmd[16] = (byte) 0x00;

		cmd[17] = (byte) 0x00;
		cmd[18] = (byte) 0x00;
		cmd[19] = (byte) 0x00;

		sendCommandToLight(address, cmd);
	}

	/**
	 * 灯控，变色模式
	 * 
	 * @param address
	 * @param colorArray
	 */
	public void changeColor(String address, int[] colorArray) {

		Log.i("changeColor", "---" + colorArray);

		// The header matches the 16-byte commands, but the frame is 20 bytes like launchFM.
		// colorArray goes to bytes 8-10 in its given order with no colour reordering, and it needs at
		// least three entries.
		byte[] cmd = new byte[20];
		cmd[0] = (byte) 0x01;
		cmd[1] = (byte) 0xfe;// 固定指令
		cmd[2] = (byte) 0x00;
		cmd[3] = (byte) 0x00;
		cmd[4] = (byte) 0x53;// 固定指令
		cmd[5] = (byte) 0x83;// 固定指令
		cmd[6] = (byte) 0x10;// 固定指令

		cmd[7] = (byte) 0x00;

		cmd[8] = (byte) colorArray[0];
		cmd[9] = (byte) colorArray[1];
		cmd[10] = (byte) colorArray[2];

		cmd[11] = (byte) 0x00;
		cmd[12] = (byte) 0x00;
		cmd[13] = (byte) 0x00;

		cmd[14] = (byte) 0x00;
		cmd[15] = (byte) 0x00;
		cmd[16] = (byte) 0x00;

		cmd[17] = (byte) 0x00;
		cmd[18] = (byte) 0x00;
		cmd[19] = (byte) 0x00;

		sendCommandToLight(address, cmd);
	}

	/**
	 * 以广播的形式发送信息给UI
	 * 
	 * @param action
	 */
	private void broadcastDeviceUpdate(String action) {
		Intent intent = new Intent(action);
		sendBroadcast(intent);
	}

	/**
	 * Puts the address under BLE_DEVICE_FIELD_KEY_ADDRESS. The one-argument form above sends the
	 * action with no extras.
	 */
	private void broadcastDeviceUpdate(String action, String address) {
		Intent intent = new Intent(action);
		intent.putExtra(BleDevice.BLE_DEVICE_FIELD_KEY_ADDRESS, address);
		sendBroadcast(intent);
	}

	/**
	 * 发送命令给灯 address -- 蓝牙地址 command -- 给灯发送的命令内容
	 */
	private boolean sendCommandToLight(String address, byte[] command) {
		// Returns false when the address has no gatt or the gatt offers no listed characteristic.
		// True means only that the write was issued, not that the light received it.
		boolean res = false;
		BluetoothGatt gatt = mMapBleGatt.get(address);
		if (gatt != null) {
			BluetoothGattCharacteristic ac = getLightCharacteristic(gatt);
			if (ac != null) {
				ac.setValue(command);
				gatt.writeCharacteristic(ac);
				res = true;
			}
		}
		return res;
	}

	/**
	 * 获取控制灯的Characteristic
	 * 
	 * @param gatt
	 * @return
	 */
	private BluetoothGattCharacteristic getLightCharacteristic(BluetoothGatt gatt) {
		BluetoothGattCharacteristic gattCharacteristic = null;
		DeviceUUID uuid;
		BluetoothGattService gattService;
		// A null gatt, or no matching pair, yields null.
		if(gatt != null){
			// The first listed pair whose service and characteristic the peripheral both offers
			// decides the result, as in onServicesDiscovered.
			for (Iterator<DeviceUUID> iterator = listUUID.iterator(); iterator.hasNext();) {
				uuid = iterator.next();
				gattService = gatt.getService(UUID.fromString(uuid.getServiceId()));
				if (gattService != null) {
					gattCharacteristic = gattService.getCharacteristic(UUID.fromString(uuid.getCharacteristicId()));
					if (gattCharacteristic != null) {
						return gattCharacteristic;
					}
				}
			}
		}
		
		return gattCharacteristic;
	}

	private class GattCallback extends BluetoothGattCallback {

		public void onConnectionStateChange(final BluetoothGatt gatt,
				int status, int newState) {
			Log.d(TAG, "enter onConnectionStateChange with state:" + newState + "," + status);
			// GATT callbacks arrive on a Binder thread, not the main thread, and the delayed
			// discovery is posted to mHandler.
			String address = gatt.getDevice().getAddress();
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				// The name goes with the address, so receivers can save the light.
				Intent connectedIntent = new Intent(ACTION_DEV_CONNECTED);
				connectedIntent.putExtra(BleDevice.BLE_DEVICE_FIELD_KEY_ADDRESS, address);
				connectedIntent.putExtra(BleDevice.BLE_DEVICE_FIELD_KEY_NAME, gatt.getDevice().getName());
				sendBroadcast(connectedIntent);
				// Service discovery starts 200 ms after the connected broadcast. A command sent
				// before discovery finishes finds no characteristic and is not written.
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						gatt.discoverServices();
					}
				}, 200);
				
			}
			if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// The broadcast goes out before closeDevice runs. Afterward the address has no
				// gatt, so commands to it return false until connect runs again.
				broadcastDeviceUpdate(ACTION_DEV_DISCONNECTED, address);
				closeDevice(address);
			}
			Log.d(BleService.TAG, "exit onConnectionStateChange");
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			Log.d(TAG, "enter onServicesDiscovered : status = " + status + gatt.getDevice().getName());
			BluetoothGattService gattService;
			BluetoothGattCharacteristic gattCharacteristic = null;
			// The broadcast is sent at most once, for the first pair
			// whose service and characteristic both exist, and a failed discovery sends nothing.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				for (Iterator<DeviceUUID> iterator = listUUID.iterator(); iterator
						.hasNext();) {
					DeviceUUID uuid = iterator.next();
					gattService = gatt.getService(UUID.fromString(uuid
							.getServiceId()));
					if (gattService != null) {
						gattCharacteristic = gattService
								.getCharacteristic(UUID.fromString(uuid
										.getCharacteristicId()));
						if (gattCharacteristic != null) {
							// From this broadcast on, getLightCharacteristic can find the same
							// characteristic, so commands to this address can be written.
							broadcastDeviceUpdate(ACTION_DEV_GATT_SERVICE_DISCOVERED, gatt.getDevice()
									.getAddress());
							break;
						}
					}
				}
			}
			Log.d(BleService.TAG, "exit onServicesDiscovered");
		}

		/**
		 * These overrides only call the base methods, so remote RSSI reads, notifications and
		 * characteristic read or write completions are ignored.
		 */
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			super.onReadRemoteRssi(gatt, rssi, status);
		}

		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			super.onCharacteristicChanged(gatt, characteristic);
		}

		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicWrite(gatt, characteristic, status);
		}

		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicRead(gatt, characteristic, status);
		}
	}

	/**
	 * Service binder
	 */
	public class BleServiceBinder extends Binder {

		/**
		 * Returns the running service itself, so a client bound in the same process calls its
		 * methods directly.
		 */
		public BleService getService() {
			return BleService.this;
		}
	}

}
