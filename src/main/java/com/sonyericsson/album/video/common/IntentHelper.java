package com.sonyericsson.album.video.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.audiofx.AudioEffect;
import android.net.Uri;

import com.sonyericsson.album.common.util.AppSignValidator;

/**
 * IntentHelper provides helper methods for Intent related logic.
 */
public final class IntentHelper {

    private static final String VIDEO_EDITOR_PACKAGE = "com.velnenor.moviecreator";

    /**
     * Action for editing a movie in Movie Editor.
     */
    private static final String VIDEO_EDITOR_ACTION_EDIT =
            "com.velnenor.moviecreator.intent.action.EDIT";

    /**
     * Action with Pre 19H Movie Creator versions.
     * Used to start Movie Creator in Photo capture mode.
     */
    private static final String VIDEO_EDITOR_ACTION_PHOTO_CAPTURE =
            "com.velnenor.moviecreator.intent.action.PHOTO_CAPTURE";

    /**
     * Used to add the time position of the seekbar of a video in the video player to the Intent.
     * The value is stored as a long.
     */
    private static final String VIDEO_EDITOR_EXTRA_TIME_POSITION =
            "com.velnenor.moviecreator.intent.extra.TIME_POSITION";

    /**
     * Used to add the dir id of the cache folder to save to frame grabs.
     * The value is stored as a string.
     */
    private static final String VIDEO_EDITOR_EXTRA_SAVE_DESTINATION_GRAB =
            "com.velnenor.moviecreator.intent.extra.SAVE_DESTINATION_GRAB";

    /**
     * Used to add the dir id of the cache folder to save to image clips.
     * The value is stored as a string.
     */
    private static final String VIDEO_EDITOR_EXTRA_SAVE_DESTINATION_TRIM =
            "com.velnenor.moviecreator.intent.extra.SAVE_DESTINATION_TRIM";

    /**
     * Used with Pre 19H Movie Creator versions.
     * Used to add the dir id of the cache folder to save to frame grabs and image clips.
     * The value is stored as a string.
     */
    private static final String VIDEO_EDITOR_EXTRA_SAVE_DESTINATION =
            "com.velnenor.moviecreator.intent.extra.SAVE_DESTINATION";

    /**
     * To Avoid instantiation.
     */
    private IntentHelper() {
    }

