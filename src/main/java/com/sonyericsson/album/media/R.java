package com.sonyericsson.album.media;

public final class R {
    private R() { }
}
