package com.sonyericsson.album.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.Toast;

import com.sonyericsson.album.MainActivity;
import com.sonyericsson.album.R;
import com.sonyericsson.album.amazon.notice.AmazonNoticeActivity;
import com.sonyericsson.album.amazon.notice.AmazonNoticeInfo;
import com.sonyericsson.album.amazon.service.AmazonDriveSyncService;
import com.sonyericsson.album.common.util.ExternalStorageUtil;
import com.sonyericsson.album.common.util.SimpleFileProvider;
import com.sonyericsson.album.common.util.dependency.DependencyManager;
import com.sonyericsson.album.common.util.dependency.ResourceFactory;
import com.sonyericsson.album.common.util.dependency.ValidationResult;
import com.sonyericsson.album.debug.DebugActivity;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.idd.IddCinemaHelper;
import com.sonyericsson.album.idd.IddEditEvent;
import com.sonyericsson.album.idd.IddShareEvent;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.list.AlbumItemActions;
import com.sonyericsson.album.notice.NoticeActivity;
import com.sonyericsson.album.online.playmemories.collections.AddToCollectionConstants;
import com.sonyericsson.album.online.playmemories.collections.PickerActivity;
import com.sonyericsson.album.online.playmemories.login.Npam2LoginActivity;
import com.sonyericsson.album.online.playmemories.login.PlayMemoriesReauthService;
import com.sonyericsson.album.online.playmemories.welcome.WelcomeActivity;
import com.sonyericsson.album.notice.NoticeInfo;
import com.sonyericsson.album.places.EditLocationActivity;
import com.sonyericsson.album.places.overlay.MarkerItem;
import com.sonyericsson.album.places.overlay.MarkerOverlayItem;
import com.sonyericsson.album.recovery.RecoveryHostActivity;
import com.sonyericsson.album.online.playmemories.autoupload.setting.SettingsActivity;
import com.sonyericsson.album.util.dependency.AlbumDependency;
import com.sonyericsson.album.video.player.PlayerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Helper methods to check for existing activities for intents and to help with building some of the standard intents.
 */
public final class IntentHelper {
    /**
     * Request code for the share-chooser pending broadcast. Together with the receiver intent, it
     * identifies which pending intent is reused.
     */
    private static final int REQUEST_SEND_CHOOSE_COMPONENT = 105;
    private static final String LAUNCH_FOLDER = "album://folder";
    private static final String ACTION_START_TIMESHIFT_VIEWER =
            "com.velnenor.android.addoncamera.timeshift.intent.ACTION_PICK";
    private static final String ACTION_TRIM = "com.android.camera.action.TRIM";
    private static final String ACTION_PICK = "com.sonyericsson.android.socialphonebook.PICK";
    private static final String ACTION_CHOOSE_COMPONENT =
            "com.sonyericsson.album.intent.action.CHOOSE_SHARE_COMPONENT";

    /**
     * Key to transfer share content count when showing share dialog.
     */
    public static final String SHARE_CONTENT_CNT_EXTRA = "share_content_cnt_extra";
    /**
     * Key to transfer share content path when showing share dialog.
     */
    public static final String SHARE_CONTENT_PATH_EXTRA = "share_content_path_extra";
    /**
     * Key to transfer share as not-original info when showing share dialog.
     */
    public static final String SHARE_AS_NOT_ORIGINAL_TYPE_EXTRA = "share_as_not_original_type_extra";

    public static final String LAUNCH_TYPE_BUCKET = "launch_type_bucket";
    public static final String LAUNCH_TYPE_BURST = "launch_type_burst";
    public static final String LAUNCH_TYPE_ALBUM_BACKUP = "launch_type_album_backup";
    public static final String SHARE_AS_NOT_ORIGINAL = "share_as_not_original";
    private static final String MOVIE_CREATOR_SHOW_MOVIE_PAGE_ACTION =
            "com.velnenor.moviecreator.rmm.intent.action.ACTION_SHOW_MOVIE_PAGE";

    /**
     * Static helpers only, so the class is never instantiated.
     */
    private IntentHelper() {
    }

    /**
     * Returns true if there is an {@link Activity} available that supports
     * executing an {@link Intent} with the given {@code action} and {@code type}.
     *
     * @param packageManager The {@code PackageManager}.
     * @param action The intent action.
     * @param mimeType The mime type to query.
     *
     * @return True if there is an activity available to handle the intent.
     */
    public static boolean isActionAvailable(PackageManager packageManager,
            String action, String mimeType) {
        // Flags 0 omit MATCH_DEFAULT_ONLY, so activities without CATEGORY_DEFAULT are counted even
        // though startActivity might not reach them.
        return packageManager.queryIntentActivities(
                new Intent(action).setType(mimeType), 0).size() > 0;
    }

    /**
     * Returns true if the intent action can be handled by the given {@code context}.
     *
     * @param context The context to use.
     * @param intent The intent to query the action from.
     *
     * @return True if there is an activity available to handle the intent.
     */
    public static boolean isIntentAvailable(Context context, Intent intent) {
        // Availability is whatever the dependency resource reports as VALID. An unavailable intent
        // is only logged, and the null check keeps the log message from failing on a null intent.
        boolean isAvailable = (ResourceFactory.createIntentResource(intent).isAvailable(context) ==
                ValidationResult.VALID);
        if (!isAvailable) {
            Logger.w("No activity found to handle intent "
                    + (intent != null ? intent.getAction() : "null intent"));
        }
        return isAvailable;
    }

