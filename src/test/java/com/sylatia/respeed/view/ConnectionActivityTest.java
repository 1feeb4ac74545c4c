package com.sylatia.respeed.view;

import static com.sylatia.respeed.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.view.View;

import com.sylatia.respeed.AppHost;
import com.sylatia.respeed.R;
import com.sylatia.respeed.db.MyDataController;
import com.sylatia.respeed.service.BleService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ConnectionActivityTest {

    @Test
    public void theScreenConnectsDisconnectsRemovesAndRefreshes() {
        AppHost.prepare();
        ConnectionActivity activity = Robolectric.buildActivity(ConnectionActivity.class).setup().get();
        BluetoothDevice device = AppHost.light("AA:BB:CC:DD:EE:01", "Lamp");
        AppHost.advertise(device);
        SwipeListView list = activity.findViewById(R.id.listview);
        assertEquals(1, list.getAdapter().getCount());

        list.getAdapter().getView(0, null, list).findViewById(R.id.operation_btn).performClick();
        AppHost.accept(device);
        assertTrue(MyDataController.isBleDeviceExist("AA:BB:CC:DD:EE:01"));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Connected", text(row, R.id.device_status_tv));

        row.findViewById(R.id.operation_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(0);
        assertEquals("Not connected", text(list.getAdapter().getView(0, null, list), R.id.device_status_tv));

        View first = list.getChildAt(0);
        float y = first.getTop() + first.getHeight() / 2f;
        LightTest.swipe(list, list.getWidth() - 10, list.getWidth() - 60, y);
        assertEquals(1, list.getAdapter().getCount());
        LightTest.swipe(list, list.getWidth() - 10, 10, y);
        assertEquals(0, list.getAdapter().getCount());
        assertFalse(MyDataController.isBleDeviceExist("AA:BB:CC:DD:EE:01"));

        AppHost.idle(BleService.SCAN_PERIOD);
        activity.findViewById(R.id.refresh).performClick();
        AppHost.advertise(device);
        assertEquals(1, list.getAdapter().getCount());
    }
}
