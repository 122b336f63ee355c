package com.sonyericsson.album.aggregator.properties;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.sonyericsson.album.aggregator.Indices;
import com.sonyericsson.album.aggregator.IndicesMap;
import com.sonyericsson.album.aggregator.ValueTranslator;
import com.sonyericsson.album.aggregator.Properties;
import com.sonyericsson.album.aggregator.QueryData;
import com.sonyericsson.album.aggregator.QueryProperties;
import com.sonyericsson.album.adapter.BurstQueryHelper;
import com.sonyericsson.album.adapter.CinemaQueryHelper;
import com.sonyericsson.album.adapter.DummyAggregatorIndicesMap;
import com.sonyericsson.album.adapter.MediaStoreIndicesMap;
import com.sonyericsson.album.adapter.PdcQueryHelper;
import com.sonyericsson.album.adapter.PrivateHelper;
import com.sonyericsson.album.adapter.SocialCloudIndicesMap;
import com.sonyericsson.album.adapter.XperiaCameraQueryHelper;
import com.sonyericsson.album.aggregator.properties.BaseUrisFactory.BaseUrisType;
import com.sonyericsson.album.common.mediaprovider.Ratings;
import com.sonyericsson.album.common.mediaprovider.SomcMediaStoreHelper;
import com.sonyericsson.album.common.mediaprovider.SomcMediaStoreWrapper;
import com.sonyericsson.album.common.slowmotion.SlowMotionTypeUtils;
import com.sonyericsson.album.online.socialcloud.provider.Photos;
import com.sonyericsson.album.online.socialcloud.provider.SocialCloudProvider;
import com.sonyericsson.album.util.MediaStoreUtil;
import com.sonyericsson.album.util.Resolution4kUtil;
import com.sonyericsson.album.util.StoragePaths;
import com.sonyericsson.album.util.UriData;
import com.sonyericsson.album.util.Utils;
import com.velnenor.photoanalyzer.provider.face.FaceRecognitionStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;

/**
 * Factory class for creating Properties.
 */
public final class PropertiesFactory {

    private static final String IS_NULL = "IS NULL";
    private static final String NULL = "NULL";
    private static final String LIMIT_SQL_SYNTAX = "LIMIT";

    /**
     * Default limit.
     */
    public static final String LIMIT_DEFAULT = LIMIT_SQL_SYNTAX + " " + LimitValues.DEFAULT;

    /**
     * Static factory only; the class is never instantiated.
     */
    private PropertiesFactory() {
    }

    /**
     * {@link String#format}-like selection helper.
     * <p>Hard coded for "selection AND id IN (1,2,3,...)"
     * @param selection Base selection.
     * @param appendIds Ids which will be appended for statement.
     * @param idColumn The id column to use.
     * @return Built selection.
     */
    public static String appendSelection(String selection, List<?> appendIds, String idColumn) {
        // Example: selection "a=1", ids [3, 7] and column "_id" give "(a=1) AND _id IN (3,7)". Ids
        // are joined by their string form. The parentheses keep an OR inside the selection from
        // escaping the AND.
        return "(" + selection + ") AND " + idColumn + " IN (" + TextUtils.join(",", appendIds) + ")";
    }

    /**
     * Append more selection to existing <b>selection</b> value by using
     * {@link PrivateHelper#IS_NOT_PRIVATE_LOCAL} selection.
     *
     * @param selection The existing selection string
     * @return the final selection string after combining existing selection and
     *         {@link PrivateHelper#IS_NOT_PRIVATE_LOCAL}
     */
    private static String excludePrivate(String selection) {
        // The parentheses keep an OR in the given selection from bypassing the private filter. For
        // example "a OR b" becomes "(a OR b) AND" followed by the not-private clause.
        return "(" + selection + ") AND " + PrivateHelper.IS_NOT_PRIVATE_LOCAL;
    }

    /**
     * Generates a new dummy mapper for non content uri's.
     *
     * @param path The path.
     * @param mimeType The mimeType.
     * @return The properties.
     */
    private static Properties newDummyProperties(String path, String mimeType) {
        // The cache holds the values known up front; the mime type is always present.
        EnumMap<PropertyKeys, String> cache = new EnumMap<PropertyKeys, String>(PropertyKeys.class);
        cache.put(PropertyKeys.MIME_TYPE, mimeType);
        QueryProperties.Builder propertiesBuilder = new QueryProperties.Builder();
        // An http path is stored as the high resolution uri and read through the http executor.
        // Every other path is treated as a local file.
        if (Utils.isHttpScheme(path)) {
            cache.put(PropertyKeys.HIGH_RES_URI, path);
            propertiesBuilder.queryExecutor(new HttpDataQueryExecutor(cache));
        } else {
             cache.put(PropertyKeys.FILE_PATH, path);
             propertiesBuilder.queryExecutor(new UnknownDataQueryExecutor(cache));
        }
        return propertiesBuilder.indiceMap(
                new DummyAggregatorIndicesMap()).build();
    }

    /**
     * Creates a Properties based on a given uri and mime type. This can be used to just retrieve
     * information about items that for example are not located in the media store.
     *
     * @param context The context.
     * @param uri The uri to the item.
     * @param mimeType The mime type of the item.
     * @return A properties with the given uri and mime type
     */
    public static Properties newProperties(Context context, Uri uri, String mimeType) {
        // A directory mime type describes a collection, so the content type is derived from the
        // uri instead of looking up a single item.
        if (mimeType.startsWith("vnd.android.cursor.dir")) {
            return newProperties(context, ContentTypesHelper.getContentType(uri));
        } else {
            if (MediaStoreUtil.isMediaStoreUri(uri)) {
                String idString = uri.getLastPathSegment();
                // Zero is the "no specific item" value for indexOfItem. A uri whose last segment
                // is not a positive number therefore falls back to the whole collection, without
                // the "_id = ?" branch.
                long id = 0;
                if (Utils.isPositiveNumber(idString)) {
                    id = Long.parseLong(idString);
                }
                return newProperties(context, ContentTypes.LOCAL_ALL_NO_SEQUENTIAL_IMAGES, Uri.EMPTY, null, id, null,
                        LimitValues.DEFAULT, null);
            } else {
                // A file uri is passed on as a filesystem path. Any other scheme keeps the full
                // uri string, so newDummyProperties can recognise http.
                boolean dummyUriIsFileScheme = uri.getScheme().equals(ContentResolver.SCHEME_FILE);
                String uriFilePath = dummyUriIsFileScheme ? uri.getPath() : uri.toString();
                return newDummyProperties(uriFilePath, mimeType);
            }
        }
    }

    /**
     * Creates a new Properties depending on type with the default limit and all items.
     *
     * @param context The context.
     * @param type The type.
     * @return A Properties with the default limit and all items of the type.
     * @see #newProperties(Context, ContentTypes, Uri, ValueTranslator, int, String)
     */
    public static Properties newProperties(Context context, ContentTypes type) {
        return newProperties(context, type, Uri.EMPTY, null, LimitValues.DEFAULT, null);
    }

