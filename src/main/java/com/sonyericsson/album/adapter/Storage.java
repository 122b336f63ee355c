package com.sonyericsson.album.adapter;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.sonyericsson.album.decoder.utils.ObjectPool;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.mediaprovider.MediaStoreFilesWrapper;
import com.sonyericsson.album.mediaprovider.SomcFileTypes;
import com.sonyericsson.album.util.MediaType;
import com.sonyericsson.album.util.SomcMediaType;
import com.sonyericsson.album.util.StoragePaths;
import com.sonyericsson.album.util.Utils;

import java.util.List;

/**
 * Class to retrieve information about the media items that are to be displayed.
 */
public class Storage {
    /**
     * Newest first by date taken; _id breaks ties so rows with equal dates keep a stable order.
     */
    private static final String LOCAL_SORT_ORDER = "datetaken DESC,_id DESC";
    private static final String IMAGES_ONLY_SELECTION = "(media_type = 1)";
    private static final String VIDEOS_ONLY_SELECTION = "(media_type = 3)";
    private static final String MEDIA_ONLY_SELECTION = "(" + IMAGES_ONLY_SELECTION + " OR " + VIDEOS_ONLY_SELECTION
            + ")";
    private static final String MEDIASTORE_IMAGES_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString();
    private static final String MEDIASTORE_VIDEOS_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString();
    private static final int POOL_CAPACITY = 10;
    private static final String LOCAL_BUCKET_SELECTION = "bucket_id = ? ";
    protected static final int MSG_NEW_CURSOR_LOADED = 0x01;
    private int mFileUriColIx = -1;

    private int mMimeTypeColIx = -1;

    private int mMediaTypeColIx = -1;

    private int mDateModifiedColIx = -1;

    private int mOrientationColIx = -1;

    private int mIdColIx = -1;

    private int mLatColIx = -1;

    private int mLonColIx = -1;

    private int mDrmColIx = -1;

    private int mDateTakenColIx = -1;

    private int mWidthColIx = -1;

    private int mHeightColIx = -1;

    private int mSomcFileTypeColIx = -1;

    private int mFileLinkPathColIx = -1;

    private int mFileSizeColIx = -1;

    private ObjectPool<RequestInfo> mRequestInfoPool;

    private Context mContext;

    private Cursor mCursor;

    private Uri mContentUri;

    private String[] mProjection;

    private String mSelection;

    private String[] mSelectionArgs;

    private String mSortOrder;

    private int mBucketIdIx;

    private Cursor mTmpCursor;

    private static final String EXTENDED_IMAGES_ONLY_SELECTION = "(media_type = 1 AND somctype = 0)";

    /**
     * Only rows with a date taken and somctype 2; databaseTypeToEnumType maps 2 to BURST_COVER
     * once burst covers are shown.
     */
    private static final String SELECTION_BURST_COVERS = "datetaken not null AND somctype = 2";

    /**
     * While true, somctype 2 reads as BURST_IMAGE and isBurstCover() always returns false.
     */
    private boolean mIgonoreBurstCovers = true;

    private Storage(Context context, Uri contentUri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        mContext = context;
        mContentUri = contentUri;
        mProjection = projection;
        mSelection = selection;
        mSelectionArgs = selectionArgs;
        mSortOrder = sortOrder;

        setupStorage(context);
    }

    /**
     * Wraps a ready cursor. mContext stays null, so reinit() never re-queries this storage. Column
     * indexes are read here because init() and swapCursor() reuse this same cursor.
     */
    private Storage(Context context, Uri contentUri, Cursor mediaStoreFilesCursor) {
        mContentUri = contentUri;
        mCursor = mediaStoreFilesCursor;

        setCursorColumnIndexs(mCursor);

        setupStorage(context);
    }

    private void setupStorage(Context context) {
        // Initialize the storage
        mRequestInfoPool = new ObjectPool<RequestInfo>(POOL_CAPACITY, new RequestInfo[] {
                new RequestInfo()
        });
    }

