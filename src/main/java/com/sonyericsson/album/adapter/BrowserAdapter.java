/*
 * Lists the children of one remote folder, on a DLNA server or a remote share, from rows of an
 * aggregator cursor. Each row's ITEM_TYPE string marks it as a container or an item. Containers
 * become albums carrying a query for their own children, and items become online AlbumItems with a
 * content URI and a set of supported actions. Every per-position method first moves the shared
 * aggregator to that position and then reads columns from that row. A loaded cursor that is empty
 * yields either an error result or the preset empty result instead of the normal load result.
 */
package com.sonyericsson.album.adapter;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.sonyericsson.album.R;
import com.sonyericsson.album.aggregator.Aggregator;
import com.sonyericsson.album.aggregator.AggregatorUtil;
import com.sonyericsson.album.aggregator.ContentFlags;
import com.sonyericsson.album.aggregator.properties.ContentTypes;
import com.sonyericsson.album.aggregator.Indices;
import com.sonyericsson.album.aggregator.Properties;
import com.sonyericsson.album.aggregator.QueryData;
import com.sonyericsson.album.dlna.DlnaUtils;
import com.sonyericsson.album.list.Album;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.list.AlbumItemActions;
import com.sonyericsson.album.musicslideshow.MusicSlideshowUtil;
import com.sonyericsson.album.online.DlnaMetadata;
import com.sonyericsson.album.online.RemoteShareMetadata;
import com.sonyericsson.album.remote.RemoteShareUtils;
import com.sonyericsson.album.scenic.component.scroll.ItemGenerator;
import com.sonyericsson.album.scenic.component.scroll.ItemPools;
import com.sonyericsson.album.scenic.component.scroll.ItemTypes;
import com.sonyericsson.album.scenic.component.scroll.UiItem;
import com.sonyericsson.album.ui.ListUiItem;
import com.sonyericsson.album.ui.UiItemRequester;
import com.sonyericsson.album.util.DateFormatter;
import com.sonyericsson.album.util.MediaType;
import com.sonyericsson.album.util.Preconditions;
import com.sonyericsson.album.util.UriData;
import com.sonyericsson.album.util.Utils;
import com.velnenor.mediacontent.ContentPlugin;
import com.velnenor.remotefileaccess.RemoteShareContract;

import java.util.EnumSet;

/**
 * Adapter used to browse folders on the device.
 */
public class BrowserAdapter extends BaseAggregatorAdapter {

    /**
     * We don't have the date taken so use a dummy date instead.
     */
    private static final long DUMMY_DATE = 1;

    private final String mDeviceId;
    private final String mDeviceIconUri;
    /**
     * For DLNA, indexed by DLNA_ITEM_TYPE id, with one URI per item type; for other content types
     * it holds a single entry at index 0.
     */
    private final UriData[] mBaseUris;
    private final DateFormatter mDateFormatter;
    /**
     * Returned by onAggregatorLoaded when the cursor is open but empty and its extras carry no
     * error message.
     */
    private final AdapterResult mEmptyAdapterResult;
    private final ContentTypes mContentType;

    /**
     * Creates a new browser adapter.
     * @param context the context to use.
     * @param uiItemRequester the ui item requester to use.
     * @param itemPools the item pools to use.
     * @param deviceId the id of the device.
     * @param deviceIconUri the icon URI of the device.
     * @param aggregatorProperties the aggregator properties.
     * @param emptyAdapterResult the empty AdapterResult to be used.
     * @param ct the ContentTypes used for this adapter.
     */
    public BrowserAdapter(Context context, UiItemRequester uiItemRequester, ItemPools itemPools,
            String deviceId, String deviceIconUri, Properties aggregatorProperties, AdapterResult
            emptyAdapterResult, ContentTypes ct) {
        super(context, uiItemRequester, itemPools, EnumSet.noneOf(ContentFlags.class),
                aggregatorProperties);

        // DLNA needs one base URI per DLNA_ITEM_TYPE value because getDlnaBaseUri indexes
        // mBaseUris by item type id; every other type reads only index 0.
        if (ContentTypes.DLNA == ct) {
            if (aggregatorProperties.getBaseUris().length != DlnaUtils.DLNA_ITEM_TYPE.values()
                    .length) {
                throw new IllegalArgumentException("Adapter only supports two base URIs for DLNA"
                                        + " items");
            }
        } else if (aggregatorProperties.getBaseUris().length != 1) {
            throw new IllegalArgumentException("Adapter only supports one base URI for non DLNA "
                    + "items");
        }
        mDeviceId = deviceId;
        mDeviceIconUri = deviceIconUri;
        mBaseUris = aggregatorProperties.getBaseUris();
        mDateFormatter = new DateFormatter(mContext);
        mEmptyAdapterResult = emptyAdapterResult;
        mContentType = ct;
    }

