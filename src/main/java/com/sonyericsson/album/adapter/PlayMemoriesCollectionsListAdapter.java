/*
 * Builds the PlayMemories list in the background: an all-content library entry first, then one
 * PlayMemoriesCollection for each row of a collections-with-users query. Each entry gets a cover
 * item and a size from an Aggregator run over the properties that PropertiesCreator builds for it.
 * An entry is added only when its item count is above zero. Collections also get actions chosen by
 * type and a subtitle, which is either the owner line for type 0 or the size-based text. Both the
 * row loop and the cover lookup check mIsRunning, so a stopped load ends early.
 */
package com.sonyericsson.album.adapter;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.text.TextUtils;

import com.sonyericsson.album.R;
import com.sonyericsson.album.aggregator.Aggregator;
import com.sonyericsson.album.aggregator.AggregatorException;
import com.sonyericsson.album.aggregator.AggregatorFactory;
import com.sonyericsson.album.aggregator.AggregatorUtil;
import com.sonyericsson.album.aggregator.Indices;
import com.sonyericsson.album.aggregator.Properties;
import com.sonyericsson.album.aggregator.properties.PropertiesCreator;
import com.sonyericsson.album.cancel.CancellationSignalWrapper;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.list.Album;
import com.sonyericsson.album.list.AlbumActions;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.list.ListItem;
import com.sonyericsson.album.online.OnlineMetadata;
import com.sonyericsson.album.online.playmemories.provider.CollectionItems;
import com.sonyericsson.album.online.playmemories.provider.Collections;
import com.sonyericsson.album.online.playmemories.provider.Items;
import com.sonyericsson.album.online.playmemories.provider.QueryFacade;
import com.sonyericsson.album.scenic.component.scroll.ItemPools;
import com.sonyericsson.album.ui.UiItemRequester;
import com.sonyericsson.album.util.MediaType;
import com.sonyericsson.album.util.QueryWrapper;

/**
 * Lists the PlayMemories library and collections.
 * This class is derived from {@link BaseListAdapter}
 * This class only prepares and adds collection and library data
 */
public class PlayMemoriesCollectionsListAdapter extends BaseListAdapter<ListItem> {

    /**
     * Drops every collection whose collection_type is 5 and keeps only rows whose visibility is 1.
     */
    private static final String COLLECTIONS_SELECTION =
            "collection_type<>5 AND visibility=1";

    /**
     * Collections arrive in title order, so they follow the library entry alphabetically in the
     * list.
     */
    private static final String COLLECTIONS_SORT_ORDER =
            "collection_title ASC";

    /**
     * Each column is looked up by name in initDataInBackground, so the order of this array does
     * not matter.
     */
    private static final String[] COLLECTIONS_PROJECTION = {
        Collections.withName("_id"),
        "collection_online_id",
        "collection_title",
        "collection_date_modified",
        "collection_type",
        "total_recipient_count",
        "email",
        "name"
    };

    /**
     * Watches the collections, collection items and items URIs, because the entries' sizes and
     * covers come from all three.
     */
    public PlayMemoriesCollectionsListAdapter(final Context context,
                                              final UiItemRequester uiItemRequester,
                                              final ItemPools itemPool) {
        super(context, uiItemRequester, itemPool);
        registerContentObserver(Collections.CONTENT_URI);
        registerContentObserver(CollectionItems.CONTENT_URI);
        registerContentObserver(Items.CONTENT_URI);
    }

    /**
     * Reports no selectable items for this list of albums.
     */
    @Override
    public int getSelectableItemCount() {
        return 0;
    }

