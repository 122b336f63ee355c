/*
 * Picks a group loader for the album item from its media type and, when that loader reports its
 * adapter, stores the adapter in the holder together with a URI checker that decides which image
 * nodes belong to the group. Predictive-capture covers get a PdcGroupLoader, and its adapter is
 * wrapped in a PdcItemAdapter. Burst covers get a BurstGroupLoader, and its adapter is stored
 * unchanged. The context, item and holder are fixed at construction and read inside the listeners
 * only when a load completes.
 */
package com.sonyericsson.album.fullscreen.imagenode;

import android.content.Context;
import android.text.TextUtils;

import com.sonyericsson.album.adapter.ItemAdapter;
import com.sonyericsson.album.adapter.PdcItemAdapter;
import com.sonyericsson.album.common.util.PdcFileNameUtil;
import com.sonyericsson.album.fullscreen.multiimage.BurstGroupLoader;
import com.sonyericsson.album.fullscreen.multiimage.PdcGroupLoader;
import com.sonyericsson.album.list.AlbumItem;

import java.io.File;
import java.util.regex.Pattern;

/**
 * A factory for creating ItemAdapterLoaders.
 */
class ItemAdapterLoaderFactory {

    private final Context mContext;

    private final AlbumItem mItem;

    private final ItemAdapterHolder mItemAdapterHolder;

    ItemAdapterLoaderFactory(Context context, AlbumItem item, ItemAdapterHolder itemAdapterHolder) {
        mContext = context;
        mItem = item;
        mItemAdapterHolder = itemAdapterHolder;
    }

    /**
     * Returns null for every media type other than the two cover types, so callers must cope with
     * having no loader.
     */
    ItemAdapterLoader createLoader() {
        switch (mItem.getSomcMediaType()) {
            case PREDICTIVE_CAPTURE_COVER:
                return createPdcGroupLoader();
            case BURST_COVER:
                return createBurstGroupLoader();
            default:
                return null;
        }
    }

    private ItemAdapterLoader createPdcGroupLoader() {
        ItemAdapterLoader.LoadListener loadListener = new ItemAdapterLoader.LoadListener() {
            @Override
            public void onItemAdapterLoaded(ItemAdapter adapter) {
                //Create uri checker to check the image node URI which is in the same group
                PdcUriChecker uriChecker = new PdcUriChecker(mItem.getFileUri());
                // The raw adapter from the loader is wrapped with the cover item's file URI and
                // bucket id before it is registered.
                PdcItemAdapter pdcAdapter = new PdcItemAdapter(mContext, adapter,
                        mItem.getFileUri(), mItem.getBucketId());
                mItemAdapterHolder.addAdapter(uriChecker, pdcAdapter);
            }
        };
        return new PdcGroupLoader(mContext, mItem.getBucketId(), mItem.getFileUri(), loadListener);
    }

    private ItemAdapterLoader createBurstGroupLoader() {
        ItemAdapterLoader.LoadListener loadListener = new ItemAdapterLoader.LoadListener() {
            @Override
            public void onItemAdapterLoaded(ItemAdapter adapter) {
                //Create uri checker to check the image node URI which is in the same group
                BurstUriChecker uriChecker = new BurstUriChecker(mItem.getFileUri());
                mItemAdapterHolder.addAdapter(uriChecker, adapter);
            }
        };
        // Unlike the PDC loader, the burst loader is given only the bucket id, not the cover's
        // file URI.
        return new BurstGroupLoader(mContext, mItem.getBucketId(), loadListener);
    }

    private static class BurstUriChecker extends UriChecker {

        BurstUriChecker(String fileUri) {
            super(fileUri);
        }

        @Override
        boolean isMatched(String uri) {
            // Burst members match when they share the cover file's parent directory. For example,
            // "/a/b/x.jpg" and "/a/b/y.jpg" both give "/a/b" and match, while a bare file name has
            // no parent and yields false.
            String path1 = new File(mFileUri).getParent();
            String path2 = new File(uri).getParent();

            if (TextUtils.isEmpty(path1)) {
                return false;
            } else if (TextUtils.isEmpty(path2)) {
                return false;
            }
            return path1.equals(path2);
        }
    }

    private static class PdcUriChecker extends UriChecker {

        PdcUriChecker(String fileUri) {
            super(fileUri);
        }

        @Override
        boolean isMatched(String uri) {
            // The pattern is rebuilt from the cover URI on every call, and an empty or null
            // pattern matches nothing. find() accepts a match anywhere inside the URI, not only
            // across the whole string.
            String regExp = PdcFileNameUtil.convertToRegExpFileUri(mFileUri);
            if (TextUtils.isEmpty(regExp)) {
                return false;
            }
            return Pattern.compile(regExp).matcher(uri).find();
        }
    }

}