    @Override
    public UiItem generateUiItem(int position) {
        // Every position uses the same list item type, which matches getItemType.
        ItemTypes listType = ItemGenerator.getListType();
        return mItemGenerator.getItem(listType);
    }

    @Override
    public void displayItem(int position, UiItem item, int quality, int size) {
        // The requested quality is fixed at 1 and the size argument becomes the maximum quality.
        item.setRequestedQuality(1);
        item.setMaxQuality(size);
        item.setIndex(position);

        if (mAggregator.moveToPosition(position)) {
            // A row without ITEM_TYPE is treated as a DLNA image.
            String type = mAggregator.getString(Indices.ITEM_TYPE, "item_image");

            if (isContainer(type)) {
                String title = mAggregator.getString(Indices.TITLE, "");
                // The hash of the title is also what getIdentity returns for containers, so both
                // methods agree on a folder's identity.
                item.setIdentity(title != null ? title.hashCode() : 0);
                ((ListUiItem)item).setupAsFolder(position, title, mDisplayItemRequester);
            } else {
                AlbumItem albumItem = getItem(type);
                String dateTaken = "";
                // The date text stays empty unless the date parsed from DATE_TAKEN in getItem is
                // positive.
                if (albumItem.getDateTaken() > 0) {
                    dateTaken = mDateFormatter.getDateTime(albumItem.getDateTaken());
                }
                Uri uri = null;
                // DLNA videos show their DATA thumbnail, or the default video thumbnail resource
                // when DATA is empty, and they never show a date.
                if (isDlnaVideoItem(type)) {
                    String data = getThumbUrl(null, R.drawable.video_default_thumbnail);
                    if (!TextUtils.isEmpty(data)) {
                        uri = Uri.parse(data);
                    }
                    dateTaken = "";
                }
                ((ListUiItem)item).setupAsItem(position, albumItem.getTitle(), dateTaken, albumItem,
                                                                    mDisplayItemRequester, uri);
                item.setIdentity(albumItem.getIdentity());
            }
        } else {
            // An unreachable position is reported back instead of being drawn.
            sendInvalidPositionToAdapter(position);
        }
    }

    @Override
    public long getHighResIdentity(int position) {
        // High-resolution and normal identity are the same value.
        return getIdentity(position);
    }

    @Override
    public long getIdentity(int position) {
        // Stays 0 for an unreachable position or for an item whose DATA is null.
        long identity = 0;
        String data = null;

        if (mAggregator.moveToPosition(position)) {
            String type = mAggregator.getString(Indices.ITEM_TYPE, "item_image");
            if (isContainer(type)) {
                String title = mAggregator.getString(Indices.TITLE, "");
                return title != null ? title.hashCode() : 0;
            } else {
                data = mAggregator.getString(Indices.DATA);
            }
        }

        if (data != null) {
            // Items get an identity derived from their DATA string with fixed arguments 1000L and
            // 0, so rows with equal DATA get equal identities.
            identity = Utils.calculateIdentity(1000L, 0, data);
        }

        return identity;
    }

    @Override
    public ItemTypes getItemType(int position) {
        return ItemGenerator.getListType();
    }

    @Override
    public Object getItem(int position) {
        // Stays null when the position cannot be reached.
        Object item = null;

        if (mAggregator.moveToPosition(position)) {
            String type = mAggregator.getString(Indices.ITEM_TYPE, "item_image");
            String title = mAggregator.getString(Indices.TITLE, "");
            String id = mAggregator.getString(Indices.ID);
            Album album = null;
            QueryData queryData = null;
            // DLNA containers get a query from DlnaUtils for the device and container id; remote
            // share containers query the RemoteShareContract items of that id with the remote
            // image columns.
            if (isDLNAContainer(type)) {
                album = new DlnaAlbum(title, mDeviceId);
                queryData = DlnaUtils.getQueryData(mContext, mDeviceId, id);
            } else {
                if (isRemoteShareContainer(type)) {
                    album = new RemoteShareAlbum(title, mDeviceId);
                    queryData = new QueryData(RemoteShareContract.Items
                            .getUri(mDeviceId, id), RemoteShareUtils.getRemoteImageColumns(),
                            null, null, "class");
                }
            }
            if (album != null) {
                album.setQueryData(queryData);
                // Both container kinds are marked as having subfolders; every other type falls
                // through to an AlbumItem built from the current row.
                album.setHasSubFolders(true);
                item = album;
            } else {
                item = getItem(type);
            }
        }

        return item;
    }