    /**
     * Create storage by URI.
     *
     * @param context Needed for retrieve data from MediaStore.
     * @param uri     The URI for media data resource to be displayed.
     * @return new instance of {@link Storage}
     */
    static Storage createStorage(Context context, Uri uri) {
        String selection = null;
        // Exact collection URIs are tested first. isMediaStoreUri() is a prefix test that also
        // matches them, so it has to come last.
        if (isMediaStoreFilesUri(uri)) {
            selection = MEDIA_ONLY_SELECTION;
        } else if (isMediaStoreImagesUri(uri)) {
            // Image and video collections are rewritten to the files collection, and the
            // media_type filter keeps the same rows.
            uri = MediaStoreFilesWrapper.getContentUri();
            selection = IMAGES_ONLY_SELECTION;
        } else if (isMediaStoreVideosUri(uri)) {
            uri = MediaStoreFilesWrapper.getContentUri();
            selection = VIDEOS_ONLY_SELECTION;
        } else if (isMediaStoreUri(uri)) {
            // A single-item URI keeps its numeric last segment as the id on the files URI. The
            // selection stays null because the URI already picks one row.
            long imageId = ContentUris.parseId(uri);
            uri = ContentUris.withAppendedId(MediaStoreFilesWrapper.getContentUri(), imageId);
        } else {
            throw new IllegalArgumentException("Could not create a storage for the uri: " + uri);
        }

        return new Storage(context, uri, MediaStoreFilesWrapper.getProjection(), selection, null, LOCAL_SORT_ORDER);
    }

    /**
     * Create storage by URI.
     *
     * @param context  Needed for retrieve data from MediaStore.
     * @param uri      The URI for media data resource to be displayed.
     * @param mimeType The type of the item.
     * @return new instance of {@link Storage}
     */
    static Storage createStorage(Context context, Uri uri, String mimeType) {
        // For file URIs the bare path is stored as _data. Any other URI is stored whole, so a
        // remote URI keeps its "http" prefix for createAlbumItem().
        boolean isFile = uri.getScheme().equals("file");

        String filePath;
        if (isFile) {
            filePath = uri.getPath();
        } else {
            filePath = uri.toString();
        }

        // A files URI with an id gets the id in the cursor and a base URI without it. With the
        // trailing "/" from getBaseUri() that URI still counts as the files collection, so
        // createAlbumItem() builds per-item image or video URIs.
        final Storage storage = isMediaStoreFilesUri(getBaseUri(uri)) ? new Storage(context, getBaseUri(uri),
                new DummyCursor(ContentUris.parseId(uri), filePath, mimeType))
                : new Storage(context, uri, new DummyCursor(filePath, mimeType));
        return storage;
    }

    /**
     * Create Storage for camera.
     *
     * @param context Needed for retrieve data from MediaStore.
     * @param uri     The URI for the camera resource to be displayed.
     * @return new instance of {@link Storage}
     */
    static Storage createCameraStorage(Context context, Uri uri) {
        String cameraBucketSelection;
        String selection;
        // Never filled, so the camera selection has to carry its values inline rather than as "?"
        // arguments.
        String[] bucketSelectionArgs = null;
        cameraBucketSelection = StoragePaths.getInstance(context).getCameraSelection();
        if (isMediaStoreFilesUri(uri)) {
            selection = cameraBucketSelection + " AND " + MEDIA_ONLY_SELECTION;
        } else if (isMediaStoreImagesUri(uri)) {
            // With the extended store, only images with somctype 0 are kept, which leaves out MPO
            // and burst rows.
            selection = MediaStoreFilesWrapper.isSemcMediaStoreAvailable() ? EXTENDED_IMAGES_ONLY_SELECTION
                    : IMAGES_ONLY_SELECTION;
            selection += " AND " + cameraBucketSelection;
        } else if (isMediaStoreVideosUri(uri)) {
            selection = VIDEOS_ONLY_SELECTION + " AND " + cameraBucketSelection;

        } else {
            throw new IllegalArgumentException("Could not create a camera storage for the uri: " + uri);
        }
        Uri contentUri = MediaStoreFilesWrapper.getContentUri();
        return new Storage(context, contentUri, MediaStoreFilesWrapper.getProjection(), selection,
                bucketSelectionArgs, LOCAL_SORT_ORDER);
    }

