package com.sonyericsson.album.util.permission;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.support.annotation.NonNull;

import com.sonyericsson.album.settings.AppPermissionSettings;
import com.sonyericsson.album.settings.Permission;
import com.sonyericsson.album.tracker.AlbumGaHelper;
import com.sonyericsson.album.tracker.Event;

import java.util.Arrays;
import java.util.List;

/**
 * Facade for requesting Runtime Permissions in Album.
 */
public final class AlbumPermissions {

    /**
     * Private constructor to avoid creating instances.
     */
    private AlbumPermissions() {
    }

    /**
     * Returns {@code true} if a Runtime Permission request is required to use features specified
     * by the specified {@code request}.
     *
     * @param context The Context to use
     * @param request The permissions request
     * @return {@code true} if a request is required, {@code false} otherwise
     */
    public static boolean isRequestRequired(@NonNull Context context,
            @NonNull PermissionsRequest request) {
        // True as soon as any permission is missing, whether at app level or runtime level.
        String[] permissions = request.getPermissions(context);
        return !arePermissionsGranted(context, permissions);
    }

    /**
     * Returns {@code true} if all of the specified {@code permissions} are granted to the app.
     * Unlike {@link RuntimePermissions#arePermissionsGranted}, when
     * {@link RuntimePermissions#isSupported()} returns {@code true} this method also checks
     * the corresponding app permissions in {@link AppPermissionSettings} and returns
     * {@code false} if any of them is denied.
     *
     * @param context     The context.
     * @param permissions An array which contains permissions to check.
     * @return {@code true} iff all of the permissions are granted.
     */
    public static boolean arePermissionsGranted(@NonNull Context context,
            @NonNull String[] permissions) {
        // On supported platforms a denial in AppPermissionSettings wins even if the system has
        // granted the permission.
        if (RuntimePermissions.isSupported()) {
            // This holds every mapped app permission, deduplicated, not only denied ones. Unmapped
            // permissions are dropped, so an empty array skips the settings check.
            Permission[] deniedPermissions = PermissionConverter.convertToAppPermissions(permissions);
            if (containsDeniedPermission(context, deniedPermissions)) {
                return false;
            }
        }
        return RuntimePermissions.arePermissionsGranted(context, permissions);
    }

    /**
     * Returns {@code true} iff the specified {@code permissions} contains a permission which
     * is not granted to the app.
     *
     * @param context     The context.
     * @param permissions The permissions to check.
     * @return {@code true} iff the specified array contains a denied permission.
     */
    private static boolean containsDeniedPermission(@NonNull Context context,
            @NonNull Permission[] permissions) {
        for (Permission permission : permissions) {
            if (!AppPermissionSettings.isAppPermissionGranted(context, permission, true)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requests the required permissions for the specified {@code request}.
     *
     * @param activity The Activity to use
     * @param request  The permissions request
     */
    public static void requestPermissions(@NonNull Activity activity,
            @NonNull PermissionsRequest request) {
        AlbumRuntimePermissions.requestPermissions(activity, request);
    }

    /**
     * Requests the required permissions for the specified {@code request}.
     *
     * @param fragment The Fragment to use
     * @param request  The permissions request
     */
    public static void requestPermissions(@NonNull Fragment fragment,
            @NonNull PermissionsRequest request) {
        AlbumRuntimePermissions.requestPermissions(fragment, request);
    }

    /**
     * Hooks {@link Activity#onRequestPermissionsResult(int, String[], int[])} to mark the
     * corresponding app permissions, and those in the same permission groups, as granted.
     *
     * @param context     The context
     * @param permissions The permissions that were requested
     */
    public static void onRequestPermissionsResult(@NonNull Context context,
            @NonNull String[] permissions) {
        // Direct mappings are marked first, then the mapped permissions sharing a group with any
        // requested one. Both steps write only entries not yet granted.
        PermissionConverter.setCorrespondingAppPermissionsGranted(context,
                permissions);
        PermissionConverter.setCorrespondingAppPermissionsInSameGroupGranted(context,
                permissions);
    }

    /**
     * Tracks the answer the user gave to a permission request: one event per requested
     * permission: allowed, denied, or never ask again when the system will not ask again.
     *
     * @param activity the activity that requested the permissions
     * @param result the result of the request
     */
    public static void sendEvent(@NonNull Activity activity, @NonNull PermissionsRequestResult result) {
        String[] permissions = result.getPermissions();
        if (permissions == null) {
            return;
        }
        String[] denied = result.getDeniedPermissions();
        List<String> deniedList = denied != null ? Arrays.asList(denied) : Arrays.<String>asList();
        for (String permission : permissions) {
            Event event;
            if (!deniedList.contains(permission)) {
                event = Event.REQUEST_PERMISSION_ALLOWED;
            } else if (activity.shouldShowRequestPermissionRationale(permission)) {
                event = Event.REQUEST_PERMISSION_DENIED;
            } else {
                event = Event.REQUEST_PERMISSION_NEVER_ASK_AGAIN;
            }
            AlbumGaHelper.trackEvent(event);
        }
    }
}
