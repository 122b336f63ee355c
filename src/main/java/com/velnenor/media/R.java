package com.velnenor.media;

final public class R {

    private R() {
    }
}
