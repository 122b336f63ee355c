package com.sonyericsson.album.hiddenapi;

public final class R {
    private R() { }
}
