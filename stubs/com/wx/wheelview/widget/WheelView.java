package com.wx.wheelview.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ListView;

import com.wx.wheelview.adapter.ArrayWheelAdapter;

import java.util.List;

/**
 * Stand-in for the wheel picker library's WheelView, which no registry here serves: a list of
 * the given items of which the user picks one by touch. The first item is picked until another
 * is.
 */
public class WheelView<T> extends ListView {

    public enum Skin {
        Common
    }

    private ArrayWheelAdapter<T> mAdapter;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setChoiceMode(CHOICE_MODE_SINGLE);
    }

    public void setWheelAdapter(ArrayWheelAdapter<T> adapter) {
        mAdapter = adapter;
        setAdapter(adapter);
    }

    public void setWheelData(List<T> list) {
        mAdapter.setData(list);
        setItemChecked(0, true);
    }

    public void setSkin(Skin skin) {
        setBackgroundColor(Color.WHITE);
    }

    public int getCurrentPosition() {
        return getCheckedItemPosition();
    }
}
