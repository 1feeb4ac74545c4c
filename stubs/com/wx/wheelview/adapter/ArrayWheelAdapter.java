package com.wx.wheelview.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Stand-in for the wheel picker library's ArrayWheelAdapter, which no registry here serves: shows
 * each item's text as a row that can be picked.
 */
public class ArrayWheelAdapter<T> extends ArrayAdapter<T> {

    public ArrayWheelAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_single_choice);
    }

    public void setData(List<T> list) {
        clear();
        addAll(list);
    }
}
