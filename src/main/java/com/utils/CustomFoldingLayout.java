package com.utils;

import android.content.Context;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.AttributeSet;

/** The landing page's side-menu container: a sliding pane that opens over the menu. */
public class CustomFoldingLayout extends SlidingPaneLayout {

	public CustomFoldingLayout(Context context) {
		super(context);
	}

	public CustomFoldingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomFoldingLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
