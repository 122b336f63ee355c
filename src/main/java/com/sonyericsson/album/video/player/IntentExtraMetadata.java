package com.sonyericsson.album.video.player;

import android.content.Intent;

import com.sonyericsson.album.video.common.Constants;

/**
 * The metadata a caller hands the player in the extras of its intent.
 */
public class IntentExtraMetadata {

    private final String mTitle;

    /**
     * Reads the metadata from an intent.
     *
     * @param intent the intent that started the player, may be null
     */
    public IntentExtraMetadata(Intent intent) {
        String title = null;
        if (intent != null) {
            // The platform title extra wins over the plain "title" key older callers use.
            title = intent.getStringExtra(Constants.Intent.KEY_TITLE);
            if (title == null) {
                title = intent.getStringExtra(Constants.Intent.KEY_TITLE_OLD);
            }
        }
        mTitle = title;
    }

    /**
     * @return the title the caller gave, or null
     */
    public String getTitle() {
        return mTitle;
    }
}
