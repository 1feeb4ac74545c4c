/*
 * Shows a full-height popup holding two song lists, all songs and favourites, with two toggle
 * buttons acting as tabs so only one list is visible at a time. The constructor inflates the
 * layout, sets up the window and dims the host activity, wires the click listeners, and selects
 * the favourites tab when MainActivity reports list flag 1. Switching tabs writes the flag back to
 * MainActivity, so the host must be a MainActivity. Adapters are supplied later through the two
 * setters, and both lists share the item listener passed in. Every way of closing goes through
 * dismiss, which restores the host window's alpha to 1.
 */
package com.sylatia.respeed.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ToggleButton;

import com.sylatia.respeed.R;
import com.sylatia.respeed.domain.MusicInfo;

import java.util.List;

/**
 * 音乐列表弹出框
 *
 */
public class MusicListPopupWindow extends PopupWindow implements View.OnClickListener {

    private ImageView iv_close_window;
    private View root;
    private Activity context;
    private ToggleButton tb_all_music;
    private ToggleButton tb_favo_music;
    private LinearLayout blank;
    private ListView lv_all_music_list;
    private ListView lv_favo_music_list;
    private List<MusicInfo> allMusicList;
    private List<MusicInfo> favoMusicList;

    /**
     * The context is cast to MainActivity here and in onClick, so passing any other Activity
     * throws ClassCastException.
     */
    public MusicListPopupWindow(Activity context,
                                AdapterView.OnItemClickListener itemsOnClick) {
        super(context);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        root = inflater.inflate(R.layout.popup_music, null);

        // initView must come before initViewAction and the tab choice, because both use the views
        // it looks up.
        initView(context);
        initViewAction();
        // The tab shown follows the list MainActivity plays from.
        if (((MainActivity) context).getMusicListFlag() == 1) {
            // Calling onClick directly shows the favourites list and also writes 1 back through
            // setMusicListFlag, the value it already holds.
            onClick(tb_favo_music);
        }

        // The item listener receives the clicked ListView as its first argument, which is how the
        // two lists can be told apart.
        lv_all_music_list.setOnItemClickListener(itemsOnClick);
        lv_favo_music_list.setOnItemClickListener(itemsOnClick);
    }

    /**
     * 设置全部音乐列表的适配器
     *
     * @param musicListAdapter
     */
    public void setAllMusicListAdapter(MainActivity.MusicListAdapter musicListAdapter) {
        lv_all_music_list.setAdapter(musicListAdapter);
    }

    public void setFavoMusicListAdapter(MainActivity.MusicListAdapter musicListAdapter) {
        lv_favo_music_list.setAdapter(musicListAdapter);
    }

    /**
     * 初始化响应监听
     */
    private void initViewAction() {
        iv_close_window.setOnClickListener(this);
        tb_all_music.setOnClickListener(this);
        tb_favo_music.setOnClickListener(this);
        blank.setOnClickListener(this);

    }

    /**
     * 初始化界面
     *
     * @param context
     */
    private void initView(Activity context) {
        initWindow();
        iv_close_window = (ImageView) root.findViewById(R.id.iv_close_window);
        // 列表listView
        lv_all_music_list = (ListView) root.findViewById(R.id.lv_all_music);
        lv_favo_music_list = (ListView) root.findViewById(R.id.lv_favo_music);
        // 列表响应按钮
        tb_all_music = (ToggleButton) root.findViewById(R.id.tb_all_music);
        tb_favo_music = (ToggleButton) root.findViewById(R.id.tb_favo_music);
        blank = (LinearLayout) root.findViewById(R.id.blank);
        // 添加触摸事件
        root.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // The top of pop_layout inside root marks where the visible content begins. A
                // release above it closes the popup, and returning true consumes every touch that
                // reaches root itself.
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
     * 设置悬浮框
     */
    private void initWindow() {
        this.setContentView(root);
        this.setWidth(WindowManager.LayoutParams.FILL_PARENT);
        // The height is the full display height, so the popup covers the screen and the area above
        // pop_layout works as an outside-tap zone.
        this.setHeight(context.getWindowManager().getDefaultDisplay()
                .getHeight());
        // Being focusable while a background drawable is set lets the Back key dismiss the popup.
        this.setFocusable(true);
        this.setAnimationStyle(R.style.AnimBottom);
        ColorDrawable dw = new ColorDrawable(868686);
        this.setBackgroundDrawable(dw);
        WindowManager.LayoutParams params = context.getWindow()
                .getAttributes();
        // Half alpha on the host window dims the activity behind the popup until dismiss sets it
        // back to 1.
        params.alpha = 0.5f;
        context.getWindow().setAttributes(params);
    }

    /**
     * Handles the four views registered in initViewAction. The tab cases set both toggles
     * explicitly because a ToggleButton flips itself on click, so tapping the tab already selected
     * would otherwise uncheck it.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.blank:
                closePopupWindow();
                break;
            case R.id.tb_all_music:
                tb_all_music.setChecked(true);
                tb_favo_music.setChecked(false);
                //全部音乐列表
                ((MainActivity) context).setMusicListFlag(0);
                lv_all_music_list.setVisibility(View.VISIBLE);
                lv_favo_music_list.setVisibility(View.GONE);
                break;
            case R.id.tb_favo_music:
                tb_all_music.setChecked(false);
                tb_favo_music.setChecked(true);
                //收藏音乐列表
                ((MainActivity) context).setMusicListFlag(1);
                lv_all_music_list.setVisibility(View.GONE);
                lv_favo_music_list.setVisibility(View.VISIBLE);
                break;
            case R.id.iv_close_window:
                closePopupWindow();
                break;
        }

    }

    @Override
    public void dismiss() {
        // Restoring the alpha in dismiss itself, rather than only in closePopupWindow, also covers
        // the popup closing on its own, for example on Back.
        WindowManager.LayoutParams params = context.getWindow()
                .getAttributes();
        params.alpha = 1.0f;
        context.getWindow().setAttributes(params);
        super.dismiss();
    }

    /**
     * 关闭窗口
     */
    private void closePopupWindow() {
        dismiss();
    }

}
