package com.sonyericsson.album.adapter;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;

import com.sonyericsson.album.R;
import com.sonyericsson.album.aggregator.properties.ContentTypes;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.list.ListItem;
import com.sonyericsson.album.online.socialcloud.provider.AlbumPhotos;
import com.sonyericsson.album.online.socialcloud.provider.Albums;
import com.sonyericsson.album.online.socialcloud.provider.Photos;
import com.sonyericsson.album.online.socialcloud.provider.Services;
import com.sonyericsson.album.online.socialcloud.provider.SocialCloudProviderFacade;
import com.sonyericsson.album.online.socialcloud.syncer.Service;
import com.sonyericsson.album.online.socialcloud.syncer.persister.QueryUtils;
import com.sonyericsson.album.scenic.component.scroll.ItemPools;
import com.sonyericsson.album.ui.UiItemRequester;
import com.sonyericsson.album.util.MediaType;
import com.sonyericsson.album.util.QueryWrapper;
import com.sonyericsson.album.util.Utils;

/**
 * The {@link Adapter} for Social Cloud Service list view.
 */
public class SocialCloudListAdapter extends BaseListAdapter<ListItem> {

    /**
     * The service id is bound as a selection argument.
     */
    private static final String ALBUM_SELECTION = "service_id = ?";
    private static final String ALBUM_SORT_ORDER = "album_date_modified DESC";
    /**
     * The trailing space is needed because LIMIT 1 is appended, giving "photo_date_taken DESC
     * LIMIT 1".
     */
    private static final String ITEM_SORT_ORDER = "photo_date_taken DESC ";
    private static final String ONE_LIMIT_SQL_SYNTAX = "LIMIT 1";

    /**
     * Only the album id and title are read from album rows.
     */
    private static final String[] ALBUM_PROJECTION = {
            "_id",
            "album_title",
    };

    private final String mServiceAuthority;

    /**
     * Instantiates a new SocialCloudListAdapter
     *
     * @param context           the context
     * @param uiItemRequester   the UiItemRequester
     * @param pools             The pools this adapter use.
     * @param serviceAuthority  the authority identifying the service for the provider
     */
    public SocialCloudListAdapter(Context context, UiItemRequester uiItemRequester, ItemPools pools,
            String serviceAuthority) {
        super(context, uiItemRequester, pools);
        mServiceAuthority = serviceAuthority;

        // Changes in any of the four provider tables are observed.
        registerContentObserver(Albums.CONTENT_URI);
        registerContentObserver(Photos.CONTENT_URI);
        registerContentObserver(Services.CONTENT_URI);
        registerContentObserver(AlbumPhotos.CONTENT_URI);
    }

    @Override
    public int getSelectableItemCount() {
        // Every album in the list counts as selectable.
        return getSize();
    }

    @Override
    protected void initDataInBackground(CancellationSignal signal) {
        addCloudService(signal);

        // Only an empty list without network replaces the empty result with the no-network
        // message. An empty list with a connection leaves mEmptyAdapterResult as it was.
        if (isEmpty() && !Utils.hasNetworkConnectivity(mContext)) {
                mEmptyAdapterResult = new AdapterResult(AdapterResult.Status.EMPTY,
                        mContext.getResources().getString(
                                R.string.album_online_update_no_network_toast_txt));
        }
    }

    private void addCloudService(CancellationSignal signal) {
        // This should only result in 1 cloud service
        Service service =
                QueryUtils.getServiceWithAuthority(mContext.getContentResolver(),
                        mServiceAuthority);

        // An unknown authority adds no albums, and once the adapter stops, no album query is made.
        if (mIsRunning && service != null) {
            addAlbums(service.getId(), signal);
        }
    }

