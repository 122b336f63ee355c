package com.sonyericsson.album.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.Nullable;

import com.sonyericsson.album.aggregator.Properties;
import com.sonyericsson.album.aggregator.properties.ContentTypes;
import com.sonyericsson.album.aggregator.properties.PropertiesCreator;
import com.sonyericsson.album.list.Album;
import com.sonyericsson.album.scenic.component.scroll.ItemPools;
import com.sonyericsson.album.tracker.Screen;
import com.sonyericsson.album.ui.UiItemRequester;
import com.sonyericsson.album.util.DeviceManufacturer;
import com.sonyericsson.album.util.StoragePaths;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Local albums configuration.
 */
public class LocalAlbum extends Album {

    /**
     * Identify the first content from a content URI.
     */
    public static final ContentUriFirstContentIdentity CONTENT_URI_FIRST_CONTENT_IDENTITY =
            new ContentUriFirstContentIdentity();

    /**
     * Identify the first content from a bucket ID.
     */
    public static final BucketIdFirstContentIdentity BUCKET_ID_FIRST_CONTENT_IDENTITY =
            new BucketIdFirstContentIdentity();

    private final Properties[] mProperties;

    /**
     * Holds at most one entry, because setFirstContentIdentity clears the map before each put.
     * Setting a bucket ID identity therefore drops a stored content URI identity, and vice versa.
     * Keys are the two shared singleton type objects, which are compared by reference.
     */
    private final Map<FirstContentIdentityTypeBase, Object> mFirstContentIdentity =
            new HashMap<FirstContentIdentityTypeBase, Object>();

    private final String mBucketId;

    private final String mExcludedBucketId;

    private final String mNoContentMsg;

    /**
     * Class identifying the bucket ID from a content identity type.
     */
    private static class BucketIdFirstContentIdentity extends
            FirstContentIdentityTypeBase<String> {
        /**
         * Construct the BucketIdFirstContentIdentity.
         */
        BucketIdFirstContentIdentity() {
            super(String.class);
        }
    }

    /**
     * Class identifying content URI.
     */
    private static class ContentUriFirstContentIdentity extends
            FirstContentIdentityTypeBase<Uri> {
        /**
         * Construct the ContentUriFirstContentIdentity.
         */
        ContentUriFirstContentIdentity() {
            super(Uri.class);
        }
    }

    /**
     * Base class for distinguishing ContentIdentity.
     * @param <T> class parameter for the identity object
     */
    private static class FirstContentIdentityTypeBase<T> {
        /**
         * Class token used to reject mismatched values on set and to cast the stored value on get.
         */
        private final Class<T> mClass;

        FirstContentIdentityTypeBase(Class<T> identityClass) {
            mClass = identityClass;
        }

        Class<T> getIdentityClass() {
            return mClass;
        }
    }

    /** Type of local albums */
    public enum Type {
        /** All local camera images and video */
        CAMERA,
        /** All local content on internal storage */
        INTERNAL,
        /** All local content on external storage */
        EXTERNAL,
        /** Content on external storage on USB connected device. */
        USB_EXTERNAL,
    }

    /**
     * Local album construction for local virtual albums configuration.
     *
     * @param name Album name.
     * @param contentTypes Content type of album.
     * @param screen Google Analytics screen name
     * @param noContentMsg Text to display if no content in album.
     * @param properties Properties for filtering.
     */
    public LocalAlbum(String name, ContentTypes contentTypes, Screen screen, String noContentMsg,
            Properties... properties) {
        // Virtual album: no content URI, unknown storage and no config. Filtering comes only from
        // the given properties, and there is no bucket or excluded bucket.
        super(name, null, contentTypes, screen.name(), StoragePaths.StorageType.UNKNOWN, null);
        mProperties = properties;
        mNoContentMsg = noContentMsg;
        mBucketId = null;
        mExcludedBucketId = null;
    }