    @Override
    public int getSelectableItemCount() {
        // Every row, folders included, counts as selectable.
        return super.getSize();
    }

    @Override
    protected AdapterResult onAggregatorLoaded(final Aggregator aggregator) {
        AdapterResult adapterResult = null;

        // Only an open, empty cursor takes this path; an empty message from getErrorMessage
        // selects the preset empty result.
        if (!mAggregator.isClosed() && mAggregator.isEmpty()) {
            String errorMessage = getErrorMessage(mAggregator.getExtras());
            if (!TextUtils.isEmpty(errorMessage)) {
                adapterResult = new AdapterResult(AdapterResult.Status.ERROR_EMPTY, errorMessage);
            } else {
                adapterResult = mEmptyAdapterResult;
            }
        }

        if (adapterResult != null) {
            // We registerObservers() here since only done in super.onAggregatorLoaded() in happy
            // case.
            registerObservers();
        } else {
            adapterResult = super.onAggregatorLoaded(aggregator);
        }

        return adapterResult;
    }

    @Override
    protected void registerContentObserver(Uri uri, boolean descendants) {
        // For DLNA the given URI is replaced by the device's query URI, watched with descendants,
        // so a change anywhere under the device notifies; other types pass through unchanged.
        if (ContentTypes.DLNA == mContentType) {
            uri = DlnaUtils.getQueryUri(mContext, mDeviceId);
            descendants = true;
        }
        super.registerContentObserver(uri, descendants);
    }

    /**
     * Reads the aggregator's current row, so the caller must have moved it first. DLNA videos,
     * DLNA images and everything else, treated as remote share items, each take their own path.
     */
    private AlbumItem getItem(String type) {
        String itemMimeType;
        AlbumItem albumItem;
        Uri contentUri;
        String thumb;
        String title = mAggregator.getString(Indices.TITLE, "");
        String id = mAggregator.getString(Indices.ID);
        if (isDlnaVideoItem(type)) {
            // A DLNA video gets no attach, share or slideshow support, since those actions are
            // added only in the else branch.
            String data = getThumbUrl(null, R.drawable.video_default_thumbnail);
            String mimeType = mAggregator.getString(Indices.MIME_TYPE, "video");
            DlnaMetadata metadata = new DlnaMetadata(title, id, mDeviceId, mDeviceIconUri);
            // DUMMY_DATE is only a placeholder; the real date from DATE_TAKEN is set further down.
            albumItem = AlbumItem.newOnlineInstance(data, null, null, mimeType, DUMMY_DATE, 0,
                    MediaType.VIDEO, metadata);
            contentUri = getContentUri("video", id,
                    getDlnaBaseUri(DlnaUtils.DLNA_ITEM_TYPE.VIDEO));
        } else {
            boolean isImage;
            String data = mAggregator.getString(Indices.HIGH_RES_URI);
            itemMimeType = mAggregator.getString(Indices.MIME_TYPE, "image/jpeg");
            // The thumbnail is DATA, defaulting to the high-res URI and then to the broken-image
            // resource; with no HIGH_RES_URI, that thumbnail also serves as the data.
            thumb = getThumbUrl(data, R.drawable.album_carusell_image_broken_thumb);
            if (TextUtils.isEmpty(data)) {
                data = thumb;
            }
            // A null mime type counts as an image: "video/mp4" gives VIDEO, while "image/png" or
            // null gives IMAGE.
            isImage = !(itemMimeType != null && itemMimeType.startsWith("video"));
            MediaType mediaType = isImage ? MediaType.IMAGE : MediaType.VIDEO;

            if (isDlnaImageItem(type)) {
                DlnaMetadata metadata = new DlnaMetadata(title, id, mDeviceId, mDeviceIconUri);
                albumItem = AlbumItem.newOnlineInstance(data, data, null, itemMimeType, DUMMY_DATE, 0,
                        mediaType, metadata);
                contentUri = getContentUri("image", id,
                        getDlnaBaseUri(DlnaUtils.DLNA_ITEM_TYPE.IMAGE));
            } else {
                RemoteShareMetadata metadata =
                        new RemoteShareMetadata(title, id, mDeviceId, mDeviceIconUri);
                albumItem = AlbumItem.newOnlineInstance(data, null, null, itemMimeType, DUMMY_DATE, 0,
                        mediaType, metadata);
                // Remote share items use the single base URI, and only they get SHOW_DETAILS.
                contentUri = getContentUri("image", id, getBaseUri());
                albumItem.addActionSupport(AlbumItemActions.SHOW_DETAILS);
            }
            albumItem.addActionSupport(AlbumItemActions.ATTACH);
            albumItem.addActionSupport(AlbumItemActions.SHARE);
            // Slideshow actions are offered only for images, never for videos.
            if (isImage) {
                albumItem.addActionSupport(AlbumItemActions.SLIDESHOW);

                // Only supported if online music slideshow is available
                if (MusicSlideshowUtil.isOnlineMusicSlideshowAvailable(mContext)) {
                    albumItem.addActionSupport(AlbumItemActions.SENSME_SLIDESHOW);
                }
            }

        }
        String dateTaken = mAggregator.getString(Indices.DATE_TAKEN);
        // The parsed DATE_TAKEN replaces DUMMY_DATE for all three kinds of item.
        long date = DlnaUtils.getDateInMilliseconds(dateTaken);
        albumItem.setDateTaken(date);
        albumItem.setContentUri(contentUri);
        if (isDownloadableItem(albumItem)) {
            albumItem.addActionSupport(AlbumItemActions.DOWNLOAD);
        }
        // THROW and MENU_SUPPORT are added to every item, unlike DOWNLOAD above.
        albumItem.addActionSupport(AlbumItemActions.THROW);
        albumItem.addActionSupport(AlbumItemActions.MENU_SUPPORT);
        return albumItem;
    }

