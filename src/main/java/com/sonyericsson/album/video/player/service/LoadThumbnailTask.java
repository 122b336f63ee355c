package com.sonyericsson.album.video.player.service;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.bitmapmanager.BitmapLoadOption;
import com.sonyericsson.album.video.bitmapmanager.BitmapManager;
import com.sonyericsson.album.video.common.ImageResource;
import com.sonyericsson.album.video.common.Logger;
import com.sonyericsson.album.video.common.VideoTypeChecker;

/**
 * This is the class to load thumbnail bitmap asynchronously.
 */
final class LoadThumbnailTask extends AsyncTask<Object, Void, Object> {
    /**
     * Both lookups read DATA and MIME_TYPE by column name. _ID is requested but not read here.
     */
    private static final String[] MEDIA_STORE_URI_PROJECTION = {
            MediaStore.Files.FileColumns._ID,
            MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.MIME_TYPE
    };

    private final Context mContext;
    private final BitmapManager mBitmapManager;
    private final BitmapLoadOption mBitmapLoadOption;
    private final BitmapManager.Callback mCallback;
    private VideoFrameThumbnailLoader mVideoFrameThumbnailLoader;
    private final boolean mUseCache;

    /**
     * Create LoadThumbnailTask instance.
     *
     * @param context A context used to build BitmapLoadOption and to query the content resolver.
     * @param callback Callback to notify completion of loading BitmapManager.
     * @param useCache If is true, use cache for Bitmap loading, otherwise not use cache.
     */
    LoadThumbnailTask(Context context, BitmapManager.Callback callback, boolean useCache) {
        // Null arguments are rejected at construction, so later callbacks can use mContext and
        // mCallback without null checks.
        if (context == null || callback == null) {
            throw new IllegalArgumentException("each argument must not be null.");
        }
        mContext = context;
        mCallback = callback;
        mUseCache = useCache;
        mBitmapManager = BitmapManager.getInstance();
        // Every thumbnail from this task is decoded at the dashboard poster dimensions.
        mBitmapLoadOption = makeBitmapLoadOption(mContext.getResources(), R.dimen.dashboard_poster_width,
                R.dimen.dashboard_poster_height);
    }

    /**
     * Set Thumbnail loader.<br>
     *
     * @param videoFrameThumbnailLoader Loader used to get a thumbnail from a video frame.
     */
    public void setThumbnailLoader(VideoFrameThumbnailLoader videoFrameThumbnailLoader) {
        mVideoFrameThumbnailLoader = videoFrameThumbnailLoader;
    }

    /**
     * Get holder class that has uri, mimetype, posterpath of the movie file being played.<br>
     *
     * @param params [0] param is Uri instance of the movie file being played.<br>
     *            [1] param is ImageResource instance has poster of the movie file being played.
     */
    @Override
    protected Object doInBackground(Object... params) {
        // params[0] must be a non-null Uri. params[1] is optional and may be missing or null.
        Uri uri = (Uri)params[0];
        if (uri == null) {
            throw new IllegalArgumentException("Uri is not allowed to be null");
        }
        ImageResource resource = null;
        if (params.length > 1 && params[1] != null) {
            resource = (ImageResource)params[1];
        }
        LoadThumbnailHolder holder = new LoadThumbnailHolder();
        // Online content has no MediaProvider row. An online poster is preferred. Otherwise the
        // stream uri is kept only if a frame loader was set, so it can be used in onPostExecute.
        if (VideoTypeChecker.isOnlineContent(mContext, uri)) {
            // This Uri direct points to streaming url
            if (resource != null && VideoTypeChecker.isOnlineContent(
                    mContext, Uri.parse(resource.getUri()))) {
                holder.posterPath = resource.getUri();
            } else if (mVideoFrameThumbnailLoader != null) {
                holder.uri = uri;
            }
        } else {
            // Set Uri and Mime type by MediaProvider
            setDataByMediaProvider(uri, holder);
        }

        return holder;
    }

    @Override
    protected void onPostExecute(Object object) {
        if (object == null) {
            throw new IllegalArgumentException("holder is not allowed to be null");
        }
        LoadThumbnailHolder holder = (LoadThumbnailHolder)object;
        Uri uri = null;
        String mimeType = null;

        // Checked first. With a frame loader set, any holder with a uri takes this branch,
        // including local files resolved through the MediaProvider.
        if (mVideoFrameThumbnailLoader != null && holder.uri != null) {
            loadThumbnailBitmapByVideoFrameLoader(holder.uri);
            return;
        } else if (!TextUtils.isEmpty(holder.posterPath)) {
            uri = Uri.parse(holder.posterPath);
            // The online branch sets posterPath without a mime type, so image/jpeg is used there.
            mimeType = (holder.mimeType != null) ? holder.mimeType : "image/jpeg";
        } else if (holder.uri != null && holder.mimeType != null) {
            uri = holder.uri;
            mimeType = holder.mimeType;
        }

        // When nothing could be resolved, the callback still fires, with null, so the caller
        // always gets an answer.
        if (uri == null || mimeType == null) {
            mCallback.onBitmapLoaded(null);
        } else if (mUseCache) {
            loadThumbnailBitmap(uri, mimeType);
        } else {
            loadThumbnailBitmapWithoutCache(uri, mimeType);
        }
    }

