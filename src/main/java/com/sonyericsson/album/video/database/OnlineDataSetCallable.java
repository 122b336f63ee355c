package com.sonyericsson.album.video.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.sonyericsson.album.video.metadata.common.VideoMetadata;

import java.util.concurrent.Callable;

/**
 * The callback used to set metadata on an online asset.
 */
public class OnlineDataSetCallable implements Callable<Boolean> {

    private final VideoMetadata mData;
    private final Context mContext;

    /**
     * Create a new callback.
     *
     * @param data The metadata to add.
     * @param context The hosting context.
     */
    public OnlineDataSetCallable(VideoMetadata data, Context context) {
        mData = data;
        mContext = context;
    }

    @Override
    public Boolean call() throws Exception {
        // The bookmark is keyed by the content URI when present and by the asset URI otherwise.
        Uri uri = mData.getContentUri();

        if (uri == null) {
            uri = mData.getUri();
        }

        SharedPreferences sharedPref
                = mContext.getSharedPreferences(VideoMetadataManager.BOOKMARK_PREFERENCE, Context.MODE_PRIVATE);

        SharedPreferences.Editor edit = sharedPref.edit();
        edit.putInt(VideoMetadataManager.BOOKMARK_VALUE, mData.getBookmark());
        edit.putString(VideoMetadataManager.BOOKMARK_URI, uri.toString());
        // Any previously stored bookmark is overwritten. The returned value is whether commit()
        // reported a successful write.
        return edit.commit();
    }
}
