/*
 * Builds home-screen shortcuts for the gallery. initialize keeps the dynamic shortcut list in step
 * with which optional features are installed: it maps the shortcuts already registered by id,
 * builds the missing ones for available features and collects the ids of unavailable ones for
 * removal. create pins a shortcut to one folder or to the backup folder: it picks the launch
 * intent, icon and id from the content type, reads the path and orientation of the first row an
 * aggregator query returns, decodes a thumbnail at the launcher's large icon size and frames it.
 * It then asks ShortcutManager to pin the shortcut, and sends the legacy install-shortcut
 * broadcast when pinning is not possible.
 */
package com.sonyericsson.album.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.os.Build;

import com.sonyericsson.album.R;
import com.sonyericsson.album.aggregator.Aggregator;
import com.sonyericsson.album.aggregator.AggregatorFactory;
import com.sonyericsson.album.aggregator.Indices;
import com.sonyericsson.album.aggregator.Properties;
import com.sonyericsson.album.aggregator.properties.ContentTypes;
import com.sonyericsson.album.aggregator.properties.PropertiesCreator;
import com.sonyericsson.album.common.util.dependency.CommonDependency;
import com.sonyericsson.album.common.util.dependency.DependencyManager;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.decoder.AlbumCache;
import com.sonyericsson.album.idd.IddCinemaScreenName;
import com.sonyericsson.album.util.dependency.AlbumDependency;
import com.sonyericsson.album.util.dependency.dependencies.CinemaLibraryDependency;
import com.velnenor.picnic.DecodedImage;
import com.velnenor.picnic.ImageCache;
import com.velnenor.picnic.ImageRequestConfig;
import com.velnenor.picnic.ImageThumbnailRequest;
import com.velnenor.picnic.PicnicException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

/**
 * Utility class to create shortcuts for the launcher.
 */
public class Shortcut {

    /**
     * The intent to be called when creating a shortcut.
     */
    private static final String ACTION_INSTALL_SHORTCUT
            = "com.android.launcher.action.INSTALL_SHORTCUT";

    /**
     * Ids of the dynamic shortcuts; initialize compares them with the ids already registered to
     * decide whether to add or remove each one.
     */
    private static final String SHORTCUT_ID_CINEMA = "com.sonyericsson.album:cinema";
    private static final String SHORTCUT_ID_CINEMA_LIBRARY = "com.sonyericsson.album:cinema_library";
    /**
     * Prefix of pinned folder shortcut ids; create appends the bucket id, so each folder gets its
     * own id, e.g. bucket id "123" gives this prefix followed by "123".
     */
    private static final String PINNED_SHORT_CUT_ID = "com.sonyericsson.album:folder:bucket_id:";
    private static final String PINNED_ALBUM_BACKUP_SHORT_CUT_ID = "com.sonyericsson.album:folder:album_backup";

    /**
     * Border thickness as a fraction of the longer thumbnail side: a 192x192 thumbnail gets (int)
     * (0.06 * 192) = 11 pixels on each side, which makes a 214x214 icon.
     */
    private static final double BORDER_RATIO = 0.06;
    private static final int FRAME_WIDTH = 4;
    private static final int FRAME_COLOR = Color.WHITE;

