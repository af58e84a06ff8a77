// Stand-in for the ParallaxScrollView library's AnotherView: the LinearLayout content layer laid over
// the parallax view inside a ParallaxScrollView (it scrolls at full speed).
package couk.jenxsol.parallaxscrollview.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class AnotherView extends LinearLayout {

	public AnotherView(Context context) {
		super(context);
	}

	public AnotherView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AnotherView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
