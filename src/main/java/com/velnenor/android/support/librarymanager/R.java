package com.velnenor.android.support.librarymanager;

public final class R {
    private R() {}
}