    /**
     * Returns whether the provided Intent can be handled by an activity on the device.
     *
     * @param context the application context
     * @param intent  the Intent to check for an activity resolution
     * @return true if an activity can handle the Intent
     * @throws IllegalArgumentException if context is null
     */
    public static boolean isIntentAvailable(Context context, Intent intent) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null");
        }

        // A null intent reports unavailable instead of throwing.
        if (intent == null) {
            return false;
        }

        Intent resolveIntent = intent;
        PackageManager packageManager = context.getPackageManager();
        // A non-null result only means some activity matches. When several match, the system's
        // chooser entry is returned, which still counts as available.
        return packageManager.resolveActivity(resolveIntent, PackageManager.GET_RESOLVED_FILTER)
                != null;
    }

    /**
     * Starts the Android Video Player settings.
     *
     * @param context Context
     * @see com.sonyericsson.album.video.settings.SettingsActivity
     */
    public static void startSettings(Context context) {
        // setClassName makes the intent explicit, so only this settings activity receives it. The
        // action selects which page it shows.
        Intent intent = new Intent("com.sonyericsson.album.video.action.SHOW_SETTINGS");
        intent.setClassName(context, "com.sonyericsson.album.video.settings.SettingsActivity");
        context.startActivity(intent);
    }

    /**
     * Starts the Android Video Player settings page for subtitle.
     *
     * @param context Context
     * @see com.sonyericsson.album.video.settings.SettingsActivity
     */
    public static void startSubtitleSettingsDirect(Context context) {
        // Same activity as startSettings. The subtitle action opens the subtitle page directly.
        Intent intent = new Intent("com.sonyericsson.album.video.action.SHOW_SUBTITLE_SETTINGS");
        intent.setClassName(context, "com.sonyericsson.album.video.settings.SettingsActivity");
        context.startActivity(intent);
    }

    /**
     * Starts an editor application to edit a movie.
     *
     * @param context Context
     * @param uri     Uri of the file
     * @param type    a string describing the media type
     * @return true if an editor application could be found
     * @throws IllegalArgumentException if context or uri is null
     */
    public static boolean startEditMovie(Context context, Uri uri, String type) {
        if (context == null || uri == null) {
            throw new IllegalArgumentException("context and uri are not allowed to be null");
        }

        // Availability is checked first because startActivity throws ActivityNotFoundException
        // when nothing resolves.
        Intent intent = getEditAppIntent(uri, type);
        boolean intentAvailable = isIntentAvailable(context, intent);
        if (intentAvailable) {
            context.startActivity(intent);
        }
        return intentAvailable;
    }

    /**
     * Checks if an application that supports editing is installed.
     *
     * @param context Context
     * @param uri     Uri of the file
     * @param type    a string describing the media type
     * @return true if an editor application could be found
     * @throws IllegalArgumentException if context or uri is null
     */
    public static boolean isEditAppInstalled(Context context, Uri uri, String type) {
        if (context == null || uri == null) {
            throw new IllegalArgumentException("context and uri are not allowed to be null");
        }

        Intent intent = getEditAppIntent(uri, type);
        return isIntentAvailable(context, intent);
    }

    private static Intent getEditAppIntent(Uri uri, String type) {
        // Generic ACTION_EDIT: any installed editor may match, with no signature check.
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setDataAndType(uri, type);
        return intent;
    }

    /**
     * Starts a trusted video editor application.
     * The application will first be validated by checking the signature.
     * Falls back to the photo capture action of Pre 19H Movie Creator versions.
     *
     * @param context     Context
     * @param uri         Uri of the file
     * @param type        a string describing the media type
     * @param timePos     long value describing the current position of the video in the player
     * @param saveDestGrab the cached folder to save the frame grabs
     * @param saveDestTrim the cached folder to save the image clips
     * @return true if the editor application could start, false otherwise
     * @throws IllegalArgumentException if context or uri is null
     */
    public static boolean startVideoEditor(Context context, Uri uri, String type, long timePos,
            String saveDestGrab, String saveDestTrim) {
        if (context == null || uri == null) {
            throw new IllegalArgumentException("context and uri are not allowed to be null");
        }
        //Check for the edit action of the Movie Creator app.
        Intent intent = getVideoEditorAppIntent(context, uri, type);
        if (intent != null) {
            // timePos is sent as a long, the type the extra is read as.
            intent.putExtra(VIDEO_EDITOR_EXTRA_TIME_POSITION, timePos);
            intent.putExtra(VIDEO_EDITOR_EXTRA_SAVE_DESTINATION_GRAB, saveDestGrab);
            intent.putExtra(VIDEO_EDITOR_EXTRA_SAVE_DESTINATION_TRIM, saveDestTrim);
            context.startActivity(intent);
            return true;
        } else { //Check for the Pre 19H Movie Creator app.
            // Fallback for the older photo capture action. It takes one destination only,
            // saveDestGrab, so saveDestTrim is not sent.
            intent = getVideoEditorAppIntent191H(context, uri, type);
            if (intent != null) {
                intent.putExtra(VIDEO_EDITOR_EXTRA_TIME_POSITION, timePos);
                intent.putExtra(VIDEO_EDITOR_EXTRA_SAVE_DESTINATION, saveDestGrab);
                context.startActivity(intent);
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if an application that supports video editing is installed.
     * The application will first be validated by checking the signature.
     * Falls back to the photo capture action of Pre 19H Movie Creator versions.
     *
     * @param context     the application context
     * @param uri         the uri of the file
     * @param type        the MIME type string describing the media type
     * @return true if a video editor application could be found, false otherwise
     * @throws IllegalArgumentException if context or uri is null
     */
    public static boolean isVideoEditorAppInstalled(Context context, Uri uri, String type) {
        if (context == null || uri == null) {
            throw new IllegalArgumentException("context and uri are not allowed to be null");
        }
        //Check for the edit action of the Movie Creator app.
        boolean availableMC = getVideoEditorAppIntent(context, uri, type) != null;
        //Otherwise check for the Pre 19H Movie Creator app.
        return availableMC || getVideoEditorAppIntent191H(context, uri, type) != null;
    }

    /**
     * Returns an explicit intent for the first resolved activity whose package passes the
     * signature check, or null if none passes. Pinning the class name keeps the launch on that
     * validated component.
     */
    private static Intent getVideoEditorAppIntent(Context context, Uri uri, String type) {
        Intent intent = new Intent(VIDEO_EDITOR_ACTION_EDIT);
        intent.setDataAndType(uri, type);
        PackageManager packageMgr = context.getPackageManager();
        for (ResolveInfo info : packageMgr.queryIntentActivities(intent, 0)) {
            if (AppSignValidator.validate(context, info.activityInfo.packageName,
                    AppSignValidator.SOMC_CERT_FINGERPRINTS)) {
                intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                return intent;
            }
        }
        return null;
    }

    /**
     * Same lookup as getVideoEditorAppIntent, but for the older photo capture action.
     */
    private static Intent getVideoEditorAppIntent191H(Context context, Uri uri, String type) {
        Intent intent = new Intent(VIDEO_EDITOR_ACTION_PHOTO_CAPTURE);
        intent.setDataAndType(uri, type);
        PackageManager packageMgr = context.getPackageManager();
        for (ResolveInfo info : packageMgr.queryIntentActivities(intent, 0)) {
            if (AppSignValidator.validate(context, info.activityInfo.packageName,
                    AppSignValidator.SOMC_CERT_FINGERPRINTS)) {
                intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                return intent;
            }
        }
        return null;
    }

    /**
     * Enum for external apps. Ex. check for audio effect control panel app.
     */
    public enum ExternalApp {
        /**
         * Audio effect control panel.
         */
        AUDIO_EFFECT_CONTROL_PANEL(
                new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL));

        /**
         * Each constant holds one Intent shared by all callers. isAvailable only reads it.
         */
        private final Intent mIntent;

        /**
         * Construct an Intent from class ExternalApp.
         *
         * @param intent The intent to start external app
         */
        ExternalApp(Intent intent) {
            mIntent = intent;
        }

        /**
         * Check if intent is available on device.
         *
         * @param context The application context
         * @return If the external app or package is installed on the device.
         */
        public boolean isAvailable(Context context) {
            // A null context throws IllegalArgumentException from isIntentAvailable.
            return isIntentAvailable(context, mIntent);
        }
    }

}
