/*
 * Maps each trigger kind to the string sent in event payloads; NONE maps to null, hence the
 * @Nullable getter.
 */
package com.sonyericsson.album.pdc.idd;

import android.support.annotation.Nullable;

public enum IddTriggerType {
    NONE(null),
    MOTION("motion"),
    FACE("face");

    private final String mTrigger;

    IddTriggerType(final String trigger) {
        this.mTrigger = trigger;
    }

    @Nullable
    public String getString() {
        return mTrigger;
    }
}