    /**
     * Create storage by bucket ID. Bucket is the same as album.
     *
     * @param context  Needed for retrieve data from MediaStore.
     * @param uri      The URI for the media data resource to be displayed.
     * @param bucketId The bucket ID for the album.
     * @return new instance of {@link Storage}
     */
    static Storage createStorage(Context context, Uri uri, long bucketId) {
        Uri contentUri;
        String selection;
        if (isMediaStoreFilesUri(uri)) {
            // The "?" in LOCAL_BUCKET_SELECTION is bound to selectionArgs below; it is the only
            // placeholder.
            selection = LOCAL_BUCKET_SELECTION + " AND " + MEDIA_ONLY_SELECTION;
        } else if (isMediaStoreImagesUri(uri)) {
            selection = LOCAL_BUCKET_SELECTION + " AND " + IMAGES_ONLY_SELECTION;
        } else if (isMediaStoreVideosUri(uri)) {
            selection = LOCAL_BUCKET_SELECTION + " AND " + VIDEOS_ONLY_SELECTION;
        } else {
            throw new IllegalArgumentException("Could not create a bucket storage for the uri: " + uri);
        }
        contentUri = MediaStoreFilesWrapper.getContentUri();
        String[] selectionArgs = {
            String.valueOf(bucketId)
        };

        return new Storage(context, contentUri, MediaStoreFilesWrapper.getProjection(), selection, selectionArgs,
                LOCAL_SORT_ORDER);
    }

    /**
     * Create storage by item ID list.
     *
     * @param context Needed for retrieve data from MediaStore.
     * @param uri     The URI for the media data resource to be displayed.
     * @param id      The list for item ID.
     * @return new instance of {@link Storage}
     */
    static Storage createStorage(Context context, Uri uri, List<Integer> id) {
        String selection;
        if (isMediaStoreFilesUri(uri)) {
            // The ids are written into the clause as integers, so no selection arguments are
            // passed.
            selection = getSelection(id) + " AND " + MEDIA_ONLY_SELECTION;
        } else if (isMediaStoreImagesUri(uri)) {
            selection = getSelection(id) + " AND " + IMAGES_ONLY_SELECTION;
        } else if (isMediaStoreVideosUri(uri)) {
            selection = getSelection(id) + " AND " + VIDEOS_ONLY_SELECTION;
        } else {
            throw new IllegalArgumentException("Could not create a storage for the uri: " + uri);
        }

        Uri contentUri = MediaStoreFilesWrapper.getContentUri();
        return new Storage(context, contentUri, MediaStoreFilesWrapper.getProjection(), selection, null,
                LOCAL_SORT_ORDER);
    }

    /**
     * Matches the collection itself, with a trailing "/" or a query string. A URI with an id
     * segment, such as .../file/42, does not match.
     */
    private static boolean isMediaStoreFilesUri(Uri uri) {
        String uriString = uri.toString();
        String mediaStoreFilesUri = MediaStoreFilesWrapper.getContentUri().toString();

        return uriString.equals(mediaStoreFilesUri) || uriString.equals(mediaStoreFilesUri + "/")
                || uriString.startsWith(mediaStoreFilesUri + "?");
    }

    private static boolean isMediaStoreImagesUri(Uri uri) {
        String uriString = uri.toString();
        return uriString.equals(MEDIASTORE_IMAGES_URI) || uriString.equals(MEDIASTORE_IMAGES_URI + "/")
                || uriString.startsWith(MEDIASTORE_IMAGES_URI + "?");
    }

    private static boolean isMediaStoreVideosUri(Uri uri) {
        String uriString = uri.toString();
        return uriString.equals(MEDIASTORE_VIDEOS_URI) || uri.toString().equals(MEDIASTORE_VIDEOS_URI + "/")
                || uriString.startsWith(MEDIASTORE_VIDEOS_URI + "?");
    }

    public static boolean isMediaStoreUri(Uri uri) {
        String uriString = uri.toString();

        return uriString.startsWith(MediaStoreFilesWrapper.getContentUri().toString())
                || uriString.startsWith(MEDIASTORE_IMAGES_URI) || uriString.startsWith(MEDIASTORE_VIDEOS_URI);
    }

