/*
 * Lays out every adapter item as a direct child, with no view recycling. All children are rebuilt
 * from scratch whenever the adapter reports a change or an invalidation. setAdapter moves the
 * observer from the old adapter to the new one, so only the current adapter can trigger a rebuild.
 */
package com.app.ive;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.Adapter;
import android.widget.LinearLayout;

/** A LinearLayout holding one child per adapter item, rebuilt whenever the adapter's data changes. */
public class AdapterLinearLayout extends LinearLayout {
	private Adapter adapter;
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			populate();
		}

		@Override
		public void onInvalidated() {
			populate();
		}
	};

	public AdapterLinearLayout(Context context) {
		super(context);
	}

	public AdapterLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdapterLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setAdapter(Adapter adapter) {
		// Unregistering from the old adapter first keeps its later changes from rebuilding this
		// layout.
		if (this.adapter != null)
			this.adapter.unregisterDataSetObserver(observer);
		this.adapter = adapter;
		if (adapter != null)
			adapter.registerDataSetObserver(observer);
		populate();
	}

	private void populate() {
		// Every child is made anew, with null as convertView; a null adapter leaves the layout
		// empty.
		removeAllViews();
		if (adapter != null)
			for (int i = 0; i < adapter.getCount(); i++)
				addView(adapter.getView(i, null, this));
	}
}
