/*
 * Title bar widget. Every constructor calls init, which inflates the bar's layout into this view,
 * keeps the left icon and centre title, and forces black title text. The setters change the icon,
 * the title (text or resource id) and the left click handler; they rely on init having run first.
 */
package com.sylatia.respeed.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sylatia.respeed.R;

public class TopTitleBar extends RelativeLayout {
	
	private ImageView mLeftBtn;
	private TextView mCenterText;
	
	public TopTitleBar(Context context) {
		super(context);
		init();
	}
	
	public TopTitleBar(Context context, AttributeSet attrs){
		super(context, attrs);
		init();
	}
	
	public TopTitleBar(Context context, AttributeSet attrs, int defStyleAttr){
		super(context, attrs, defStyleAttr);
		init();
	}
	
	private void init(){
		// Passing this as the root attaches the inflated children directly, so the findViewById
		// calls below find them.
		LayoutInflater.from(getContext()).inflate(R.layout.top_titlebar_layout, this);
		
		mLeftBtn = (ImageView) findViewById(R.id.iv_left);
		mCenterText = (TextView) findViewById(R.id.title_text);
		
		// Set in code, so it replaces any title colour given in the layout.
		mCenterText.setTextColor(Color.BLACK);
	}
	
	public void setmLeftImage(int resId){
		mLeftBtn.setImageResource(resId);
	}
	
	public void setTitleText(String text){
		mCenterText.setText(text);
	}
	
	/**
	 * The int overload treats the value as a string resource id, not as text.
	 */
	public void setTitleText(int resId){
		mCenterText.setText(resId);
	}
	
	public void setLeftImageAction(OnClickListener onClickListener) {
        mLeftBtn.setOnClickListener(onClickListener);
    }
	
}
