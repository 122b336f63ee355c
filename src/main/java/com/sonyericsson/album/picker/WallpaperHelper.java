/*
 * Sets a picked image as home or lock screen wallpaper in two steps: startCropActivity launches an
 * external crop activity that writes to a hidden file in external storage, and
 * handleActivityResult takes that activity's result, reads the returned URI and passes it to
 * WallpaperManager. The target travels inside the request code as 200 plus the target flag, so no
 * state is kept between the calls. The temporary file is deleted once setWallpaper has run,
 * whatever its outcome.
 */
package com.sonyericsson.album.picker;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.sonyericsson.album.R;
import com.sonyericsson.album.common.util.AspectRatio;
import com.sonyericsson.album.common.util.SizeUtils;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.util.IntentHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Helper class to set wallpaper.
 */
public class WallpaperHelper {
    /**
     * Leading-dot name in the external storage root; startCropActivity and setWallpaper must build
     * the same path.
     */
    private static final String TEMPORARY_WALLPAPER_FILENAME = ".wallpaper";

    private static final String IMAGE_TYPE = "image/*";

    private static final String KEY_SET_AS_WALLPAPER = "set-as-wallpaper";
    private static final String KEY_NO_FACE_DETECTION = "noFaceDetection";
    private static final String KEY_OUTPUT = "output";
    private static final String KEY_SCALE = "scale";
    private static final String KEY_SCALE_UP_IF_NEEDED = "scaleUpIfNeeded";
    private static final String KEY_OUTPUT_X = "outputX";
    private static final String KEY_OUTPUT_Y = "outputY";
    private static final String KEY_ASPECT_X = "aspectX";
    private static final String KEY_ASPECT_Y = "aspectY";
    private static final String KEY_SPOTLIGHT_X = "spotlightX";
    private static final String KEY_SPOTLIGHT_Y = "spotlightY";

    /**
     * Request codes are this base plus the WallpaperManager target flag: FLAG_SYSTEM gives 201,
     * FLAG_LOCK 202, both together 203.
     */
    private static final int REQUEST_CROP_FOR_WALLPAPER_BASE = 200;

