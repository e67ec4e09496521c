// Stand-in for Android-PullToRefresh 1.x (com.handmark.pulltorefresh.library.PullToRefreshBase):
// a vertical layout holding the scrolling view and a "Loading..." line under it. Dragging up
// once the view is scrolled to its end (a pull from the bottom) calls the OnRefreshListener;
// the line shows until onRefreshComplete().
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase extends LinearLayout {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private final TextView indicator;
	private final int touchSlop;
	private OnRefreshListener onRefreshListener;
	private boolean refreshing;
	private boolean pulling;
	private float downY;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		indicator = new TextView(context);
		// A fixed line that appears only while refreshing; the library's loading layout also shows
		// pull and release labels during the drag.
		indicator.setText("Loading...");
		indicator.setGravity(Gravity.CENTER);
		indicator.setVisibility(GONE);
		addView(indicator, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	// Called by the subclass's constructor: the view to pull, above the indicator.
	protected void setRefreshableView(View view) {
		addView(view, 0, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
	}

	// True when the refreshable view shows its last row, so a drag up is a pull.
	protected abstract boolean isReadyForPull();

	public void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	// What a finished pull does: shows the indicator and calls the listener.
	public void setRefreshing() {
		if (refreshing)
			return;
		refreshing = true;
		indicator.setVisibility(VISIBLE);
		if (onRefreshListener != null)
			onRefreshListener.onRefresh();
	}

	public void onRefreshComplete() {
		refreshing = false;
		indicator.setVisibility(GONE);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downY = event.getY();
			pulling = false;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			checkPull(event);
		}
		return pulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Reached only when the refreshable view did not take the touch (e.g. it is empty).
			downY = event.getY();
			pulling = false;
			return isReadyForPull();
		case MotionEvent.ACTION_MOVE:
			checkPull(event);
			return true;
		case MotionEvent.ACTION_UP:
			// A pull counts once it is three touch slops long.
			if (pulling && downY - event.getY() > 3 * touchSlop)
				setRefreshing();
			pulling = false;
			return true;
		case MotionEvent.ACTION_CANCEL:
			pulling = false;
			return true;
		}
		return false;
	}

	private void checkPull(MotionEvent event) {
		if (!pulling && !refreshing && downY - event.getY() > touchSlop && isReadyForPull())
			pulling = true;
	}
}