    /**
     * Local album construction for local storage albums configuration.
     *
     * @param name Album name.
     * @param bucketId Identifier to request content with.
     * @param contentUri Content URI to use when filtering content.
     * @param contentType type of content
     * @param googleAnalyticsName String identification for GA.
     * @param excludedBucketId buckedID to exclude
     * @param storageType type of storage
     * @param config Config value to mirror.
     * @param noContentMessage Message to display if no content in album
     */
    public LocalAlbum(String name, String bucketId, Uri contentUri, ContentTypes contentType,
            String googleAnalyticsName, StoragePaths.StorageType storageType, String excludedBucketId,
            String config, String noContentMessage) {
        super(name, contentUri, contentType, googleAnalyticsName, storageType, config);
        // Storage albums carry no properties. createAdapter passes mProperties for the
        // property-filtered content types, so those types are expected to use the virtual-album
        // constructor.
        mProperties = null;
        mBucketId = bucketId;
        mExcludedBucketId = excludedBucketId;
        mNoContentMsg = noContentMessage;
    }

    /**
     * Local album construction for local storage albums configuration.
     *
     * @param name Album name.
     * @param bucketId Identifier to request content with.
     * @param contentUri Content URI to use when filtering content.
     * @param contentType type of content
     * @param excludedBucketId buckedID to exclude
     * @param noContentMessage Message to display if no content in album
     */
    public LocalAlbum(String name, String bucketId, Uri contentUri, ContentTypes contentType,
            String excludedBucketId, String noContentMessage) {
        // Tracking name is derived from the content type. For example, LOCAL_ALL and
        // LOCAL_ALL_FOLDERS give "FOLDERS", USB gives "USB", LOCAL_CAMERA_ALL gives "CAMERA", and
        // any other type gives "OTHER".
        this(name, bucketId, contentUri, contentType, convertContentTypeToGAType(contentType)
                .name(), StoragePaths.StorageType.UNKNOWN, excludedBucketId, null, noContentMessage);
    }

    /**
     * Local album construction for local storage albums configuration.
     *
     * @param name Album name.
     * @param bucketId Identifier to request content with.
     * @param contentUri Content URI to use when filtering content.
     * @param contentType type of content
     */
    public LocalAlbum(String name, String bucketId, Uri contentUri, ContentTypes contentType) {
        this(name, bucketId, contentUri, contentType, null, null);
    }

    /**
     * Local album construction for local storage albums configuration.
     *
     * @param name Album name.
     * @param bucketId Identifier to request content with.
     * @param contentUri Content URI to use when filtering content.
     * @param contentType type of content
     * @param noContentMessage Message to display if no content in album
     */
    public LocalAlbum(String name, String bucketId, Uri contentUri, ContentTypes contentType,
            String noContentMessage) {
        this(name, bucketId, contentUri, contentType, null, noContentMessage);
    }

    /**
     * Local album construction for local storage albums configuration.
     *
     * @param name Album name.
     * @param bucketId Identifier to request content with.
     * @param contentUri Content URI to use when filtering content.
     * @param contentType type of content
     * @param googleAnalyticsName String identification for GA.
     * @param storageType type of storage
     * @param config Config value to mirror.
     */
    public LocalAlbum(String name, String bucketId, Uri contentUri, ContentTypes contentType,
            String googleAnalyticsName, StoragePaths.StorageType storageType, String config) {
        // No excluded bucket and no no-content message for this variant.
        this(name, bucketId, contentUri, contentType, googleAnalyticsName, storageType, null,
                config, null);
    }

    /**
     * Get bucket Id.
     *
     * @return BucketId.
     */
    public String getBucketId() {
        return mBucketId;
    }

    /**
     * Set a content identity of the first content in an Album.
     *
     * @param type type of identification to retrieve set an identity for
     * @param identity identity object
     * @param <T> class parameter for the identity object
     */
    public <T> void setFirstContentIdentity(FirstContentIdentityTypeBase type, T identity) {
        // An identity whose runtime class does not match the type's class is ignored, and the
        // previous entry is kept. A null identity is ignored too, since isInstance(null) is false.
        if (!type.getIdentityClass().isInstance(identity)) {
            return;
        }
        mFirstContentIdentity.clear();
        mFirstContentIdentity.put(type, identity);
    }

    /**
     *
     * Get the content id of the first content in the Album.
     *
     * @param type type of identification to retrieve
     * @param <T> class parameter for the identity object
     * @return first content identity.
     */
    @Nullable
    public <T> T getFirstContentIdentity(FirstContentIdentityTypeBase<T> type) {
        // Null when nothing is stored under this type, including when the other identity type was
        // set last.
        if (mFirstContentIdentity.get(type) == null) {
            return null;
        }
        // This cast cannot fail, because a value is only stored after passing isInstance for the
        // same class.
        return type.getIdentityClass().cast(mFirstContentIdentity.get(type));
    }

