// Stand-in for the Emojicon library's EmojiconsFragment: the emoji grid with a backspace key. Taps
// reach the host activity's OnEmojiconClickedListener / OnEmojiconBackspaceClickedListener;
// input/backspace edit an EditText at its cursor.
package com.rockerhieu.emojicon;

import java.text.BreakIterator;

import android.os.Bundle;
import android.text.Editable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.rockerhieu.emojicon.emoji.Emojicon;

public class EmojiconsFragment extends EmojiconGridFragment {

	public interface OnEmojiconBackspaceClickedListener {
		void onEmojiconBackspaceClicked(View v);
	}

	/** The grid always uses the system emoji font, so useSystemDefault is only kept. */
	public static EmojiconsFragment newInstance(boolean useSystemDefault) {
		EmojiconsFragment fragment = new EmojiconsFragment();
		Bundle args = new Bundle();
		args.putBoolean("useSystemDefault", useSystemDefault);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout root = new LinearLayout(getActivity());
		root.setOrientation(LinearLayout.VERTICAL);
		Button backspace = new Button(getActivity());
		backspace.setText("\u232B");
		backspace.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getActivity() instanceof OnEmojiconBackspaceClickedListener)
					((OnEmojiconBackspaceClickedListener) getActivity()).onEmojiconBackspaceClicked(v);
			}
		});
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.END;
		root.addView(backspace, lp);
		root.addView(createGrid(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		return root;
	}

	/** Replaces the selection (or inserts at the cursor) with the emoji. */
	public static void input(EditText editText, Emojicon emojicon) {
		int start = editText.getSelectionStart();
		int end = editText.getSelectionEnd();
		Editable text = editText.getText();
		if (start < 0) {
			text.append(emojicon.getEmoji());
		} else {
			text.replace(Math.min(start, end), Math.max(start, end), emojicon.getEmoji());
		}
	}

	/** Deletes the selection, or the whole character (emoji included) before the cursor. */
	public static void backspace(EditText editText) {
		Editable text = editText.getText();
		int end = editText.getSelectionEnd();
		int start = editText.getSelectionStart();
		if (end < 0)
			start = end = text.length();
		if (start == end) {
			if (end == 0)
				return;
			BreakIterator it = BreakIterator.getCharacterInstance();
			it.setText(text.toString());
			start = it.preceding(end);
		}
		text.delete(Math.min(start, end), Math.max(start, end));
	}
}
