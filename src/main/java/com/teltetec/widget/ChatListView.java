/*
 * A ListView for chat history. It adds a hidden 50dp header row, and when scrolling stops at the
 * top it shows the header and calls the listener so older rows can be loaded. After those rows are
 * added, keepScrollPosition keeps the previously first message in view. The view listens to its
 * own scroll events. The listener must be set before the list can stop at the top.
 */
package com.teltetec.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.teltetec.activity.R;
import com.teltetec.util.DensityUtil;

@SuppressLint("HandlerLeak")  
public class ChatListView extends ListView implements AbsListView.OnScrollListener {  
	  
	public ChatListView(Context context) {  
		super(context);  
		initScrollListener();  
	}  
	  
	public ChatListView(Context context, AttributeSet attrs) {  
		super(context, attrs);
		initScrollListener();  
	}  
	  
	public ChatListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initScrollListener();  
	}  
	  
	private ListScrollListener scrollListener;
	private LinearLayout headerLayout;
	private RelativeLayout.LayoutParams headerParams;
	  
	private void initScrollListener() {  
	    setOnScrollListener(this);  
	}  
	  
	@Override  
	public void setAdapter(ListAdapter adapter) {
	    // The header is added in setAdapter, so a second call adds a second header.
	    View headerView=LayoutInflater.from(this.getContext()).inflate(R.layout.chat_item_header, null);
		addHeaderView(headerView);
		headerLayout = (LinearLayout) headerView.findViewById(R.id.linearLayout1);
		// The 50dp height is also the offset used in keepScrollPosition; hiding the header sets a
		// top margin of minus this height to pull it out of view.
		headerParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				DensityUtil.dipToPx(this.getContext(), 50.0));
		hideHeader();
	    // should call super method in the end  
	    super.setAdapter(adapter);  
	}  

	/**
	 * The adapter count, header row included, noted when the top was reached.
	 */
	private int previousCount = 0;
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// On a height change, for example when the keyboard opens, the list jumps to the last row.
		if(h != oldh){
			this.setSelection(getCount() - 1);
		}
	}

	@Override  
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	    if (OnScrollListener.SCROLL_STATE_IDLE == scrollState) {  
	    	getLastVisiblePosition();
	    	getCount();
	    	int position = getFirstVisiblePosition();
	        if(position == 0){
	        	//滚动到顶部的时候
	        	showHeader();
	        	// With a header added, getAdapter returns the wrapping adapter, so this count
	        	// includes the header row.
	        	previousCount = getAdapter().getCount();
	        	scrollListener.onReachTop();
	        }
	    }  
	}  
	  
	private void hideHeader(){
		//隐藏顶部布局
        headerParams.topMargin = -headerParams.height;  
        headerLayout.setLayoutParams(headerParams);
	}
	private void showHeader() {  
		//显示顶部布局
        headerParams.topMargin = 0;  
        headerLayout.setLayoutParams(headerParams);
	}
	
	public void keepScrollPosition(){
		final ListAdapter adapter = this.getAdapter();
		if(adapter!=null){
			// For example, with 20 messages plus the header, previousCount is 21. After 10 older
			// rows are added the count is 31, so pos is 11: the old first message, placed 50dp
			// down below the shown header. If nothing was added, pos is 1 and the header is hidden
			// again.
			final int pos = adapter.getCount()-previousCount + 1;
			if (pos == 1) {
				hideHeader();
            }else{
            	setSelectionFromTop(pos, DensityUtil.dipToPx(this.getContext(), 50.0));
            }
		}
	}
	public void scrollToBottom(){
		final ListAdapter adapter = this.getAdapter();
		if(adapter!=null){
			this.setSelection(adapter.getCount());
		}
	}
	
	public interface ListScrollListener{
		void onReachTop();
	}
	
	public void setOnListScroll(ListScrollListener listScroll){
		scrollListener = listScroll;
	}
}