    /**
     * Builds a selection matching the given ids.
     *
     * @param ids A list of ids.
     * @return the selection clause.
     */
    private static String getSelection(List<Integer> ids) {
        // Example: [3, 7] gives "_id IN (3, 7)". An empty list still yields a complete clause,
        // "_id IN ()".
        StringBuilder sBuilder = new StringBuilder();
        int size = ids.size();
        sBuilder.append("_id");

        if (size > 0) {
            sBuilder.append(" IN (");
            for (int i = 0; i < size; i++) {
                sBuilder.append(i > 0 ? ", " : "");
                sBuilder.append(ids.get(i));
            }
            sBuilder.append(")");
        } else {
            sBuilder.append(" IN ()");
        }

        return sBuilder.toString();
    }

    /**
     * Method for initiating the storage.
     */
    public void init() {
        // Query-based storages run the query here; a storage built around a cursor hands that
        // cursor on. swapCursor() has to follow before the result becomes current.
        if (mCursor == null) {
            mTmpCursor = mContext.getContentResolver().query(mContentUri, mProjection, mSelection, mSelectionArgs,
                    mSortOrder);

        } else {
            mTmpCursor = mCursor;
        }
    }

    private void setCursorColumnIndexs(Cursor c) {
        // mIdColIx doubles as the "already read" marker, so the indexes are taken from the first
        // non-null cursor only. Later cursors must keep the same column order.
        if (c != null && mIdColIx == -1) {
            // The columns read with getColumnIndexOrThrow are required, and a cursor lacking one
            // throws IllegalArgumentException. bucket_id, filelinkpath and somctype are optional
            // and give -1 when absent.
            mFileUriColIx = c.getColumnIndexOrThrow("_data");
            mMimeTypeColIx = c.getColumnIndexOrThrow("mime_type");
            mMediaTypeColIx = c.getColumnIndexOrThrow("media_type");
            mFileSizeColIx = c.getColumnIndexOrThrow("_size");
            mDateModifiedColIx = c.getColumnIndexOrThrow("date_modified");
            mOrientationColIx = c.getColumnIndexOrThrow("orientation");
            mIdColIx = c.getColumnIndexOrThrow("_id");
            mLatColIx = c.getColumnIndexOrThrow("latitude");
            mLonColIx = c.getColumnIndexOrThrow("longitude");
            mDrmColIx = c.getColumnIndexOrThrow("is_drm");
            mDateTakenColIx = c.getColumnIndexOrThrow("datetaken");
            mWidthColIx = c.getColumnIndexOrThrow("width");
            mHeightColIx = c.getColumnIndexOrThrow("height");
            mBucketIdIx = c.getColumnIndex("bucket_id");
            mFileLinkPathColIx = c.getColumnIndex("filelinkpath");
            mSomcFileTypeColIx = c.getColumnIndex("somctype");
        }
    }

    /**
     * Method for reloading the storage.
     */
    public void reinit() {
        if (mContext != null) {
            mTmpCursor = mContext.getContentResolver().query(mContentUri, mProjection, mSelection, mSelectionArgs,
                    mSortOrder);
        }
    }

    /**
     * Method for replacing the old cursor with the temporary created cursor.
     */
    public void swapCursor() {
        Cursor oldCursor = mCursor;
        // The new cursor becomes current before the previous one is closed.
        mCursor = mTmpCursor;
        setCursorColumnIndexs(mCursor);

        if (oldCursor != null && oldCursor != mCursor) {
            oldCursor.close();
        }
    }

    /**
     * Method for finalize the storage.
     */
    public void deinit() {
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
    }

    /**
     * Get the number of items returned by the cursor.
     *
     * @return The number of items in the cursor.
     */
    public int getSize() {
        return (mCursor != null ? mCursor.getCount() : 0);
    }