    /**
     * Opens a viewer for an MPO file.
     *
     * @param context The context.
     * @param uri The album item URI.
     */
    public static void startViewMpo(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "image/mpo");
        // setFlags replaces all existing flags. The read grant lets the viewer open the content
        // URI.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.w("No activity found to handle intent " + intent.getAction()
                    + ", data: " + intent.getDataString(), e);
            showNoActivityAvailableToast(context);
        }
    }

    /**
     * Opens a dialog to choose a component to handle the provided intent.
     *
     * @param context The reference context.
     * @param uri The album item URI.
     * @param type The album item type.
     */
    public static void startUseAsChooser(Context context, Uri uri, String type) {
        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
        intent.setDataAndType(uri, type);
        // The type is passed both as the intent type and as a "mimeType" extra for handlers that
        // read the extra.
        intent.putExtra("mimeType", type);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(Intent.createChooser(intent, context.getResources().getText(
                    R.string.album_options_use_as_txt)));
        } catch (ActivityNotFoundException e) {
            Logger.w("No activity found to handle intent " + intent.getAction()
                    + ", data: " + intent.getDataString(), e);
            showNoActivityAvailableToast(context);
        }
    }

    /**
     * Opens a dialog to choose a component to handle sending of the media item.
     *
     * @param context The reference context.
     * @param mediaItem The media item to share. Can be any kind of {@link AlbumItem}.
     */
    public static void startSendItemChooser(Context context, AlbumItem mediaItem) {
        String type = mediaItem.getMimeType();
        Uri uri;
        // DRM items that allow sharing are sent as OMA DRM content through a file-provider URI to
        // the file path, not through the shareable content URI. createShareActionIntent repeats
        // this rule, and the two must stay in step.
        if (mediaItem.isDrm() && mediaItem.hasActionSupport(AlbumItemActions.SHARE)) {
            type = "application/vnd.oma.drm.content";
            uri = SimpleFileProvider.getUriForFile(new File(mediaItem.getFileUri()));
        } else {
            uri = Utils.createSharableUri(mediaItem);
        }

        Intent sendIntent = createSendIntent(uri, type);

        startSendChooser(context, sendIntent, mediaItem.getFileUri());
    }

    /**
     * Send an {@link AlbumItem} to the last share latest chosen component. The user will not get any
     * chooser dialog, instead a share intent is sent directly to the last used component.
     *
     * @param activity The reference activity.
     * @param mediaItem The media item to share. Can be any kind of {@link AlbumItem}.
     */
    public static void sendItemToLatest(Activity activity, AlbumItem mediaItem) {
        // The intent comes from the shared DRM/plain rule, and the file path goes along for share
        // tracking.
        Intent shareIntent = createShareActionIntent(mediaItem);
        shareItemToLatestApp(activity, shareIntent, mediaItem.getFileUri());
    }

    /**
     * Creates a reusable send actions intent.
     *
     * @param mediaItem The media item to share. Can be any kind of {@link AlbumItem}.
     * @return The create send action intent.
     */
    public static Intent createShareActionIntent(AlbumItem mediaItem) {
        String type = mediaItem.getMimeType();
        Uri uri;
        // Same DRM rule as startSendItemChooser. Keep both in step, or a "share to latest" and a
        // chooser share will send different URIs and types.
        if (mediaItem.isDrm() && mediaItem.hasActionSupport(AlbumItemActions.SHARE)) {
            type = "application/vnd.oma.drm.content";
            uri = SimpleFileProvider.getUriForFile(new File(mediaItem.getFileUri()));
        } else {
            uri = Utils.createSharableUri(mediaItem);
        }
        return createSendIntent(uri, type);
    }

    /**
     * Starts a checked activity with the provided intent.
     *
     * @param activity The activity which will start the new activity.
     * @param intent The intent which shall be used for the start.
     */
    public static void startActivity(Activity activity, Intent intent) {
        if (isIntentAvailable(activity, intent)) {
            activity.startActivity(intent);
        } else {
            Toast.makeText(activity, R.string.album_toast_functionality_has_been_restricted_txt,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Return the latest chosen share {@link ComponentName}. Note that this method does <b>not</b> check
     * that the returned component name can be resolved, or actually resolves to an {@link Activity}.
     * @param context The reference context.
     * @return The latest chosen share {@link ComponentName}, or {@code null} if no such
     * {@link ComponentName} has been stored.
     */
    public static ComponentName getLatestShareComponentName(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String lastPackageName = prefs.getString(
                context.getString(R.string.prefs_latest_share_component_name), null);
        // The stored value is a flattened component name of the form package/class. A null or
        // empty value returns null, and unflattenFromString also returns null when the value has
        // no '/'.
        if (!TextUtils.isEmpty(lastPackageName)) {
            return ComponentName.unflattenFromString(lastPackageName);
        }
        return null;
    }

    /**
     * Send a share intent to the latest chosen share app. The user will not get any chooser dialog,
     * instead a share intent is sent directly to the last used app.
     * @param activity The reference activity.
     * @param shareIntent The shared intend.
     * @param itemPath The item file path.
     */
    public static void shareItemToLatestApp(Activity activity, Intent shareIntent, String itemPath) {
        ComponentName latestShareComponentName = getLatestShareComponentName(activity);
        // With no stored component, the method returns without any toast or tracking.
        if (latestShareComponentName == null) {
            return;
        }
        // shareIntent is reassigned to the result, which is either null or the same object with
        // its package or component now set.
        shareIntent = ensureShareActionActivityResolved(activity, latestShareComponentName, shareIntent);
        if (shareIntent == null) {
            Toast.makeText(activity, R.string.album_toast_operation_failed_txt,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        String action = shareIntent.getAction();
        // The generic share event is recorded unless the action is ACTION_SEND and the cinema
        // helper returns true. Because of short-circuit evaluation, the cinema helper is never
        // called for any other action.
        if (!Intent.ACTION_SEND.equals(action) ||
                !IddCinemaHelper.trackShareEventIfNeeded(itemPath, latestShareComponentName)) {
            IddShareEvent.trackEvent(shareIntent.getType(),
                    latestShareComponentName.getPackageName(), true);
        }
        // The checked start is used, so an intent that no longer resolves shows the
        // restricted-functionality toast instead of throwing.
        startActivity(activity, shareIntent);
    }

    /**
     * @param context The reference context.
     * @param latestShareComponentName The latest shared component name.
     * @param mediaItem The media item to share. Can be any kind of {@link AlbumItem}.
     * @return The resolved component name.
     */
    public static ComponentName resolveLatestShareActionActivity(Context context, ComponentName latestShareComponentName,
            AlbumItem mediaItem) {
        Intent action = createShareActionIntent(mediaItem);
        return resolvePackageActivity(context, latestShareComponentName.getPackageName(), action);
    }

    private static ComponentName resolvePackageActivity(Context context, String packageName, Intent action) {
        PackageManager packageManager = context.getPackageManager();
        // The query runs on a copy, so setting the package here never changes the caller's intent.
        Intent copy = new Intent(action);
        copy.setPackage(packageName);
        return copy.resolveActivity(packageManager);
    }

    /**
     * Method used to ensure that the component name is within the intent
     * by modifying origIntent. If this is not possible, return null.
     * <p>
     * Return null if no Activity was resolved within the package name.
     * Else modify the intent to contain either custom package or custom component name.
     *
     * @param reference Context reference.
     * @param componentName Component name.
     * @param origIntent Original intent.
     * @return origIntent or null.
     */
    public static Intent ensureShareActionActivityResolved(Context reference, ComponentName componentName,
            Intent origIntent) {
        String packageName = componentName.getPackageName();
        // Resolution is restricted to the stored component's package. A null result means that
        // package can no longer handle the action.
        ComponentName resolvedComponentName = resolvePackageActivity(reference, packageName, origIntent);

        if (resolvedComponentName == null) {
            Logger.w("No activity found in the package to handle action.");
            return null;
        } else if (!TextUtils.equals(componentName.getClassName(), resolvedComponentName.getClassName())) {
            return origIntent.setPackage(packageName);
        } else {
            return origIntent.setComponent(componentName);
        }
    }

    /**
     * Opens a dialog to choose a component to handle sending of the media items.
     *
     * @param context The reference context.
     * @param uris List of URIs to send.
     * @param mimeType The mime type of the items.
     */
    public static void startSendItemsChooser(Context context, ArrayList<Uri> uris, String mimeType) {
        startSendChooser(context, createSendMultipleIntent(uris, mimeType));
    }

    /**
     * Opens a dialog to choose a component to handle the provided intent.
     *
     * @param context The reference context.
     * @param sendIntent The send intent.
     */
    public static void startSendChooser(Context context, Intent sendIntent) {
        startSendChooser(context, sendIntent, null);
    }

    /**
     * Opens a dialog to choose a component to handle the provided intent.
     *
     * @param context The reference context.
     * @param sendIntent The send intent.
     * @param itemPath The item file path.
     */
    public static void startSendChooser(Context context, Intent sendIntent, String itemPath) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(sendIntent);

        // Resolution is checked on the raw send intent, because a chooser wrapper would always
        // resolve and would hide a missing target.
        if (sendIntent.resolveActivity(context.getPackageManager()) != null) {
            showShareDialog(sendIntent, context, itemPath);
        } else {
            Logger.w("No activity found to handle intent " + sendIntent.getAction() +
                    ", data: " + sendIntent.getDataString());
            showNoActivityAvailableToast(context);
        }
    }

    private static void showShareDialog(Intent sendIntent, Context context, String itemPath) {
        // Switching on a String throws NullPointerException for a null action, so the send intent
        // must carry an action. Any action other than the two send actions is only logged, and
        // nothing is shown to the user.
        switch (sendIntent.getAction()) {
            case Intent.ACTION_SEND_MULTIPLE:
                showShareDialogForMultiple(sendIntent, context);
                break;
            case Intent.ACTION_SEND:
                showShareDialogForSingle(sendIntent, context, itemPath);
                break;
            default:
                Logger.e("showShareDialog failed");
                break;
        }
    }

    /**
     * Tracking happens before the start, so the event is counted even if starting the chooser
     * fails. Every exception is caught and logged, so nothing reaches the caller.
     */
    private static void showShareDialogForMultiple(Intent sendIntent, Context context) {
        try {
            IddShareEvent.trackEvent(sendIntent.getType(), null, false);
            context.startActivity(Intent.createChooser(sendIntent, null));
        } catch (Exception e) {
            Logger.e("showShareDialog failed: " + e);
        }
    }

    private static void showShareDialogForSingle(Intent sendIntent, Context context, String itemPath) {
        try {
            // The chooser variant that reports the chosen component through an IntentSender exists
            // only from API 22. Older releases get a plain chooser with no report of which target
            // was picked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                String type = sendIntent.getType();
                String shareAsNotOriginal = sendIntent.getStringExtra(IntentHelper.SHARE_AS_NOT_ORIGINAL);

                Intent localReceiverIntent = new Intent(context, ChoseShareComponentReceiver.class);
                localReceiverIntent.setAction(ACTION_CHOOSE_COMPONENT);
                // The count is always 1 on this path. Multiple-item shares never build a receiver
                // intent.
                localReceiverIntent.putExtra(SHARE_CONTENT_CNT_EXTRA, 1);
                localReceiverIntent.putExtra(SHARE_CONTENT_PATH_EXTRA, itemPath);
                localReceiverIntent.putExtra(SHARE_AS_NOT_ORIGINAL_TYPE_EXTRA, shareAsNotOriginal);
                localReceiverIntent.setType(type);

                // The fixed request code together with FLAG_UPDATE_CURRENT means every single-item
                // share reuses one pending broadcast and overwrites its extras. Only the latest
                // share's path, type and not-original flag reach the receiver.
                PendingIntent intentSender = PendingIntent.getBroadcast(context, REQUEST_SEND_CHOOSE_COMPONENT,
                        localReceiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                // The share event is tracked here only on the fallback path. When the pending
                // intent exists, nothing is tracked in this method.
                if (intentSender != null) {
                    context.startActivity(Intent.createChooser(sendIntent, null, intentSender.getIntentSender()));
                } else {
                    IddShareEvent.trackEvent(sendIntent.getType(), null,
                            shareAsNotOriginal, false);
                    context.startActivity(Intent.createChooser(sendIntent, null));
                }
            } else {
                context.startActivity(Intent.createChooser(sendIntent, null));
            }
        } catch (Exception e) {
            Logger.e("showShareDialog failed: " + e);
        }
    }

    /**
     * Builds the player's view intent for a video given by uri, as the uri-only entry points
     * launch it: not over the lock screen, throwable.
     *
     * @param context Caller context.
     * @param uri Uri of the video.
     * @param type Mime type of the video.
     * @return the intent that starts the player.
     */
    public static Intent buildVideoLaunchIntent(Context context, Uri uri, String type) {
        return buildVideoLaunchIntent(context, uri, type, false, true);
    }

    /**
     * The player is addressed by class, so no other app can take this view intent. The extras tell
     * it where the launch came from and which options apply.
     */
    private static Intent buildVideoLaunchIntent(Context context, Uri uri, String type, boolean showOverLockScreen,
            boolean throwable) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(context, PlayerActivity.class);
        intent.setDataAndType(uri, type);
        intent.putExtra("show_over_lock_screen", showOverLockScreen);
        intent.putExtra("launch_from_album", true);
        intent.putExtra("throwable", throwable);
        return intent;
    }

    /**
     * Starts the video player for viewing a video
     * with start intent {@link Intent#ACTION_VIEW}.
     *
     * @param context Context.
     * @param uri Uri of the video.
     * @param mimeType Mime type of the video.
     */
    public static void startViewVideo(Context context, Uri uri, String mimeType) {
        startViewVideo(context, uri, mimeType, false);
    }

    /**
     * Starts the video player for viewing a video
     * with start intent {@link Intent#ACTION_VIEW}.
     *
     * @param context Context.
     * @param item MediaItem being viewed.
     * @param showOverLockScreen True if launched from lock screen view.
     */
    public static void startViewVideo(Context context, AlbumItem item, boolean showOverLockScreen) {
        // Non-video items are ignored without feedback. The MarkerItem and MarkerOverlayItem
        // overloads do the same.
        if (item.getMediaType() != MediaType.VIDEO) {
            return;
        }

        // Local items may show over the lock screen. Remote items are always played from their
        // content URL with that option forced off.
        boolean throwable = item.hasActionSupport(AlbumItemActions.THROW);
        if (item.isLocal()) {
            String mimeType = item.getMimeType();
            startViewVideo(context, item.getContentUri(), mimeType, showOverLockScreen, throwable);
        } else {
            String mimeType = item.getMimeType();
            startViewVideo(context, Uri.parse(item.getContentUrl()), mimeType, false, throwable);
        }
    }

    /**
     * Starts the video player for viewing a video
     * with start intent {@link Intent#ACTION_VIEW}.
     *
     * @param context Caller context.
     * @param item MediaItem being viewed.
     */
    public static void startViewVideo(Context context, MarkerItem item) {
        if (item.getType() != MediaType.VIDEO) {
            return;
        }

        startViewVideo(context, item.getUri(), item.getMimeType(), false);
    }

    /**
     * Starts the video player for viewing a video
     * with start intent {@link Intent#ACTION_VIEW}.
     *
     * @param context Caller context.
     * @param item MediaItem being viewed.
     */
    public static void startViewVideo(Context context, MarkerOverlayItem item) {
        if (item.getType() != MediaType.VIDEO) {
            return;
        }

        startViewVideo(context, item.getUri(), item.getMimeType(), false);
    }

    private static void startViewVideo(Context context, Uri uri, String mimeType, boolean showOverLockScreen) {
        // URI-only entry points always pass throwable as true. Only the AlbumItem overload derives
        // it from THROW support.
        startViewVideo(context, uri, mimeType, showOverLockScreen, true);
    }

    private static void startViewVideo(Context context, Uri uri, String mimeType, boolean showOverLockScreen,
            boolean throwable) {
        Intent intent = buildVideoLaunchIntent(context, uri, mimeType, showOverLockScreen, throwable);
        try {
            // setFlags overwrites any flags, so NO_ANIMATION is the only flag on the player
            // intent.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.w("No activity found to handle intent " + intent.getAction()
                    + ", data: " + intent.getDataString(), e);
            showNoActivityAvailableToast(context);
        }
    }

    /**
     * Opens a map with a pinned position.
     *
     * @param context Used to fetch resources.
     * @param itemUri Uri for item to show location for.
     */
    public static void startShowOnMap(Context context, Uri itemUri) {
        Intent intent = new Intent(context, EditLocationActivity.class);
        intent.setAction("com.sonyericsson.album.intent.action.SHOW_ON_MAP");
        intent.setData(itemUri);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.w("No activity found to handle intent " + intent.getAction()
                    + ", data: " + intent.getDataString(), e);
            showNoActivityAvailableToast(context);
        }
    }

    /**
     * Opens a map for editing location of media item.
     *
     * @param context Used to fetch resources.
     * @param type MIME type of the item being edited. The item must be a single item.
     * @param itemUri Uri for item to edit location for.
     */
    public static void startEditLocation(Context context, String type, Uri itemUri) {
        // Items referenced by file URIs are skipped.
        if(!itemUri.toString().startsWith("file")){
            // Reached only when the URI text does not begin with "file". This is a string prefix
            // test, not a scheme comparison.
            ArrayList<Uri> uris = new ArrayList<>();
            uris.add(itemUri);
            startEditLocation(context, type, uris);
        }
    }

    /**
     * Opens a map for editing location of multiple media items.
     *
     * @param context Used to fetch resources.
     * @param type MIME type of items being edited. All items must be of the same media type.
     * @param itemUris Uris for items to edit location for.
     */
    public static void startEditLocation(
            Context context,
            String type,
            ArrayList<Uri> itemUris) {

        Intent intent = new Intent(context, EditLocationActivity.class);
        intent.setAction("com.sonyericsson.album.intent.action.EDIT_LOCATION");
        intent.putExtra("com.sonyericsson.album.intent.extra.EXTRA_CONTENT_URIS", itemUris);
        intent.setType(type);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.w("No activity found to handle intent " + intent.getAction()
                    + ", data: " + intent.getDataString(), e);
            showNoActivityAvailableToast(context);
        }
    }

    /**
     * Opens a browser with pre-set URI.
     *
     * @param context The context.
     * @param uri The pre-set URI.
     */
    public static void startBrowser(Context context, Uri uri) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (isIntentAvailable(context, intent)) {
            context.startActivity(intent);
        } else {
            Toast.makeText(context, R.string.album_toast_functionality_has_been_restricted_txt,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Starts collage creation for selected images.
     *
     * @param context The context.
     * @param uris The item URIs.
     */
    public static void startCreateCollage(Context context, ArrayList<Uri> uris) {
        // When the editor dependency is unavailable, the method does nothing and shows no toast.
        // The toast appears only when the dependency passes but no activity is found.
        if (DependencyManager.isAvailable(context, AlbumDependency.PHOTO_EDITOR)) {
            Intent intent = new Intent("com.velnenor.photoeditor.action.CREATE_COLLAGE");
            intent.putParcelableArrayListExtra("com.velnenor.photoeditor.extra.IMAGE_URI_LIST", uris);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Logger.w("No activity found to handle intent " + intent.getAction()
                        + ", data: " + intent.getDataString(), e);
                showNoActivityAvailableToast(context);
            }
        }
    }

    /**
     * Create animation GIF from burst images.
     *
     * @param context The context.
     * @param uri The URI to burst image.
     */
    public static void createAnimationFromBurst (Context context, Uri uri) {
        if (DependencyManager.isAvailable(context, AlbumDependency.PHOTO_EDITOR)) {
            Intent intent = new Intent("com.velnenor.photoeditor.action.CREATE_ANIMATION");
            intent.setDataAndType(uri, "image/*");
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Logger.w("No activity found to handle intent " + intent.getAction()
                        + ", data: " + intent.getDataString(), e);
                showNoActivityAvailableToast(context);
            }
        }
    }

    /**
     * Creates the time-shift viewer intent.
     *
     * @param context The context.
     * @param itemUri The item URI.
     *
     * @return The time-shift intent or null.
     */
    public static Intent createTimeShiftIntent(Context context, Uri itemUri) {
        // Returns null after showing a long toast, so callers must null-check before starting.
        Intent intent = createTimeShiftIntent(itemUri);
        if (isIntentAvailable(context, intent)) {
            return intent;
        } else {
            Toast.makeText(context, R.string.album_toast_operation_failed_txt,
                    Toast.LENGTH_LONG).show();
            return null;
        }
    }

    /**
     * Returns true if a time shift viewer app that supports
     * executing an {@link Intent} with the given {@code action} is available.
     *
     * @param context The context.
     * @param itemUri The item URI.
     *
     * @return True if an activity is available to handle the intent.
     */
    public static boolean isTimeShiftViewerAvailable(Context context, Uri itemUri) {
        return isIntentAvailable(context, createTimeShiftIntent(itemUri));
    }

    private static Intent createTimeShiftIntent(Uri itemUri) {
        return new Intent(ACTION_START_TIMESHIFT_VIEWER, itemUri);
    }

    /**
     * Creates a new image send intent for a URI.
     *
     * @param uri The image URI.
     * @param mimeType The image mime type.
     *
     * @return The send intent.
     */
    public static Intent createSendIntent(Uri uri, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType(mimeType);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * Creates a new image send intent for a URI.
     *
     * @param uri The image URI.
     * @param mimeType The image mime type.
     * @param notOriginal A string represents that the shared data is not original or not.
     *
     * @return The send intent.
     */
    public static Intent createSendIntent(Uri uri, String mimeType, IddShareEvent.ShareAsNotOriginal notOriginal) {
        Intent intent = createSendIntent(uri, mimeType);
        intent.putExtra(SHARE_AS_NOT_ORIGINAL, notOriginal.getString());
        return intent;
    }

    /**
     * Creates the view intent.
     *
     * @param uri The image URI.
     *
     * @return The view intent.
     */
    public static Intent createViewIntent(Uri uri) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * Creates an intent to launch the contact picker activity.
     *
     * @param context The context.
     *
     * @return The pick intent.
     */
    public static Intent createPickIntent(Context context) {
        Intent pickContactIntent = new Intent(ACTION_PICK);
        pickContactIntent.setType("vnd.android.cursor.dir/email_v2");
        // The fallback keeps the email data type and switches only the action to the platform pick
        // action. The returned intent is not rechecked.
        if (!IntentHelper.isIntentAvailable(context, pickContactIntent)) {
            // No social phonebook contact picker activity on device. Falling back to using the
            // default native picker
            pickContactIntent.setAction(Intent.ACTION_PICK);
        }
        return pickContactIntent;
    }

    /**
     * Check whether a intent action is un-mount intent action.
     *
     * @param intentAction The intent action
     * @return True, the input intent action is un-mount intent.
     */
    public static boolean isUnMountIntentAction(String intentAction) {
        // intentAction must be non-null. Calling equals on null throws NullPointerException.
        return intentAction.equals(Intent.ACTION_MEDIA_UNMOUNTED)
                || intentAction.equals(Intent.ACTION_MEDIA_EJECT)
                || intentAction.equals(Intent.ACTION_MEDIA_REMOVED)
                || intentAction.equals(Intent.ACTION_MEDIA_BAD_REMOVAL)
                || intentAction.equals(Intent.ACTION_MEDIA_SHARED);
    }

    /**
     * Simple helper to show a toast that an Activity was not found.
     *
     * @param context The context.
     */
    public static void showNoActivityAvailableToast(Context context) {
        Toast.makeText(context,
                context.getResources().getString(R.string.album_toast_activity_not_found_txt),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Starts a checked activity with the provided intent. If no activity is
     * available the user will be informed by a Toast.
     *
     * @param activity The activity which will start the new activity.
     * @param intent The intent which shall be used for the start.
     *
     * @return True if the activity exists, false if the activity does not exist.
     */
    public static boolean startActivitySilent(Activity activity, Intent intent) {
        // Despite the name, a missing activity does show a toast. "Silent" means the failure is
        // reported through the return value instead of an exception.
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Logger.w("No activity found to handle intent " + intent.getAction() + ", data: "
                    + intent.getDataString(), e);
            showNoActivityAvailableToast(activity);
            return false;
        }
    }

    /**
     * Starts a checked activity with the provided intent as a sub-activity.
     * If no activity is available the user will be informed by a Toast.
     *
     * @param activity The activity which will start the new activity.
     * @param intent The intent which shall be used for the start.
     * @param requestCode The requestCode to be used for the subsequent onActivityResult.
     *
     * @return True if the activity exists, false if the activity does not exist.
     */
    public static boolean startActivityForResultSilent(Activity activity, Intent intent, int requestCode) {
        try {
            // Same contract as startActivitySilent, with the result delivered to onActivityResult
            // under requestCode.
            activity.startActivityForResult(intent, requestCode);
            return true;
        } catch (ActivityNotFoundException e) {
            Logger.w("No activity found to handle intent " + intent.getAction() + ", data: "
                    + intent.getDataString(), e);
            showNoActivityAvailableToast(activity);
            return false;
        }
    }

    /**
     * Starts the settings activity.
     *
     * @param context Context.
     */
    public static void startSettingsActivity(Context context) {
        Intent intent = new Intent(context, SettingsActivity.class);
        context.startActivity(intent);
    }

    /**
     * Starts the renew rights activity.
     *
     * @param context Context.
     * @param sourceFilePath The file path of the DRM source for which to renew rights.
     */
    public static void startRenewRightsActivity(Context context, String sourceFilePath) {
        Intent intent = new Intent("com.sonyericsson.drmdialogs.RENEW_LICENSE");
        intent.putExtra("com.sonyericsson.drmdialogs.EXTRA_FILE_PATH", sourceFilePath);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // NEW_TASK allows starting from a non-activity context. If no handler is available,
        // nothing happens and nothing is shown.
        if (isIntentAvailable(context, intent)) {
            context.startActivity(intent);
        }
    }

    /**
     * Starts the editor view for the provided URI.
     * If the media is a sound-photo then Photo Editor will
     * handle it directly.
     *
     * @param context Context.
     * @param uri Uri for item to edit.
     * @param trackingEvent Tracking event for the editor usage.
     * @param type Type of the item to be edited.
     */
    public static void startEditor(Context context, Uri uri, String trackingEvent, SomcMediaType type) {
        Intent intent = new Intent(Intent.ACTION_EDIT, uri);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            // Sound photos go straight to the editor package with no chooser. Everything else is
            // wrapped in a chooser, which replaces the intent that the catch block logs.
            if (type == SomcMediaType.SOUND_PHOTO) {
                intent.setPackage("com.sonyericsson.photoeditor");
            } else {
                intent = Intent.createChooser(intent, null);
            }
            context.startActivity(intent);
            // Editor usage is tracked only after the start succeeds.
            IddEditEvent.trackEvent(trackingEvent);
        } catch (ActivityNotFoundException e) {
            Logger.e("No activity found to handle intent " + intent.getAction() + ", data: "
                    + intent.getDataString(), e);
            showNoActivityAvailableToast(context);
        }
    }

    /**
     * Starts the video trimmer for the provided URI.
     *
     * @param context Context.
     * @param uri Uri for item to edit.
     * @param type Type of the item to be edited.
     */
    public static void startVideoTrimmer(Context context, Uri uri, String type) {
        Intent intent = getVideoTrimIntent(uri, type);
        // setFlags replaces any flags on the trim intent, leaving only the read grant.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.e("No activity found to handle intent " + ACTION_TRIM, e);
            showNoActivityAvailableToast(context);
        }
    }

    /**
     * Starts the Media Server setting activity.
     *
     * @param context Context.
     */
    public static void startMediaServerActivity(Context context) {
        Intent intent = new Intent("com.sonyericsson.dlna.intent.action.MEDIA_SERVER_SETTING");
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.w("No activity found to handle intent " + intent.getAction()
                    + ", data: " + intent.getDataString(), e);
            showNoActivityAvailableToast(context);
        }
    }

    /**
     * Starts the Debug activity.
     *
     * @param context Context.
     */
    public static void startDebugActivity(Context context) {
        Intent intent = new Intent(context, DebugActivity.class);
        context.startActivity(intent);
    }

    /**
     * Starts the Recovery activity.
     *
     * @param context Context.
     */
    public static void startRecoveryActivity(Context context) {
        Intent intent = new Intent(context, RecoveryHostActivity.class);
        context.startActivity(intent);
    }

    /**
     * Creation of video-trimmer intent.
     *
     * @param uri Uri for item to edit.
     * @param type MimeType to set to intent.
     * @return Intent Created intent.
     */
    public static Intent getVideoTrimIntent(Uri uri, String type) {
        Intent intent = new Intent(ACTION_TRIM);
        intent.setDataAndType(uri, type);
        return intent;
    }

    /**
     * Gets an intent to launch the main activity.
     *
     * @return Intent to start the main activity.
     */
    public static Intent getMainActivityIntent() {
        // Targets an explicit component. CLEAR_TASK with NEW_TASK discards the existing task, and
        // TASK_ON_HOME makes Back return to the home screen.
        final Intent mainIntent = Intent.makeMainActivity(new ComponentName(
                "com.sonyericsson.album", "com.sonyericsson.album.MainActivity"));
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        return mainIntent;
    }

    /**
     * Parse launch folder type from the intent.
     *
     * @param intent the intent
     * @return  the lunch folder type
     */
    public static String getLaunchFolderType(Intent intent) {
        if (intent == null) {
            return "";
        }
        if (Objects.equals(intent.getAction(), Intent.ACTION_VIEW)) {
            Uri uri = intent.getData();
            if (uri == null) {
                return "";
            }
            String scheme = uri.getScheme();
            String host = uri.getHost();
            if ("album".equals(scheme) && "folder".equals(host)) {
                String launchFolderType = uri.getQueryParameter("launch_folder_type");
                if (Objects.equals(launchFolderType, LAUNCH_TYPE_BUCKET)) {
                    return isValidLaunchFolderIntent(uri) ? LAUNCH_TYPE_BUCKET : "";
                }
                if (Objects.equals(launchFolderType, LAUNCH_TYPE_BURST)) {
                    return isValidLaunchFolderIntent(uri) ? LAUNCH_TYPE_BURST : "";
                }
                if (Objects.equals(launchFolderType, LAUNCH_TYPE_ALBUM_BACKUP)) {
                    return LAUNCH_TYPE_ALBUM_BACKUP;
                }
                return isValidLaunchFolderIntent(uri) ? LAUNCH_TYPE_BUCKET : "";
            }
        }
        return "";
    }

    /**
     * A bucket_id is valid only if it parses as a long. For example, "42" and "-7" pass, while
     * "4a", "" and an absent parameter fail.
     */
    private static boolean isValidLaunchFolderIntent(Uri uri) {
        String bucketId = uri.getQueryParameter("bucket_id");
        boolean isValid = false;
        if (!TextUtils.isEmpty(bucketId)) {
            try {
                Long.parseLong(bucketId);
                isValid = true;
            } catch (NumberFormatException ignore) {
            }
        }
        return isValid;
    }

    private static Intent createSendMultipleIntent(ArrayList<Uri> uris, String type) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.setType(type);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * Start Album details on Google Play Store.
     *
     * @param context The context to use.
     */
    public static void startAlbumDetailOfGooglePlayStore(Context context) {
        // The store page opens only when the store dependency is available. A missing store app is
        // only logged, with no toast.
        if (DependencyManager.isAvailable(context,
                AlbumDependency.ALBUM_GOOGLE_PLAY_STORE_AVAILABILITY)) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.sonyericsson.album"));
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Logger.e("Could not start GooglePlay.", e);
            }
        }
    }

    /**
     * Create NoticeActivity intent.
     *
     * @param context The context to use
     * @param info notice info
     *
     * @return intent which contains important notice info
     */
    public static Intent createNoticeActivityIntent(@NonNull Context context, NoticeInfo info) {
        Intent intent = new Intent(context, NoticeActivity.class);
        // CLEAR_TOP finishes activities above an existing NoticeActivity instead of stacking a
        // second one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("important_notice_info", info);
        return intent;
    }

    /**
     * Starts NoticeActivity showing the given notice.
     *
     * @param activity The activity to start the notice from
     * @param info notice info
     */
    public static void startNoticeActivity(@NonNull Activity activity, NoticeInfo info) {
        activity.startActivity(createNoticeActivityIntent(activity, info));
    }

    /**
     * Create Amazon notice intent.
     *
     * @param context The context to use.
     * @param info notice info.
     *
     * @return intent which contains amazon notice info.
     */
    public static Intent createAmazonNoticeActivityIntent(@NonNull Context context, AmazonNoticeInfo info) {
        Intent intent = new Intent(context, AmazonNoticeActivity.class);
        // No task flags are set here, unlike createNoticeActivityIntent.
        intent.putExtra("important_notice_info", info);
        return intent;
    }

    /**
     * Create the intent to launch to folder.
     *
     * @param bucketId the bucket id to launch
     * @return the intent to launch to folder
     */
    public static Intent createLaunchFolderIntent(String bucketId) {
        Uri.Builder builder = Uri.parse(LAUNCH_FOLDER).buildUpon();
        builder.appendQueryParameter("launch_folder_type", LAUNCH_TYPE_BUCKET)
                .appendQueryParameter("bucket_id", bucketId);
        return createLaunchFolderIntent(builder.build());
    }

    /**
     * Create the intent to launch to burst folder.
     *
     * @param bucketId the bucket id to launch
     * @param folderName the folder name to display
     * @param context the context to use
     * @return the intent to launch to burst folder
     */
    public static Intent createLaunchBurstFolderIntent(String bucketId, String folderName, Context context) {
        Uri.Builder builder = Uri.parse(LAUNCH_FOLDER).buildUpon();
        builder.appendQueryParameter("launch_folder_type", LAUNCH_TYPE_BURST)
                .appendQueryParameter("bucket_id", bucketId);
        // Unlike the bucket and backup variants, this intent names MainActivity explicitly and
        // adds no task flags.
        Intent intent = new Intent(Intent.ACTION_VIEW, builder.build());
        intent.setClass(context, MainActivity.class);
        // The display-name extra is added only for a non-empty name. With a null or empty name,
        // the receiver sees no extra at all.
        if (!TextUtils.isEmpty(folderName)) {
            intent.putExtra("force_display_folder_name", folderName);
        }
        return intent;
    }

    /**
     * Create the intent to launch to album backup folder.
     *
     * @return the intent to launch to album backup folder
     */
    public static Intent createLaunchAlbumBackupFolderIntent() {
        Uri.Builder builder = Uri.parse(LAUNCH_FOLDER).buildUpon();
        builder.appendQueryParameter("launch_folder_type", LAUNCH_TYPE_ALBUM_BACKUP);
        return createLaunchFolderIntent(builder.build());
    }


    private static Intent createLaunchFolderIntent(Uri folderUri) {
        Intent openFolderIntent = new Intent(Intent.ACTION_VIEW, folderUri);
        openFolderIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        openFolderIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        openFolderIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // From API 21 the folder opens as its own document task. Earlier releases use
        // CLEAR_WHEN_TASK_RESET, which NEW_DOCUMENT supersedes from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            openFolderIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        } else {
            openFolderIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        }
        return openFolderIntent;
    }

    /**
     * Start sony movie creator.
     *
     * @param activity the activity to start sony movie creator.
     * @return if can start sony movie creator, return true, else return false.
     */
    public static boolean startMovieCreator(Activity activity) {
        if (activity == null) {
            return false;
        }
        if (!DependencyManager.isAvailable(activity, AlbumDependency.MOVIE_CREATOR_AVAILABILITY)) {
            return false;
        }
        PackageManager packageManager = activity.getPackageManager();
        // The returned launch intent has its action replaced on the next line before the
        // availability check.
        Intent launchIntent = packageManager.getLaunchIntentForPackage("com.velnenor.moviecreator.rmm");
        // The launcher intent's action is overridden so the target opens its movie page instead of
        // its main screen.
        launchIntent.setAction(MOVIE_CREATOR_SHOW_MOVIE_PAGE_ACTION);
        if (!IntentHelper.isIntentAvailable(activity, launchIntent)) {
            return false;
        }
        activity.startActivity(launchIntent);
        return true;
    }

    /**
     * Start 3d creator.
     *
     * @param activity the activity to start 3d creator.
     * @return if can start sony 3d creator, return true, else return false
     */
    public static boolean start3dCreator(Activity activity) {
        if (activity == null) {
            return false;
        }
        if (!DependencyManager.isAvailable(activity, AlbumDependency.CREATOR_3D_AVAILABILITY)) {
            return false;
        }
        PackageManager packageManager = activity.getPackageManager();
        // The launch intent is used unchanged. The availability check below decides whether it is
        // started.
        Intent launchIntent = packageManager.getLaunchIntentForPackage("com.velnenor.scan3d");
        if (!IntentHelper.isIntentAvailable(activity, launchIntent)) {
            return false;
        }
        activity.startActivity(launchIntent);
        return true;
    }

    /**
     * Start to create movie.
     *
     * @param activity the activity
     * @param selectedItems items to create movie
     * @return if can create movie, return true, else return false
     */
    public static boolean startToCreateHighlightMovie(Activity activity, List<AlbumItem> selectedItems) {
        // A null or empty selection returns false before the dependency check runs.
        if (activity == null || selectedItems == null) {
            return false;
        }
        if (selectedItems.isEmpty()) {
            return false;
        }
        if (!DependencyManager.isAvailable(activity, AlbumDependency.MOVIE_CREATOR_SEND_MULTIPLE_SUPPORT)) {
            return false;
        }
        ArrayList<Uri> uris = new ArrayList<Uri>();
        // At most 500 items are sent, taken from the head of the list in order. For example, 620
        // selected items send the first 500 and drop the last 120 without notice.
        int len = Math.min(selectedItems.size(), 500);
        for (int pos = 0; pos < len; pos++) {
            Uri uri = selectedItems.get(pos).getContentUri();
            // Map the volume name in the content URI to the generic external volume.
            String uri_str = uri.toString();
            // The volume name in each content URI is rewritten to "external". A URI containing
            // "external_primary" has its first occurrence replaced. Otherwise the lowercased UUID
            // of the external card is replaced, if there is one and it appears in the URI.
            // replaceFirst treats its first argument as a regular expression, so this stays
            // correct only while the searched text has no regex metacharacters.
            if (uri.toString().contains("external_primary")) {
                uri_str = uri.toString().replaceFirst("external_primary", "external");
            } else {
                String uuid = ExternalStorageUtil.getUuid(
                        activity.getApplicationContext(),
                        ExternalStorageUtil.getExtCardPath(activity.getApplicationContext()));
                // The UUID is lowercased before matching because the check is case-sensitive. A
                // null UUID leaves the URI unchanged.
                if (uuid != null && uri.toString().contains(uuid.toLowerCase())) {
                    uri_str = uri.toString().replaceFirst(uuid.toLowerCase(), "external");
                }
            }
            uris.add(Uri.parse(uri_str));
        }
        Intent intent = createSendMultipleIntent(uris, "*/*");
        // Pinning the package makes the availability check below test only that one target.
        intent.setPackage("com.velnenor.moviecreator.rmm");
        if (!IntentHelper.isIntentAvailable(activity, intent)) {
            return false;
        }
        activity.startActivity(intent);
        return true;
    }

    /**
     * Starts the cloud drive sync service so that it uploads the contents waiting in its queue.
     *
     * @param context the context to start the service from
     */
    public static void startAmazonDriveSyncServiceUpload(Context context) {
        Intent intent = new Intent(context, AmazonDriveSyncService.class);
        intent.setAction(AmazonDriveSyncService.ACTION_UPLOAD_CONTENTS);
        context.startService(intent);
    }

    /**
     * Starts the PlayMemories Online login flow.
     *
     * @param activity the activity to start the login from
     * @param createAccount true to create a new account instead of signing in
     * @param reauthorize true if an expired sign in is renewed, which syncs when it succeeds
     */
    public static void startPlayMemoriesLoginActivity(Activity activity, boolean createAccount,
            boolean reauthorize) {
        Intent intent = new Intent(activity, Npam2LoginActivity.class);
        intent.putExtra("EXTRA_PLAYMEMORIES_LOGIN_CREATE_ACCOUNT", createAccount);
        intent.putExtra("EXTRA_PLAYMEMORIES_LOGIN_REAUTHORIZE", reauthorize);
        activity.startActivity(intent);
    }

    /**
     * Asks the reauthorize service to renew the PlayMemories Online token in the background.
     *
     * @param context the context to start the service from
     */
    public static void reauthorizePlayMemoriesToken(Context context) {
        Intent intent = new Intent(context, PlayMemoriesReauthService.class);
        intent.setAction("com.sonyericsson.album.online.PLAYMEMORIES_REAUTHORIZE");
        context.startService(intent);
    }

    /**
     * Starts the PlayMemories Online welcome screen.
     *
     * @param activity the activity to start the screen from
     */
    public static void startWelcomeActivity(Activity activity) {
        activity.startActivity(new Intent(activity, WelcomeActivity.class));
    }

    /**
     * Creates the intent of the upload screen for one file.
     *
     * @param activity the activity that starts the upload screen
     * @param isUploadingLocalFiles whether the file is a local one (the caller picks how to start
     *            the screen from it)
     * @param uri the content to upload
     * @param mimeType the mime type of the content
     * @param albumId the id of the online album to preselect, or null
     * @return the upload intent
     */
    public static Intent createUploadSingle(Activity activity, boolean isUploadingLocalFiles,
            Uri uri, String mimeType, String albumId) {
        Intent intent = createUploadIntent(activity, "com.sonyericsson.album.intent.action.UPLOAD_SINGLE",
                mimeType, albumId);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        return intent;
    }

    /**
     * Creates the intent of the upload screen for several files.
     *
     * @param activity the activity that starts the upload screen
     * @param isUploadingLocalFiles whether the files are local ones (the caller picks how to
     *            start the screen from it)
     * @param uris the contents to upload
     * @param mimeType the mime type of the contents
     * @param albumId the id of the online album to preselect, or null
     * @return the upload intent
     */
    public static Intent createUploadMultipleIntent(Activity activity,
            boolean isUploadingLocalFiles, ArrayList<Uri> uris, String mimeType, String albumId) {
        Intent intent = createUploadIntent(activity,
                "com.sonyericsson.album.intent.action.UPLOAD_MULTIPLE", mimeType, albumId);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        return intent;
    }

    /*
     * The upload screen answers these actions in this package; it reads the album id under
     * ALBUM_ID.
     */
    private static Intent createUploadIntent(Activity activity, String action, String mimeType,
            String albumId) {
        Intent intent = new Intent(action);
        intent.setPackage(activity.getPackageName());
        intent.setType(mimeType);
        intent.putExtra("ALBUM_ID", albumId);
        return intent;
    }

    /**
     * Creates the intent of the collection picker, which returns the chosen collection together
     * with the items to add to it.
     *
     * @param activity the activity that starts the picker
     * @param filesToUpload the local contents to upload
     * @param remoteIds the ids of online items to add
     * @param collectionId the id of the collection to preselect, or null
     * @return the picker intent
     */
    public static Intent createCollectionPickerIntent(Activity activity, ArrayList<Uri> filesToUpload,
            ArrayList<String> remoteIds, String collectionId) {
        Intent intent = new Intent(activity, PickerActivity.class);
        intent.putParcelableArrayListExtra(AddToCollectionConstants.EXTRA_CONTENT_URIS_TO_UPLOAD,
                filesToUpload);
        intent.putStringArrayListExtra(AddToCollectionConstants.EXTRA_ONLINE_IDS_TO_ADD, remoteIds);
        intent.putExtra(AddToCollectionConstants.EXTRA_COLLECTION_ID, collectionId);
        return intent;
    }
}