    private void addAlbums(long cloudServiceId, CancellationSignal signal) {
        Cursor cloudServiceAlbums = null;
        try {
            cloudServiceAlbums = QueryWrapper.query(
                    mContext.getContentResolver(),
                    Albums.CONTENT_URI,
                    ALBUM_PROJECTION,
                    ALBUM_SELECTION,
                    new String[] {String.valueOf(cloudServiceId)},
                    ALBUM_SORT_ORDER, signal);

            // A null cursor adds no albums.
            if (cloudServiceAlbums != null) {
                final int albumTitleIndex =
                        cloudServiceAlbums.getColumnIndex("album_title");
                final int idIndex = cloudServiceAlbums.getColumnIndex("_id");

                // Stopping the adapter ends the loop but keeps the albums already added.
                while (mIsRunning && cloudServiceAlbums.moveToNext()) {
                    final String title = cloudServiceAlbums.getString(albumTitleIndex);
                    long albumId = cloudServiceAlbums.getLong(idIndex);
                    Uri contentUri = ContentUris.withAppendedId(Albums.CONTENT_URI_PHOTOS_IN_ALBUM,
                            albumId);
                    SocialCloudListAlbum album =
                            new SocialCloudListAlbum(title,
                                    albumId,
                                    contentUri,
                                    ContentTypes.SOCIAL_CLOUD_ALBUM);
                    int itemCount = addItemsToAlbum(album, signal);

                    // Albums with no items, or whose photo query failed, are left out of the list.
                    if (itemCount > 0) {
                        album.setSizeAndSubtitle(mContext, itemCount);
                        addItem(album);
                    }
                }
            }
        } finally {
            // The cursor is closed even when the query or the loop throws.
            if (cloudServiceAlbums != null) {
                cloudServiceAlbums.close();
            }
        }
    }

    /**
     * Gets the most recent photo in an album and adds it to the album.
     * @param album The album to add photos to.
     * @return The number of photos in the album, or 0 if the query failed.
     */
    private int addItemsToAlbum(SocialCloudListAlbum album, CancellationSignal signal) {
        long albumId = album.getAlbumId();
        Cursor photoCursor = null;

        Uri contentUri = ContentUris.withAppendedId(Albums.CONTENT_URI_PHOTOS_IN_ALBUM, albumId);
        final ContentResolver contentResolver = mContext.getContentResolver();
        try {

            // Sort and limit share one string, so at most one row comes back and the preview is
            // the newest photo.
            photoCursor = QueryWrapper.query(contentResolver, contentUri, ITEM_SORT_ORDER
                    + ONE_LIMIT_SQL_SYNTAX, signal);

            if (photoCursor != null) {
                final int idIndex = photoCursor.getColumnIndexOrThrow("_id");
                final int pathIndex =
                        photoCursor.getColumnIndexOrThrow("thumb_data");
                final int urlIndex =
                        photoCursor.getColumnIndexOrThrow("image_url");
                final int contentUrlIndex =
                        photoCursor.getColumnIndexOrThrow("content_url");
                final int dateModifiedIndex =
                        photoCursor.getColumnIndex("photo_date_modified");
                final int mimeTypeIndex =
                        photoCursor.getColumnIndexOrThrow("mime_type");
                final int orientationIndex =
                        photoCursor.getColumnIndex("orientation");

                while (mIsRunning && photoCursor.moveToNext()) {
                    final String filePath = photoCursor.getString(pathIndex);
                    final String uri = photoCursor.getString(urlIndex);
                    final String contentUrl = photoCursor.getString(contentUrlIndex);
                    final String mimeType = photoCursor.getString(mimeTypeIndex);
                    final long dateModified = photoCursor.getLong(dateModifiedIndex);
                    final int orientation = photoCursor.getInt(orientationIndex);
                    final MediaType mediaType;
                    // A null mime type counts as an image; any other type not starting with
                    // "image" counts as video.
                    if (mimeType == null) {
                        mediaType = MediaType.IMAGE;
                    } else {
                        mediaType = mimeType.startsWith("image") ? MediaType.IMAGE : MediaType.VIDEO;
                    }
                    AlbumItem albumItem =
                            AlbumItem.newOnlineInstance(filePath,
                                    uri,
                                    contentUrl,
                                    mimeType,
                                    dateModified,
                                    orientation,
                                    mediaType,
                                    null);
                    long photoId = photoCursor.getLong(idIndex);
                    Uri itemUri = ContentUris.withAppendedId(Photos.CONTENT_URI, (photoId));
                    albumItem.setContentUri(itemUri);
                    album.setPreviewItem(albumItem);
                }
            } else {
                // A failed query returns 0, which keeps the album out of the list.
                return 0;
            }
        } finally {
            if (photoCursor != null) {
                photoCursor.close();
            }
        }
        // The count comes from a separate provider query, not from the cursor, which holds one row
        // at most.
        return SocialCloudProviderFacade.getAlbumItemCount(contentResolver, albumId);
    }
}