    /**
     * Runs off the UI thread and adds items one by one, so the list fills in the order library,
     * then sorted collections.
     */
    @Override
    @SuppressLint("StringFormatMatches")
    protected void initDataInBackground(final CancellationSignalWrapper cancellationSignal) {
        // The library is handled before the query, so when it has content it is always the first
        // entry.
        addLibrary(cancellationSignal);
        final Cursor cursor = QueryWrapper.query(
                mContext.getContentResolver(),
                Collections.CONTENT_URI_COLLECTIONS_WITH_USERS,
                COLLECTIONS_PROJECTION,
                COLLECTIONS_SELECTION,
                null,
                COLLECTIONS_SORT_ORDER,
                cancellationSignal);
        // A null cursor leaves the list with at most the library entry.
        if (cursor != null) {
            try {
                final int nameCol = cursor.getColumnIndex("collection_title");
                final int idCol = cursor.getColumnIndex("_id");
                final int onlineIdCol = cursor.getColumnIndex("collection_online_id");
                final int typeCol = cursor.getColumnIndex("collection_type");
                final int sizeCol = cursor.getColumnIndex("total_recipient_count");
                final int userNameCol = cursor.getColumnIndex("name");
                final int emailCol = cursor.getColumnIndex("email");
                // If mIsRunning turns false partway through, the loop stops and entries already
                // added stay in the list.
                while (mIsRunning && cursor.moveToNext()) {
                    final String collectionName = cursor.getString(nameCol);
                    final long collectionId = cursor.getLong(idCol);
                    final String onlineId = cursor.getString(onlineIdCol);
                    final int type = cursor.getInt(typeCol);
                    final int recipientCount;
                    // Only type 1 collections read the recipient count. For example, a type 0
                    // collection with 3 recipients in the row still gets 0.
                    if (type == 1) {
                        recipientCount = cursor.getInt(sizeCol);
                    } else {
                        recipientCount = 0;
                    }
                    String owner = null;
                    String subTitle = null;
                    if (type == 0) {
                        // Shared collections show their owner, falling back to the e-mail
                        owner = cursor.getString(userNameCol);
                        if (TextUtils.isEmpty(owner)) {
                            owner = cursor.getString(emailCol);
                        }
                        // When the name is empty and the e-mail is null, the owner becomes an
                        // empty string, so the format argument is never null.
                        if (owner == null) {
                            owner = "";
                        }
                        final Resources res = mContext.getResources();
                        subTitle = res.getString(R.string.album_actionbar_playmemories_shared_txt,
                                owner);
                    }
                    // The URI is Collections.CONTENT_URI with the row id appended. For example, id
                    // 42 gives that URI followed by /42.
                    final PlayMemoriesCollection collection = new PlayMemoriesCollection(
                            collectionName,
                            collectionId,
                            ContentUris.withAppendedId(
                                    Collections.CONTENT_URI,
                                    collectionId),
                            onlineId,
                            type,
                            owner,
                            recipientCount);
                    setAlbumSupportedActions(collection, type);
                    // These are the same arguments that PlayMemoriesCollection.createAdapter
                    // passes, so the cover and size here come from the same property set as the
                    // grid opened for this collection.
                    final Properties[] properties =
                            PropertiesCreator.getPlayMemoriesCollectionProperties(
                                    collection.getOnlineType(),
                                    collection.getOnlineId(),
                                    collection.getAlbumId());
                    setPropertiesToAlbum(collection, properties, cancellationSignal);
                    // This count replaces any size that setPropertiesToAlbum set. Collections with
                    // a count of zero or below are skipped, even though their cover was already
                    // looked up. For example, a count of 12 on a type 1 collection gives the
                    // size-based subtitle for 12, while a type 0 collection shows the owner
                    // subtitle instead.
                    final int pmoItemsCount =
                            QueryFacade.getCollectionItemsCount(
                                    mContext.getContentResolver(), collectionId);
                    if (pmoItemsCount > 0) {
                        collection.setSize(pmoItemsCount);
                        if (subTitle == null) {
                            collection.setSizeAndSubtitle(mContext, pmoItemsCount);
                        } else {
                            collection.setSubtitle(subTitle);
                        }
                        addItem(collection);
                    }
                }
            } finally {
                // The finally block closes the cursor even if building an entry throws.
                cursor.close();
            }
        }
    }

    /**
     * The library's size comes only from setPropertiesToAlbum. If that lookup fails, is stopped or
     * finds no row, the library is added only if getSize still reports more than zero.
     */
    private void addLibrary(final CancellationSignalWrapper cancellationSignal) {
        final String name = mContext.getString(R.string.drawer_item_title_all_content);
        final PlayMemoriesLibrary collection = new PlayMemoriesLibrary(name);
        final Properties[] properties = PropertiesCreator.getPlayMemoriesLibraryProperties();
        setPropertiesToAlbum(collection, properties, cancellationSignal);
        final int pmoItemsCount = collection.getSize();
        if (pmoItemsCount > 0) {
            collection.setSizeAndSubtitle(mContext, pmoItemsCount);
            addItem(collection);
        }
    }

    /**
     * Opens an Aggregator over the given properties and uses its first row as the album's cover,
     * with the album size taken from the aggregator. An AggregatorException is logged and leaves
     * the album unchanged. The aggregator is closed whenever it was created, whether or not
     * reading succeeded.
     */
    private void setPropertiesToAlbum(final Album collection,
                                      final Properties[] properties,
                                      final CancellationSignalWrapper cancellationSignal) {
        Aggregator pmoAggregator = null;
        try {
            pmoAggregator = AggregatorFactory.newAggregator(
                    mContext.getContentResolver(), cancellationSignal, properties);
            // No cover or size is set when loading has been stopped or the aggregator has no rows.
            if (mIsRunning && pmoAggregator.moveToFirst()) {
                // The high-resolution path and the low-resolution DATA path are both passed to the
                // cover item, so it can use either one.
                final String highResPath = pmoAggregator.getString(Indices.HIGH_RES_URI);
                final String lowResPath = pmoAggregator.getString(Indices.DATA);
                final String mimeType = pmoAggregator.getString(Indices.MIME_TYPE);
                final long dateTaken = pmoAggregator.getLong(Indices.DATE_TAKEN);
                final int orientaion = pmoAggregator.getInt(Indices.ORIENTATION);
                final String url = pmoAggregator.getString(Indices.CONTENT_URL);
                final OnlineMetadata metadata =
                        AggregatorUtil.getOnlineMetadata(pmoAggregator, mContext);

                // Any MIME type that does not start with image, such as video/mp4, is treated as
                // video.
                final AlbumItem coverItem =
                        AlbumItem.newOnlineInstance(lowResPath,
                                highResPath,
                                url,
                                mimeType,
                                dateTaken,
                                orientaion,
                                mimeType.startsWith("image") ? MediaType.IMAGE : MediaType.VIDEO,
                                metadata);
                collection.setSize(pmoAggregator.getSize());
                collection.setPreviewItem(coverItem);
            }
        } catch (AggregatorException ae) {
            Logger.e("Failed to add items to PlayMemories list!", ae);
        } finally {
            if (pmoAggregator != null) {
                pmoAggregator.close();
            }
        }
    }

    /**
     * Type 1 collections can be deleted and shared, and type 0 collections can be unsubscribed.
     * Every other type gets no extra action. This matches the recipient count being read only for
     * type 1 and the owner only for type 0.
     */
    private void setAlbumSupportedActions(final Album collection, final int collectionType) {
        switch (collectionType) {
            case 1:
                collection.addActionSupport(AlbumActions.DELETE);
                collection.addActionSupport(AlbumActions.SHARE);
                break;
            case 0:
                collection.addActionSupport(AlbumActions.UNSUBSCRIBE);
                break;
            default:
                break;
        }
    }
}
