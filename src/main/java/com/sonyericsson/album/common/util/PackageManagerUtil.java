package com.sonyericsson.album.common.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Package manager helpers.
 */
public final class PackageManagerUtil {

    private PackageManagerUtil() {
    }

    /**
     * Checks if an application is installed and enabled.
     *
     * @param context a context.
     * @param packageName the package name.
     * @return true if the application is available.
     */
    public static boolean isApplicationAvailable(Context context, String packageName) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            return info.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Gets the icon of an installed application.
     *
     * @param context a context.
     * @param packageName the package name.
     * @return the icon, or null if the application is not installed.
     */
    public static Drawable obtainApplicationIcon(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Gets the label of an installed application.
     *
     * @param context a context.
     * @param packageName the package name.
     * @return the label, or null if the application is not installed.
     */
    public static String obtainApplicationLabel(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            CharSequence label = pm.getApplicationLabel(info);
            return label == null ? null : label.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Gets the icon of a share target as a bitmap of a given height.
     *
     * @param context a context.
     * @param componentName the share target.
     * @param heightPx the height of the bitmap in pixels.
     * @param isOldLauncher true if the target activity no longer exists under its recorded
     *            class, so the application's icon is used instead of the activity's.
     * @return the icon, or null if it cannot be loaded.
     */
    public static Bitmap obtainShareActionIcon(Context context, ComponentName componentName,
            int heightPx, boolean isOldLauncher) {
        PackageManager pm = context.getPackageManager();
        Drawable icon;
        try {
            icon = isOldLauncher ? pm.getApplicationIcon(componentName.getPackageName())
                    : pm.getActivityIcon(componentName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        if (icon == null || heightPx <= 0) {
            return null;
        }
        if (icon instanceof BitmapDrawable && ((BitmapDrawable) icon).getBitmap() != null) {
            Bitmap bitmap = ((BitmapDrawable) icon).getBitmap();
            if (bitmap.getHeight() == heightPx) {
                return bitmap;
            }
            int width = Math.max(1, bitmap.getWidth() * heightPx / Math.max(1, bitmap.getHeight()));
            return Bitmap.createScaledBitmap(bitmap, width, heightPx, true);
        }
        int intrinsicWidth = icon.getIntrinsicWidth();
        int intrinsicHeight = icon.getIntrinsicHeight();
        int width = intrinsicWidth > 0 && intrinsicHeight > 0
                ? Math.max(1, intrinsicWidth * heightPx / intrinsicHeight) : heightPx;
        Bitmap bitmap = Bitmap.createBitmap(width, heightPx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        icon.setBounds(0, 0, width, heightPx);
        icon.draw(canvas);
        return bitmap;
    }

    /**
     * Gets a context of another package.
     *
     * @param context a context.
     * @param packageName the package name.
     * @return the package's context, the given context's application context if the package is
     *         its own, or null if the package cannot be found.
     */
    public static Context getPackageContext(Context context, String packageName) {
        if (packageName.equals(context.getPackageName())) {
            return context.getApplicationContext() != null ? context.getApplicationContext()
                    : context;
        }
        try {
            return context.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