    /**
     * Starts crop and set activity.
     * @param activity The parent activity.
     * @param uri The uri to set to wallpaper.
     * @param target The target to set wallpaper.
     * @return true if starting activity is succeeded.
     */
    public static boolean startCropActivity(@NonNull Activity activity, @NonNull Uri uri, int target) {
        Uri outputUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
                TEMPORARY_WALLPAPER_FILENAME));
        Context context = activity.getApplicationContext();
        // Only exactly FLAG_LOCK gets the lock-screen crop; FLAG_SYSTEM and the combined value 3
        // use the home-screen sizing.
        Intent cropIntent = target == WallpaperManager.FLAG_LOCK ?
                buildCropForLockScreenIntent(context, uri, outputUri) :
                    buildCropForHomeScreenIntent(context, uri, outputUri);
        return IntentHelper.startActivityForResultSilent(activity, cropIntent,
                REQUEST_CROP_FOR_WALLPAPER_BASE + target);
    }

    /**
     * Handles result from crop activity.
     * @param activity The parent activity.
     * @param requestCode The requested code of crop activity.
     * @param resultCode The result code of crop activity.
     * @param intent The intent that conveyed crop activity result.
     * @return true in terms of handling result is succeeded.
     */
    public static boolean handleActivityResult(@NonNull Activity activity, int requestCode,
            int resultCode, Intent intent) {
        // Example: request code 202 gives target 2, FLAG_LOCK; any code outside 201 to 203 returns
        // false untouched.
        int target = requestCode - REQUEST_CROP_FOR_WALLPAPER_BASE;
        if (target < WallpaperManager.FLAG_SYSTEM
                || target > (WallpaperManager.FLAG_SYSTEM | WallpaperManager.FLAG_LOCK)) {
            return false;
        }
        // A cancelled crop or missing intent returns false with no toast and leaves the temporary
        // file in place.
        if (resultCode != Activity.RESULT_CANCELED && intent != null) {
            Context context = activity.getApplicationContext();
            Uri wallpaperUri = intent.getData();
            if (setWallpaper(context, wallpaperUri, target)) {
                return true;
            }
            // Shown only when a result arrived but setting the wallpaper failed.
            Toast.makeText(context, context.getResources()
                        .getString(R.string.album_lockscreen_could_not_load_wallpaper_txt),
                    Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    @NonNull
    private static Intent buildCropForLockScreenIntent(Context context, Uri inputUri,
            Uri outputUri) {
        Intent intent = new Intent("com.android.camera.action.CROP")
                .setDataAndType(inputUri, IMAGE_TYPE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .putExtra(KEY_SCALE, true)
                .putExtra(KEY_SCALE_UP_IF_NEEDED, true)
                .putExtra(KEY_SET_AS_WALLPAPER, false)
                .putExtra(KEY_NO_FACE_DETECTION, true)
                .putExtra(KEY_OUTPUT, outputUri);

        // This resource flag chooses a square crop over a portrait one.
        boolean isLandScape = context.getResources().getBoolean(R.bool.is_landscape_support);
        Point displaySize = getDesiredWallpaperDimensions(context);
        if (isLandScape) {
            // Trace for a 1080x1920 display: dimensionRatio is 1920, so output and aspect are
            // 1920x1920; widthRatio takes the height and heightRatio the width, giving spotlightX
            // 1.0 and spotlightY 0.5625.
            float widthRatio = displaySize.y;
            float heightRatio = displaySize.x;
            float dimensionRatio = Math.max(displaySize.x, displaySize.y);
            intent.putExtra(KEY_OUTPUT_X, (int) dimensionRatio);
            intent.putExtra(KEY_OUTPUT_Y, (int) dimensionRatio);
            intent.putExtra(KEY_ASPECT_X, (int) dimensionRatio);
            intent.putExtra(KEY_ASPECT_Y, (int) dimensionRatio);
            intent.putExtra(KEY_SPOTLIGHT_X, widthRatio / dimensionRatio);
            intent.putExtra(KEY_SPOTLIGHT_Y, heightRatio / dimensionRatio);
        } else {
            // Portrait crop at the display's size whichever way it is rotated: a 1920x1080 real
            // size still yields width 1080 and height 1920.
            int width = Math.min(displaySize.x, displaySize.y);
            int height = Math.max(displaySize.x, displaySize.y);
            intent.putExtra(KEY_OUTPUT_X, width);
            intent.putExtra(KEY_OUTPUT_Y, height);
            intent.putExtra(KEY_ASPECT_X, width);
            intent.putExtra(KEY_ASPECT_Y, height);
        }
        return intent;
    }

    @NonNull
    private static Intent buildCropForHomeScreenIntent(Context context, Uri inputUri,
            Uri outputUri) {
        Point displaySize = getDesiredWallpaperDimensions(context);
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
        int outputX = wallpaperManager.getDesiredMinimumWidth();
        int outputY = wallpaperManager.getDesiredMinimumHeight();

        // Fraction of the output the display shows: a 1080x1920 display with a desired 2160x1920
        // gives 0.5 and 1.0.
        float widthRatio = ((float)displaySize.x) / outputX;
        float heightRatio = ((float)displaySize.y) / outputY;

        // Aspect extras come from the width and height ratios returned by
        // SizeUtils.getAspectRatio, not from the raw pixel sizes.
        AspectRatio aspectRatio = SizeUtils.getAspectRatio(outputX, outputY);

        Intent intent = new Intent("com.android.camera.action.CROP")
                .setDataAndType(inputUri, IMAGE_TYPE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .putExtra(KEY_SCALE, true)
                .putExtra(KEY_SCALE_UP_IF_NEEDED, true)
                .putExtra(KEY_SET_AS_WALLPAPER, false)
                .putExtra(KEY_NO_FACE_DETECTION, true)
                .putExtra(KEY_OUTPUT, outputUri)
                .putExtra(KEY_OUTPUT_X, outputX)
                .putExtra(KEY_OUTPUT_Y, outputY)
                .putExtra(KEY_ASPECT_X, aspectRatio.getWidthRatio())
                .putExtra(KEY_ASPECT_Y, aspectRatio.getHeightRatio())
                .putExtra(KEY_SPOTLIGHT_X, widthRatio)
                .putExtra(KEY_SPOTLIGHT_Y, heightRatio);

        return intent;
    }

    @NonNull
    private static Point getDesiredWallpaperDimensions(Context context) {
        // Stays 0x0 if the window service or default display is unavailable; getRealSize includes
        // the system bar areas.
        Point point = new Point();
        WindowManager windowManager =
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            Display display = windowManager.getDefaultDisplay();
            if (display != null) {
                display.getRealSize(point);
            }
        }
        return point;
    }

    /**
     * Needs N because setStream with a which-flags argument exists only from API 24.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private static boolean setWallpaper(Context context, Uri wallpaperUri, int target) {
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
        boolean ret = false;
        // Disallowed devices return false without reading the stream, but the temporary file is
        // still removed below.
        if (!wallpaperManager.isSetWallpaperAllowed()) {
            Logger.w("Wallpaper setting is not allowed.");
        } else if (wallpaperUri != null) {
            InputStream inputStream = null;
            // Every failure is only logged and leaves ret false; the finally block closes the
            // stream in all cases.
            try {
                inputStream = context.getContentResolver().openInputStream(wallpaperUri);
                if (inputStream != null) {
                    // A null crop hint uses the whole image, backup is allowed, and target picks
                    // home, lock or both.
                    wallpaperManager.setStream(inputStream, null, true, target);
                    Toast.makeText(context, R.string.album_toast_wallpaper_set_txt,
                            Toast.LENGTH_SHORT).show();
                    ret = true;
                }
            } catch (FileNotFoundException e) {
                Logger.e("Could not read image stream for wallpaper by file not found.", e);
            } catch (SecurityException e) {
                Logger.e("Could not read image stream for wallpaper by permission denied.", e);
            } catch (IOException e) {
                Logger.e("Could not read image stream for wallpaper.", e);
            } finally {
                closeInputStream(inputStream);
            }
        } else {
            Logger.w("URI is not set for image stream.");
        }
        // Removed after every attempt, including disallowed or failed ones, since the crop output
        // is needed only for the stream read above.
        File wallpaperTempFile = new File(Environment.getExternalStorageDirectory(),
                TEMPORARY_WALLPAPER_FILENAME);
        if (wallpaperTempFile.exists() && !wallpaperTempFile.delete()) {
            Logger.w("Fails to remove temporary files.");
        }
        return ret;
    }

    /**
     * Close failures are logged and swallowed so they cannot turn a completed setStream into a
     * failure.
     */
    private static void closeInputStream(InputStream inputStream) {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                Logger.e("Fails to close InputStream.");
            }
        }
    }
}
