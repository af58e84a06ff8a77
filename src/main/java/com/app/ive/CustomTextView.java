package com.app.ive;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.utils.SharePrefs;

/** A TextView in the app font of the chosen language (assets/fonts/, see SharePrefs.getFontName). */
public class CustomTextView extends TextView {
	private static String fontName;
	private static Typeface typeface;

	public CustomTextView(Context context) {
		super(context);
		setFont(this);
	}

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFont(this);
	}

	public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setFont(this);
	}

	/** Applies the app font; a missing font file leaves the default one. */
	static void setFont(TextView view) {
		String name = new SharePrefs(view.getContext()).getFontName();
		if (!name.equals(fontName)) {
			fontName = name;
			try {
				typeface = Typeface.createFromAsset(view.getContext().getAssets(), "fonts/" + name);
			} catch (Exception e) {
				typeface = null;
			}
		}
		if (typeface != null)
			view.setTypeface(typeface);
	}
}