    /**
     * Creates a new Properties depending on type and limit.
     *
     * @param context The context.
     * @param type The type.
     * @param limit the number of items to limit the amount of returned info. Using
     *            {@link LimitValues#NOT_USED} or {@link LimitValues#DEFAULT} gives the default
     *            limit.
     *
     * @return A Properties with the given specification.
     * @see #newProperties(Context, ContentTypes, Uri, ValueTranslator, int, String)
     */
    public static Properties newProperties(Context context, ContentTypes type, int limit) {
        return newProperties(context, type, Uri.EMPTY, null, limit, null);
    }

    /**
     * Creates a new Properties with the default limit.
     *
     * @param context The context.
     * @param type The type.
     * @param orderByUri An uri to query instead of the default content uri of the type. Ignored
     *            if empty.
     * @return A Properties with the default limit and all items of the type.
     * @see PropertiesFactory#newProperties(Context, ContentTypes, Uri, ValueTranslator, int, String)
     */
    public static Properties newProperties(Context context, ContentTypes type, Uri orderByUri) {
        return newProperties(context, type, orderByUri, null, LimitValues.DEFAULT, null);
    }

    /**
     * Creates a new Properties using <code>orderByUri</code>.
     *
     * @param context The context.
     * @param type The type.
     * @param orderByUri An uri to query instead of the default content uri of the type. Ignored
     *            if empty.
     * @param translator Translator to use.
     * @param limit the number of items to limit the amount of returned info. Using
     *            {@link LimitValues#NOT_USED} or {@link LimitValues#DEFAULT} gives the default
     *            limit.
     * @return A Properties with the given specification.
     */
    public static Properties newProperties(Context context, ContentTypes type, Uri orderByUri, ValueTranslator translator,
            int limit) {
        // No extra selection, and indexOfItem 0 so no item is pinned.
        return newProperties(context, type, orderByUri, null, 0, translator, limit, null);
    }

    /**
     * Creates a new Properties using <code>orderByUri</code>.
     *
     * @param context The context.
     * @param type The type.
     * @param orderByUri An uri to query instead of the default content uri of the type. Ignored
     *            if empty.
     * @param translator Translator to use.
     * @param limit the number of items to limit the amount of returned info. Using
     *            {@link LimitValues#NOT_USED} or {@link LimitValues#DEFAULT} gives the default
     *            limit.
     * @param sortOrder which sort order.
     * @return A Properties with the given specification.
     */
    public static Properties newProperties(Context context, ContentTypes type, Uri orderByUri, ValueTranslator translator,
            int limit, String sortOrder) {
        return newProperties(context, type, orderByUri, null, 0, translator, limit, sortOrder);
    }

    /**
     * Will create a Properties of type <code>type</code> and will append and
     * custom selection and append it on the pre defined selection for the
     * selection type. This is an optional parameter but it can be seen as an
     * optimization, this is due to the fact that the content provider will
     * otherwise return all data of the <code>type</code> and the AdapterManager
     * will disable all items not defined by <code>appendSelection</code>
     * instead of letting the content provider handle it.
     *
     * @param context The context.
     * @param type The type.
     * @param orderUri An uri to query instead of the default content uri of the type. Ignored
     *            if empty.
     * @param appendSelection The optional selection. Can be null.
     * @param indexOfItem An item that will be included in the result, even
     *            with the <code>appendSelection</code>.
     * @param translator The translator to use.
     * @param limit the number of items to limit the amount of returned info. Using
     *            {@link LimitValues#NOT_USED} or {@link LimitValues#DEFAULT} gives the default
     *            limit.
     * @param sortOrder which sort order.
     * @return A properties or null if a property corresponding to the type and selection could not
     *         be found
     */
    public static Properties newProperties(Context context, ContentTypes type, Uri orderUri,
            String appendSelection, long indexOfItem, ValueTranslator translator, int limit, String sortOrder) {
        // Uses the plain AppendSelectionStrategy.
        return newProperties(context, type, orderUri, appendSelection, new AppendSelectionStrategy(), indexOfItem,
                translator, limit, sortOrder);
    }

    /**
     * Will create a Properties of type <code>type</code> and will append and
     * custom selection and append it on the pre defined selection for the
     * selection type. This is an optional parameter but it can be seen as an
     * optimization, this is due to the fact that the content provider will
     * otherwise return all data of the <code>type</code> and the AdapterManager
     * will disable all items not defined by <code>appendSelection</code>
     * instead of letting the content provider handle it.
     *
     * @param context the context.
     * @param type the type.
     * @param orderUri the order uri.
     * @param appendSelection the append selection.
     * @param indexOfItem the index of item.
     * @param translator The translator to use.
     * @param appendSelectionStrategy The strategy that will be used when apending the selection
     * @param limit the number of items to limit the amount of returned info. Using
     *            {@link LimitValues#NOT_USED} or {@link LimitValues#DEFAULT} gives the default
     *            limit.
     * @param sortOrder which sort order.
     * @return A properties or null if a property corresponding to the type and selection could not
     *         be found
     */
    public static Properties newProperties(Context context, ContentTypes type, Uri orderUri,
            String appendSelection, long indexOfItem, ValueTranslator translator, int limit, String sortOrder,
            AppendSelectionStrategy appendSelectionStrategy) {
        // This overload takes the strategy last and forwards it to the core overload, which takes
        // it fifth.
        return newProperties(context, type, orderUri, appendSelection, appendSelectionStrategy, indexOfItem, translator,
                limit, sortOrder);
    }

