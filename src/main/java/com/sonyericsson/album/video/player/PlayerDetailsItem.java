/*
 * Holds one detail row, a label string resource plus its value, and renders it as the label text,
 * a colon and a space, then the value.
 */
package com.sonyericsson.album.video.player;

import android.content.Context;

class PlayerDetailsItem {

    private final int mTextResId;
    private final String mMessage;

    PlayerDetailsItem(final int textResId, final String message) {
        mTextResId = textResId;
        mMessage = message;
    }

    String getDetail(final Context context) {
        return context.getResources().getText(mTextResId) + ": " + mMessage;
    }

    int getTextResId() {
        return mTextResId;
    }

}
