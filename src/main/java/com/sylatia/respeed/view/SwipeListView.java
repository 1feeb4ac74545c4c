package com.sylatia.respeed.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * A ListView whose rows are removed by a sideways swipe. A move that goes further sideways than
 * the touch slop, and more sideways than up or down, is taken from the rows; released past a
 * third of the list's width, it removes the row it started on. Other touches stay with the rows
 * and the list, so taps and vertical scrolling work as usual.
 */
public class SwipeListView extends ListView {

	public enum RemoveDirection {
		RIGHT, LEFT
	}

	public interface RemoveListener {
		void removeItem(RemoveDirection direction, int position);
	}

	private RemoveListener mRemoveListener;
	private int mTouchSlop;
	private float mDownX;
	private float mDownY;
	private int mSlidePosition = INVALID_POSITION;
	private boolean isSlide = false;

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setRemoveListener(RemoveListener removeListener) {
		mRemoveListener = removeListener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
			mDownY = ev.getY();
			mSlidePosition = pointToPosition((int) mDownX, (int) mDownY);
			isSlide = false;
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE && isSideways(ev)) {
			isSlide = true;
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE:
				if (!isSlide && isSideways(ev)) {
					isSlide = true;
					// The list lets go of the row it was pressing, so no click follows.
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.onTouchEvent(cancel);
					cancel.recycle();
				}
				if (isSlide) {
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (isSlide) {
					isSlide = false;
					float dx = ev.getX() - mDownX;
					if (ev.getAction() == MotionEvent.ACTION_UP && Math.abs(dx) > getWidth() / 3
							&& mSlidePosition != INVALID_POSITION && mRemoveListener != null) {
						mRemoveListener.removeItem(dx > 0 ? RemoveDirection.RIGHT
								: RemoveDirection.LEFT, mSlidePosition);
					}
					return true;
				}
				break;
			default:
				break;
		}
		return super.onTouchEvent(ev);
	}

	private boolean isSideways(MotionEvent ev) {
		float dx = Math.abs(ev.getX() - mDownX);
		float dy = Math.abs(ev.getY() - mDownY);
		return dx > mTouchSlop && dx > dy;
	}
}
