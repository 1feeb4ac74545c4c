/*
 * Lets the user pick one of four light colors from a list and keeps the choice across visits. The
 * chosen list position is the shared value: it is read from the "sendColor" preferences when the
 * view is built, and it is updated and broadcast on each tap. It is also used by the adapter to
 * mark the checked row, and written back to preferences in onPause. The list order, the drawable
 * switch in getView and the stored integer all use the same indices 0 to 3.
 */
package com.sylatia.respeed.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sylatia.respeed.R;

import java.util.ArrayList;
import java.util.List;

public class ColorActivity extends Activity {
    private ListView listView;
    private TopTitleBar topTitleBar;
    private TextView tv_interval;
    private MyListAdapter adapter;
    private List<String> list;
    /**
     * Index of the checked row, 0 to 3; it defaults to 0 until restored from preferences or set by
     * a tap.
     */
    private int selectedPosition;
    private SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_color);
        // Private preferences file; the "color" key written in onPause is read back in initView.
        sp = this.getSharedPreferences("sendColor", Context.MODE_PRIVATE);
        // The order of these four strings defines the stored and broadcast index, so it must match
        // the position switch in getView.
        list = new ArrayList<String>();
        list.add(getResources().getString(R.string.red));
        list.add(getResources().getString(R.string.green));
        list.add(getResources().getString(R.string.blue));
        list.add(getResources().getString(R.string.cyan));
        initView();
    }

    @Override
    protected void onPause() {
        // Saving on pause rather than per tap still persists the last choice before the activity
        // can be stopped or finished.
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("color", selectedPosition);
        editor.commit();
        Log.i("onPause", "setResult");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private int color;

    /**
     * initView must run after setContentView and after sp is set, since it looks up views and
     * reads the saved index.
     */
    private void initView() {
        topTitleBar = (TopTitleBar) this.findViewById(R.id.topTitleBar);
        listView = (ListView) this.findViewById(R.id.listview);
        topTitleBar.setTitleText(R.string.light_color);
        topTitleBar.setLeftImageAction(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ColorActivity.this.finish();
            }
        });
        adapter = new MyListAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // A tap updates the index, sends it in an "ACTION_CHANGE_COLOR" broadcast under
                // the "color" extra, and invalidates the list so getView moves the check mark.
                selectedPosition = position;
                Log.i("selectedPosition:", "----" + selectedPosition);
                Intent intent = new Intent("ACTION_CHANGE_COLOR");
                intent.putExtra("color", selectedPosition);
                sendBroadcast(intent);
                adapter.notifyDataSetInvalidated();
            }
        });

        listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Restores the saved index; values 0 to 3 scroll to that row and mark it checked, while
        // any other stored value leaves selectedPosition at 0 and the list unscrolled.
        color = sp.getInt("color", 0);
        switch (color) {
            case 0:
                listView.setSelection(0);
                selectedPosition = 0;
                break;
            case 1:
                listView.setSelection(1);
                selectedPosition = 1;
                break;
            case 2:
                listView.setSelection(2);
                selectedPosition = 2;
                break;
            case 3:
                listView.setSelection(3);
                selectedPosition = 3;
                break;
            default:
                break;
        }

    }

    /**
     * Adapter over the four color names; its item id is just the position.
     */
    class MyListAdapter extends BaseAdapter {
        @Override
        public int getCount() {

            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call inflates a fresh row and ignores convertView, so every row's check mark
            // and swatch are set again from scratch.
            View view = LayoutInflater.from(ColorActivity.this).inflate(
                    R.layout.listitem_color, null);
            String colorStr = list.get(position);
            ImageView selected = (ImageView) view
                    .findViewById(R.id.iv_selected);
            TextView tv_color = (TextView) view.findViewById(R.id.tv_color);
            ImageView iv_color = (ImageView) view.findViewById(R.id.iv_color);
            // Hidden by default so only the row equal to selectedPosition shows the check mark.
            selected.setVisibility(View.INVISIBLE);
            /**
             * 控制某一个颜色选中时 颜色项显示颜色， 必须在这里为每项都写setImageResource()
             * setImageResource属于对图片来说其实就是loadBitmap(..)，若只是某项选中，那么此方法是非法的；
             * 当滑动屏幕回来记载当前项时其他项无法恢复图片，因为你为loadBitmap赋了新值，其他值为null
             */
            if (position == selectedPosition) {
                selected.setVisibility(View.VISIBLE);
            }
            tv_color.setText(colorStr);
            // Picks the swatch drawable by position, giving each row its own image; a position
            // above 3 leaves the swatch unset.
            switch (position) {
                case 0:
                    iv_color.setImageResource(R.drawable.mycolor_button_bg_red);
                    break;
                case 1:
                    iv_color.setImageResource(R.drawable.mycolor_button_bg_gree);
                    break;
                case 2:
                    iv_color.setImageResource(R.drawable.mycolor_button_bg);
                    break;
                case 3:
                    iv_color.setImageResource(R.drawable.mycolor_button_bg_cyan);
                    break;
                default:
                    break;
            }
            return view;
        }

    }

}
