/*
 * Turns a ListView into its own scroll listener and calls OnLoadMoreListener when the last row
 * comes into view. The loading flag blocks further requests until the caller calls
 * onLoadMoreComplete. askedAt keeps a second request from firing at the same item count.
 */
package com.app.ive;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

/**
 * A ListView that asks its listener for more rows when its end comes into view, with a spinner
 * as the footer until onLoadMoreComplete. It asks once for each new row count.
 */
public class LoadMoreListView extends ListView implements AbsListView.OnScrollListener {
	private OnLoadMoreListener listener;
	private ProgressBar progress;
	private boolean loading;
	/**
	 * Item count, headers and footer included, at the last request; it starts at -1 so the first
	 * count always qualifies.
	 */
	private int askedAt = -1;

	public interface OnLoadMoreListener {
		void onLoadMore();
	}

	public LoadMoreListView(Context context) {
		super(context);
		init();
	}

	public LoadMoreListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LoadMoreListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		FrameLayout footer = new FrameLayout(getContext());
		progress = new ProgressBar(getContext());
		progress.setVisibility(View.GONE);
		footer.addView(progress, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		// Added before any adapter is set and not selectable; this footer is counted in
		// totalItemCount.
		addFooterView(footer, null, false);
		// Registered through super, so a caller's own setOnScrollListener would replace this
		// listener.
		super.setOnScrollListener(this);
	}

	public void setOnLoadMoreListener(OnLoadMoreListener listener) {
		this.listener = listener;
	}

	public void onLoadMoreComplete() {
		loading = false;
		progress.setVisibility(View.GONE);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Fires only when there are rows beyond the headers and footer, no load is pending, the
		// count differs from the last request, and the end is visible. For example, 20 rows plus
		// the footer give 21; seeing items 15 to 20 gives 15+6 = 21, so it fires once and fires
		// again only after the count changes.
		if (listener != null && !loading && totalItemCount > getHeaderViewsCount() + getFooterViewsCount()
				&& totalItemCount != askedAt && firstVisibleItem + visibleItemCount >= totalItemCount) {
			askedAt = totalItemCount;
			loading = true;
			progress.setVisibility(View.VISIBLE);
			listener.onLoadMore();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
