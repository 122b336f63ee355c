package com.sonyericsson.scenic;

/**
 * The resources container class
 * @exclude
 */
public final class R {
    public static final class attr {
    }
    public static final class string {
        public static int app_name=0x7f040000;
    }
    /**
     * Layout resource definitions
     * @exclude
     */
    public static final class layout {
        public static int main=0x7f030000;
    }
    public static final class drawable {
        public static int icon=0x7f020000;
    }
};
