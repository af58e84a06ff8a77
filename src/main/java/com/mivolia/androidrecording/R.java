package com.mivolia.androidrecording;

public final class R {
    public static final class drawable {
        public static final int ic_launcher=0x7f0204fd;
    }
    public static final class string {
        public static final int app_name=0x7f0c000d;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f0a0090;
        public static final int AppTheme=0x7f0a0091;
    }
}