    /**
     * Retrieve information needed to be able to fetch the original image for an item.
     *
     * @param location position in the list to get request info for.
     * @return a {@link RequestInfo}.
     */
    public RequestInfo getRequestInfo(int location) {
        // The returned object comes from mRequestInfoPool. Callers hand it back through
        // releaseRequestInfo() so it can be reused.
        mCursor.moveToPosition(location);

        String filePath = mCursor.getString(mFileUriColIx);
        RequestInfo requestInfo = mRequestInfoPool.getCreateObject();
        requestInfo.mFilePath = filePath;
        requestInfo.mMimeType = mCursor.getString(mMimeTypeColIx);

        requestInfo.mRotation = mCursor.getInt(mOrientationColIx);
        // media_type 1 is an image; every other value is treated as video.
        requestInfo.mMediaType = (mCursor.getInt(mMediaTypeColIx) == 1) ? MediaType.IMAGE
                : MediaType.VIDEO;
        // date_modified is in seconds and is scaled to milliseconds; 1500 becomes 1500000.
        // getIdentity() uses the same formula, so both give equal identities for a row.
        requestInfo.mIdentity = Utils.calculateIdentity(
                mCursor.getLong(mDateModifiedColIx)
                        * 1000L, requestInfo.mRotation,
                filePath);
        requestInfo.mIsDrm = Utils.intToBoolean(mCursor.getInt(mDrmColIx));

        return requestInfo;
    }

    /**
     * Get identity data for an item.
     *
     * @param location position in the list to get identity data for.
     * @return the identity data for the specified location.
     */
    public long getIdentity(int location) {
        mCursor.moveToPosition(location);
        String filePath = mCursor.getString(mFileUriColIx);
        int mRotation = mCursor.getInt(mOrientationColIx);
        long date = mCursor.getLong(mDateModifiedColIx);
        long identity = Utils.calculateIdentity(date * 1000L, mRotation, filePath);
        return identity;
    }

    /**
     * Release info about an items original image again.
     *
     * @param requestInfo the {@link RequestInfo} to release
     */
    public void releaseRequestInfo(RequestInfo requestInfo) {
        mRequestInfoPool.putObject(requestInfo);
    }

    /**
     * Method for asking aspect ratio of the picture.
     *
     * @param location Position on the list of pictures.
     * @return Aspect ratio
     */
    public float getAspectRatio(int location) {
        float aspectRatio;

        mCursor.moveToPosition(location);
        float width = mCursor.getFloat(mWidthColIx);
        float height = mCursor.getFloat(mHeightColIx);

        // A missing dimension gives a square ratio of 1 rather than dividing by zero.
        if (width == 0 || height == 0) {
            aspectRatio = 1;
        } else {
            int rotation = mCursor.getInt(mOrientationColIx);
            // Any rotation other than 0 or 180 swaps the sides. A 4000x3000 item gives 1.333 at 0
            // and 0.75 at 90 or 270.
            if (rotation == 0 || rotation == 180) {
                aspectRatio = width / height;
            } else {
                aspectRatio = height / width;
            }
        }

        return aspectRatio;
    }

    /**
     * Creates an {@link AlbumItem} from the current position in the cursor.
     *
     * @param position current cursor position.
     * @return The {@link AlbumItem}.
     */
    public AlbumItem createAlbumItem(int position) {
        mCursor.moveToPosition(position);
        String data = mCursor.getString(mFileUriColIx);
        boolean isImage = mCursor.getInt(mMediaTypeColIx) == 1;
        AlbumItem albumItem;

        // Rows whose _data starts with "http" become online items, with the same string passed as
        // all three locations.
        if (data.startsWith("http")) {
            albumItem = AlbumItem.newOnlineInstance(data, data, data, mCursor.getString(mMimeTypeColIx),
                    mCursor.getLong(mDateModifiedColIx),
                    mCursor.getInt(mOrientationColIx), isImage ? MediaType.IMAGE : MediaType.VIDEO, null);
        } else {
            albumItem = AlbumItem.newLocalInstance(data, mCursor.getString(mMimeTypeColIx),
                    mCursor.getLong(mDateModifiedColIx), mCursor.getInt(mWidthColIx),
                    mCursor.getInt(mHeightColIx), mCursor.getInt(mOrientationColIx),
                    isImage ? MediaType.IMAGE : MediaType.VIDEO);
        }

        Uri contentUri;
        // Rows from the files collection get a per-item URI under the images or video collection,
        // keyed by _id. Otherwise the storage URI is used unchanged.
        if (isMediaStoreFilesUri(mContentUri)) {
            if (isImage) {
                contentUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        mCursor.getLong(mIdColIx));
            } else {
                contentUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        mCursor.getLong(mIdColIx));
            }

