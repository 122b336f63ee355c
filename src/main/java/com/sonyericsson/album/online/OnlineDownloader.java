/*
 * Downloads an online album item through the system DownloadManager into the public Downloads
 * directory, then adds the finished file to the media store itself. singleDownload registers a
 * completion receiver and gets the DownloadManager, and requestDownload then enqueues the request
 * and keeps its id in mEnqueueId, the state shared with the receiver. When the broadcast for that
 * id arrives, the receiver unregisters itself and, on success, runs InsertManuallyTask. The task
 * fixes EXIF orientation and date, inserts or updates the media row, and may flag the PlayMemories
 * item as existing locally.
 */
package com.sonyericsson.album.online;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.Time;
import android.widget.Toast;

import com.sonyericsson.album.R;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.mediaprovider.SomcMediaStore;
import com.sonyericsson.album.mediaprovider.SomcMediaStoreHelper;
import com.sonyericsson.album.online.playmemories.PlayMemoriesUtils;
import com.sonyericsson.album.online.playmemories.common.PlayMemoriesServer;
import com.sonyericsson.album.online.playmemories.login.TokenStore;
import com.sonyericsson.album.online.playmemories.provider.Items;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.QueryUtils;
import com.sonyericsson.album.util.AsyncTaskWrapper;
import com.sonyericsson.album.util.exif.ExifManager;

import java.io.File;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Handles downloading files from the Online items.
 */
public class OnlineDownloader extends Downloader {
    /**
     * Characters that are not allowed in a file name; any one of them in the item's own name makes
     * isValidFilename reject it.
     */
    private static final String RESERVED_CHARS_REGEXP = "[|\\?*<\":>+\\[\\]/']";
    private static final Pattern RESERVED_CHARS_PATTERN = Pattern.compile(RESERVED_CHARS_REGEXP, Pattern.CASE_INSENSITIVE);
    /**
     * Built in the static block as an alternation of known image and video extensions, each
     * anchored to the end of the name.
     */
    private static final String FILE_EXTENSION_REGEXP;
    private static final Pattern FILE_EXTENSION_PATTERN;

    private DownloadManager mDownloadManager;
    /**
     * Id returned by enqueue; the receiver ignores completion broadcasts whose id differs from it.
     */
    private long mEnqueueId;

    private final String mFileHash;
    private final String mFileName;
    /**
     * Not final because InsertManuallyTask overwrites it with the EXIF date or a
     * timezone-converted value.
     */
    private long mDateTaken;
    /**
     * Not final because the task may replace it with the orientation read from the source item.
     */
    private int mOrientation;
    private final int mRating;
    private final String mMimeType;
    /**
     * True only when the media store supports file hashes, the URL is a PlayMemories one and the
     * hash is non-empty; it gates the "somchash" column and the exists_locally flag.
     */
    private final boolean mUpdatePMOProvider;
    private Uri mContentUri;

    static {
        // Example: "IMG_1.JPG" is lowercased to "img_1.jpg" and matches "\.jpg$", while "clip.mov"
        // matches nothing, so a generated name is used instead.
        StringBuilder sb = new StringBuilder("\\.jpg$");
        sb.append("|\\.jpeg$");
        sb.append("|\\.png$");
        sb.append("|\\.bmp$");
        sb.append("|\\.gif$");
        sb.append("|\\.tif$");
        sb.append("|\\.webp$");
        sb.append("|\\.mpo$");
        sb.append("|\\.wbmp$");
        sb.append("|\\.mp4$");
        FILE_EXTENSION_REGEXP = sb.toString();
        FILE_EXTENSION_PATTERN = Pattern.compile(FILE_EXTENSION_REGEXP);
    }

