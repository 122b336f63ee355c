package com.sonyericsson.mediaproxy.player;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static final int app_name = 0x7f0905c0;
    }
}
