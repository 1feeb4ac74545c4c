package com.sylatia.respeed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sylatia.respeed.db.SqliteOperation;
import com.sylatia.respeed.service.BleService;
import com.sylatia.respeed.view.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.UUID;

/**
 * The host's part of the start under Robolectric (the BLE feature, an enabled adapter, a
 * BleService that bindService hands to the app, as Android would), and the light's part: it
 * answers the scan and the connection.
 */
public class AppHost {

    public static final String SERVICE_ID = "00001c00-d102-11e1-9b23-00025b00a5a5";
    public static final String CHARACTERISTIC_ID = "0000a5a5-0000-1000-8000-00805f9b34fb";

    public static BleService service;

    public static void prepare() {
        freshDatabase();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        service = Robolectric.setupService(BleService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BleService.class), service.onBind(null));
    }

    public static ActivityController<MainActivity> startMain() {
        prepare();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The database singleton outlives each test's application; each test opens its own. */
    public static void freshDatabase() {
        try {
            Field instance = SqliteOperation.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A light in range, as the adapter knows it by its (upper-case) address. */
    public static BluetoothDevice light(String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** The light answers the scan that BleService runs. */
    public static void advertise(BluetoothDevice device) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback()
                .onLeScan(device, -50, new byte[0]);
        idle(0);
    }

    public static BluetoothGatt gatt(BluetoothDevice device) {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    /**
     * The light takes the connection the app asked for and offers services, each with one
     * characteristic (ids in pairs: service, characteristic); by default the first pair
     * BleService knows.
     */
    public static BluetoothGatt accept(BluetoothDevice device, String... ids) {
        if (ids.length == 0) {
            ids = new String[] {SERVICE_ID, CHARACTERISTIC_ID};
        }
        BluetoothGatt gatt = gatt(device);
        for (int i = 0; i < ids.length; i += 2) {
            BluetoothGattService service = new BluetoothGattService(UUID.fromString(ids[i]),
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(ids[i + 1]),
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            shadowOf(gatt).addDiscoverableService(service);
        }
        gatt.connect();
        idle(200);
        return gatt;
    }

    public static void drop(BluetoothDevice device) {
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        idle(0);
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
