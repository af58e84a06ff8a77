package couk.jenxsol.parallaxscrollview;

public final class R {
    public static final class attr {
        public static final int parallexOffset = 2130772209;
    }
    public static final class styleable {
        public static final int ParallaxScrollView_parallexOffset = 0;
        public static final int[] ParallaxScrollView = {
                R.attr.parallexOffset
        };
    }
}
