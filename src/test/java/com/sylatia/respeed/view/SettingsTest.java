/*
 * Opens the settings popup from the main screen before each test, then follows its rows. Each row
 * must start the expected activity; the test builds that activity from the captured intent and
 * works it directly. The interval test runs the picker dialog through every step and through
 * cancel, and reads back both the saved "sendInterval" preference and the label.
 */
package com.sylatia.respeed.view;

import static com.sylatia.respeed.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.sylatia.respeed.AppHost;
import com.sylatia.respeed.R;
import com.wx.wheelview.widget.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The screens that open from the settings popup.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private MainActivity main;
    private View popup;

    @Before
    public void openSettings() {
        main = AppHost.startMain().get();
        main.findViewById(R.id.iv_about).performClick();
        popup = shadowOf(main.getApplication()).getLatestPopupWindow().getContentView();
    }

    /**
     * Clicks a popup row, asserts the next started intent names the given class, and builds and
     * sets up that activity from the same intent.
     */
    private <T extends Activity> T open(int row, Class<T> screen) {
        popup.findViewById(row).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Opens the interval dialog, picks a row on its wheel and presses the given dialog button,
     * then lets posted work run.
     */
    private static void pick(Activity screen, int position, int button) {
        screen.findViewById(R.id.tv_interval).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        WheelView<?> wheel = dialog.findViewById(R.id.wheelview);
        wheel.performItemClick(null, position, position);
        dialog.getButton(button).performClick();
        AppHost.idle(0);
    }

    @Test
    public void theIntervalDialogSavesThePickedStepAndCancelKeepsIt() {
        SettingActivity setting = open(R.id.setting, SettingActivity.class);
        // With nothing saved, the interval shows 3 s.
        assertEquals("3s", text(setting.getWindow().getDecorView(), R.id.tv_interval));
        String[] labels = {"0.5s", "1s", "1.5s", "2s", "2.5s", "3s", "3.5s"};
        // Row i saves (i + 1) × 500 ms; for example row 4 saves 2,500 ms and shows "2.5s".
        for (int i = 0; i < labels.length; i++) {
            pick(setting, i, DialogInterface.BUTTON_POSITIVE);
            assertEquals((i + 1) * 500L, setting.getSharedPreferences("sendInterval", 0).getLong("interval", 0));
            assertEquals(labels[i], text(setting.getWindow().getDecorView(), R.id.tv_interval));
        }
        // The loop leaves 3,500 ms saved, and cancelling after picking row 1 must keep it.
        pick(setting, 1, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3500L, setting.getSharedPreferences("sendInterval", 0).getLong("interval", 0));
        assertEquals("3.5s", text(setting.getWindow().getDecorView(), R.id.tv_interval));
    }

    @Test
    public void helpQuestionsAndAboutOpenAndClose() {
        HelpActivity help = open(R.id.help, HelpActivity.class);
        assertEquals("Help", text(help.getWindow().getDecorView(), R.id.title_text));
        help.findViewById(R.id.iv_left).performClick();
        assertTrue(help.isFinishing());

        QuestionActivity question = open(R.id.common_question, QuestionActivity.class);
        assertEquals("Common questions", text(question.getWindow().getDecorView(), R.id.title_text));
        question.findViewById(R.id.iv_left).performClick();
        assertTrue(question.isFinishing());

        AboutActivity about = open(R.id.about, AboutActivity.class);
        // The about screen has no title bar and is closed with back instead.
        assertNull(about.findViewById(R.id.topTitleBar));
        about.onBackPressed();
        assertTrue(about.isFinishing());
    }
}
