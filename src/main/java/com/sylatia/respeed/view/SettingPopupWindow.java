/*
 * Shows a full-height, focusable settings menu popup over the host Activity. The constructor
 * inflates the layout, then initView sets up the window and finds the rows and label, and only
 * then does initViewAction attach the click listeners. Showing the popup dims the host window to
 * half opacity, and every close path goes through dismiss, which restores full opacity. Each row
 * tap starts another activity; the colour row asks for a result. The colour label is read from a
 * stored int index.
 */
package com.sylatia.respeed.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sylatia.respeed.R;

public class SettingPopupWindow extends PopupWindow implements View.OnClickListener {

	/**
	 * The host Activity, used to start activities and to change its own window opacity.
	 */
	private Activity context;
	private RelativeLayout rl_light_color;
	private RelativeLayout rl_setting;
	private RelativeLayout rl_help;
	private RelativeLayout rl_common_question;
	private RelativeLayout rl_about;
	private LinearLayout blank;
	private View root;
	private TextView tv_color;
	private ImageView ib_close_window;
	private SharedPreferences sp;
	
	public SettingPopupWindow(Activity context, AdapterView.OnItemClickListener itemsOnClick) {
		super(context);
		
		// Must be set before initView, because initWindow reads the host window through it.
		this.context = context;
		
		// 设置布局文件
		root = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_setting, null);
		
		// 初始化
		this.initView(context);
		// Must run after initView; before it, the row fields are still null.
		this.initViewAction();
	}
	
	private void initViewAction(){
		blank.setOnClickListener(this);
		ib_close_window.setOnClickListener(this);
		rl_light_color.setOnClickListener(this);
		rl_setting.setOnClickListener(this);
		rl_help.setOnClickListener(this);
        rl_common_question.setOnClickListener(this);
        rl_about.setOnClickListener(this);
	}

	private void initView(Activity context) {

		// 初始化主窗口
		this.initWindow();
		
		// 初始化控件
		ib_close_window = (ImageView) root.findViewById(R.id.iv_close_window);
		rl_light_color = (RelativeLayout) root.findViewById(R.id.light_color);
		rl_setting = (RelativeLayout) root.findViewById(R.id.setting);
		rl_help = (RelativeLayout) root.findViewById(R.id.help);
		rl_common_question = (RelativeLayout) root.findViewById(R.id.common_question);
		rl_about = (RelativeLayout) root.findViewById(R.id.about);
		tv_color = (TextView) root.findViewById(R.id.tv_color);
		blank = (LinearLayout) root.findViewById(R.id.blank);
		
		// Preference file "sendColor", key "color"; with nothing stored the default is 0, so the
		// label shows the red string.
		sp = context.getSharedPreferences("sendColor", Context.MODE_PRIVATE);
		int color = sp.getInt("color", 0);
		setTextColor(color);
		
		// 点击弹出布局上方的区域时关闭窗口
		root.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				// The touch y is measured in root coordinates, the same as pop_layout's top. For
				// example, if pop_layout starts at 300, a release at y=120 closes the popup and a
				// release at y=400 does nothing. Returning true consumes every touch on the root.
				int height = root.findViewById(R.id.pop_layout).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						closePopupWindow();
					}
				}
				return true;
			}
		});
	}
	
	/**
	 * Maps the stored index 0–3 to a colour name string; any other value leaves the label
	 * unchanged. Public so the label can be refreshed after a new colour is chosen.
	 */
	public void setTextColor(int color){
		switch(color){
			case 0:
				tv_color.setText(R.string.red);
				break;
			case 1:
				tv_color.setText(R.string.green);
				break;
			case 2:
				tv_color.setText(R.string.blue);
				break;
			case 3:
				tv_color.setText(R.string.cyan);
				break;
			default:
				break;
		}
	}

	private void initWindow() {
		// 设置窗口对象
		this.setContentView(root);

		// 设置窗口的大小
		this.setWidth(WindowManager.LayoutParams.FILL_PARENT);
		// Full display height in pixels, so the popup covers the whole screen vertically.
		this.setHeight(context.getWindowManager().getDefaultDisplay().getHeight());

		// 设置窗口是可以获取焦点
		this.setFocusable(true);

		// 设置窗口显示动画样式
		this.setAnimationStyle(R.style.AnimTop);

		// 设置窗口背景色
		ColorDrawable dw = new ColorDrawable(868686);
		this.setBackgroundDrawable(dw);

		// 设置窗口背景透明度
		WindowManager.LayoutParams params = context.getWindow().getAttributes();
		// Dims the host Activity while the popup is open; dismiss sets it back to 1.
		params.alpha = 0.5f;
		context.getWindow().setAttributes(params);
	}

	@Override
	public void onClick(View v) {
		// The blank area and the close icon both just close the popup.
		switch (v.getId()) {
			case R.id.blank:
				closePopupWindow();
				break;
				
			case R.id.iv_close_window:
				closePopupWindow();
				break;
				
			case R.id.light_color:
				Intent intentColor = new Intent(context, ColorActivity.class);
				// The chosen colour comes back through the host activity's onActivityResult.
				context.startActivityForResult(intentColor, MainActivity.COLOR_CHANGE);
				break;
				
			case R.id.setting:
				Intent intentSetting = new Intent(context, SettingActivity.class);
				context.startActivity(intentSetting);
				break;
				
			case R.id.help:
				Intent intentHelp = new Intent(context, HelpActivity.class);
				context.startActivity(intentHelp);
				break;
				
			case R.id.common_question:
				Intent intentQuestion = new Intent(context, QuestionActivity.class);
				context.startActivity(intentQuestion);
				break;
				
			case R.id.about:
				Intent intentAbout = new Intent(context, AboutActivity.class);
				context.startActivity(intentAbout);
				break;
				
			default:
				break;
		}
	}

	private void closePopupWindow() {
		this.dismiss();
	}

	/**
	 * Restores the host window's opacity before the normal dismissal, so any path that calls
	 * dismiss undoes the dimming done in initWindow.
	 */
	@Override
	public void dismiss() {
		// 恢复窗口背景透明度
		WindowManager.LayoutParams params = context.getWindow().getAttributes();
		params.alpha = 1f;
		context.getWindow().setAttributes(params);

		super.dismiss();
	}
	
}