    private static String getErrorMessage(Bundle extras) {
        Preconditions.checkNotNull(extras);

        // Bundle.getInt gives 0 for a missing key, so only extras with "type" equal to 1 supply a
        // message; anything else gives the empty string.
        int type = extras.getInt("type");
        if (type == 1) {
            return extras.getString("message");
        }
        return "";
    }

    private boolean isContainer(String type) {
        // Both container strings count as folders for display and identity; getItem(int) tells
        // them apart to choose the album kind.
        return "container".equals(type)
                || "com.velnenor.remotefileaccess.container".equals(type);
    }

    private boolean isDLNAContainer(String type) {
        return "container".equals(type);
    }

    private boolean isRemoteShareContainer(String type) {
        return "com.velnenor.remotefileaccess.container".equals(type);
    }

    private boolean isDlnaImageItem(String type) {
        return "item_image".equals(type);
    }

    private boolean isDlnaVideoItem(String type) {
        return "item_video".equals(type);
    }

    private Uri getContentUri(String type, String id, Uri baseUri) {
        Uri contentUri;
        // Without a base URI, a content plugin URI is generated.
        if (Utils.isUriEmpty(baseUri)) {
            contentUri = ContentPlugin.Items.getUri("com.velnenor.dlna.provider.cds", type,
                    mDeviceId, id);
        } else {
            // The id is appended as an already-encoded path segment, e.g. a base ending in /items
            // with id 42 gives /items/42.
            contentUri = baseUri.buildUpon().appendEncodedPath(id).build();
        }
        return contentUri;
    }

    private String getThumbUrl(String highResUri, int imageResource) {
        String thumb = mAggregator.getString(Indices.DATA, highResUri);
        if (TextUtils.isEmpty(thumb)) {
            // The drawable's resource id becomes an android.resource URI when DATA and the given
            // default are both empty.
            thumb = "android.resource://com.sonyericsson.album/" + imageResource;
        }
        return thumb;
    }

    private Uri getBaseUri() {
        // Index 0 is the only base URI for non-DLNA content types.
        return mBaseUris[0].getUri();
    }

    private Uri getDlnaBaseUri(DlnaUtils.DLNA_ITEM_TYPE itemType) {
        // Relies on each item type id falling within the array whose length the constructor
        // checked for DLNA.
        return mBaseUris[itemType.getId()].getUri();
    }

    /*
     * DLNA items with DTCP-IP content are never downloadable; otherwise the item itself
     * designates downloadable or not.
     */
    private boolean isDownloadableItem(AlbumItem item) {
        boolean downloadable = false;
        if (item.getOnlineMetadata() instanceof DlnaMetadata) {
            // The DTCP-IP check uses DOWNLOAD_MIME_TYPE, not the item's MIME_TYPE column.
            String mimeType = mAggregator.getString(Indices.DOWNLOAD_MIME_TYPE);
            if (!DlnaUtils.isDtcpIpContent(mimeType)) {
                int downloadableValue = mAggregator.getInt(Indices.IS_DOWNLOADABLE, 0);
                // IS_DOWNLOADABLE defaults to 0, so a DLNA item is downloadable only when the
                // column is exactly 1.
                downloadable = downloadableValue == 1;
            }
        } else {
            downloadable = AggregatorUtil.isDownloadableItem(item);
        }
        return downloadable;
    }
}