    /**
     * Will create a Properties of type <code>type</code> and will append and
     * custom selection and append it on the pre defined selection for the
     * selection type. This is an optional parameter but it can be seen as an
     * optimization, this is due to the fact that the content provider will
     * otherwise return all data of the <code>type</code> and the AdapterManager
     * will disable all items not defined by <code>appendSelection</code>
     * instead of letting the content provider handle it.
     *
     * @param context the context.
     * @param orderByUri An uri to query instead of the default content uri of the type. Ignored
     *            if empty.
     * @param type the type.
     * @param appendSelection The optional selection. Can be null.
     * @param appendSelectionStrategy The strategy that will be used when apending the selection
     * @param indexOfItem An item that will be included in the result, even
     *            with the <code>appendSelection</code>.
     * @param translator the translator.
     * @param limit the number of items to limit the amount of returned info. Using
     *            {@link LimitValues#NOT_USED} or {@link LimitValues#DEFAULT} gives the default
     *            limit.
     * @param sortOrder which sort order.
     * @return A properties or null if a property corresponding to the type and selection could not
     *         be found
     */
    public static Properties newProperties(Context context, ContentTypes type, Uri orderByUri, String appendSelection,
            AppendSelectionStrategy appendSelectionStrategy, long indexOfItem, ValueTranslator translator, int limit,
            String sortOrder) {
        // Chooses between SelectionExtended and Selection for the types that have both. The
        // extended strings add somctype filters on top of the base ones.
        final boolean smcAvailable = SomcMediaStoreWrapper.isFileTypeAvailable();
        Uri baseUri = null;
        String[] projection = null;
        String fileTypeSelection = null;
        String ordering = sortOrder;
        IndicesMap indiceMap = null;
        UriData[] baseUris = null;
        ValueTranslator internalTranslator = null;
        String[] queryDataSelectionArgs = null;

        QueryProperties.Builder propertiesBuilder = new QueryProperties.Builder();
        switch (type) {
            case LOCAL_ALL_NO_SEQUENTIAL_IMAGES:
            case LOCAL_ALL:
                baseUri = SomcMediaStoreHelper.getContentUri();
                projection = SomcMediaStoreHelper.getProjection();
                // A nonzero id switches to a selection with an "_id = ?" placeholder, so that item
                // is returned even if it is private. The single argument carries the id.
                if (0 != indexOfItem) {
                    queryDataSelectionArgs = new String[] {
                        String.valueOf(indexOfItem)
                    };
                    if (smcAvailable) {
                        fileTypeSelection = SelectionExtended.LOCAL_ALL_NO_SEQUENTIAL_MEDIA_WITH_SELECTION;
                    } else {
                        fileTypeSelection = Selection.LOCAL_ALL_NO_SEQUENTIAL_MEDIA_WITH_SELECTION;
                    }
                } else {
                    // Zero means no specific item, so the plain selection without a placeholder is
                    // used and no arguments are set.
                    fileTypeSelection = smcAvailable ? SelectionExtended.ALL : Selection.ALL;
                }
                indiceMap = new MediaStoreIndicesMap();
                internalTranslator = translator;
                baseUris = BaseUrisFactory.getBaseUrisFor(context, BaseUrisType.ALL);
                break;
            case VIDEOS:
                fileTypeSelection = excludePrivate(MediaTypeFilter.VIDEO);
                baseUri = SomcMediaStoreHelper.getContentUri();
                projection = SomcMediaStoreHelper.getProjection();
                indiceMap = new MediaStoreIndicesMap();
                baseUris = BaseUrisFactory.getBaseUrisFor(context, BaseUrisType.VIDEO);
                internalTranslator = translator;
                break;
            case LOCAL_HIGHLIGHT_MOVIE:
                baseUri = SomcMediaStoreHelper.getContentUri();
                projection = SomcMediaStoreHelper.getProjection();
                fileTypeSelection = Selection.HIGHLIGHT_MOVIE;
                indiceMap = new MediaStoreIndicesMap();
                baseUris = BaseUrisFactory.getBaseUrisFor(context, BaseUrisType.VIDEO);
                internalTranslator = translator;
                break;
            case LOCAL_IMAGE:
            case LOCAL_IMAGE_ALL:
                fileTypeSelection = excludePrivate(MediaTypeFilter.IMAGE);
                baseUri = SomcMediaStoreHelper.getContentUri();
                projection = SomcMediaStoreHelper.getProjection();
                indiceMap = new MediaStoreIndicesMap();
                baseUris = BaseUrisFactory.getBaseUrisFor(context, BaseUrisType.IMAGE, false);
                internalTranslator = translator;
                break;
            case LOCAL_IMAGE_FACE:
                baseUri = SomcMediaStoreHelper.getContentUri();
                projection = SomcMediaStoreHelper.getProjection();
                if (smcAvailable) {
                    fileTypeSelection = SelectionExtended.IMAGE;
                } else {
                    fileTypeSelection = excludePrivate(MediaTypeFilter.IMAGE);
                }
                // The face recognition clustering and metadata uris are added after the image base
                // uris, so the base uri list covers those tables as well.
                List<UriData> uriList = new ArrayList<>();
                uriList.addAll(Arrays.asList(BaseUrisFactory.getBaseUrisFor(context, BaseUrisType.IMAGE)));
                uriList.add(new UriData(FaceRecognitionStore.Images.Clustering.CONTENT_URI));
                uriList.add(new UriData(FaceRecognitionStore.Images.FaceMetadata.CONTENT_URI));
                indiceMap = new MediaStoreIndicesMap();
                baseUris = uriList.toArray(new UriData[uriList.size()]);
                internalTranslator = translator;
                break;
            case HIDDEN:
                baseUri = SomcMediaStoreHelper.getContentUri();
                projection = SomcMediaStoreHelper.getProjection();
                fileTypeSelection = smcAvailable ? SelectionExtended.HIDDEN : Selection.HIDDEN;
                indiceMap = new MediaStoreIndicesMap();
                baseUris = BaseUrisFactory.getBaseUrisFor(context, BaseUrisType.ALL);
                internalTranslator = translator;
                break;
            case LOCAL_ALL_INCLUDE_HIDDEN:
                baseUri = SomcMediaStoreHelper.getContentUri();
                projection = SomcMediaStoreHelper.getProjection();
                fileTypeSelection = smcAvailable ? SelectionExtended.ALL_INCLUDE_PRIVATE : Selection.ALL_INCLUDE_PRIVATE;
                indiceMap = new MediaStoreIndicesMap();
                baseUris = BaseUrisFactory.getBaseUrisFor(context, BaseUrisType.ALL);
                internalTranslator = translator;
                break;
            case FAVORITES:
                baseUri = SomcMediaStoreHelper.getContentUri();
                projection = SomcMediaStoreHelper.getProjection();
                fileTypeSelection = SelectionExtended.FAVORITES;
                indiceMap = new MediaStoreIndicesMap();
                baseUris = BaseUrisFactory.getBaseUrisFor(context, BaseUrisType.ALL);
                internalTranslator = translator;
                break;
            case PLACES:
                baseUri = SomcMediaStoreHelper.getContentUri();
                projection = SomcMediaStoreHelper.getProjection();
                fileTypeSelection = smcAvailable ? SelectionExtended.PLACES : Selection.PLACES;
                indiceMap = new MediaStoreIndicesMap();
                baseUris = BaseUrisFactory.getBaseUrisFor(context, BaseUrisType.ALL);
                internalTranslator = translator;
                break;
            case BANNER_IMAGE:
                baseUri = SomcMediaStoreHelper.getContentUri();
                projection = SomcMediaStoreHelper.getProjection();
                fileTypeSelection = smcAvailable ? SelectionExtended.BANNER_IMAGE : Selection.BANNER_IMAGE;
                indiceMap = new MediaStoreIndicesMap();
                baseUris = BaseUrisFactory.getBaseUrisFor(context, BaseUrisType.IMAGE);
                internalTranslator = translator;
                break;
            case LOCAL_IMAGE_LEGACY_BURSTS:
                baseUri = SomcMediaStoreHelper.getContentUri();
                projection = SomcMediaStoreHelper.getProjection();
                fileTypeSelection = Selection.IMAGE_LEGACY_BURST;
                indiceMap = new MediaStoreIndicesMap();
                baseUris = BaseUrisFactory.getBaseUrisFor(context, BaseUrisType.IMAGE);
                internalTranslator = translator;
                break;
            case LOCAL_IMAGE_SOUND_PHOTO:
                baseUri = SomcMediaStoreHelper.getContentUri();
                projection = SomcMediaStoreHelper.getProjection();
                fileTypeSelection = Selection.IMAGE_SOUND_PHOTO;
                indiceMap = new MediaStoreIndicesMap();
                baseUris = BaseUrisFactory.getBaseUrisFor(context, BaseUrisType.IMAGE);
                internalTranslator = translator;
                break;
            case LOCAL_IMAGE_TIMESHIFT:
                baseUri = SomcMediaStoreHelper.getContentUri();
                projection = SomcMediaStoreHelper.getProjection();
                fileTypeSelection = Selection.IMAGE_TIMESHIFT;
                indiceMap = new MediaStoreIndicesMap();
                baseUris = BaseUrisFactory.getBaseUrisFor(context, BaseUrisType.IMAGE);
                internalTranslator = translator;
                break;
            case LOCAL_IMAGE_INFO_EYE:
                baseUri = SomcMediaStoreHelper.getContentUri();
                projection = SomcMediaStoreHelper.getProjection();
                fileTypeSelection = Selection.IMAGE_INFO_EYE;
                indiceMap = new MediaStoreIndicesMap();
                baseUris = BaseUrisFactory.getBaseUrisFor(context, BaseUrisType.IMAGE);
                internalTranslator = translator;
                break;
            case LOCAL_VIDEO_SOCIAL_CAST:
                baseUri = SomcMediaStoreHelper.getContentUri();
                projection = SomcMediaStoreHelper.getProjection();
                fileTypeSelection = Selection.VIDEO_SOCIAL_CAST;
                indiceMap = new MediaStoreIndicesMap();
                baseUris = BaseUrisFactory.getBaseUrisFor(context, BaseUrisType.VIDEO);
                internalTranslator = translator;
                break;
            case LOCAL_IMAGE_AR_EFFECT:
                baseUri = SomcMediaStoreHelper.getContentUri();
                projection = SomcMediaStoreHelper.getProjection();
                fileTypeSelection = Selection.IMAGE_AR_EFFECT;
                indiceMap = new MediaStoreIndicesMap();
                baseUris = BaseUrisFactory.getBaseUrisFor(context, BaseUrisType.IMAGE);
                internalTranslator = translator;
                break;
            case LOCAL_VIDEO_HDR:
                StoragePaths paths = StoragePaths.getInstance(context);
                fileTypeSelection = excludePrivate(Selection.VIDEO_HDR + " AND " + paths.getCameraSelection());
                baseUri = SomcMediaStoreHelper.getContentUri();
                projection = SomcMediaStoreHelper.getProjection();
                indiceMap = new MediaStoreIndicesMap();
                baseUris = BaseUrisFactory.getBaseUrisFor(context, BaseUrisType.VIDEO);
                internalTranslator = translator;
                break;
            case LOCAL_IMAGE_CINEMAGRAPH:
                baseUri = SomcMediaStoreHelper.getContentUri();
                projection = SomcMediaStoreHelper.getProjection();
                fileTypeSelection = Selection.IMAGE_CINEMAGRAPH;
                indiceMap = new MediaStoreIndicesMap();
                baseUris = BaseUrisFactory.getBaseUrisFor(context, BaseUrisType.IMAGE);
                internalTranslator = translator;
                break;
            case LOCAL_CAMERA_VIDEO_4K:
                baseUri = SomcMediaStoreHelper.getContentUri();
                projection = SomcMediaStoreHelper.getProjection();
                fileTypeSelection = Selection.VIDEO_4K
                        + " AND " + StoragePaths.getInstance(context).getCameraSelection();
                indiceMap = new MediaStoreIndicesMap();
                baseUris = BaseUrisFactory.getBaseUrisFor(context, BaseUrisType.VIDEO);
                internalTranslator = translator;
                break;
            case LOCAL_CAMERA_XXXANDRO_PLUS_SPECIFIC_PLUS_PDC_AND_BURST_ALL:
                baseUri = SomcMediaStoreHelper.getContentUri();
                projection = SomcMediaStoreHelper.getProjection();
                String cameraFolderSelection = "(" + Selection.ALL + " AND "
                        + StoragePaths.getInstance(context).getCameraSelection() + ")";
                String pdcSelection = "(" + MediaTypeFilter.IMAGE + " AND "
                        + PdcQueryHelper.getPdcSavedSelection(context) + ")";
                String burstSelection = "(" + MediaTypeFilter.IMAGE + " AND "
                        + BurstQueryHelper.getBurstSavedSelection(context) + ")";
                String cameraSelection = cameraFolderSelection + " OR " + pdcSelection + " OR "
                        + BurstQueryHelper.getManualBurstCoverSelection() + " OR " + burstSelection;
                String specificSavedSelection = XperiaCameraQueryHelper.getSpecificSavedSelection(context);
                // The device specific saved selection is optional; when it is empty, no extra OR
                // branch is added.
                if (!TextUtils.isEmpty(specificSavedSelection)) {
                    String specificSelection = "(" + MediaTypeFilter.IMAGE + " AND " + specificSavedSelection + ")";
                    cameraSelection = cameraSelection + " OR " + specificSelection;
                }
                // excludePrivate wraps the whole OR chain in parentheses. The private filter
                // therefore applies to every branch, not only to the last one.
                fileTypeSelection = excludePrivate(cameraSelection);
                indiceMap = new MediaStoreIndicesMap();
                baseUris = BaseUrisFactory.getBaseUrisFor(context, BaseUrisType.ALL);
                internalTranslator = translator;
                break;
            case LOCAL_IMAGE_BACKGROUND_DEFOCUS:
                baseUri = SomcMediaStoreHelper.getContentUri();
                projection = SomcMediaStoreHelper.getProjection();
                fileTypeSelection = Selection.IMAGE_BACKGROUND_DEFOCUS;
                indiceMap = new MediaStoreIndicesMap();
                baseUris = BaseUrisFactory.getBaseUrisFor(context, BaseUrisType.IMAGE);
                internalTranslator = translator;
                break;
            case LOCAL_IMAGE_WIKITUDE:
                baseUri = SomcMediaStoreHelper.getContentUri();
                projection = SomcMediaStoreHelper.getProjection();
                fileTypeSelection = Selection.IMAGE_WIKITUDE;
                indiceMap = new MediaStoreIndicesMap();
                baseUris = BaseUrisFactory.getBaseUrisFor(context, BaseUrisType.IMAGE);
                internalTranslator = translator;
                break;
            case SOCIAL_CLOUD_ALBUM:
                baseUris = BaseUrisSocialCloud.PHOTOS;
                indiceMap = new SocialCloudIndicesMap();
                projection = SocialCloudProjection.DEFAULT;
                // Album type and authority are supplied as fixed values through a fresh
                // translator. The caller's translator is not used for this type.
                internalTranslator = new ValueTranslator();
                internalTranslator.put(Indices.ALBUM_TYPE,
                        new ValueTranslator.StaticValue(1));
                internalTranslator.put(Indices.AUTHORITY,
                        new ValueTranslator.StaticValue(SocialCloudProvider.AUTHORITY));
                // This overrides any caller sort order, and the default below is then skipped.
                // baseUri is left unset for this type, so only a non-empty orderByUri supplies
                // one.
                ordering = "photo_date_taken DESC";
                break;
            case LOCAL_VIDEO_TIMESHIFT:
                baseUri = SomcMediaStoreHelper.getContentUri();
                projection = SomcMediaStoreHelper.getProjection();
                fileTypeSelection = Selection.TIMESHIFT_VIDEO;
                indiceMap = new MediaStoreIndicesMap();
                baseUris = BaseUrisFactory.getBaseUrisFor(context, BaseUrisType.VIDEO);
                internalTranslator = translator;
                break;
            case LOCAL_VIDEO_SLOW_MOTION:
                String slowMotionSelection = SlowMotionTypeUtils.getSelection(MediaTypeFilter.VIDEO);
                // This is where the method returns null: no slow motion selection is available.
                if (slowMotionSelection == null) {
                    return null;
                }
                slowMotionSelection = excludePrivate(slowMotionSelection);
                baseUri = SomcMediaStoreHelper.getContentUri();
                projection = SomcMediaStoreHelper.getProjection();
                indiceMap = new MediaStoreIndicesMap();
                baseUris = BaseUrisFactory.getBaseUrisFor(context, BaseUrisType.VIDEO);
                fileTypeSelection = slowMotionSelection;
                internalTranslator = translator;
                break;
            default:
                throw new IllegalArgumentException("Unknown type: " + type);
        }
        // The caller's uri replaces the type's default only when it is not empty. This runs before
        // the Files and Cinema checks below, so those checks see the replacement.
        if (!Utils.isUriEmpty(orderByUri)) {
            baseUri = orderByUri;
        }
        // A caller sort order wins. A null one falls back to date taken, newest first, with _id as
        // tie breaker.
        if (ordering == null) {
            ordering = SortOrder.IMAGE_DEFAULT;
        }
        // A null strategy falls back to the plain AppendSelectionStrategy, so the two selections
        // are still combined.
        if (appendSelectionStrategy == null) {
            appendSelectionStrategy = new AppendSelectionStrategy();
        }
        // The strategy merges the type's fixed selection with the caller's optional one. The
        // result is what the Files and Cinema steps below extend.
        appendSelection = appendSelectionStrategy.append(fileTypeSelection, appendSelection);
        // Only the external Files table gets the "_data IS NOT NULL" guard, so rows without a file
        // path are left out. The check runs on the final base uri, so an orderByUri pointing at
        // that table gets the guard too.
        if (MediaStore.Files.getContentUri("external").equals(baseUri)) {
            // A null selection becomes just the guard; otherwise the guard is joined with " AND ".
            // For example "a=1" becomes "a=1 AND _data IS NOT NULL".
            appendSelection = appendSelection == null ? "" : (appendSelection + " AND ");
            appendSelection = appendSelection + MediaStore.Files.FileColumns.DATA + " " + "IS NOT NULL";
        }

        final String limitValue;
        final boolean isUseDefaultLimit;
        // Both sentinel values select the default. A limit of 0 or 5000 gives "LIMIT 5000" with
        // isUseDefaultLimit true. Any other value, for example 20, gives "LIMIT 20" with false.
        if (limit == LimitValues.DEFAULT || limit == LimitValues.NOT_USED) {
            limitValue = LIMIT_DEFAULT;
            isUseDefaultLimit = true;
        } else {
            limitValue = LIMIT_SQL_SYNTAX + " " + String.valueOf(limit);
            isUseDefaultLimit = false;
        }

        // Excludes the Cinema folder, except for LOCAL_ALL_INCLUDE_HIDDEN.
        if (MediaStore.Files.getContentUri("external").equals(baseUri)
                || SomcMediaStoreHelper.getContentUri().equals(baseUri)) {
            String selectionExcludedCinema = CinemaQueryHelper.getExcludeCinemaFolderSelection(context);
            // An empty exclusion string means there is no Cinema folder to filter.
            // LOCAL_ALL_INCLUDE_HIDDEN is never filtered.
            if (!TextUtils.isEmpty(selectionExcludedCinema) && ContentTypes.LOCAL_ALL_INCLUDE_HIDDEN != type) {
                if (indexOfItem != 0) {
                    // When a specific item was requested, it stays visible even if it sits in the
                    // Cinema folder. Its argument is appended after any earlier one. In the
                    // LOCAL_ALL cases both placeholders bind the same id, so their order in the
                    // text does not matter. With no earlier arguments,
                    // DatabaseUtils.appendSelectionArgs returns just the new array.
                    selectionExcludedCinema = "(" + selectionExcludedCinema + " OR _id = ?)";
                    queryDataSelectionArgs = DatabaseUtils.appendSelectionArgs(queryDataSelectionArgs,
                            new String[] {
                                String.valueOf(indexOfItem)
                            });
                }
                appendSelection = appendSelection == null ? "" : (selectionExcludedCinema + " AND " + appendSelection);
            }
        }

        // The batch loading of the default limit is what the aggregator's query executor does for
        // every limit, so the limit clause alone carries the choice.
        QueryData queryData = new QueryData(baseUri, projection, appendSelection, queryDataSelectionArgs, ordering,
                limitValue);
        // Properties always gets a translator; a null one becomes ValueTranslator.EMPTY.
        internalTranslator = internalTranslator == null ? ValueTranslator.EMPTY : internalTranslator;
        Properties properties = propertiesBuilder.queryData(queryData).baseUri(baseUris).indiceMap(indiceMap)
                .orderingIndice(Indices.DATE_TAKEN).valueTranslator(internalTranslator).build();

        return properties;
    }

