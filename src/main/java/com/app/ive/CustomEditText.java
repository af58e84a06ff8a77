/*
 * An EditText that applies the shared app typeface in every constructor through
 * CustomTextView.setFont, which reloads the font file only when the stored font name changes.
 */
package com.app.ive;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/** An EditText in the app font (see CustomTextView). */
public class CustomEditText extends EditText {

	public CustomEditText(Context context) {
		super(context);
		CustomTextView.setFont(this);
	}

	public CustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		CustomTextView.setFont(this);
	}

	public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		CustomTextView.setFont(this);
	}
}