    /**
     * Set Uri and Mime type by MediaProvider.<br>
     *
     * @param uri File being played.
     * @param holder Holder of Uri and Mime type notifying caller.
     */
    private void setDataByMediaProvider(Uri uri, LoadThumbnailHolder holder) {
        String dataPath = null;
        String mimeType = null;
        // A file or scheme-less uri already carries the path. mimeType stays null, so the type is
        // looked up by path in setDataFromMediaStore.
        if ("file".equals(uri.getScheme()) || uri.getScheme() == null) {
            dataPath = uri.getPath();
        } else if (VideoTypeChecker.isValidMediaProviderUri(uri)) {
            ContentResolver contentResolver = mContext.getContentResolver();
            Cursor cursor = contentResolver.query(uri, MEDIA_STORE_URI_PROJECTION, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        dataPath = cursor.getString(
                                cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
                        mimeType = cursor.getString(
                                cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE));
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        // No path means the holder stays empty and onPostExecute reports null.
        if (dataPath == null) {
            return;
        }

        if (mimeType != null) {
            // holder.uri becomes the file path from DATA, not the original content uri.
            holder.uri = Uri.parse(dataPath);
            holder.mimeType = mimeType;
        } else {
            setDataFromMediaStore(dataPath, holder);
        }
    }

    /**
     * Set Uri and Mime Type from media database.
     * @param dataPath The path of the video file being played.
     * @param holder Holder of uri and mime type notifying to the caller.
     */
    private void setDataFromMediaStore(String dataPath, LoadThumbnailHolder holder) {
        ContentResolver contentResolver = mContext.getContentResolver();
        Cursor cursorDB = null;
        try {
            // Only the external video table is searched. A path not found there leaves the holder
            // empty.
            cursorDB = contentResolver.query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    MEDIA_STORE_URI_PROJECTION,
                    MediaStore.MediaColumns.DATA + "=?",
                    new String[] {
                        dataPath
                    },
                    null);
        } catch (Exception e) {
            // A failed query is logged and leaves the holder empty instead of failing the task.
            Logger.e("Loading error");
            return;
        }
        if (cursorDB != null) {
            try {
                if (cursorDB.moveToFirst()) {
                    holder.uri = Uri.parse(cursorDB.getString(
                            cursorDB.getColumnIndex(MediaStore.MediaColumns.DATA)));
                    holder.mimeType = cursorDB.getString(
                            cursorDB.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE));
                }
            } finally {
                cursorDB.close();
            }
        }
    }

    private BitmapLoadOption makeBitmapLoadOption(Resources res, int widthId, int heightId) {
        BitmapLoadOption.Builder option = new BitmapLoadOption.Builder(
                res.getDimensionPixelSize(widthId),
                res.getDimensionPixelSize(heightId));
        return option.build();
    }

    /**
     * Load Thumbnail bitmap using VideoFrameThumbnailLoader.getThumbnail on a worker thread.
     * The callback is posted to the main thread.
     */
    private void loadThumbnailBitmapByVideoFrameLoader(final Uri uri) {
        // getThumbnail runs on a separate thread, off the main thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = mVideoFrameThumbnailLoader.getThumbnail(uri);
                // The result is posted to the main looper, so the callback runs on the main thread
                // like the BitmapManager paths do.
                new Handler(Looper.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        mCallback.onBitmapLoaded(bitmap);
                    }
                });

            }
        });

        thread.start();
    }

    /**
     * Load Thumbnail bitmap using BitmapManager.loadBitmap
     * to use BitmapManager cache.
     */
    private void loadThumbnailBitmap(Uri uri, String mimeType) {
        mBitmapManager.loadBitmap(
                uri,
                mimeType,
                mBitmapLoadOption,
                mCallback,
                null,
                null,
                true);
    }

    /**
     * Load Thumbnail bitmap using BitmapManager.loadBitmapWithoutCache
     * so that not keep cache in memory.
     */
    private void loadThumbnailBitmapWithoutCache(Uri uri, String mimeType) {
        mBitmapManager.loadBitmapWithoutCache(
                uri,
                mimeType,
                mBitmapLoadOption,
                mCallback, null);
    }

    /**
     * This class stores Uri and Mime type notifying to the caller.
     */
    private static class LoadThumbnailHolder {
        Uri uri;
        String mimeType;
        String posterPath;
    }
}
