package com.velnenor.android.support.credentialmanagerservice;

public final class R {
    private R() {}
}
