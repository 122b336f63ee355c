/*
 * Enumerates combine event kinds, each with a lowercase label that toString returns in place of
 * the constant name.
 */
package com.velnenor.album.cinema.idd.value;

import android.support.annotation.NonNull;

public enum IddCombineEventType {
    START("start"),
    CANCEL("cancel"),
    FINISH("finish"),
    ERROR("error"),
    UNKNOWN("unknown");

    private final String mString;

    IddCombineEventType(@NonNull String string) {
        mString = string;
    }

    @Override
    @NonNull
    public String toString() {
        return mString;
    }
}
