// Stand-in for the ParallaxScrollView library's ParallaxScrollView: a ScrollView whose parallax view
// (the first child of its content) shifts by parallexOffset x the scroll, so it scrolls slower than
// the rest. The offset is the parallexOffset attribute (committed couk.jenxsol.parallaxscrollview.R).
package couk.jenxsol.parallaxscrollview.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import couk.jenxsol.parallaxscrollview.R;

public class ParallaxScrollView extends ScrollView {

	private float parallaxOffset = 0.5f;

	public ParallaxScrollView(Context context) {
		super(context);
	}

	public ParallaxScrollView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ParallaxScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ParallaxScrollView);
		parallaxOffset = a.getFloat(R.styleable.ParallaxScrollView_parallexOffset, parallaxOffset);
		a.recycle();
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		View content = getChildAt(0);
		if (content instanceof ViewGroup && ((ViewGroup) content).getChildCount() > 0)
			((ViewGroup) content).getChildAt(0).setTranslationY(t * parallaxOffset);
	}
}
