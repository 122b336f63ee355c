package com.velnenor.picnic;

public final class R {
    private R() {
    }
}
