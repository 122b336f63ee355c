package com.sonyericsson.album.list;

import android.content.Context;
import android.support.annotation.NonNull;

import com.sonyericsson.album.adapter.Adapter;
import com.sonyericsson.album.adapter.GridAdapterFactory;
import com.sonyericsson.album.aggregator.ContentFlags;
import com.sonyericsson.album.aggregator.properties.ContentTypes;
import com.sonyericsson.album.aggregator.properties.PropertiesCreator;
import com.sonyericsson.album.divider.Dividers;
import com.sonyericsson.album.scenic.component.scroll.ItemPools;
import com.sonyericsson.album.ui.UiItemRequester;

import java.util.EnumSet;

/**
 * This class represents the album used for viewing single bursts in grid mode.
 */
public class BurstGridAlbum extends Album {

    private final String mBucketId;

    /**
     * Creates a new album representing a burst in local mode.
     * @param name The album/bucket name as received by the content provider. Cannot be null.
     * @param bucketId The ID used to identify each bucket.
     * @param allowedContentTypes The flags describing the content types to include.
     */
    public BurstGridAlbum(@NonNull String name, String bucketId, @NonNull ContentTypes allowedContentTypes) {
        // Only the name and content types reach the base class; the bucket ID is kept here and
        // used only when the adapter is built.
        super(name, null, allowedContentTypes, null);
        mBucketId = bucketId;
    }

    @Override
    public Adapter createAdapter(UiItemRequester requester, ItemPools pools, Context context) {
        // A new set is built on every call, so adapters never share or change one another's flags.
        EnumSet<ContentFlags> flags = EnumSet.of(ContentFlags.HIDE_IMAGE_SEQUENCE_COVER);
        // Burst properties are keyed by mBucketId as given to the constructor, null included.
        return GridAdapterFactory.createAdapter(context, requester, pools, Dividers.DISABLED, flags,
                PropertiesCreator.getTimeshiftBurstProperties(context, mBucketId));
    }

    @Override
    public boolean supportsSelections() {
        return true;
    }
}
