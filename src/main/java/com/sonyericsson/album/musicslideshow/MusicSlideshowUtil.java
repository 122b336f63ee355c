package com.sonyericsson.album.musicslideshow;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.sonyericsson.album.adapter.ItemAdapter;
import com.sonyericsson.album.aggregator.properties.ContentTypes;
import com.sonyericsson.album.common.util.dependency.DependencyManager;
import com.sonyericsson.album.list.Album;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.util.Utils;
import com.sonyericsson.album.util.dependency.AlbumDependency;

import java.util.ArrayList;

/**
 * Utility class for to start Music Slideshow.
 *
 * This class has been created to encapsulate Music Slideshow specific knowledge
 * that Album does not need to know.
 */
public final class MusicSlideshowUtil {
    /**
     * These action and extra keys are the intent interface the slideshow app receives; renaming
     * any of them changes what that app gets.
     */
    private static final String SLIDESHOW_INTENT_ACTION = "com.velnenor.musicslideshow.intent.action.MUSIC_SLIDESHOW";
    private static final String SLIDESHOW_INTENT_EXTRA_IMAGES = "com.velnenor.musicslideshow.intent.extra.IMAGES";
    private static final String SLIDESHOW_INTENT_EXTRA_START_POSITION = "com.velnenor.musicslideshow.intent.extra.SLIDESHOW_START_POSITION";
    private static final String SLIDESHOW_INTENT_EXTRA_IMAGE_FOLDER = "com.velnenor.musicslideshow.intent.extra.IMAGE_FOLDER";
    private static final String SLIDESHOW_INTENT_EXTRA_ENABLE_SUB_FOLDER = "com.velnenor.musicslideshow.intent.extra.ENABLE_SUB_FOLDER";
    private static final String PACKAGE_NAME = "com.velnenor.musicslideshow";

    private MusicSlideshowUtil() {
    }

    /**
     * Starts a slideshow for a specific list of Uris as input.
     *
     * @param context The caller context.
     * @param imageUris The list of URIs that will be displayed in the slide show.
     */
    public static void startSlideshow(Context context, ArrayList<Uri> imageUris) {
        // Passes a null start URI, so the start-position extra is sent as null.
        startSlideshow(context, imageUris, null);
    }

    /**
     * Starts a slideshow for a specific list of Uris as input, and starts from the specific URI.
     *
     * @param context The caller context.
     * @param imageUris The list of URIs that will be displayed in the slide show.
     * @param startUri The first image to show in the slide show.
     */
    public static void startSlideshow(Context context, ArrayList<Uri> imageUris, Uri startUri) {
        Intent intent = new Intent(SLIDESHOW_INTENT_ACTION);
        intent.setPackage(PACKAGE_NAME);
        // At most the first 500 URIs are sent; see copyUriToMaxNum.
        intent.putParcelableArrayListExtra(SLIDESHOW_INTENT_EXTRA_IMAGES, copyUriToMaxNum(imageUris));
        intent.putExtra(SLIDESHOW_INTENT_EXTRA_START_POSITION, startUri);
        // The read grant lets the slideshow app open the content URIs. NEW_TASK is needed because
        // the context may not be an Activity.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Starts an intent for slideshows.
     * URIs that could not be created will be filtered out.
     *
     * @param context The caller context.
     * @param adapter The adapter containing the AlbumItems that will be shown in a slideshow.
     * Items that are not AlbumItems will be ignored.
     * @param currentItem The first image to show in the slide show.
     */
    public static void startSlideshow(Context context, ItemAdapter adapter, Uri currentItem) {
        // Adapter order is kept. Null items, items that are not AlbumItems and items with no
        // sharable URI are dropped, so the list can be shorter than the adapter or empty. An empty
        // list still launches the slideshow.
        final int listSize = adapter.getSize();
        ArrayList<Uri> arrayList = new ArrayList<Uri>();
        for (int i = 0; i < listSize; i++) {
            Object item = adapter.getItem(i);
            if (item == null) {
                continue;
            }
            if (item instanceof AlbumItem) {
                Uri imgUri = Utils.createSharableUri(context, (AlbumItem)item);
                if (imgUri != null) {
                    arrayList.add(imgUri);
                }
            }
        }

        if (currentItem != null) {
            startSlideshow(context, arrayList, currentItem);
        } else {
            startSlideshow(context, arrayList);
        }
    }

    /**
     * Checks if the SenseMe Slideshow component is available and can be used.
     *
     * @param context The caller context.
     * @return <code>true</code> if the SenseMe Slideshow component is available,
     * <code>false</code> otherwise.
     */
    public static boolean isMusicSlideshowAvailable(Context context) {
        return DependencyManager.isAvailable(context, AlbumDependency.SENSEME_SLIDESHOW);
    }

    /**
     * Checks if the Online SenseMe Slideshow component is available and can be used.
     *
     * @param context the caller context.
     * @return <code>true</code> if the Online SenseMe Slideshow component is available,
     * <code>false</code> otherwise.
     */
    public static boolean isOnlineMusicSlideshowAvailable(Context context) {
        return DependencyManager.isAvailable(context, AlbumDependency.ONLINE_SENSEME_SLIDESHOW);
    }

    /**
     * Checks if the input album contains supported media content types.
     *
     * @param context the caller context.
     * @param album the input album.
     *
     * @return <code>true</code> if the input album is supported by any slide show.
     *
     */
    public static boolean isAlbumPlayable(Context context, Album album) {
        // Video albums return false. A social cloud album is playable only when the online
        // slideshow is available. Every other type returns false.
        ContentTypes albumType = album.getType();
        if (isVideoAlbum(albumType)) {
            return false;
        }
        if (albumType.equals(ContentTypes.SOCIAL_CLOUD_ALBUM)) {
            return isOnlineMusicSlideshowAvailable(context);
        }
        return false;
    }

    private static  boolean isVideoAlbum(ContentTypes albumType) {
        return (albumType.equals(ContentTypes.LOCAL_CAMERA_VIDEO_4K)
                || albumType.equals(ContentTypes.LOCAL_VIDEO_TIMESHIFT) || albumType.equals(ContentTypes.VIDEOS));
    }

    /**
     * Keeps only the first 500 entries, e.g. 750 URIs become a new list holding the first 500. A
     * null list, or one with 500 or fewer, is returned as is and not copied.
     */
    private static ArrayList<Uri> copyUriToMaxNum(ArrayList<Uri> uris) {
        if (uris != null && 500 < uris.size()){
            return new ArrayList<Uri>(uris.subList(0, 500));
        }
        return uris;
    }
}
