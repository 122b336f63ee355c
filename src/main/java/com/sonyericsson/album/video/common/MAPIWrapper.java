package com.sonyericsson.album.video.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.support.v4.view.ViewPager;

/**
 * A class to make APIs for version M or above.
 *
 */
public class MAPIWrapper {

    public static  final int FEATURE_SUPPORT_ACTION_BAR = 108;

    /**
     * Prohibit instantiating this class from outside.
     */
    private MAPIWrapper() {
    }

    /**
     * Check the SDK version that is SDK_INT becomes the version M (23) or greater or not.
     * @return true if the SDK version becomes M or greater.
     */
    public static boolean isMOrLater() {
        // API level 23 is Android M.
        return Build.VERSION.SDK_INT >= 23;
    }

    /**
     * Check whether you have been granted a particular permission.
     *
     * @param context Context is the current context
     * @param permission String defines the name of the permission being checked.
     * @return boolean true if the specified permission is granted (PERMISSION_GRANTED), false if not.
     */
    public static boolean checkSelfPermission(Context context, String permission) {
        // Context.checkSelfPermission exists from API 23 only; call this only when isMOrLater() is
        // true.
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Determine whether a rationale should be shown before requesting a particular permission.
     *
     * @param activity Activity object
     * @param permission String defines the name of the permission being requested
     * @return true if a rationale should be shown, false if not.
     */
    public static boolean shouldShowRequestPermissionRationale(Activity activity,
            String permission) {
        // Activity.shouldShowRequestPermissionRationale also needs API 23 or later.
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    /**
     * Requests permissions to be granted to this application at the runtime.
     *
     * @param activity Activity object
     * @param permissions String array of permissions to be requested.
     * @param requestCode Integer application specific request code to match with a result
     * reported to <class>OnRequestPermissionsResultCallback</class>.
     */
    public static void requestPermissions(Activity activity, String[] permissions,
            int requestCode) {
        // The result is delivered to onRequestPermissionsResult with the same requestCode. API 23
        // or later only.
        activity.requestPermissions(permissions, requestCode);
    }

    /**
     * Returns a color associated with a particular resource ID and styled for the current theme.
     *
     * @param context Context object.
     * @param id int color resource identifier
     * @return int a single color value
     */
    public static int getColor(Context context, int id) {
        if (context == null) {
            throw new IllegalArgumentException("args must not be null.");
        }
        // Context.getColor(int) needs API 23 or later and applies the current theme.
        return context.getColor(id);
    }

    /**
     * Add a new callback method to be inovked when the selected page has been changed.
     *
     * @param viewPager A ViewPager object.
     * @param listener An OnPageChangeListener instance containing listener code.
     */
    public static void addOnPageChangeListener(ViewPager viewPager,
            ViewPager.OnPageChangeListener listener) {
        // A null pager or listener is silently ignored instead of throwing.
        if (viewPager != null && listener != null) {
            viewPager.addOnPageChangeListener(listener);
        }
    }

    /**
     * Remove an existing callback method to be invoked when the selected page has been changed.
     *
     * @param viewPager A ViewPager object.
     * @param listener An OnPageChangeListener instance containing listener code.
     */
    public static void removeOnPageChangeListener(ViewPager viewPager,
            ViewPager.OnPageChangeListener listener) {
        // As with adding, null arguments are ignored.
        if (viewPager != null && listener != null) {
            viewPager.removeOnPageChangeListener(listener);
        }
    }

    /**
     * Mute or unmute the music stream.
     *
     * @param audioManager A AudioManager object.
     * @param isLowerVolume true to mute the stream, false to unmute it.
     */
    public static void adjustStreamVolume(AudioManager audioManager,
            boolean isLowerVolume) {
        if (audioManager == null) {
            throw new IllegalArgumentException("args must not be null.");
        }
        // -100 and 100 are the values of AudioManager.ADJUST_MUTE and ADJUST_UNMUTE, so the stream
        // is muted or unmuted rather than stepped.
        final int volumeChange = isLowerVolume ? -100 : 100;
        final int streamType = AudioManager.STREAM_MUSIC;
        // Flags 0 means no volume UI is shown and no sound is played.
        audioManager.adjustStreamVolume(streamType, volumeChange, 0);
    }
}