    /**
     * Create a Properties with specific media store uri and bucket id.
     *
     * @param context The context.
     * @param type The type.
     * @param mediaStoreUri The media store uri.
     * @param bucketId The specific bucket id.
     * @param excludePrivate True if private items should be excluded or false otherwise.
     * @return A new Properties.
     */
    public static Properties newProperties(Context context, ContentTypes type, Uri mediaStoreUri,
            String bucketId, boolean excludePrivate) {
        return newProperties(context, type, mediaStoreUri, bucketId, excludePrivate, null);
    }

    /**
     * Create a Properties with specific media store uri and bucket id.
     *
     * @param context The context.
     * @param type the type.
     * @param mediaStoreUri The medial store uri.
     * @param bucketId The specific bucket id.
     * @param excludePrivate True if the <code>bucketId</code> should exclude private selection or
     *            false otherwise.
     * @param selection Optional selection appended to the bucket selection.
     * @return A properties with specific media store uri and bucket id.
     *
     */
    public static Properties newProperties(Context context, ContentTypes type, Uri mediaStoreUri,
            String bucketId, boolean excludePrivate, String selection) {
        String selectionQuery = null;
        UriData[] baseUris = null;
        IndicesMap indiceMap = null;
        String[] projection = null;
        String[] selectionArgs = null;
        String ordering = null;
        ValueTranslator valueTranslator = ValueTranslator.EMPTY;
        switch (type) {
            case LOCAL_IMAGE_BUCKET:
                ordering = SortOrder.IMAGE_DEFAULT;
                break;
            case LOCAL_IMAGE_LEGACY_BURST:
                valueTranslator = new ValueTranslator();
                // Every row gets the same fixed album type. Ordering by _data keeps items in file
                // path order, with _id breaking ties.
                valueTranslator.put(Indices.ALBUM_TYPE, new ValueTranslator.StaticValue(6));
                ordering = SortOrder.IMAGE_DATA_ASC;
                break;
            default:
                // Only the two bucket types are accepted here.
                throw new UnsupportedOperationException("Not supported with type: " + type);
        }

        indiceMap = new MediaStoreIndicesMap();
        projection = SomcMediaStoreHelper.getProjection();
        // Binds the single "bucket_id =?" placeholder. A null bucketId becomes the text "null".
        selectionArgs = new String[] {
                String.valueOf(bucketId)
        };
        baseUris = BaseUrisFactory.getBaseUrisFor(context, BaseUrisType.ALL,
                SomcMediaStoreWrapper.isSomcMediaStoreAvailable());

        // The uri picks the media type filter: Files gives images and videos, Images gives only
        // images, Video gives only videos. Any other uri throws.
        if (MediaStoreUtil.isMediaStoreFilesUri(mediaStoreUri)) {
            selectionQuery = Selection.BUCKET + " AND " + MediaTypeFilter.MEDIA_ONLY;
        } else if (MediaStoreUtil.isMediaStoreImageUri(mediaStoreUri)) {
            selectionQuery = Selection.BUCKET + " AND " + MediaTypeFilter.IMAGE;
        } else if (MediaStoreUtil.isMediaStoreVideoUri(mediaStoreUri)) {
            selectionQuery = Selection.BUCKET + " AND " + MediaTypeFilter.VIDEO;
        } else {
            throw new IllegalArgumentException("Could not create a bucket storage for the uri: "
                    + mediaStoreUri);
        }
        if (excludePrivate) {
            selectionQuery = excludePrivate(selectionQuery);
        }
        if (!TextUtils.isEmpty(selection)) {
            // The extra selection is appended without a separator, so it must start with its own
            // connector, for example " AND width > 0".
            selectionQuery = selectionQuery + selection;
        }
        QueryData queryData = new QueryData(mediaStoreUri, projection, selectionQuery, selectionArgs, ordering,
                LIMIT_DEFAULT);
        Properties properties = new QueryProperties.Builder().queryData(queryData).baseUri(baseUris).indiceMap(indiceMap)
                .orderingIndice(Indices.DATE_TAKEN).valueTranslator(valueTranslator).build();
        return properties;
    }

