// Stand-in for Android-PullToRefresh 1.x (com.handmark.pulltorefresh.library.PullToRefreshGridView):
// a GridView made from the same XML attributes (numColumns, spacing...), pulled from the bottom.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

public class PullToRefreshGridView extends PullToRefreshBase {

	private final GridView gridView;

	public PullToRefreshGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gridView = new GridView(context, attrs);
		// The id in attrs belongs to this layout, not to the grid inside it.
		gridView.setId(View.NO_ID);
		setRefreshableView(gridView);
	}

	public GridView getAdapterView() {
		return gridView;
	}

	@Override
	protected boolean isReadyForPull() {
		int count = gridView.getCount();
		if (count == 0)
			return true;
		if (gridView.getLastVisiblePosition() < count - 1)
			return false;
		View last = gridView.getChildAt(gridView.getChildCount() - 1);
		return last != null && last.getBottom() <= gridView.getHeight() - gridView.getPaddingBottom();
	}
}
