package com.sylatia.respeed.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.graphics.Color;

import com.sylatia.respeed.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BleServiceTest {

    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";

    private BleService service;
    private BluetoothDevice device;

    @Before
    public void connect() {
        AppHost.prepare();
        service = AppHost.service;
        assertTrue(service.initialize());
        device = AppHost.light(ADDRESS, "Lamp");
        assertTrue(service.connect(ADDRESS));
    }

    private static byte[] frame(int green, int blue, int red, int mode, int value) {
        return new byte[] {1, (byte) 0xfe, 0, 0, 0x53, (byte) 0x83, 0x10, 0,
                (byte) green, (byte) blue, (byte) red, 0, (byte) mode, (byte) value, 0, 0};
    }

    private static byte[] longFrame(int kind, int... bytes) {
        byte[] frame = new byte[20];
        System.arraycopy(frame(bytes[0], bytes[1], bytes[2], 0, 0), 0, frame, 0, 16);
        frame[5] = (byte) kind;
        return frame;
    }

    @Test
    public void eachCommandWritesItsFrameToTheLight() {
        BluetoothGatt gatt = AppHost.accept(device);
        service.controlLightPowerOn(ADDRESS);
        assertArrayEquals(frame(0, 0, 0, 0x50, 0xff), shadowOf(gatt).getLatestWrittenBytes());
        service.controlLightPowerOff(ADDRESS);
        assertArrayEquals(frame(0, 0, 0, 0x50, 0), shadowOf(gatt).getLatestWrittenBytes());
        service.controlLightAutoMode(ADDRESS);
        assertArrayEquals(frame(0, 0, 0, 0x51, 5), shadowOf(gatt).getLatestWrittenBytes());
        service.controlLightManualMode(ADDRESS);
        assertArrayEquals(frame(0, 0, 0, 0x50, 5), shadowOf(gatt).getLatestWrittenBytes());
        service.controlLightChangeColor(ADDRESS, Color.argb(0xff, 0x11, 0x22, 0x33));
        assertArrayEquals(frame(0x22, 0x33, 0x11, 0x50, 0), shadowOf(gatt).getLatestWrittenBytes());
        service.controlLightWhiteBrightness(ADDRESS, 0x180);
        assertArrayEquals(frame(0, 0, 0, 0x50, 0x80), shadowOf(gatt).getLatestWrittenBytes());
        service.launchFM(ADDRESS, new int[] {0xd9, 3, 0});
        assertArrayEquals(longFrame(0x81, 0xd9, 3, 0), shadowOf(gatt).getLatestWrittenBytes());
        service.changeColor(ADDRESS, new int[] {1, 2, 3});
        assertArrayEquals(longFrame(0x83, 1, 2, 3), shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void aLightReadyThroughALaterServiceTakesCommandsThere() {
        BluetoothGatt gatt = AppHost.accept(device,
                AppHost.SERVICE_ID, "0000ffff-0000-1000-8000-00805f9b34fb",
                "00007777-0000-1000-8000-00805f9b34fb", "00008877-0000-1000-8000-00805f9b34fb");
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(intent -> BleService.ACTION_DEV_GATT_SERVICE_DISCOVERED.equals(intent.getAction())));
        service.controlLightPowerOn(ADDRESS);
        assertNotNull(shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void connectionCommandsOpenAndCloseTheLinks() {
        BluetoothGatt first = AppHost.gatt(device);
        service.connAll();
        BluetoothGatt second = AppHost.gatt(device);
        assertTrue(shadowOf(first).isClosed());
        second.connect();
        service.disconnect(ADDRESS);
        assertTrue(shadowOf(second).isClosed());
        service.connAll();
        assertSame(second, AppHost.gatt(device));

        service.connect(ADDRESS);
        BluetoothDevice other = AppHost.light("AA:BB:CC:DD:EE:02", "Spot");
        service.connect(other.getAddress());
        service.closeDevice(ADDRESS);
        assertTrue(shadowOf(AppHost.gatt(device)).isClosed());
        assertFalse(shadowOf(AppHost.gatt(other)).isClosed());
        service.closeAll();
        assertTrue(shadowOf(AppHost.gatt(other)).isClosed());
    }

    @Test
    public void theServiceGoingAwayStopsItsScanAndClosesItsLinks() {
        service.scanLeDevice(true);
        service.onDestroy();
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        assertTrue(shadowOf(AppHost.gatt(device)).isClosed());
    }
}