    /**
     * Generates a new Properties.
     *
     * @param context The context.
     * @param type The type.
     * @param queryData The query data.
     * @return the properties
     */
    public static Properties newProperties(Context context, ContentTypes type, QueryData queryData) {
        // Without explicit base uris, a single UriData.EMPTY entry is used.
        return newProperties(context, type, queryData, new UriData[] {
            UriData.EMPTY
        });
    }

    /**
     * Generates a new Properties.
     *
     * @param context The context.
     * @param type The type.
     * @param queryData The query data.
     * @param baseUris The base URIs.
     * @return A new Properties.
     *
     */
    public static Properties newProperties(Context context, ContentTypes type, QueryData queryData,
            UriData[] baseUris) {
        ValueTranslator valueTranslator = new ValueTranslator();
        IndicesMap indiceMap = null;
        Indices orderingIndice = null;
        // Only SOCIAL_CLOUD is supported. The caller's queryData is used as given, with a fixed
        // album type added.
        switch (type) {
            case SOCIAL_CLOUD:
                indiceMap = new SocialCloudIndicesMap();
                valueTranslator.put(Indices.ALBUM_TYPE,
                        new ValueTranslator.StaticValue(1));
                orderingIndice = Indices.DATE_TAKEN;
                break;
            default:
                throw new UnsupportedOperationException("Not supported with type: " + type);
        }
        return new QueryProperties.Builder().queryData(queryData).baseUri(baseUris).indiceMap(indiceMap)
                .orderingIndice(orderingIndice).valueTranslator(valueTranslator).build();
    }

