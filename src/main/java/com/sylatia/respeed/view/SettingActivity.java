/*
 * Lets the user pick the send interval from seven fixed values, 0.5 s to 3.5 s in half-second
 * steps, and stores it in milliseconds under the key interval in the sendInterval preferences.
 * onCreate builds the label list, and initView then shows the stored value, falling back to 3000
 * ms. Tapping the label opens a wheel dialog. Confirming maps the wheel position to milliseconds,
 * commits it and updates the label; cancelling changes nothing. Index i in the list stands for 500
 * * (i + 1) ms, so the list and both switches must be changed together.
 */
package com.sylatia.respeed.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.wx.wheelview.adapter.ArrayWheelAdapter;
import com.wx.wheelview.widget.WheelView;
import com.sylatia.respeed.R;

import java.util.ArrayList;
import java.util.List;

/**
 * setting activity
 *
 */
public class SettingActivity extends Activity {

    /**
     * 标题栏
     */
    private TopTitleBar topTitleBar;
    /**
     * 发送间隔
     */
    private TextView tv_interval;
    /**
     * 发送时间列表
     */
    private List<String> list;
    /**
     * 设置发送间隔
     */
    private long interval;
    /**
     * 保存设置
     */
    private SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // FMCircle opens a preferences file with this same name and mode.
        sp = getSharedPreferences("sendInterval", MODE_PRIVATE);
        // Order matters: position i here must match 500 * (i + 1) milliseconds in both switches of
        // initView.
        list = new ArrayList<>();
        list.add("0.5s");
        list.add("1s");
        list.add("1.5s");
        list.add("2s");
        list.add("2.5s");
        list.add("3s");
        list.add("3.5s");
        initView();
    }

    /**
     * 初始化界面
     */
    private void initView() {
        topTitleBar = (TopTitleBar) findViewById(R.id.topTitleBar);
        tv_interval = (TextView) findViewById(R.id.tv_interval);
        topTitleBar.setTitleText(R.string.setting);
        topTitleBar.setLeftImageAction(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();

            }
        });
        // 3000 is the fallback when nothing has been saved, so the label shows 3s. A stored value
        // outside the seven cases leaves the label text as the layout set it.
        interval = sp.getLong("interval", 3000);
        switch ((int) interval) {
            case 500:
                tv_interval.setText(list.get(0));
                break;
            case 1000:
                tv_interval.setText(list.get(1));
                break;
            case 1500:
                tv_interval.setText(list.get(2));
                break;
            case 2000:
                tv_interval.setText(list.get(3));
                break;
            case 2500:
                tv_interval.setText(list.get(4));
                break;
            case 3000:
                tv_interval.setText(list.get(5));
                break;
            case 3500:
                tv_interval.setText(list.get(6));
                break;

            default:
                break;
        }
        tv_interval.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A new dialog view and wheel are inflated on every tap and filled with the same
                // seven labels.
                View view = LayoutInflater.from(SettingActivity.this)
                        .inflate(R.layout.dialog_set_interval, null);
                final WheelView wheelView = (WheelView) view
                        .findViewById(R.id.wheelview);
                wheelView.setWheelAdapter(new ArrayWheelAdapter(
                        SettingActivity.this));

                wheelView.setWheelData(list);
                wheelView.setSkin(WheelView.Skin.Common);
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        SettingActivity.this);

                builder.setTitle(R.string.interval_time);
                builder.setView(view);
                // The dialog is not cancelable, so it closes only through its two buttons; the
                // empty negative handler just closes it without saving.
                builder.setCancelable(false);
                builder.setNegativeButton(R.string.cancel_text,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {

                            }
                        });
                builder.setPositiveButton(R.string.ok_text,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // The position maps to 500 * (position + 1) ms, so position 2
                                // gives 1500 and the label 1.5s. Any other position keeps the
                                // previous interval.
                                int position = wheelView.getCurrentPosition();
                                switch (position) {
                                    case 0:
                                        interval = 500;
                                        break;
                                    case 1:
                                        interval = 1000;
                                        break;
                                    case 2:
                                        interval = 1500;
                                        break;
                                    case 3:
                                        interval = 2000;
                                        break;
                                    case 4:
                                        interval = 2500;
                                        break;
                                    case 5:
                                        interval = 3000;
                                        break;
                                    case 6:
                                        interval = 3500;
                                        break;

                                    default:
                                        break;
                                }
                                SharedPreferences.Editor editor = sp.edit();
                                editor.putLong("interval", interval);
                                // commit writes synchronously, so the value is on disk before the
                                // label changes.
                                editor.commit();

                                // The label is taken from the same list position the wheel
                                // reported, which keeps the text in step with the saved
                                // milliseconds.
                                tv_interval.setText(list.get(position));
                            }
                        });
                builder.show();

            }
        });

    }
}
