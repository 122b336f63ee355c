package com.sonyericsson.album.aggregator.properties;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.sonyericsson.album.common.mediaprovider.SomcMediaStoreHelper;
import com.sonyericsson.album.common.mediaprovider.SomcMediaStoreWrapper;
import com.sonyericsson.album.common.util.ExternalStorageUtil;
import com.sonyericsson.album.util.UriData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Factory class for providing base URI. Clients in need of UriData objects can fetch them from this class.
 */
public final class BaseUrisFactory {

    /**
     * Type of base URI to be fetched.
     */
    public static enum BaseUrisType {
        /**
         * Images base URI.
         */
        IMAGE,
        /**
         * Videos base URI.
         */
        VIDEO,
        /**
         * All base URIs.
         */
        ALL;
    }

    /**
     * These are plain MediaStore URIs, used when the extended file type is not allowed.
     */
    private static final class BaseUris {

        static final UriData[] IMAGE = new UriData[] {new UriData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true)};
        static final UriData[] VIDEO = new UriData[] {new UriData(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true)};
        /**
         * Video comes before image, and this order is kept in the returned array.
         */
        static final UriData[] ALL = new UriData[] {new UriData(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true),
                new UriData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true)};
    }

    /**
     * Each set here adds the SomcMediaStoreHelper content URI to the plain set of the same type.
     */
    private static final class BaseUrisExtended {

        static final UriData[] IMAGE = new UriData[] {new UriData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true),
                new UriData(SomcMediaStoreHelper.getContentUri(), true)};
        static final UriData[] VIDEO = new UriData[] {new UriData(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true),
                new UriData(SomcMediaStoreHelper.getContentUri(), true)};
        static final UriData[] ALL = new UriData[] {new UriData(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true),
                new UriData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true),
                new UriData(SomcMediaStoreHelper.getContentUri(), true)};
    }

    private BaseUrisFactory() {
    }

    /**
     * Get a specific type of base uris.
     * @param type type of base URIs that are fetched.
     * @return array of base URIs matching the input type.
     */
    public static UriData[] getBaseUrisFor(Context context, BaseUrisType type) {
        // The extended set is chosen from whether the file type is available.
        boolean isFileTypeAvailable = SomcMediaStoreWrapper.isFileTypeAvailable();
        return BaseUrisFactory.getBaseUrisFor(context, type, isFileTypeAvailable);
    }

    /**
     * Get a specific type of base uris.
     * @param type type of base URIs that are fetched.
     * @param allowFile true if the extended media store base uris should be added, otherwise false.
     * @return array of base URIs matching the input type.
     */
    public static UriData[] getBaseUrisFor(Context context, BaseUrisType type, boolean allowFile) {
        //get a corresponding baseURI based on allowFile flag
        UriData[] baseUris;
        if (allowFile) {
            baseUris = getExtensionBaseUris(type);
        } else {
            baseUris = getBaseUrisInternal(type);
        }

        // Below Android Q the type's set is returned as is, with no per-volume URI.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return baseUris;
        }

        // check if storage provider needed
        String extCardPath = ExternalStorageUtil.getExtCardPath(context);
        String extCardUuid = ExternalStorageUtil.getUuid(context, extCardPath);
        // With no UUID for the card path there is no card volume to add.
        if (extCardUuid == null) {
            // no needed
            return baseUris;
        }

        // create storage provider uri
        UriData storageProvider = new UriData(Uri.parse("content://media/" + extCardUuid.toLowerCase()), false);

        // add storage provider to array
        List<UriData> list = new ArrayList<>(Arrays.asList(baseUris));
        list.add(storageProvider);
        // The result is one entry longer, with the card volume URI last.
        baseUris = list.toArray(new UriData[list.size()]);

        return baseUris;
    }

    private static UriData[] getBaseUrisInternal(BaseUrisType type) {
        switch (type) {
            case IMAGE:
                // Cloning keeps callers from changing the shared static arrays. The copy is
                // shallow, so the UriData objects are shared.
                return BaseUris.IMAGE.clone();
            case VIDEO:
                return BaseUris.VIDEO.clone();
            case ALL:
                return BaseUris.ALL.clone();
            default:
                // This is only reached for a type without a case. A null type throws
                // NullPointerException at the switch instead.
                throw new IllegalArgumentException("Illegal base URIs type");
        }
    }

    private static UriData[] getExtensionBaseUris(BaseUrisType type) {
        switch (type) {
            case IMAGE:
                return BaseUrisExtended.IMAGE.clone();
            case VIDEO:
                return BaseUrisExtended.VIDEO.clone();
            case ALL:
                return BaseUrisExtended.ALL.clone();
            default:
                throw new IllegalArgumentException("Illegal base URIs type");
        }
    }
}
