/*
 * Builds the list of local media albums in the background, one group per requested album type, in
 * the order the types were given. The camera group adds a camera roll album, then the special
 * capture-mode albums ordered by newest preview first. The internal, external and USB groups read
 * one aggregator row per bucket. Rows with the same bucket id are merged into one album, and
 * predictive-capture cover files are credited to their parent folder's album. Content observers
 * registered in the constructor cover images, video and the external card volume, and the shared
 * mIsRunning flag stops queries and loops once the adapter is no longer running.
 */
package com.sonyericsson.album.adapter;

import static com.sonyericsson.album.util.StoragePaths.StorageType.EXTERNAL_CARD;
import static com.sonyericsson.album.util.StoragePaths.StorageType.INTERNAL;

import android.content.Context;
import android.net.Uri;
import android.os.CancellationSignal;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Pair;

import com.sonyericsson.album.R;
import com.sonyericsson.album.adapter.LocalAlbum.Type;
import com.sonyericsson.album.aggregator.Aggregator;
import com.sonyericsson.album.aggregator.AggregatorException;
import com.sonyericsson.album.aggregator.AggregatorFactory;
import com.sonyericsson.album.aggregator.Indices;
import com.sonyericsson.album.aggregator.Properties;
import com.sonyericsson.album.aggregator.properties.AggregatorUtil;
import com.sonyericsson.album.aggregator.properties.BurstPropertiesFactory;
import com.sonyericsson.album.aggregator.properties.ContentTypes;
import com.sonyericsson.album.aggregator.properties.FolderPropertiesFactory;
import com.sonyericsson.album.aggregator.properties.PdcPropertiesFactory;
import com.sonyericsson.album.aggregator.properties.PdcQueryHelper;
import com.sonyericsson.album.aggregator.properties.PropertiesCreator;
import com.sonyericsson.album.aggregator.properties.RootQueryHelper;
import com.sonyericsson.album.common.util.ExternalStorageUtil;
import com.sonyericsson.album.common.util.StringComparator;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.list.Album;
import com.sonyericsson.album.list.AlbumActions;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.list.ListItem;
import com.sonyericsson.album.mediaprovider.SomcFileTypes;
import com.sonyericsson.album.scenic.component.scroll.ItemPools;
import com.sonyericsson.album.tracker.Screen;
import com.sonyericsson.album.tracker.ScreenDecider;
import com.sonyericsson.album.ui.UiItemRequester;
import com.sonyericsson.album.util.DeviceManufacturer;
import com.sonyericsson.album.util.StoragePaths;
import com.sonyericsson.album.util.StoragePaths.StorageType;
import com.sonyericsson.album.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class LocalListAdapter extends BaseListAdapter<ListItem> {

    /**
     * Name ordering used after the internal and external groups are added. When the first album is
     * a backup album, two albums on the same storage type compare equal, and an internal one sorts
     * after an external card one, which is the reverse of ordinary albums. Every other pair puts
     * internal before external card, whatever the titles, so internal "Zoo" still precedes
     * external "Apple". Albums on the same storage, or on any other storage pairing such as USB,
     * are ordered by lowercase sort key.
     */
    private final BaseListAdapter.ItemSortStrategy<ListItem> mNameSortStrategy =
            new BaseListAdapter.ItemSortStrategy<ListItem>() {
                @Override
                public void sort(List<ListItem> list) {
                    Collections.sort(list, new Comparator<ListItem>() {
                        @Override
                        public int compare(ListItem itemA, ListItem itemB) {
                            LocalAlbum a = (LocalAlbum) itemA;
                            LocalAlbum b = (LocalAlbum) itemB;
                            StorageType typeA = a.getStorageType();
                            StorageType typeB = b.getStorageType();

                            if (ContentTypes.LOCAL_ALBUM_BACKUP.equals(a.getType())) {
                                if (typeA.equals(typeB)) {
                                    return 0;
                                } else if (INTERNAL.equals(typeA)
                                        && EXTERNAL_CARD.equals(typeB)) {
                                    return 1;
                                } else if (EXTERNAL_CARD.equals(typeA)
                                        && INTERNAL.equals(typeB)) {
                                    return -1;
                                }
                            }
                            // Lowercasing makes the title comparison case-insensitive, so "camera"
                            // and "Camera" sort together.
                            String labelA = getSortKey(a).toLowerCase();
                            String labelB = getSortKey(b).toLowerCase();

                            if (typeA.equals(typeB)) {
                                return StringComparator.compare(labelA, labelB);
                            } else if (INTERNAL.equals(typeA)
                                    && EXTERNAL_CARD.equals(typeB)) {
                                return -1;
                            } else if (EXTERNAL_CARD.equals(typeA)
                                    && INTERNAL.equals(typeB)) {
                                return 1;
                            } else
                                return StringComparator.compare(labelA, labelB);
                        }

                        // A bucket whose path, with a slash appended, equals the storage root path
                        // sorts by the storage's bucket name rather than its own title. Any
                        // storage type other than internal is checked against the external card
                        // path.
                        private String getSortKey(LocalAlbum album) {
                            StoragePaths paths = StoragePaths.getInstance(mContext);
                            String key = album.getTitle();
                            if (INTERNAL.equals(album.getStorageType())) {
                                if (paths.getSdCardPath().equals(album.getPath() + "/")) {
                                    key = paths.getSdCardBucketName();
                                }
                            } else {
                                if (paths.getExtCardPath().equals(album.getPath() + "/")) {
                                    key = paths.getExtCardBucketName();
                                }
                            }
                            return key;
                        }
                    });
                }
            };

    /**
     * Merges a newly read bucket album into an existing list item that has the same bucket id, so
     * several aggregator rows for one folder end up as a single entry.
     */
    private static class BucketAlbumUpdateStrategy implements
            BaseListAdapter.ItemUpdateStrategy<ListItem> {
        private final LocalAlbum mAlbum;
        private final Context mContext;

        /* package */BucketAlbumUpdateStrategy(Context context, LocalAlbum album) {
            mContext = context;
            mAlbum = album;
        }

        @Override
        public boolean update(ListItem listItem) {
            // The existing item is given, and mAlbum is the new candidate. Both previews are cast
            // to AlbumItem and must be non-null for the date comparison below.
            LocalAlbum album = (LocalAlbum) listItem;
            AlbumItem oldPreviewItem = (AlbumItem) album.getPreviewItem();
            LocalAlbum mergeAlbum = mAlbum;
            AlbumItem mergedPreviewItem = (AlbumItem) mAlbum.getPreviewItem();
            if (album.getBucketId().equals(mergeAlbum.getBucketId())) {
                long newDateTaken = mergedPreviewItem.getDateTaken();
                long oldDateTaken = oldPreviewItem.getDateTaken();
                // The preview switches only when the candidate's item is strictly newer, so on
                // equal dates the existing preview is kept.
                if (newDateTaken > oldDateTaken) {
                    album.setPreviewItem(mergedPreviewItem);
                }
                // Sizes are summed, so an existing album of 5 merged with a candidate of 1 becomes
                // 6, and the subtitle is rebuilt from that total.
                int newSize = album.getSize() + mergeAlbum.getSize();
                album.setSize(newSize);
                album.setSizeAndSubtitle(mContext, newSize);
                // Returning true tells updateList that a match absorbed the candidate, so the
                // caller does not also append it.
                return true;
            }
            return false;
        }
    }

    /**
     * Album types to build, in order. initDataInBackground runs one group per entry.
     */
    private final List<Type> mType = new ArrayList<Type>();
    /**
     * Bucket id passed to every folder query and compared against PDC parent ids, so that bucket's
     * albums are left out. Null means no bucket is excluded.
     */
    private final String mExcludedBucketId;

    /**
     * Creates the LocalListAdapter.
     * @param context A context which needn't to be the Application context (say Activity context is passed).
     * @param uiItemRequester is the one which is going to request the UI items
     * @param itemPools Pools to use for recycling
     * @param types A list of Album types
     * @param excludedBucketId to be excluded during query
     * @param noContentMsg Message to be shown when there is no content available.
     * If this is null or empty, a default message will be displayed.
     */
    public LocalListAdapter(
            Context context,
            UiItemRequester uiItemRequester,
            ItemPools itemPools,
            List<Type> types,
            String excludedBucketId,
            String noContentMsg) {
        super(context, uiItemRequester, itemPools);
        // A null types list leaves mType empty, so no group is ever built.
        if (types != null) {
            mType.addAll(types);
        }
        mExcludedBucketId = excludedBucketId;
        // A custom message replaces the empty-state result only when it has text. Otherwise the
        // base class defaults stay.
        if (!TextUtils.isEmpty(noContentMsg)) {
            mNoContentMsg = noContentMsg;
            mEmptyAdapterResult = new AdapterResult(AdapterResult.Status.EMPTY, mNoContentMsg);
        }
        // Image and video observers also fire for descendant URIs, so changes to single items
        // trigger them too.
        registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true);
        registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true);
        // The external card volume is observed through a media URI built from its lowercased UUID,
        // without descendants. When no UUID is found, for example with no card present, this
        // observer is skipped.
        String uuid = ExternalStorageUtil.getUuid(context, ExternalStorageUtil.getExtCardPath(context));
        if (uuid != null) {
            Uri extCardUri = Uri.parse("content://media/" + uuid.toLowerCase());
            registerContentObserver(extCardUri, false);
        }
    }

    /**
     * Creates the LocalListAdapter.
     * @param context A context which needn't to be the Application context (say Activity context is passed).
     * @param uiItemRequester is the one which is going to request the UI items
     * @param itemPools Pools to use for recycling
     * @param types A list of Album types
     */
    public LocalListAdapter(
            Context context,
            UiItemRequester uiItemRequester,
            ItemPools itemPools,
            List<Type> types) {
        // Delegates with no excluded bucket and the default empty message.
        this(context, uiItemRequester, itemPools, types, null);
    }

    /**
     * Creates the LocalListAdapter.
     * @param context A context which needn't to be the Application context (say Activity context is passed).
     * @param uiItemRequester is the one which is going to request the UI items
     * @param itemPools Pools to use for recycling
     * @param types A list of Album types
     * @param excludedBucketId to be excluded during query
     */
    public LocalListAdapter(
            Context context,
            UiItemRequester uiItemRequester,
            ItemPools itemPools,
            List<Type> types,
            String excludedBucketId) {
        // Delegates with the default empty message.
        this(context, uiItemRequester, itemPools, types, excludedBucketId, null);
    }

    @Override
    protected void initDataInBackground(CancellationSignal signal) {
        // External and USB groups are built only when StoragePaths reports that their paths are
        // valid, so an absent card simply adds nothing.
        for (Type type : mType) {
            switch (type) {
                case CAMERA:
                    addCameraGroup(signal);
                    break;
                case INTERNAL:
                    addInternalGroup(signal);
                    break;
                case EXTERNAL:
                    if (StoragePaths.getInstance(mContext).isExtCardPathValid()) {
                        addExternalGroup(signal);
                    }
                    break;
                case USB_EXTERNAL:
                    if (StoragePaths.getInstance(mContext).isExtUsbPathValid()) {
                        addUsbGroup(signal);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The camera roll album is added straight away, so it comes first. The remaining capture-mode
     * albums are gathered, sorted and added after it.
     */
    private void addCameraGroup(CancellationSignal signal) {
        Album album = createLocalAlbum(
                R.string.album_folder_camera_roll_txt,
                ContentTypes.LOCAL_CAMERA_ROLL,
                Screen.CAMERA_ROLL,
                PropertiesCreator.getCameraRollProperties(mContext),
                signal);
        if (album != null) {
            addItem(album);
        }
        // Each album below is kept only if its query returned at least one row. Empty or failed
        // queries give null and are skipped.
        List<Album> albums = new ArrayList<>();
        album = createLocalAlbum(
                R.string.album_camera_bursts_txt,
                ContentTypes.LOCAL_IMAGE_LEGACY_BURSTS,
                Screen.BURST,
                BurstPropertiesFactory.newPublicGroupProperties(mContext),
                signal);
        if (album != null) {
            albums.add(album);
        }
        album = createLocalAlbum(
                R.string.album_strings_predictive_capture_txt,
                ContentTypes.LOCAL_PREDICTIVE_CAPTURE_COVER,
                Screen.PREDICTIVE_CAPTURE,
                PdcPropertiesFactory.newPublicGroupProperties(mContext),
                signal);
        if (album != null) {
            albums.add(album);
        }
        album = createLocalAlbum(
                R.string.album_strings_slow_motion_txt,
                ContentTypes.LOCAL_VIDEO_SLOW_MOTION,
                Screen.SLOW_MOTION,
                PropertiesCreator.getSlowMotionProperties(mContext),
                signal);
        if (album != null) {
            albums.add(album);
        }
        album = createLocalAlbum(
                R.string.album_folder_3d_sticker_txt,
                ContentTypes.LOCAL_IMAGE_3D_STICKER,
                Screen.APP_3D_STICKER,
                PropertiesCreator.get3dStickerProperties(mContext),
                signal);
        if (album != null) {
            albums.add(album);
        }
        album = createLocalAlbum(
                R.string.album_camera_info_eye_txt,
                ContentTypes.LOCAL_IMAGE_INFO_EYE,
                Screen.INFO_EYE,
                PropertiesCreator.getInfoEyeProperties(mContext),
                signal);
        if (album != null) {
            albums.add(album);
        }
        album = createLocalAlbum(
                R.string.album_camera_social_cast_txt,
                ContentTypes.LOCAL_VIDEO_SOCIAL_CAST,
                Screen.SOCIAL_CAST,
                PropertiesCreator.getSocialCastProperties(mContext),
                signal);
        if (album != null) {
            albums.add(album);
        }
        album = createLocalAlbum(
                R.string.album_camera_ar_effect_txt,
                ContentTypes.LOCAL_IMAGE_AR_EFFECT,
                Screen.AR_EFFECT,
                PropertiesCreator.getArEffectProperties(mContext),
                signal);
        if (album != null) {
            albums.add(album);
        }
        album = createLocalAlbum(
                R.string.album_camera_cinemagraph_txt,
                ContentTypes.LOCAL_IMAGE_CINEMAGRAPH,
                Screen.CINEMAGRAPH,
                PropertiesCreator.getCinemagraphProperties(mContext),
                signal);
        if (album != null) {
            albums.add(album);
        }
        album = createLocalAlbum(
                R.string.album_camera_background_defocus_txt,
                ContentTypes.LOCAL_IMAGE_BACKGROUND_DEFOCUS,
                Screen.BACKGROUND_DEFOCUS,
                PropertiesCreator.getBackgroundDefocusProperties(mContext),
                signal);
        if (album != null) {
            albums.add(album);
        }
        album = createLocalAlbum(
                R.string.album_camera_wikitude_txt,
                ContentTypes.LOCAL_IMAGE_WIKITUDE,
                Screen.WIKITUDE,
                PropertiesCreator.getWikitudeProperties(mContext),
                signal);
        if (album != null) {
            albums.add(album);
        }
        album = createLocalAlbum(
                R.string.list_title_timeshift_video,
                ContentTypes.LOCAL_VIDEO_TIMESHIFT,
                Screen.TIMESHIFT_VIDEO,
                PropertiesCreator.getTimeshiftVideoProperties(mContext),
                signal);
        if (album != null) {
            albums.add(album);
        }
        album = createLocalAlbum(
                R.string.list_title_highlight_movie,
                ContentTypes.LOCAL_HIGHLIGHT_MOVIE,
                Screen.HIGHLIGHT_MOVIE,
                PropertiesCreator.getHighLightMovieProperties(mContext),
                signal);
        if (album != null) {
            albums.add(album);
        }
        album = createLocalAlbum(
                R.string.list_title_4k_video,
                ContentTypes.LOCAL_CAMERA_VIDEO_4K,
                Screen.CAMERA_IMAGES_AND_VIDEOS,
                PropertiesCreator.get4kVideoProperties(mContext),
                signal);
        if (album != null) {
            albums.add(album);
        }
        album = createLocalAlbum(
                R.string.album_folder_hdr_video_txt,
                ContentTypes.LOCAL_VIDEO_HDR,
                Screen.VIDEO_HDR,
                PropertiesCreator.getHdrVideoProperties(mContext),
                signal);
        if (album != null) {
            albums.add(album);
        }
        // Newest preview first, so the mode used most recently appears right after the camera
        // roll.
        sortInDescendingOrderOfDateTaken(albums);
        addAllAlbums(albums);
    }

    /**
     * Single-query form that wraps the properties in a one-element array.
     */
    private Album createLocalAlbum(int titleResId, ContentTypes contentTypes, Screen screen,
            Properties queryParams, CancellationSignal signal) {
        return createLocalAlbum(titleResId, contentTypes, screen, new Properties[] {
            queryParams
        }, signal);
    }

    private Album createLocalAlbum(int titleResId, ContentTypes contentTypes, Screen screen,
            Properties[] queryParams, CancellationSignal signal) {
        // Returns null without querying once the adapter has stopped.
        if (!mIsRunning) {
            return null;
        }
        // try-with-resources closes the aggregator on every path, including early returns and
        // exceptions.
        try (Aggregator aggregator = AggregatorFactory.newAggregator(mContext.getContentResolver(), signal,
                queryParams)) {
            // The album is created only when the query has at least one row. Its size is the
            // aggregator's row count, and its preview is built from the first row.
            if (aggregator.moveToFirst()) {
                String title = mContext.getResources().getString(titleResId);
                Album album = new LocalAlbum(title, contentTypes, screen, null, queryParams);
                album.setSizeAndSubtitle(mContext, aggregator.getSize());
                album.setPreviewItem(AggregatorUtil.createItem(mContext, aggregator));
                return album;
            } else {
                return null;
            }
        } catch (AggregatorException e) {
            // Query failures are logged and treated like no content, so one failing mode does not
            // stop the rest of the camera group.
            Logger.e("Failed to create Album: " + contentTypes, e);
        }
        return null;
    }

    private void addInternalGroup(CancellationSignal signal) {
        // Bucket albums are added first and then the whole list is name-sorted. Any camera group
        // albums already in the list are sorted too.
        addBucketAlbum(signal, FolderPropertiesFactory.getBuiltinStorageBucketProperties(mContext, mExcludedBucketId));
        sortList(mNameSortStrategy);

        // The backup album is appended after the sort, so it lands at the end of the internal
        // group. A later external sort reorders it with the backup rule in the name comparator.
        // The current mIsRunning value is passed by value.
        Album album = AlbumBackupAlbum.createAlbum(mContext, mIsRunning, mExcludedBucketId, signal);
        if (album != null) {
            // The subtitle is rebuilt from the album's own size before it is added.
            album.setSizeAndSubtitle(mContext, album.getSize());
            addItem(album);
        }
    }

    private void addExternalGroup(CancellationSignal signal) {
        addBucketAlbum(signal, FolderPropertiesFactory.getRemovableStorageBucketProperties(mContext, mExcludedBucketId));
        sortList(mNameSortStrategy);
    }

    /**
     * USB albums are added in query order and never name-sorted here.
     */
    private void addUsbGroup(CancellationSignal signal) {
        addBucketAlbum(signal, FolderPropertiesFactory.getUsbStorageBucketProperties(mContext, mExcludedBucketId));
    }

    private void addBucketAlbum(CancellationSignal signal, Properties... queryParams) {
        StoragePaths paths = StoragePaths.getInstance(mContext);
        try (final Aggregator aggregator = AggregatorFactory.newAggregator(
                mContext.getContentResolver(), signal, queryParams)) {
            // The loop re-checks mIsRunning on each row, so a stopped adapter ends the scan
            // partway through.
            for (int i = 0, n = aggregator.getSize(); mIsRunning && i < n; i++) {
                aggregator.moveToPosition(i);
                String path = aggregator.getString(Indices.DATA);

                AlbumItem item = AggregatorUtil.createItem(mContext, aggregator);

                // Items of file type 1000 are grouped under their PDC parent album
                if (aggregator.getInt(Indices.FILE_TYPE) == SomcFileTypes.PREDICTIVE_CAPTURE_COVER) {
                    // getParent gives the containing directory, for example "/a/DCIM/PDC_x" for
                    // "/a/DCIM/PDC_x/c.jpg", and that directory is the value passed as
                    // pdcFileName.
                    String pdcFileName = new File(path).getParent();
                    this.updatePDCParentAlbum(item, pdcFileName, signal);
                    continue;
                }

                // Storage type comes from the file path, so the same bucket name on two storages
                // gives two albums with different storage types.
                StorageType storageType = paths.getStorageTypeForPath(path);
                String bucketId = aggregator.getString(Indices.BUCKET_ID);
                String bucketDisplayName = aggregator.getString(Indices.BUCKET_NAME);
                String bucketName = Utils.getFilteredBucket(mContext, bucketDisplayName, path);
                // Folder path without its trailing slash, for example "/storage/x/DCIM/Camera"
                // from "/storage/x/DCIM/Camera/a.jpg". getSortKey and ScreenDecider both use it.
                String bucketPath = path.substring(0, path.lastIndexOf('/'));
                String screen = ScreenDecider.decide(bucketPath, mContext);
                // Item count comes from the grouped query column, not from the number of
                // aggregator rows.
                int size = aggregator.getInt(Indices.ITEM_COUNT_IN_GROUP);
                LocalAlbum album = new LocalAlbum(bucketName, bucketId, null,
                        ContentTypes.LOCAL_IMAGE_BUCKET, screen, storageType, bucketPath);
                // Move is offered everywhere except on external card albums on third-party
                // devices. Create shortcut is always offered.
                if (!DeviceManufacturer.isThirdParty() || storageType != EXTERNAL_CARD) {
                    album.addActionSupport(AlbumActions.MOVE);
                }
                album.addActionSupport(AlbumActions.CREATE_SHORTCUT);
                album.setPreviewItem(item);
                album.setSizeAndSubtitle(mContext, size);
                // An album whose bucket id is already listed is merged into that entry, adding to
                // its size. Only a new bucket is appended and shown.
                if (!updateList(new BucketAlbumUpdateStrategy(mContext, album))) {
                    addItemAndUpdateUi(album);
                }
            }
        } catch (AggregatorException e) {
            Logger.e("Failed to create Album", e);
        }
    }

    /**
     * Sorts by the preview item's date taken, newest first. Albums without a preview sort last,
     * and two without one compare equal.
     */
    private void sortInDescendingOrderOfDateTaken(List<Album> albums) {
        Collections.sort(albums, new Comparator<Album>() {
            @Override
            public int compare(Album lhs, Album rhs) {
                AlbumItem left = (AlbumItem) lhs.getPreviewItem();
                AlbumItem right = (AlbumItem) rhs.getPreviewItem();
                if (left == null && right == null) {
                    return 0;
                } else if (left == null) {
                    return 1;
                } else if (right == null) {
                    return -1;
                } else {
                    long leftValue = left.getDateTaken();
                    long rightValue = right.getDateTaken();

                    // Comparing right to left gives descending order. Dates 200 and 100 put the
                    // album dated 200 first.
                    return Long.valueOf(rightValue).compareTo(leftValue);
                }
            }
        });
    }

    @Override
    public int getSelectableItemCount() {
        return 0;
    }

    private void addAllAlbums(final List<? extends Album> albums) {
        // A null or empty list adds nothing.
        if (albums == null || albums.isEmpty()) {
            return;
        }
        for (final Album album : albums) {
            addItem(album);
        }
    }

    /**
     * Credits one predictive-capture cover item to the album of the directory that contains it.
     * Directories at a storage root get their album from RootQueryHelper, and other directories
     * get theirs from a bucket and parent id lookup.
     */
    private void updatePDCParentAlbum(final AlbumItem item, final String pdcFileName,
            final CancellationSignal signal) {
        LocalAlbum album = null;
        if (RootQueryHelper.isRootBucket(mContext, pdcFileName)) {
            album = RootQueryHelper.createRootBucketAlbum(mContext, pdcFileName, signal);
            if (album == null) {
                return;
            }
        } else {
            Pair<Long, String> parentInfo
                    = PdcQueryHelper.getBucketIdAndParentId(mContext, pdcFileName, signal);
            // Covers whose folder cannot be resolved, or whose parent id equals the excluded
            // bucket id, are dropped.
            if (parentInfo == null || Objects.equals(mExcludedBucketId, parentInfo.second)) {
                return;
            }
            album = PdcQueryHelper.getPDCParentAlbum(
                    mContext, parentInfo.first, parentInfo.second, signal);
        }
        if (album == null) {
            return;
        }

        album.setPreviewItem(item);
        // The album stands for just this one cover. When it merges into an existing bucket entry,
        // that entry's size grows by exactly one and takes this preview only if it is newer.
        album.setSize(1);
        album.addActionSupport(AlbumActions.CREATE_SHORTCUT);
        album.setSizeAndSubtitle(mContext, 1);
        // Same move rule as ordinary buckets: not offered on external card albums on third-party
        // devices.
        if (!DeviceManufacturer.isThirdParty() || album.getStorageType() != EXTERNAL_CARD) {
            album.addActionSupport(AlbumActions.MOVE);
        }
        // If no album with this bucket id is listed yet, the single-cover album is added as a new
        // entry.
        if (!updateList(new BucketAlbumUpdateStrategy(mContext, album))) {
            addItemAndUpdateUi(album);
        }
    }
}
