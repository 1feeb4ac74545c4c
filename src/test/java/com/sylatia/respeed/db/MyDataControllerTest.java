package com.sylatia.respeed.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sylatia.respeed.AppHost;
import com.sylatia.respeed.domain.BleDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyDataControllerTest {

    @Before
    public void open() {
        AppHost.freshDatabase();
    }

    @Test
    public void addsFindsUpdatesListsAndDeletesLights() {
        MyDataController.addBleDevice("AA:BB:CC:DD:EE:01", "Lamp's");
        MyDataController.addBleDevice("AA:BB:CC:DD:EE:02", "Spot");
        assertTrue(MyDataController.isBleDeviceExist("AA:BB:CC:DD:EE:01"));
        assertEquals("Lamp's", MyDataController.getBleDevice("AA:BB:CC:DD:EE:01").getName());

        MyDataController.updateBleDevice("AA:BB:CC:DD:EE:01", "Desk", "desk.png");
        BleDevice desk = MyDataController.getBleDevice("AA:BB:CC:DD:EE:01");
        assertEquals("Desk", desk.getName());
        assertEquals("desk.png", desk.getIconPath());
        assertEquals(BleDevice.DEVICE_STATUS_DISCONNECTED, desk.getStatus());

        List<BleDevice> lights = MyDataController.getDbDeviceList();
        assertEquals(2, lights.size());
        assertEquals("AA:BB:CC:DD:EE:02", lights.get(1).getAddress());
        assertEquals("Spot", lights.get(1).getName());

        MyDataController.deleteBleDevice("AA:BB:CC:DD:EE:01");
        assertFalse(MyDataController.isBleDeviceExist("AA:BB:CC:DD:EE:01"));
        assertEquals(1, MyDataController.getDbDeviceList().size());
    }

    @Test
    public void anUnknownAddressFindsAndChangesNothing() {
        MyDataController.addBleDevice("AA:BB:CC:DD:EE:01", "Lamp");
        MyDataController.updateBleDevice("AA:BB:CC:DD:EE:09", "Desk", null);
        MyDataController.deleteBleDevice("AA:BB:CC:DD:EE:09");
        assertNull(MyDataController.getBleDevice("AA:BB:CC:DD:EE:09"));
        assertFalse(MyDataController.isBleDeviceExist("AA:BB:CC:DD:EE:09"));
        assertEquals("Lamp", MyDataController.getDbDeviceList().get(0).getName());
        assertEquals(1, MyDataController.getDbDeviceList().size());
    }
}