    /**
     * @param context a valid context
     */
    public static void initialize(final Context context) {
        // Below API 26 nothing is registered.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        final ShortcutManager shortcutManager =
                context.getSystemService(ShortcutManager.class);
        // When the service is not available, the registered shortcuts are left as they are.
        if (shortcutManager == null) {
            return;
        }


        // Keyed by id, so each feature check below is a single lookup. An id that is already
        // registered is not built again.
        final Map<String, ShortcutInfo> currentShortcuts = new HashMap<>();
        for (ShortcutInfo si : shortcutManager.getDynamicShortcuts()) {
            currentShortcuts.put(si.getId(), si);
        }

        final List<ShortcutInfo> shortcuts = new ArrayList<>();
        final List<String> shortcutsToRemove = new ArrayList<>();

        // A shortcut is added only when its feature is available and its id is not registered, and
        // removed only when the feature is unavailable and the id is registered. The library
        // shortcut below follows the same rule.
        if (DependencyManager.isAvailable(context, CommonDependency.CINEMA_PRO)) {
            if (!currentShortcuts.containsKey(SHORTCUT_ID_CINEMA)) {
                ComponentName cn = new ComponentName("com.sonyericsson.album", "com.sonyericsson.album.MainActivity");
                ComponentName cinema = new ComponentName("com.sonyericsson.album", "com.velnenor.album.cinema.ui.TopActivity");
                // The two intents form a back stack: the second activity opens, and Back returns
                // to the main activity. FLAG_ACTIVITY_CLEAR_TOP brings an existing main activity
                // to the top instead of stacking a new one.
                ShortcutInfo shortcutInfo =
                        new ShortcutInfo.Builder(context, SHORTCUT_ID_CINEMA)
                                .setActivity(cn)
                                .setIcon(Icon.createWithResource(context, R.drawable.ic_shortcut_cinema))
                                .setShortLabel(context.getString(R.string.drawer_item_title_cinema_archive))
                                .setIntents(
                                        new Intent[]{
                                                new Intent(Intent.ACTION_MAIN)
                                                        .setComponent(cn)
                                                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
                                                new Intent(Intent.ACTION_MAIN)
                                                        .setComponent(cinema)
                                                        .putExtra("com.velnenor.album.cinema.intent.extra.SCREEN_FROM",
                                                                IddCinemaScreenName.APP_SHORTCUT.name())})

                                .build();

                shortcuts.add(shortcutInfo);
            }
        } else if (currentShortcuts.containsKey(SHORTCUT_ID_CINEMA)) {
            shortcutsToRemove.add(SHORTCUT_ID_CINEMA);
        }

        if (DependencyManager.isAvailable(context, AlbumDependency.CINEMA_LIBRARY)) {
            if (!currentShortcuts.containsKey(SHORTCUT_ID_CINEMA_LIBRARY)) {
                if (!currentShortcuts.containsKey(SHORTCUT_ID_CINEMA_LIBRARY)) {
                    ShortcutInfo shortcutInfo =
                            new ShortcutInfo.Builder(context, SHORTCUT_ID_CINEMA_LIBRARY)
                                    .setIcon(Icon.createWithResource(context, R.drawable.ic_shortcut_cinema))
                                    .setShortLabel(context.getString(R.string.drawer_item_title_cinema_archive))
                                    .setIntent(CinemaLibraryDependency.getLaunchIntent()
                                            .putExtra("com.velnenor.album.cinema.intent.extra.SCREEN_FROM",
                                            IddCinemaScreenName.APP_SHORTCUT.name()))
                                    .build();
                    shortcuts.add(shortcutInfo);
                }
            }
        } else if (currentShortcuts.containsKey(SHORTCUT_ID_CINEMA_LIBRARY)) {
            shortcutsToRemove.add(SHORTCUT_ID_CINEMA_LIBRARY);
        }

        // Additions and removals are collected first, so each manager call runs at most once for
        // each initialize.
        if (!shortcuts.isEmpty()) {
            shortcutManager.addDynamicShortcuts(shortcuts);
        }

        if (!shortcutsToRemove.isEmpty()) {
            shortcutManager.removeDynamicShortcuts(shortcutsToRemove);
        }
    }

    /**
     * Create a launcher shortcut for views display a folder or Ace backup images.
     * @param context A valid context.
     * @param folderName The name of the shortcut to be used in application launcher.
     * @param bucketId The Weak Id of the folder that should be loaded when the shortcut is clicked,
     *                 or empty if Ace backup
     * @param type The type of images in bucket id.
     */
    public void create(final Context context, final String folderName, final String bucketId,
            final ContentTypes type) {
        Intent intent;
        Bitmap iconImage;
        String shortcutId;
        // Only LOCAL_ALBUM_BACKUP uses the backup folder and its fixed id. Every other content
        // type is treated as a folder named by bucketId.
        switch (type) {
            case LOCAL_ALBUM_BACKUP:
                intent = IntentHelper.createLaunchAlbumBackupFolderIntent();
                iconImage = createBitmapForAlbumBackup(context);
                shortcutId = PINNED_ALBUM_BACKUP_SHORT_CUT_ID;
                break;
            default:
                intent = IntentHelper.createLaunchFolderIntent(bucketId);
                iconImage = createBitmap(context, bucketId);
                shortcutId = PINNED_SHORT_CUT_ID + bucketId;
                break;
        }
        // A false result means the platform is older than API 26, the manager is missing, the
        // launcher cannot pin, or the request was not sent. The broadcast is used instead.
        if (!requestPinShortcut(context, shortcutId, intent, folderName, iconImage)) {
            createAddToHomeIntent(context, folderName, intent, iconImage);
        }
    }

