// Stand-in for the Emojicon library's EmojiconGridFragment: a grid of real (system font) emoji
// characters; a tap hands the chosen Emojicon to the host activity's OnEmojiconClickedListener.
package com.rockerhieu.emojicon;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.rockerhieu.emojicon.emoji.Emojicon;

public class EmojiconGridFragment extends Fragment {

	public interface OnEmojiconClickedListener {
		void onEmojiconClicked(Emojicon emojicon);
	}

	/** Faces U+1F600..U+1F64F, then hands, hearts and a few objects. */
	static final Emojicon[] DATA;
	static {
		int[] more = { 0x1F44D, 0x1F44E, 0x1F44F, 0x1F44B, 0x1F4AA, 0x2764, 0x1F494, 0x1F495, 0x1F525, 0x2B50,
				0x1F389, 0x1F381, 0x1F382, 0x1F339, 0x1F33B, 0x2600, 0x1F319, 0x26BD, 0x1F3B5, 0x2615 };
		// The emoji set is fixed here, 0x50 (80) faces then the 20 codes of more, giving 100
		// cells; the library's grid shows whichever emoji array it is handed instead.
		DATA = new Emojicon[0x50 + more.length];
		for (int i = 0; i < 0x50; i++)
			DATA[i] = Emojicon.fromCodePoint(0x1F600 + i);
		for (int i = 0; i < more.length; i++)
			DATA[0x50 + i] = Emojicon.fromCodePoint(more[i]);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return createGrid();
	}

	GridView createGrid() {
		GridView grid = new GridView(getActivity());
		grid.setNumColumns(GridView.AUTO_FIT);
		grid.setColumnWidth((int) (48 * getResources().getDisplayMetrics().density));
		grid.setGravity(Gravity.CENTER);
		grid.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return DATA.length;
			}

			@Override
			public Object getItem(int position) {
				return DATA[position];
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView cell = (TextView) convertView;
				if (cell == null) {
					cell = new TextView(parent.getContext());
					cell.setTextSize(28);
					cell.setGravity(Gravity.CENTER);
					cell.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (getActivity() instanceof OnEmojiconClickedListener)
								((OnEmojiconClickedListener) getActivity()).onEmojiconClicked((Emojicon) v.getTag());
						}
					});
				}
				cell.setTag(DATA[position]);
				cell.setText(DATA[position].getEmoji());
				return cell;
			}
		});
		return grid;
	}
}