    /**
     * Generates a new Properties with the default limit and an appended selection.
     *
     * @param context The context.
     * @param type The type.
     * @param appendSelection The optional selection. Can be null.
     * @param appendSelectionStrategy The strategy that will be used when apending the selection
     * @return A properties or null if a property corresponding to the type and selection could not
     *         be found
     */
    public static Properties newProperties(Context context, ContentTypes type, String appendSelection,
            AppendSelectionStrategy appendSelectionStrategy) {
        return newProperties(context, type, Uri.EMPTY, appendSelection, appendSelectionStrategy, 0, null,
                LimitValues.DEFAULT, null);
    }

    /**
     * Generates a new Properties for all non private images and videos in a bucket.
     *
     * @param context The context.
     * @param bucketId The bucket id.
     * @return A new Properties.
     */
    public static Properties newProperties(Context context, String bucketId) {
        Uri baseUri = SomcMediaStoreHelper.getContentUri();
        String[] projection = SomcMediaStoreHelper.getProjection();
        // Images and videos in the bucket, with private items removed, newest first.
        String selection = excludePrivate(Selection.BUCKET + " AND " + MediaTypeFilter.MEDIA_ONLY);
        String[] selectionArgs = new String[] {
                String.valueOf(bucketId)
        };
        QueryData queryData = new QueryData(baseUri, projection, selection, selectionArgs, SortOrder.IMAGE_DEFAULT,
                LIMIT_DEFAULT);
        IndicesMap indiceMap = new MediaStoreIndicesMap();
        UriData[] baseUris = BaseUrisFactory.getBaseUrisFor(context, BaseUrisType.ALL);
        return new QueryProperties.Builder().queryData(queryData).baseUri(baseUris).indiceMap(indiceMap)
                .orderingIndice(Indices.DATE_TAKEN).valueTranslator(ValueTranslator.EMPTY).build();
    }