            albumItem.setContentUri(contentUri);
        } else {
            albumItem.setContentUri(mContentUri);
        }

        albumItem.setLatitude(mCursor.getDouble(mLatColIx));
        albumItem.setLongitude(mCursor.getDouble(mLonColIx));
        albumItem.setIsDrm(Utils.intToBoolean(mCursor.getInt(mDrmColIx)));
        albumItem.setDateTaken(mCursor.getLong(mDateTakenColIx));

        // Optional columns are applied only when setCursorColumnIndexs() found them.
        if (mBucketIdIx > -1) {
            albumItem.setBucketId(mCursor.getString(mBucketIdIx));
        }

        if (mFileLinkPathColIx > -1) {
            albumItem.setFileLinkPath(mCursor.getString(mFileLinkPathColIx));
        }

        if (mSomcFileTypeColIx > -1) {
            albumItem.setSomcMediaType(databaseTypeToEnumType(mCursor.getInt(mSomcFileTypeColIx)));
        }

        if (mFileSizeColIx > -1) {
            albumItem.setFileSize(mCursor.getLong(mFileSizeColIx));
        }

        return albumItem;
    }

    private SomcMediaType databaseTypeToEnumType(int providerType) {
        SomcMediaType somcMediaType;
        switch (providerType) {
            // 128 and 129 come from the somctype column. Any unlisted value maps to NONE.
            case SomcFileTypes.MPO:
                somcMediaType = SomcMediaType.MPO_IMAGE;
                break;
            case SomcFileTypes.BURST_IMAGE:
                somcMediaType = SomcMediaType.BURST_IMAGE;
                break;
            case SomcFileTypes.BURST_COVER:
                somcMediaType = SomcMediaType.BURST_IMAGE;
                if (!mIgonoreBurstCovers) {
                    somcMediaType = SomcMediaType.BURST_COVER;
                }
                break;

            default:
                somcMediaType = SomcMediaType.NONE;
                break;
        }
        return somcMediaType;
    }

    /**
     * Method for asking the index for a given Cursor Id.
     *
     * @param cursorId the cursor id of the item
     * @return the index of the item.
     */
    public int getItemIndexForId(long cursorId) {
        int index = 0;
        // Returns 0 when no row has the id. The cursor is left on the matching row or past the
        // end.
        mCursor.moveToFirst();
        int idIx = mCursor.getColumnIndex("_id");
        boolean found = false;

        while (!found && mCursor.moveToNext()) {
            long nextCursorId = mCursor.getLong(idIx);

            if (nextCursorId == cursorId) {
                index = mCursor.getPosition();
                found = true;
            }
        }
        return index;
    }

    private static Uri getBaseUri(Uri uri) {
        Uri cuteUri = null;
        StringBuilder sBuilder = new StringBuilder("");
        List<String> paths = uri.getPathSegments();
        for (int i = 0; i < paths.size() - 1; i++) {
            sBuilder.append(paths.get(i));
            sBuilder.append("/");
        }
        cuteUri = Uri.parse(uri.getScheme() + "://" + uri.getHost() + "/" + sBuilder.toString());
        return cuteUri;
    }

    /**
     * Create Storage for burst camera.
     *
     * @param context Needed for retrieve data from MediaStore.
     * @param uri     The URI for the camera resource to be displayed.
     * @return new instance of {@link Storage}
     */
    public static Storage createCameraBurstStorage(Context context, Uri uri) {
        // The given URI is queried as is, without the media_type filters the other factories add.
        Storage storage = new Storage(context, uri, MediaStoreFilesWrapper.getProjection(),
                SELECTION_BURST_COVERS, null, LOCAL_SORT_ORDER);
        storage.setShowBurstCovers();
        return storage;
    }

    private void setShowBurstCovers() {
        this.mIgonoreBurstCovers = false;

    }

    public boolean isBurstCover(int index) {
        mCursor.moveToPosition(index);
        // In show mode this reads the somctype column, so the projection must include it.
        return !(mIgonoreBurstCovers) && mCursor.getInt(mSomcFileTypeColIx) == SomcFileTypes.BURST_COVER;
    }
}
