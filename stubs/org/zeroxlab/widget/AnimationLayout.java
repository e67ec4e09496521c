// Stand-in for 0xlab's AnimationLayout (org.zeroxlab.widget.AnimationLayout): a sidebar layout.
// Its first child is the sidebar, its second the content. The content fills the layout; when the
// sidebar is open the content is moved right by the sidebar's width (80% of the layout) and the
// sidebar shows in the space it leaves. Opening and closing are instant, without the slide.
package org.zeroxlab.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class AnimationLayout extends ViewGroup {

	public interface Listener {
		void onSidebarOpened();
		void onSidebarClosed();
		// Called when the content is touched while the sidebar is open; true consumes the touch.
		boolean onContentTouchedWhenOpening();
	}

	private Listener listener;
	private boolean opened;
	private boolean contentTouchTaken;

	public AnimationLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		getSidebar().setVisibility(INVISIBLE);
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public boolean isOpening() {
		return opened;
	}

	public void toggleSidebar() {
		setOpened(!opened);
	}

	public void closeSidebar() {
		if (opened)
			setOpened(false);
	}

	private void setOpened(boolean open) {
		opened = open;
		getSidebar().setVisibility(open ? VISIBLE : INVISIBLE);
		requestLayout();
		if (listener != null) {
			if (open)
				listener.onSidebarOpened();
			else
				listener.onSidebarClosed();
		}
	}

	private View getSidebar() {
		return getChildAt(0);
	}

	private View getContent() {
		return getChildAt(1);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		getSidebar().measure(MeasureSpec.makeMeasureSpec(width * 8 / 10, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		getContent().measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		View sidebar = getSidebar();
		View content = getContent();
		int offset = opened ? sidebar.getMeasuredWidth() : 0;
		sidebar.layout(0, 0, sidebar.getMeasuredWidth(), sidebar.getMeasuredHeight());
		content.layout(offset, 0, offset + content.getMeasuredWidth(), content.getMeasuredHeight());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// A touch on the moved content while open goes to the listener first; true keeps the
		// whole gesture from the content.
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			contentTouchTaken = opened && listener != null && event.getX() >= getContent().getLeft()
					&& listener.onContentTouchedWhenOpening();
		return contentTouchTaken;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return contentTouchTaken;
	}
}