    /**
     * Generates a new properties for {@link ContentTypes#LOCAL_ALL}, {@link ContentTypes#FAVORITES},
     * {@link ContentTypes#VIDEOS} or {@link ContentTypes#BANNER_IMAGE} including an optional DRM
     * bool and a optional selection argument.
     * The DRMed item will be hidden if <code>isDrmOff</code> is equal to <code>false</code>.
     *
     * @param context The context.
     * @param type The type (only supported LOCAL_ALL, FAVORITES, VIDEOS and BANNER_IMAGE).
     * @param limit the number of items to limit the amount of returned info. Using
     *            {@link LimitValues#NOT_USED} or {@link LimitValues#DEFAULT} gives the default
     *            limit.
     * @param isDrmOff if <code>false</code> will remove DRMed items else no selection will be
     *            applied.
     * @param selection The selection to use.
     * @param appendSelectionStrategy The strategy used when appending the selection for the
     *            properties.
     * @return a properties.
     */
    public static Properties newPropertiesWithOptionalDRM(Context context, ContentTypes type, int limit,
            boolean isDrmOff, String selection, AppendSelectionStrategy appendSelectionStrategy) {
        String appendSelection = null;
        // Only these four types accept the DRM filter; any other type throws before a query is
        // built.
        switch (type) {
            case FAVORITES:
            case LOCAL_ALL:
            case VIDEOS:
            case BANNER_IMAGE:
                if (!isDrmOff) {
                    appendSelection = Selection.NO_DRM;
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown type: " + type);
        }
        if (!TextUtils.isEmpty(selection)) {
            // The caller's selection goes first. NO_DRM already starts with " AND ", so "a=1"
            // becomes "a=1" followed by the DRM clause. When DRM items are allowed, the selection
            // is used alone.
            appendSelection = appendSelection == null ? selection : selection + appendSelection;
        }
        // Passes a null order uri and indexOfItem 0, so no specific item is pinned into the
        // result.
        return newProperties(context, type, null, appendSelection, 0, null, limit, null, appendSelectionStrategy);
    }

    /**
     * Generates a new properties with default selection string and optional DRM bool.
     *
     * @param context The context.
     * @param type The type (only supported LOCAL_ALL, FAVORITES, VIDEOS and BANNER_IMAGE).
     * @param limit the number of items to limit the amount of returned info. Using
     *            {@link LimitValues#NOT_USED} or {@link LimitValues#DEFAULT} gives the default
     *            limit.
     * @param isDrmOff if <code>false</code> will remove DRMed items else no selection will be
     *            applied.
     * @return a properties.
     */
    public static Properties newPropertiesWithOptionalDRM(Context context, ContentTypes type, int limit,
            boolean isDrmOff) {
        return newPropertiesWithOptionalDRM(context, type, limit, isDrmOff, null);
    }

    /**
     * Generates a new properties including an optional DRM bool and a optional selection argument.
     * The DRMed item will be hidden if <code>isDrmOff</code> is equal to <code>false</code>.
     *
     * @param context The context.
     * @param type The type (only supported LOCAL_ALL, FAVORITES, VIDEOS and BANNER_IMAGE).
     * @param limit the number of items to limit the amount of returned info.
     * @param isDrmOff if <code>false</code> will remove DRMed items else no selection will be
     *            applied.
     * @param selection The selection to use.
     * @return a properties.
     */
    public static Properties newPropertiesWithOptionalDRM(Context context, ContentTypes type, int limit,
            boolean isDrmOff, String selection) {
        return newPropertiesWithOptionalDRM(context, type, limit, isDrmOff, selection,
                new AppendSelectionStrategy());
    }

    /**
     * Creates a new Properties for a bucket including private items.
     *
     * @param context The context.
     * @param type The type.
     * @param selection The bucket id.
     * @return A Properties for the bucket including private items.
     */
    public static Properties newPropertiesWithPrivate(Context context, ContentTypes type,
            String selection) {
        // Private items in the bucket are kept. The parameter carries the bucket id. The Somc
        // content uri must be recognised as a Files, Images or Video uri by the bucket overload,
        // otherwise it throws. Only the two bucket types are accepted.
        return newProperties(context, type, SomcMediaStoreHelper.getContentUri(), selection, false);
    }

    /**
     * Creates a new Properties for a bucket excluding private items.
     *
     * @param context The context.
     * @param type The type.
     * @param selection The bucket id.
     * @return A Properties for the bucket excluding private items.
     */
    public static Properties newPropertiesWithoutPrivate(Context context, ContentTypes type,
            String selection) {
        // The same as newPropertiesWithPrivate, but the bucket selection is wrapped with the
        // private filter.
        return newProperties(context, type, SomcMediaStoreHelper.getContentUri(), selection, true);
    }

    /**
     * A holder class, so the array is created only when the social cloud type is first used.
     */
    private static final class BaseUrisSocialCloud {
        static final UriData[] PHOTOS = new UriData[] {
            new UriData(Photos.CONTENT_URI),
        };
    }

    /**
     * Media type selections.
     */
    public static final class MediaTypeFilter {

        public static final String IMAGE = "(media_type = 1)";

        public static final String VIDEO = "(media_type = 3 AND mime_type !='video/vnd.sony.mnv')";

        public static final String MEDIA_ONLY =
                "((media_type = 1) OR (media_type = 3 AND mime_type !='video/vnd.sony.mnv'))";
    }

    /**
     * Base selections.
     */
    private static class Selection {

        /**
         * Non-private images and videos. The predictive capture clause is appended directly, with
         * no " AND " added here.
         */
        private static final String ALL = PrivateHelper.IS_NOT_PRIVATE_LOCAL + " AND " + MediaTypeFilter.MEDIA_ONLY
                        + PdcQueryHelper.IS_NOT_PREDICTIVE_CAPTURE;

        private static final String IMAGE_LEGACY_BURST =
                Selection.ALL + " AND somctype = 2";

        /**
         * Starts with " AND ", so it can only follow another clause. Rows with a NULL is_drm count
         * as not DRM.
         */
        private static final String NO_DRM = " AND (is_drm=" + Utils.booleanToInt(false) + " OR is_drm IS NULL)";

        private static final String IMAGE_TIMESHIFT =
                Selection.ALL + " AND somctype = 4";

        private static final String IMAGE_INFO_EYE =
                Selection.ALL + " AND somctype = 5";

        private static final String VIDEO_SOCIAL_CAST =
                Selection.ALL + " AND somctype = 6";

        private static final String IMAGE_AR_EFFECT =
                Selection.ALL + " AND somctype = 7";

        private static final String IMAGE_CINEMAGRAPH =
                Selection.ALL + " AND somctype = 8";

        private static final String IMAGE_BACKGROUND_DEFOCUS =
                Selection.ALL + " AND somctype = 9";

        private static final String IMAGE_WIKITUDE =
                Selection.ALL + " AND somctype = 10";

        private static final String TIMESHIFT_VIDEO =
                Selection.ALL + " AND (somctype = 11 OR somctype = 12)";

        /**
         * The same NULL rule applies here: rows with a NULL is_hdr are excluded.
         */
        private static final String VIDEO_HDR = MediaTypeFilter.VIDEO + " AND is_hdr != 0";

        private static final String HIGHLIGHT_MOVIE =
                "(media_type = 3) AND (somctype = 14 AND "
                        + PrivateHelper.IS_NOT_PRIVATE_LOCAL + ")";

        private static final String BUCKET = "bucket_id =?";

        /**
         * The width band from Resolution4kUtil is read once, when the class is initialised.
         */
        @SuppressLint("InlinedApi")
        private static final String VIDEO_4K = PrivateHelper.IS_NOT_PRIVATE_LOCAL
                + " AND " + MediaTypeFilter.VIDEO
                + " AND "
                + "width"
                + " BETWEEN " + Resolution4kUtil.getToleranceLow()
                + " AND " + Resolution4kUtil.getToleranceHigh();

        private static final String IMAGE_SOUND_PHOTO =
                StoragePaths.SELECTION_TYPES + " AND somctype=42";

        /**
         * The placeholder lets the requested item through even when it is private. Any selection
         * built from this string needs exactly one argument.
         */
        private static final String LOCAL_ALL_NO_SEQUENTIAL_ITEMS_WITH_SELECTION =
                "(" + PrivateHelper.IS_NOT_PRIVATE_LOCAL + " OR _id = ?)"
                        + PdcQueryHelper.IS_NOT_PREDICTIVE_CAPTURE;

        private static final String LOCAL_ALL_NO_SEQUENTIAL_MEDIA_WITH_SELECTION =
                MediaTypeFilter.MEDIA_ONLY + " AND "
                        + LOCAL_ALL_NO_SEQUENTIAL_ITEMS_WITH_SELECTION;

        /**
         * Rows with zero coordinates are left out. Rows with NULL coordinates are left out as
         * well, because NULL != 0 is not true in SQL.
         */
        private static final String PLACES =
                ALL + " AND latitude != 0 AND longitude != 0";

        /**
         * The inverse of the privacy filter: only private images and videos match.
         */
        private static final String HIDDEN = PrivateHelper.IS_PRIVATE_LOCAL
                + " AND " + MediaTypeFilter.MEDIA_ONLY + PdcQueryHelper.IS_NOT_PREDICTIVE_CAPTURE;

        /**
         * There is no privacy filter here, so both private and non-private items match.
         */
        private static final String ALL_INCLUDE_PRIVATE = MediaTypeFilter.MEDIA_ONLY
                + PdcQueryHelper.IS_NOT_PREDICTIVE_CAPTURE;

        private static final String BANNER_IMAGE = MediaTypeFilter.IMAGE + " AND "
                + LOCAL_ALL_NO_SEQUENTIAL_ITEMS_WITH_SELECTION;
    }

    /**
     * Selection interfaces extends the pure selection to support SOMC features
     */
    private static final class SelectionExtended {

        private static final String IMAGE = MediaTypeFilter.IMAGE + " AND somctype!=129 AND somctype!=130";

        private static final String ALL = Selection.ALL + "AND somctype!=129 AND somctype!=130"
                + PdcQueryHelper.IS_NOT_PREDICTIVE_CAPTURE;

        private static final String IMAGE_FILE_TYPE_NONE =
                "(media_type = 1 AND " + PrivateHelper.IS_NOT_PRIVATE_LOCAL + " AND somctype = 0)";

        /**
         * The rating range is inclusive between the lowest and highest favourite scores. Private
         * items are excluded.
         */
        private static final String FAVORITES = "userrating >= " + Ratings.LOWEST_FAVORITE.getScore()
                + " AND userrating <= " + Ratings.HIGHEST_FAVORITE.getScore() + " AND "
                + PrivateHelper.IS_NOT_PRIVATE_LOCAL + " AND " + MediaTypeFilter.MEDIA_ONLY
                + "AND somctype!=129" + PdcQueryHelper.IS_NOT_PREDICTIVE_CAPTURE;

        private static final String HIDDEN = PrivateHelper.IS_PRIVATE_LOCAL
                + " AND " + MediaTypeFilter.MEDIA_ONLY + " AND somctype!=129"
                + PdcQueryHelper.IS_NOT_PREDICTIVE_CAPTURE;

        private static final String LOCAL_ALL_NO_SEQUENTIAL_ITEMS_WITH_SELECTION =
                "(" + PrivateHelper.IS_NOT_PRIVATE_LOCAL + " OR _id = ?) AND somctype!=129 AND somctype!=130"
                + PdcQueryHelper.IS_NOT_PREDICTIVE_CAPTURE;

        private static final String LOCAL_ALL_NO_SEQUENTIAL_MEDIA_WITH_SELECTION =
                MediaTypeFilter.MEDIA_ONLY + " AND "
                        + LOCAL_ALL_NO_SEQUENTIAL_ITEMS_WITH_SELECTION;

        private static final String PLACES = ALL + " AND latitude != 0 AND longitude != 0";

        private static final String ALL_INCLUDE_PRIVATE = Selection.ALL_INCLUDE_PRIVATE
                + "AND somctype!=129 AND somctype!=130"
                + PdcQueryHelper.IS_NOT_PREDICTIVE_CAPTURE;

        private static final String BANNER_IMAGE = IMAGE + " AND "
                + LOCAL_ALL_NO_SEQUENTIAL_ITEMS_WITH_SELECTION;
    }

    /**
     * SortOrder interface.
     */
    public static final class SortOrder {
        /**
         * _id breaks ties, so items with equal timestamps keep a stable order across queries.
         */
        static final String IMAGE_REVERSE = "datetaken ASC, _id ASC";
        static final String IMAGE_DATA_ASC = "_data ASC, _id ASC";
        public static final String IMAGE_DEFAULT = "datetaken DESC, _id DESC";
        public static final String IMAGE_MODIFIED = "date_modified DESC, _id DESC";
        static final String VIDEO_DEFAULT = "datetaken DESC, _id DESC";
    }

    /**
     * Values for limit.
     */
    private static final class LimitValues {
        /**
         * Both values map to "LIMIT 5000" in the core newProperties.
         */
        static final int DEFAULT = 5000;
        static final int NOT_USED = 0;
    }

     /**
      * SocialCloud Projection interface.
      */
    private static class SocialCloudProjection {

        private static final String[] DEFAULT = new String[] {
            Photos.withName("_id"),
            "photo_date_modified",
            "photo_date_taken",
            "mime_type",
            "orientation",
            "thumb_data",
            "image_url",
            "content_url",
            "width",
            "height",
            "external_id",
            "photo_title",
            "owner_thumb",
            "owner_name",
        };
    }
}