    /**
     * Override to create the correct adapter depending on the type.
     *
     * @param requester {@link UiItemRequester} Item creation threading support.
     * @param pool {@link ItemPools} of items to re-use.
     * @param context Application context.
     * @return Adapter according to ContentType
     * @throws IllegalArgumentException if unrecognized {@link ContentTypes}
     */
    @Override
    public Adapter createAdapter(UiItemRequester requester, ItemPools pool, Context context) {
        // Each call builds a new adapter. Overview content types get a list adapter over storage
        // types, while single buckets and property-filtered types get a grid adapter.
        switch (mType) {
            case LOCAL_ALL: {
                List<Type> types = new ArrayList<LocalAlbum.Type>();
                types.add(Type.INTERNAL);
                types.add(Type.EXTERNAL);
                return new LocalListAdapter(context, requester, pool, types);
            }
            case LOCAL_ALL_FOLDERS: {
                List<Type> types = new ArrayList<LocalAlbum.Type>();
                types.add(Type.INTERNAL);
                // On third-party devices the folders list covers internal storage only.
                if (!DeviceManufacturer.isThirdParty()) {
                    types.add(Type.EXTERNAL);
                }
                // Only this case passes the excluded bucket and the no-content message on to the
                // list adapter.
                return new LocalListAdapter(context, requester, pool, types, mExcludedBucketId,
                        mNoContentMsg);
            }
            case USB: {
                List<Type> types = new ArrayList<LocalAlbum.Type>();
                types.add(Type.USB_EXTERNAL);
                return new LocalListAdapter(context, requester, pool, types);
            }
            case LOCAL_CAMERA_ALL: {
                List<Type> types = new ArrayList<LocalAlbum.Type>();
                types.add(Type.CAMERA);
                return new LocalListAdapter(context, requester, pool, types);
            }
            case LOCAL_IMAGE_BUCKET: {
                // The grid is filtered by this album's bucket ID and its path.
                return GridAdapterFactory.createAdapter(context, requester, pool,
                        PropertiesCreator.getLocalBucketProperties(context, mBucketId, getPath()));
            }
            case LOCAL_CAMERA_ROLL:
            case LOCAL_IMAGE_LEGACY_BURSTS:
            case LOCAL_PREDICTIVE_CAPTURE_COVER:
            case LOCAL_VIDEO_SLOW_MOTION:
            case LOCAL_IMAGE_3D_STICKER:
            case LOCAL_IMAGE_INFO_EYE:
            case LOCAL_VIDEO_SOCIAL_CAST:
            case LOCAL_IMAGE_AR_EFFECT:
            case LOCAL_IMAGE_CINEMAGRAPH:
            case LOCAL_IMAGE_BACKGROUND_DEFOCUS:
            case LOCAL_IMAGE_WIKITUDE:
            case LOCAL_VIDEO_TIMESHIFT:
            case LOCAL_HIGHLIGHT_MOVIE:
            case LOCAL_CAMERA_VIDEO_4K:
            case LOCAL_VIDEO_HDR: {
                // All these types share the properties given to the virtual-album constructor.
                // With any other constructor mProperties is null here.
                return GridAdapterFactory.createAdapter(context, requester, pool, mProperties);
            }
            default:
                // Every content type not listed above ends up here, for example HIDDEN.
                throw new IllegalArgumentException("Did not recognize content type");
        }
    }

    /**
     * Maps a content type to the screen used for the tracking name. Only the three overview groups
     * get their own screen.
     */
    private static Screen convertContentTypeToGAType(ContentTypes contentType) {
        switch (contentType) {
            case LOCAL_ALL:
            case LOCAL_ALL_FOLDERS:
                return Screen.FOLDERS;

            case USB:
                return Screen.USB;

            case LOCAL_CAMERA_ALL:
                return Screen.CAMERA;

            default:
                return Screen.OTHER;
        }
    }

    @Override
    public boolean supportsSelections() {
        // Local albums always allow item selection.
        return true;
    }
}
