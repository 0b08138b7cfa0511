/*
 * A ViewPager whose swipe paging is off until setSlip(true). While it is off, it neither
 * intercepts nor consumes touches, so child views still receive them and page changes are left to
 * code.
 */
package com.teltetec.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NavViewPager extends ViewPager {
	private boolean slip = false;

	public NavViewPager(Context context) {
		super(context);
	}

	public NavViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSlip(boolean isSlip) {
		slip = isSlip;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		if (slip) {
			return super.onInterceptTouchEvent(e);
		} else {
			// Returning false leaves the gesture to child views.
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (slip) {
			return super.onTouchEvent(e);
		} else {
			return false;
		}
	}
}
