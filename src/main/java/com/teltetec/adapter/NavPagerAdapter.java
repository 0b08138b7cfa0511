package com.teltetec.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pager adapter for Nav's tab pages (the decor views of the embedded activities).
 */
public class NavPagerAdapter extends PagerAdapter {

	private ArrayList<View> pages;
	private View currentView;

	public NavPagerAdapter(ArrayList<View> pages) {
		this.pages = pages;
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = pages.get(position);
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		currentView = (View) object;
	}

	/**
	 * The current page, or null before the pager has laid out. From API 24 a decor view's
	 * context is a DecorContext, so the content child (inflated with the page activity's
	 * context) is returned; callers read the page activity from getContext().
	 */
	public View getCurrentView() {
		if (currentView == null) {
			return null;
		}
		View content = currentView.findViewById(android.R.id.content);
		if (content instanceof ViewGroup && ((ViewGroup) content).getChildCount() > 0) {
			return ((ViewGroup) content).getChildAt(0);
		}
		return currentView;
	}
}
