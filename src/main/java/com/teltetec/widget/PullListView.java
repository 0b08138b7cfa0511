/*
 * A ListView with a hidden header and footer that the user drags into view to trigger refresh and
 * load-more callbacks. Touch moves turn finger distance into negative-to-positive margins on the
 * header or footer, and release either starts loading or animates the margin back. Margin
 * animations run on a background thread that posts each step to a Handler, which applies it on the
 * view's thread. Callers must set an adapter before any touch, because that call creates the
 * header and footer, and must call refreshComplete or loadMoreComplete to leave the loading state.
 */
package com.teltetec.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.teltetec.activity.R;

public class PullListView extends ListView implements OnScrollListener{
	
	/**
	 * Which edge the current drag is working on: stateIdle, statePullUp (set while the header is
	 * dragged) or statePullDown (set while the footer is dragged).
	 */
	private byte pullDirection;

	/**
	 * Uses stateNormal, stateReady and stateLoading; it starts at 0, which equals stateIdle, until
	 * the first drag sets it.
	 */
	private byte headerState;
	
	private byte footerState;
	
	private final byte stateIdle = 0;
	
	private final byte statePullDown = 1;
	
	private final byte statePullUp = 2;
	
	private final byte stateNormal = 3;
	
	private final byte stateReady = 4;
	
	private final byte stateLoading = 5;
	
	private String hintPull = "继续滑动";
	
	private String hintRelease = "松开加载";
	
	private String hintLoading = "正在加载...";
	
	private String hintNoMore = "没有更多了";
	
	private View placeholderView;
	
	private LinearLayout header;
	
	private LinearLayout footer;
	
	/**
	 * Guards setAdapter so the header and footer are inflated and added only once, however often
	 * an adapter is set.
	 */
	private boolean headerAttached = false;
	
	/**
	 * Measured natural height; the negative of it is the top margin that fully hides the header.
	 */
	private int headerHeight;
	
	private int footerHeight;
	
	private TextView headerText, footerText;
	
	private ImageView logoView;
	
	private LinearLayout.LayoutParams headerParams, footerParams;
	
	private LinearLayout includeView;
	
	/**
	 * Recorded on ACTION_DOWN so each move can compute how far the finger has travelled in this
	 * gesture.
	 */
	private int startY = 0;
	
	/**
	 * Visible positions at touch-down let a drag start a pull only if the list was already at the
	 * top or bottom when the finger landed.
	 */
	private int firstVisibleAtDown = 0;
	
	private int lastVisibleAtDown = 0;
	
	private boolean pending = false;
	
	private OnRefreshListener refreshListener;
	
	private OnPullListener pullListener;
	
	private OnLastBottomListener lastBottomListener;
	
	/**
	 * Item count when loading began; loadMoreComplete and setLoadMoreFinished compare against it
	 * to tell whether any rows were added.
	 */
	private int countBeforeLoad;
	
	/**
	 * Used as Message.what so the handler knows whether a step belongs to the header or footer
	 * margin.
	 */
	private final int HEADER_ANIM = 1;
	
	private final int FOOTER_ANIM = 2;

