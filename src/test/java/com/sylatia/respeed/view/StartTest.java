/*
 * Covers what the main screen does on start and on leaving. It shows a discovering dialog while a
 * Bluetooth LE scan runs for BleService.SCAN_PERIOD, and it closes with a toast when BLE hardware
 * is missing. It explains a refusal to switch Bluetooth on, and it needs back pressed twice to
 * finish.
 */
package com.sylatia.respeed.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.view.KeyEvent;

import com.sylatia.respeed.AppHost;
import com.sylatia.respeed.service.BleService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void theStartScansForFiveSecondsBehindTheDiscoveringDialog() {
        AppHost.startMain();
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Looking for lights…", shadowOf(dialog).getMessage().toString());
        // Exactly one LE scan is running while the dialog shows.
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().size());
        // Once the scan period has passed, the dialog is dismissed and the scan callback removed.
        AppHost.idle(BleService.SCAN_PERIOD);
        assertFalse(dialog.isShowing());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void withoutBleHardwareAToastAndTheScreenCloses() {
        // Built directly rather than through AppHost, the activity is expected to find no BLE
        // hardware, toast and finish during setup.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("BLE Hardware is required but not available!", ShadowToast.getTextOfLatestToast());
        assertTrue(controller.get().isFinishing());
        controller.destroy();
    }

    @Test
    public void refusingToSwitchBluetoothOnSaysWhy() {
        AppHost.prepare();
        // Bluetooth is off before the activity is created, so startup asks the user to enable it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(activity).peekNextStartedActivityForResult().intent.getAction());
        // Answers that request with a cancel, which must toast the reason and leave the screen
        // open.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertEquals("Bluetooth is off, so no light can be found", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backTwiceLeaves() {
        MainActivity activity = AppHost.startMain().get();
        // The first back only warns; the second, sent at once, finishes the activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("Press back again to leave", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