    private final BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                // A missing extra yields 0, which is then compared with the stored enqueue id.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                if (downloadId == mEnqueueId) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(mEnqueueId);
                    Cursor c = mDownloadManager.query(new DownloadManager.Query().setFilterById(mEnqueueId));
                    if (c != null) {
                        try {
                            if (c.moveToFirst()) {
                                int columnIx = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                                if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIx)) {
                                    int localUriIx = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                                    // The local URI is a file URI; InsertManuallyTask uses its
                                    // path to read and register the file.
                                    new InsertManuallyTask().execute(Uri.parse(c.getString(localUriIx)));
                                } else if (DownloadManager.STATUS_FAILED == c.getInt(columnIx)) {
                                    Toast.makeText(context, R.string.album_toast_download_failed_txt, Toast.LENGTH_SHORT).show();
                                }
                            }
                        } finally {
                            // Whatever the status, the receiver is unregistered once the cursor is
                            // read, so each download is reported at most once.
                            c.close();
                            mContext.unregisterReceiver(mDownloadReceiver);
                        }
                    }
                }
            }
        }
    };

    /**
     * @param context Context.
     * @param item Item to download file from.
     */
    public OnlineDownloader(final Context context, final AlbumItem item) {
        super(context, item.getContentUrl());
        mFileHash = item.getFileHash();
        // All three conditions must hold; an empty hash alone disables the provider updates.
        mUpdatePMOProvider = SomcMediaStore.isFileHashAvailable()
                && PlayMemoriesUtils.isPlayMemoriesUrl(mContext, mUrl.toString())
                && !TextUtils.isEmpty(mFileHash);

        // An item without a file name falls back to its title, which may still fail validation
        // later.
        String fileName = item.getFileName();
        if (TextUtils.isEmpty(fileName)) {
            fileName = item.getTitle();
        }
        mFileName = fileName;
        mMimeType = item.getMimeType();

        mDateTaken = item.getDateTaken();
        mOrientation = item.getRotation();
        mRating = item.getRating();
        mContentUri = item.getContentUri();
    }

    @Override
    public void singleDownload(boolean showConfirmationDialog) {
        // The address given at construction is the download source; the confirmation flag is not
        // used here.
        Uri uri = Uri.parse(mUrl);
        startDownload(uri);
    }

    private void startDownload(final Uri uri) {
        // The receiver is registered before the request is enqueued, so the completion broadcast
        // cannot arrive first.
        mContext.registerReceiver(mDownloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        mDownloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);

        requestDownload(uri);
    }

    private void requestDownload(final Uri uri) {
        if (mDownloadManager == null) {
            return;
        }
        if (mContext == null) {
            return;
        }
        String filename;
        // The item's name is used only if it is non-empty, has no reserved characters and ends in
        // a known extension; otherwise getFileName derives one or uses a date stamp.
        if (isValidFilename(mFileName)) {
            filename = mFileName;
        } else {
            filename = getFileName(mUrl, mMimeType);
        }
        DownloadManager.Request downloadRequest = new DownloadManager.Request(uri);
        downloadRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        downloadRequest.setTitle(filename);
        downloadRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
        // The bearer token is sent only to addresses under the PlayMemories API URL, not to other
        // hosts.
        if (uri.toString().startsWith(PlayMemoriesServer.getApiUrl(mContext))) {
            downloadRequest.addRequestHeader("Authorization", TokenStore.INSTANCE.getTokenHeaderValue(mContext));
        }
        mEnqueueId = mDownloadManager.enqueue(downloadRequest);
        Toast.makeText(mContext, R.string.album_toast_started_download_txt, Toast.LENGTH_SHORT).show();
    }

    private boolean isValidFilename(final String str) {
        // Example: "a:b.jpg" fails on the colon, "photo" fails on the missing extension, and
        // "photo.PNG" passes.
        return !TextUtils.isEmpty(str)
                && !RESERVED_CHARS_PATTERN.matcher(str).find()
                && FILE_EXTENSION_PATTERN.matcher(str.toLowerCase(Locale.US)).find();
    }

    private class InsertManuallyTask extends AsyncTaskWrapper<Uri, Void, Boolean> {
        /**
         * Selection matching a row by its file path, used when the insert fails.
         */
        private static final String WHERE = MediaStore.MediaColumns.DATA + " = ?";

        @Override
        @SuppressLint("InlinedApi")
        protected Boolean doInBackground(final Uri... params) {
            String path = params[0].getPath();

            // For PlayMemories JPEGs the orientation is reread from the source item and written
            // into the file's EXIF, so file and media row agree.
            if(PlayMemoriesUtils.isPlayMemoriesUrl(mContext, mUrl.toString())
                    && "image/jpeg".equalsIgnoreCase(mMimeType)) {
                mOrientation = QueryUtils.getSourceOrientation(mContext.getContentResolver(), mContentUri);
                ExifManager.updateOrientation(path, mOrientation);
            }

            ContentValues values = new ContentValues();
            File file = new File(path);
            // Milliseconds are divided down to seconds for the date-added and date-modified
            // columns, for example 1500000000123 becomes 1500000000.
            long creationDate = (file.lastModified() / 1000L);
            String title = file.getName();
            // Decoding bounds only fills in the MIME type, width and height without allocating
            // pixels.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);

            // A positive EXIF date wins; otherwise the item's date is written into the file's
            // EXIF.
            long exifDateTime = ExifManager.getDateTime(path);
            if (exifDateTime > 0) {
                mDateTaken = exifDateTime;
            } else {
                // Could not read date taken from image, update it
                ExifManager.setDateTime(path, mDateTaken);
                // The stored date is passed through a Time set in the current timezone and
                // switched to UTC, and the milliseconds it yields become the DATE_TAKEN value.
                Time dateTakenTLocTime = new Time(Time.getCurrentTimezone());
                dateTakenTLocTime.set(mDateTaken);
                dateTakenTLocTime.switchTimezone(Time.TIMEZONE_UTC);
                mDateTaken = dateTakenTLocTime.toMillis(false);
            }

            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, title);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, title);
            values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, mDateTaken);
            values.put(MediaStore.MediaColumns.DATE_ADDED, creationDate);
            values.put(MediaStore.MediaColumns.DATE_MODIFIED, creationDate);
            values.put(MediaStore.MediaColumns.MIME_TYPE, options.outMimeType);
            values.put("width", options.outWidth);
            values.put("height", options.outHeight);
            values.put(MediaStore.Images.ImageColumns.SIZE, file.length());
            values.put(MediaStore.Images.ImageColumns.ORIENTATION, mOrientation);


            // The rating column is written only when the media store reports it is supported.
            if (SomcMediaStore.isUserRatingAvailable()) {
                values.put("userrating", mRating);
            }
            if (mUpdatePMOProvider) {
                values.put("somchash", mFileHash);
            }

            Uri mediaContentUri = SomcMediaStoreHelper.getContentUri();

            ContentResolver contentResolver = mContext.getContentResolver();
            Uri insertedUri = contentResolver.insert(mediaContentUri, values);
            int alteredRows = 0;
            /*
             * If the insert failed, update an existing row for the same path instead.
             */
            if (insertedUri == null) {
                // The row is found by its path in the WHERE clause, so the path column is removed
                // and only the other values are updated.
                values.remove(MediaStore.MediaColumns.DATA);
                alteredRows = contentResolver.update(mediaContentUri, values, WHERE, new String[]{path});
                // More than one matching row is logged, and the result then counts as failed
                // because alteredRows is not 1.
                if (alteredRows > 1) {
                    Logger.w("Multiple rows were updated when downloading : " + path);
                }
            }
            // On success with a usable hash, the PlayMemories item with that hash is marked as
            // existing locally.
            if ((alteredRows == 1 || insertedUri != null) && mUpdatePMOProvider) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("exists_locally", 1);
                contentResolver.update(Items.CONTENT_URI, contentValues, "hash_code=?", new String[]{mFileHash});
            }
            // Example: an insert returning null followed by an update of two rows returns false,
            // so no completion toast is shown.
            return (alteredRows == 1 || insertedUri != null);
        }

        @Override
        protected void onPostExecute(final Boolean b) {
            // The boxed result is checked for null before unboxing.
            if (b != null && b) {
                Toast.makeText(mContext, R.string.album_toast_completed_download_txt, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