	public PullListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The list registers itself as its own scroll listener, so a later setOnScrollListener
		// from a caller would replace it and stop the load-at-bottom behaviour.
		this.setOnScrollListener(this);		
	}

	public PullListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setOnScrollListener(this);		
	}

	public PullListView(Context context) {
		super(context);
		this.setOnScrollListener(this);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Header and footer are added before super.setAdapter so ListView wraps the adapter with
		// them; the header is position 0 and the footer is position getCount() - 1.
		if (headerAttached == false) {
			View hv = LayoutInflater.from(getContext())
					.inflate(R.layout.pull_header, null);
			View fv = LayoutInflater.from(getContext()).inflate(
					R.layout.pull_footer, null);
			addHeaderView(hv, null, false);
			addFooterView(fv, null, false);

			header = (LinearLayout) hv.findViewById(R.id.pull_header);
			// Measured here, before any layout pass, so the height is known at once and the views
			// can start fully hidden by a negative margin.
			measureChild(header);
			headerHeight = header.getMeasuredHeight();
			headerText = (TextView) hv.findViewById(R.id.pull_header_text);
			logoView = (ImageView) hv.findViewById(R.id.pull_logo);
			includeView = (LinearLayout) hv.findViewById(R.id.pull_include);
			headerParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, headerHeight);
			setHeaderMargin(-headerHeight);

			footer = (LinearLayout) fv.findViewById(R.id.pull_footer);
			measureChild(footer);
			footerHeight = footer.getMeasuredHeight();
			footerText = (TextView) fv.findViewById(R.id.pull_footer_text);
			footerParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, footerHeight);
			setFooterMargin(-footerHeight);
		}
		headerAttached = true;
		super.setAdapter(adapter);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {
		// Runs ahead of onTouchEvent for every event, so the down position and visible range are
		// captured even when a child view handles the press.
		int y = (int) e.getY();
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startY = y;
			firstVisibleAtDown = getFirstVisiblePosition();
			lastVisibleAtDown = getLastVisiblePosition();
			break;
		}
		return super.dispatchTouchEvent(e);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		int y = (int) e.getY();
		int slideY;
		int newMargin;
		switch (e.getAction()) {
		case MotionEvent.ACTION_MOVE:
			slideY = y - startY;
			// 一直往上拉的情况
			if (pullDirection == statePullUp) {
				// While a header drag is active, the margin is first reset to hidden each move;
				// onHeaderSlide below sets it again if the finger is still below its start point.
				if (slideY >= -headerHeight) {
					setHeaderMargin(-headerHeight);
				}
				smoothScrollToPosition(0);
			} else if (pullDirection == statePullDown) {
				if (slideY >= -footerHeight) {
					setFooterMargin(-footerHeight);
				}
				// getCount() - 2 is the last adapter row, because the footer takes the final
				// position.
				smoothScrollToPosition(getCount() - 2);
			}
			
			// 手指下拉事件
			if (slideY > 0 && pullDirection != statePullDown) {								
				if (headerState == stateLoading) {
					// During a refresh the header is already fully shown, so dragging pushes it
					// further down from that point instead of changing state.
					newMargin = (int) (slideY * 0.7f) - headerHeight;
					setHeaderMargin(newMargin);
					setSelection(0);
					return super.onTouchEvent(e);
				}
				if (getFirstVisiblePosition() == 0
						&& firstVisibleAtDown == 0) {
					onHeaderSlide(slideY);
				}
			}
			// 手指上拉事件
			else if (slideY < 0 && pullDirection != statePullUp && pullListener != null) {
				// Footer pulls need an OnPullListener and no OnLastBottomListener, and the gesture
				// must have started with the last data row visible.
				if (getLastVisiblePosition() >= (getCount() - 2)
						&& lastVisibleAtDown >= (getCount() - 2)
						&& this.lastBottomListener == null) {
					onFooterSlide(slideY);
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// A release during a refresh hides the header and leaves pullDirection untouched.
			if (headerState == stateLoading) {
				hideHeader();
				break;
			}
			if (pullDirection == statePullUp) {
				// A refresh starts only if the header was dragged fully into view (top margin at
				// least 0) and reached the ready state.
				if (headerParams.topMargin >= 0 && headerState == stateReady) {
					// 正在刷新状态
					startRefresh();
				} else {
					hideHeader();
				}
			} else if (pullDirection == statePullDown) {
				if (footerParams.bottomMargin >= 0 && footerState == stateReady) {
					startLoadMore();
				} else {
					hideFooter();
				}
			}
			pullDirection = stateIdle;
			break;
		default:
			break;
		}		
		return super.onTouchEvent(e);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// In last-bottom mode the footer is slid into view as soon as the first row scrolls off,
		// so it is visible before the list reaches the end.
		if (this.pullDirection == stateIdle && this.lastBottomListener != null && firstVisibleItem > 0 && totalItemCount != 0) {
			if (totalItemCount >= visibleItemCount) {
				this.showFooter();
			}
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view,int scrollState) {
		// Load-more fires once scrolling stops with the footer row visible; isBusy stops it firing
		// again while a refresh or load is still running.
		if (this.isBusy() == false && this.pullDirection == stateIdle && scrollState == OnScrollListener.SCROLL_STATE_IDLE && this.getLastVisiblePosition() >= (this.getCount() - 1) && this.lastBottomListener != null) {
			this.countBeforeLoad = getCount();
			footerState = stateLoading;
			footerText.setText(hintLoading);
			this.lastBottomListener.onLoadMore(this);
		}
	}

	private void measureChild(View child) {
		ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
		if (layoutParams == null) {
			layoutParams = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// A positive layout height is measured exactly; anything else (wrap or match) is measured
		// unspecified so the view reports its natural height.
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, layoutParams.width);
		int lpHeight = layoutParams.height;
		int childHeightSpec;
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}
	
	private boolean isBusy() {
		return (headerState == this.stateLoading || footerState == this.stateLoading);
	}
	
	private void onHeaderSlide(int slideY) {
		// Finger travel is scaled by 0.7 and offset by the height: with headerHeight 100, slideY
		// 100 gives margin -30 (normal), and slideY 200 gives 40, which switches to ready.
		int newMargin = (int) (slideY * 0.7f) - headerHeight;
		setHeaderMargin(newMargin);
		// Ready is only set on entry, so the text is not reset on every move while the margin
		// stays above 0.
		if (newMargin > 0 && headerState != stateReady) {
			try {
				headerText.setText(hintRelease);
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			headerState = stateReady;
		} else if (newMargin <= 0 && newMargin > -headerHeight) {
			try {
				headerText.setText(hintPull);
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			headerState = stateNormal;
			// pullDirection is set only inside the partly-shown band, so a drag is marked as a
			// header pull once the margin passes through that range.
			pullDirection = statePullUp;
		}						
		setSelection(0);
	}
	
	private void onFooterSlide(int slideY) {
		// slideY is negative when pulling up, so abs makes it a positive distance: with
		// footerHeight 80, slideY -150 gives 105 - 80 = 25, which is ready.
		int newMargin = Math.abs((int) (slideY * 0.7f)) - footerHeight;
		setFooterMargin(newMargin);
		if (newMargin > 0 && footerState != stateReady) {
			footerText.setText(hintRelease);
			footerState = stateReady;
		} else if (newMargin <= 0 && newMargin > -footerHeight) {
			footerText.setText(hintPull);
			footerState = stateNormal;
			pullDirection = statePullDown;
		}						
		// Keeps the last data row selected so the list stays at the bottom while the footer grows.
		setSelection(getCount() - 2);
	}

	private void startRefresh() {
		// Both listener types are notified, but the setters leave at most one of them non-null.
		showHeader();
		headerState = stateLoading;
		headerText.setText(hintLoading);
		if (refreshListener != null) {
			refreshListener.onRefresh(this);
		}
		if (pullListener != null) {
			pullListener.onPullRefresh(this);
		}
		startRotateAnimation();
	}

	private void startLoadMore() {
		countBeforeLoad = getCount();
		showFooter();
		footerState = stateLoading;
		footerText.setText(hintLoading);
		if (pullListener != null) {
			pullListener.onPullLoadMore(this);
		}
	}

	/**
	 * Ends a refresh, resetting the header text, state and direction, hiding the footer as well,
	 * and stopping the spinning logo.
	 */
	public void refreshComplete() {
		hideHeader();
		headerText.setText(hintPull);
		headerState = stateNormal;
		pullDirection = stateIdle;
		hideFooter();
		stopRotateAnimation();
	}
	
	public void loadMoreComplete() {
		footerState = stateNormal;
		pullDirection = stateIdle;
		// An unchanged count means the load produced nothing, so the footer stays shown with the
		// no-more hint; otherwise it slides away.
		if (countBeforeLoad == getCount()) {
			showFooter();
			footerText.setText(hintNoMore);
		} else {
			hideFooter();
			footerText.setText(hintPull);
		}
	}
	
	public void setLoadMoreFinished() {		
		footerState = stateNormal;
		// Unlike loadMoreComplete, this never hides the footer and shows the no-more hint only
		// when the list is scrolled past its first row.
		if (countBeforeLoad == getCount() && getFirstVisiblePosition() > 0) {
			showFooter();
			footerText.setText(hintNoMore);
		} else {
			footerText.setText(hintPull);
		}
	}
	
	@SuppressLint("HandlerLeak")
	private Handler messageHandler = new Handler(){
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case HEADER_ANIM:
					// msg.obj carries the boxed Integer margin from obtainMessage in
					// MarginAnimator.
					setHeaderMargin((Integer) msg.obj);
					break;
				case FOOTER_ANIM:
					setFooterMargin((Integer) msg.obj);
					break;
				}				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	private void setHeaderMargin(int margin) {
		try {
			headerParams.topMargin = margin;
			// Reapplying the params object triggers a new layout so the margin change takes
			// effect.
			header.setLayoutParams(headerParams);
			invalidate();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
	
	private void setFooterMargin(int margin) {
		try {
			footerParams.bottomMargin = margin;
			footer.setLayoutParams(footerParams);
			invalidate();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	private void hideHeader() {		
		// Each call starts a new thread that animates from the current margin to the target.
		new MarginAnimator(headerParams.topMargin, -headerHeight, HEADER_ANIM).start();
	}

	private void showHeader() {		
		new MarginAnimator(headerParams.topMargin, 0, HEADER_ANIM).start();
	}

	private void hideFooter() {
		new MarginAnimator(footerParams.bottomMargin, -footerHeight, FOOTER_ANIM).start();
	}

	private void showFooter() {		
		new MarginAnimator(footerParams.bottomMargin, 0, FOOTER_ANIM).start();
	}

	private void startRotateAnimation() {
		logoView.setImageResource(R.drawable.pull_rotate_ing);
		RotateAnimation rotateAnimation = new RotateAnimation(0.0f, 359.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		rotateAnimation.setDuration(500);
		rotateAnimation.setRepeatMode(Animation.RESTART);
		rotateAnimation.setRepeatCount(Animation.INFINITE);
		rotateAnimation.setInterpolator(new LinearInterpolator());
		logoView.startAnimation(rotateAnimation);
	}

	private void stopRotateAnimation() {
		logoView.clearAnimation();
		logoView.setImageResource(R.drawable.pull_rotate);
	}

	/**
	 * Refresh-only mode clears the pull listener, which also disables footer pulls, but keeps any
	 * last-bottom listener.
	 */
	public void setOnPullListener(OnRefreshListener listener) {
		this.refreshListener = listener;
		this.pullListener = null;
	}

	/**
	 * Pull mode handles both refresh and load-more, so it clears both other listeners.
	 */
	public void setOnPullListener(OnPullListener listener) {
		this.pullListener = listener;
		this.refreshListener = null;
		this.lastBottomListener = null;
	}

	/**
	 * Last-bottom mode loads on reaching the end instead of on a footer pull, so the pull listener
	 * is cleared.
	 */
	public void setOnLastBottomListener(OnLastBottomListener listener) {
		this.lastBottomListener = listener;
		this.pullListener = null;
	}

	public interface OnRefreshListener {
		void onRefresh(PullListView listView);
	}
	
	public interface OnPullListener {
		void onPullRefresh(PullListView listView);		
		void onPullLoadMore(PullListView listView);
	}
	
	public interface OnLastBottomListener {
		void onLoadMore(PullListView listView);
	}
	
	// Moves a margin towards its target in steps, posting each value to the handler
	private class MarginAnimator extends Thread{

            private int currentValue;
            private int targetValue;
            private int step = 1;
            private int what = HEADER_ANIM;

            public MarginAnimator(int currentValue, int targetValue, int what){
                    this.currentValue = currentValue;
                    this.targetValue = targetValue;
                    this.what = what;
            }
            private void computeStep(){
                    // Each step is 10% of the remaining distance, with a minimum of 1; at a
                    // distance of 1 or less the previous step is kept. Going from 0 to -100 gives
                    // steps of 10, then 9, and so on, which eases into the target.
                    int distance = Math.abs(currentValue - targetValue);
                    if(distance > 1){
                            step = (int) (distance * 0.1f);
                            if(step<= 0){
                                    step = 1;
                            }
                    }
            }

            public void run(){
                    try{
                            while(true){
                                    computeStep();
                                    // The value only ever decreases, so a target above the start
                                    // is reached on the first pass and sent as a single jump.
                                    currentValue -= step;
                                    if(currentValue <= targetValue){
                                            currentValue = targetValue;
                                            messageHandler.sendMessage(messageHandler.obtainMessage(what, currentValue));
                                            break;
                                    }
                                    messageHandler.sendMessage(messageHandler.obtainMessage(what, currentValue));
                                    // About 10 ms between steps sets the animation speed; each
                                    // step is posted as its own message.
                                    Thread.sleep(10);
                            }
                    }catch(Exception e){
                            e.printStackTrace();
                    }
            }
	}
}
