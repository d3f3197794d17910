/*
 * A ViewPager that ignores swipe gestures until setCanScroll(true) is called; until then, pages
 * change only through calls such as setCurrentItem.
 */
package com.solvevex.certified.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 可禁止手势滑动的 ViewPager，默认不能滑动，只由标签切换页面
 */
public class CustomViewPager extends ViewPager {
	private boolean canScroll = false;

	public CustomViewPager(Context context) {
		super(context);
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCanScroll(boolean canScroll) {
		this.canScroll = canScroll;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While scrolling is off, returning false stops the pager from taking touches from its
		// children and from dragging pages itself.
		return canScroll && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return canScroll && super.onTouchEvent(ev);
	}
}
