package com.app.ive;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;

/** One cover-flow item: a frame holding a picture that fills it. */
public class CoverLayout extends FrameLayout {
	private final ImageView imageView;

	public CoverLayout(Context context) {
		super(context);
		imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public ImageView getImageView() {
		return imageView;
	}
}
