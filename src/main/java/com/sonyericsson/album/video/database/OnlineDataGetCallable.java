package com.sonyericsson.album.video.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.sonyericsson.album.video.metadata.common.VideoMetadata;

import java.util.concurrent.Callable;

/**
 * The callback used to get metadata for an online asset.
 * Returns a metadata object with type {@link VideoMetadata.Type#ONLINE}
 */
public class OnlineDataGetCallable implements Callable<VideoMetadata> {

    private final Uri mUri;
    private final Context mContext;
    private final String mMimeType;
    private final Uri mBookmarkUri;

    /**
     * Create a new callback.
     *
     * @param uri The URI of the online asset.
     * @param bookmarkUri The URI to be used for the bookmark data.
     * @param mimeType The mime type of the online asset.
     * @param context The hosting context.
     */
    public OnlineDataGetCallable(Uri uri, Uri bookmarkUri, String mimeType, Context context) {
        mUri = uri;
        // Without a separate bookmark URI, the asset URI itself keys the stored bookmark.
        mBookmarkUri = bookmarkUri != null ? bookmarkUri : uri;
        mMimeType = mimeType;
        mContext = context;
    }

    @Override
    public VideoMetadata call() {
        VideoMetadata data = new VideoMetadata();

        SharedPreferences sharedPref
                = mContext.getSharedPreferences(VideoMetadataManager.BOOKMARK_PREFERENCE, Context.MODE_PRIVATE);

        // Create a fresh bookmark if previous bookmark is for another file
        if (!Uri.parse(sharedPref.getString(VideoMetadataManager.BOOKMARK_URI, "")).equals(mBookmarkUri)) {
            SharedPreferences.Editor edit = sharedPref.edit();
            edit.putInt(VideoMetadataManager.BOOKMARK_VALUE, 0);
            edit.putString(VideoMetadataManager.BOOKMARK_URI, mUri.toString());
            edit.commit();
        }

        data.setBookmark(sharedPref.getInt(VideoMetadataManager.BOOKMARK_VALUE, 0));
        data.setUri(mUri);
        data.setContentUri(mBookmarkUri);
        data.setType(VideoMetadata.Type.ONLINE);
        data.setMimeType(mMimeType);
        return data;
    }

}
