// Stand-in for android-spinnerwheel's AbstractWheel: a picker showing the visible rows around the
// current item (centre row highlighted). Dragging up/down moves one item per row height, tapping a
// row selects it; changes reach the OnWheelChangedListeners, drags the OnWheelScrollListeners.
package antistatic.spinnerwheel;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import antistatic.spinnerwheel.adapters.AbstractWheelTextAdapter;

public abstract class AbstractWheel extends LinearLayout {

	private AbstractWheelTextAdapter viewAdapter;
	private int visibleItems = 3;
	private int currentItem;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();
	private final int touchSlop;
	private float downY;
	private int dragStartItem;
	private boolean dragging;
	private int rowHeight;

	public AbstractWheel(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AbstractWheel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		rebuild();
	}

	public void setViewAdapter(AbstractWheelTextAdapter adapter) {
		viewAdapter = adapter;
		rebuild();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * An index past either end is clamped to the first or last item here, whereas
	 * android-spinnerwheel leaves a non-cyclic wheel unchanged for such an index; with no adapter
	 * or no items this stub still stores the index, where the library returns.
	 */
	public void setCurrentItem(int index) {
		if (viewAdapter != null && viewAdapter.getItemsCount() > 0)
			index = Math.max(0, Math.min(index, viewAdapter.getItemsCount() - 1));
		if (index == currentItem)
			return;
		int old = currentItem;
		currentItem = index;
		rebuild();
		for (OnWheelChangedListener l : changingListeners)
			l.onChanged(this, old, index);
	}

	/** Lays out visibleItems rows centred on the current item; rows outside the data stay invisible. */
	private void rebuild() {
		removeAllViews();
		if (viewAdapter == null || viewAdapter.getItemsCount() == 0)
			return;
		int first = currentItem - visibleItems / 2;
		for (int i = first; i < first + visibleItems; i++) {
			boolean real = i >= 0 && i < viewAdapter.getItemsCount();
			View row = viewAdapter.getItem(real ? i : 0, null, this);
			if (!real) {
				row.setVisibility(INVISIBLE);
			} else {
				row.setAlpha(i == currentItem ? 1f : 0.4f);
				final int index = i;
				OnClickListener select = new OnClickListener() {
					@Override
					public void onClick(View v) {
						setCurrentItem(index);
					}
				};
				row.setOnClickListener(select);
				View text = viewAdapter.getItemTextView(row);
				if (text != null)
					text.setOnClickListener(select);
			}
			addView(row, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downY = ev.getY();
			dragStartItem = currentItem;
			dragging = false;
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getY() - downY) > touchSlop) {
			startDrag();
			dragTo(ev.getY());
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			dragStartItem = currentItem;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.abs(ev.getY() - downY) > touchSlop)
				startDrag();
			dragTo(ev.getY());
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				if (ev.getActionMasked() == MotionEvent.ACTION_UP)
					dragTo(ev.getY());
				dragging = false;
				for (OnWheelScrollListener l : scrollingListeners)
					l.onScrollingFinished(this);
			}
			return true;
		}
		return true;
	}

	/** Moves the current item one step per row height the finger moved since it went down. */
	private void dragTo(float y) {
		if (dragging)
			setCurrentItem(dragStartItem + Math.round((downY - y) / rowHeight));
	}

	private void startDrag() {
		if (dragging)
			return;
		dragging = true;
		// Taken now: rows rebuilt while dragging are not laid out yet.
		rowHeight = Math.max(1, getChildCount() > 0 && getChildAt(0).getHeight() > 0 ? getChildAt(0).getHeight()
				: getHeight() / Math.max(1, visibleItems));
		if (getParent() != null)
			getParent().requestDisallowInterceptTouchEvent(true);
		for (OnWheelScrollListener l : scrollingListeners)
			l.onScrollingStarted(this);
	}
}