    private boolean requestPinShortcut(final Context context, final String shortcutId, final Intent intent,
            final String shortLabel, final Bitmap icon) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false;
        }
        final ShortcutManager shortcutManager =
                context.getSystemService(ShortcutManager.class);

        if (shortcutManager == null || !shortcutManager.isRequestPinShortcutSupported()) {
            return false;
        }

        // The folder name serves as both the long and the short label. Without a decoded
        // thumbnail, the app icon resource is used.
        ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(context,
                shortcutId)
                .setIntent(intent).setLongLabel(shortLabel)
                .setShortLabel(shortLabel)
                .setIcon(icon != null ? Icon.createWithBitmap(icon) :
                        Icon.createWithResource(context, R.drawable.app_icon))
                .build();

        // No callback is passed, so no result is delivered after the user acts. The return value
        // only tells whether the request was sent.
        return shortcutManager.requestPinShortcut(shortcutInfo, null);
    }

    private void createAddToHomeIntent(final Context context, final String folderName,
            final Intent intent, final Bitmap image) {
        // The icon travels either as a bitmap extra or as a resource reference, and exactly one of
        // the two is set.
        Intent addIntent = new Intent(ACTION_INSTALL_SHORTCUT);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, folderName);
        if (image != null) {
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, image);
        } else {
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                    Intent.ShortcutIconResource.fromContext(context, R.drawable.app_icon));
        }
        context.sendBroadcast(addIntent);
    }

    private int getIconSize(final Context context) {
        final ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Thumbnails are decoded square at this size in pixels.
        return activityManager.getLauncherLargeIconSize();
    }

    private Bitmap createBitmap(final Context context, final String bucketId) {
        Data mediaInfo = getData(context, PropertiesCreator.getBucketPublicProperties(context, bucketId, 1));
        return createBitmap(context, mediaInfo);
    }

    private Bitmap createBitmapForAlbumBackup(final Context context) {
        Data mediaInfo = getData(context, PropertiesCreator.getAlbumBackupProperties(context, 1));
        return createBitmap(context, mediaInfo);
    }

    private Bitmap createBitmap(final Context context, final Data data) {
        // data is null when the query returned no rows. The null icon then makes both shortcut
        // paths use the app icon.
        if (data != null) {
            final int size = getIconSize(context);
            return getBitmap(context, data.mData, data.mOrientation, size, size);
        } else {
            Logger.w("File path was empty when creating shortcut icon");
        }
        return null;
    }

    private Bitmap getBitmap(Context context, String path, int orientation, int width,
            int height) {
        try {
            // A null decode skips the border and returns null. A decoding failure is logged and
            // also yields null, so the caller falls back to the app icon.
            Bitmap bitmap = getPicnicBitmap(context, path, width, height, orientation);
            if (bitmap != null) {
                bitmap = addWhiteBorder(bitmap, FRAME_WIDTH);
            }
            return bitmap;
        } catch (PicnicException e) {
            Logger.e("Could not find file " + path, e);
        }
        return null;
    }

    private Bitmap getPicnicBitmap(final Context context, String path, int width, int height,
            int orientation) throws PicnicException {
        // The cache is closed in the finally block, whether decoding returns normally or throws.
        final ImageCache cache = AlbumCache.getInstance(context);
        try {
            final ImageRequestConfig requestConfig = new ImageRequestConfig.Builder(width, height).create();
            final ImageThumbnailRequest request = new ImageThumbnailRequest(path, requestConfig);
            request.setRotation(orientation);
            final DecodedImage decodedImage = cache.decodeThumbnail(request);
            return decodedImage != null ? decodedImage.getData() : null;
        } finally {
            cache.close();
        }
    }

    /**
     * Holds the file path and rotation read from the first row of the aggregator.
     */
    private static class Data {
        private final String mData;
        private final int mOrientation;

        private Data(String data, int orientation) {
            mData = data;
            mOrientation = orientation;
        }
    }

    @SneakyThrows
    private Data getData(Context context, Properties... blocks) {
        final ContentResolver resolver = context.getContentResolver();
        // try-with-resources closes the aggregator on every path. Only the first row is read, and
        // an empty result gives null.
        try (Aggregator agg = AggregatorFactory.newAggregatorOrSkeleton(resolver, null, blocks)){
            if (agg.moveToFirst()) {
                return new Data(agg.getString(Indices.DATA), agg.getInt(Indices.ORIENTATION));
            } else {
                return null;
            }
        }
    }
    /*
     * Add a border to bitmap.
     */
    private Bitmap addWhiteBorder(Bitmap bm, int borderSize) {
        // The new bitmap is filled with FRAME_COLOR, and the original is drawn at offset
        // (borderWidth, borderWidth). This leaves an even frame on all four sides and keeps the
        // source's bitmap config.
        final int borderWidth = (int) getBorderWidth(bm.getWidth(), bm.getHeight());
        final int w = bm.getWidth() + borderWidth * 2;
        final int h = bm.getHeight() + borderWidth * 2;
        Bitmap bmpWithBorder = Bitmap.createBitmap(w, h, bm.getConfig());
        Canvas canvas = new Canvas(bmpWithBorder);
        canvas.drawColor(FRAME_COLOR);
        canvas.drawBitmap(bm, borderWidth, borderWidth, null);
        return bmpWithBorder;
    }

    /*
     * Calculate the border width.
     */
    private double getBorderWidth(int width, int height) {
        // For a 300x200 thumbnail: 0.06 * 300 = 18.0, which the caller truncates to 18 pixels.
        return BORDER_RATIO * Math.max(width, height);
    }
}
