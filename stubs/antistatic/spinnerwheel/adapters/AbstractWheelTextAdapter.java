// Stand-in for android-spinnerwheel's AbstractWheelTextAdapter: inflates the item layout (or a plain
// TextView) for a wheel row and puts getItemText(index) into its text view.
package antistatic.spinnerwheel.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class AbstractWheelTextAdapter {

	/** No layout / no text view id: the row is a plain TextView, or the item layout's root is the text view. */
	public static final int NO_RESOURCE = 0;

	protected Context context;
	protected int itemResourceId;
	protected int itemTextResourceId;

	protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
		this.context = context;
		itemResourceId = itemResource;
		itemTextResourceId = itemTextResource;
	}

	public void setItemTextResource(int itemTextResourceId) {
		this.itemTextResourceId = itemTextResourceId;
	}

	public abstract int getItemsCount();

	protected abstract CharSequence getItemText(int index);

	public View getItem(int index, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			if (itemResourceId == NO_RESOURCE) {
				TextView text = new TextView(context);
				text.setGravity(android.view.Gravity.CENTER);
				text.setPadding(0, 12, 0, 12);
				view = text;
			} else {
				view = LayoutInflater.from(context).inflate(itemResourceId, parent, false);
			}
		}
		TextView text = getItemTextView(view);
		if (text != null)
			text.setText(getItemText(index));
		return view;
	}

	/** The text view of a row made by getItem, or null. */
	public TextView getItemTextView(View row) {
		if (itemTextResourceId != NO_RESOURCE)
			return (TextView) row.findViewById(itemTextResourceId);
		return row instanceof TextView ? (TextView) row : null;
	}
}
