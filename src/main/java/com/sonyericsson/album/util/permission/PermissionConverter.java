package com.sonyericsson.album.util.permission;

import android.Manifest;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.sonyericsson.album.settings.AppPermissionSettings;
import com.sonyericsson.album.settings.Permission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helps you convert between {@link Permission} and {@link Manifest.permission}.
 */
public final class PermissionConverter {

    /**
     * Only these four runtime permissions have app-level counterparts. Both location permissions
     * map to the single Permission.LOCATION.
     */
    private static final Map<String, Permission> MAP = new HashMap<>();

    static {
        MAP.put(Manifest.permission.ACCESS_COARSE_LOCATION, Permission.LOCATION);
        MAP.put(Manifest.permission.ACCESS_FINE_LOCATION, Permission.LOCATION);
        MAP.put(Manifest.permission.READ_CONTACTS, Permission.READ_CONTACTS);
        MAP.put(Manifest.permission.WRITE_CONTACTS, Permission.MODIFY_CONTACTS);
    }

    /**
     * Private constructor to avoid creating an instance.
     */
    private PermissionConverter() {}

    /**
     * Converts {@link Manifest.permission} to corresponding
     * {@link Permission}.
     * If no corresponding {@link Permission} is available,
     * {@code null} is returned.
     *
     * @param permission The permission to convert
     * @return The {@link Permission} corresponding to the permission or {@code null} if no
     * corresponding {@link Permission} is available.
     */
    static Permission convertToAppPermission(@NonNull String permission) {
        // Unmapped permissions, such as the storage ones, yield null.
        if (MAP.containsKey(permission)) {
            return MAP.get(permission);
        }
        return null;
    }

    /**
     * Converts {@link Manifest.permission} to corresponding {@link Permission}s.
     * If no corresponding {@link Permission} is found, it is ignored.
     * If no corresponding {@link Permission}s are available,
     * an empty array is returned.
     * If multiple permissions in {@code permissions} have the same corresponding permission,
     * only one corresponding {@link Permission} is included.
     *
     * @param permissions The permissions to convert
     * @return The permissions corresponding to the given {@code permissions}
     * or an empty array.
     */
    static Permission[] convertToAppPermissions(@NonNull String[] permissions) {
        List<Permission> list = new ArrayList<>();
        for (String permission : permissions) {
            Permission appPermission = convertToAppPermission(permission);
            // Each app permission is added once, in order of first appearance. So coarse and fine
            // location together give one LOCATION entry.
            if (appPermission != null && !list.contains(appPermission)) {
                list.add(appPermission);
            }
        }
        // Returns an empty array, never null, when nothing maps.
        return list.toArray(new Permission[0]);
    }

    /**
     * Sets that the corresponding {@link Permission}s of the given {@code permissions}
     * of the {@link Manifest.permission} are granted.
     *
     * @param context     The context
     * @param permissions The permissions
     */
    static void setCorrespondingAppPermissionsGranted(@NonNull Context context,
            @NonNull String[] permissions) {
        Permission[] appPermissions = convertToAppPermissions(permissions);
        for (Permission p : appPermissions) {
            setAppPermissionGranted(context, p);
        }
    }

    /**
     * Sets in {@link AppPermissionSettings} that the given {@link Permission} is granted,
     * if it is not granted yet.
     *
     * @param context    The context
     * @param permission The permission
     */
    private static void setAppPermissionGranted(@NonNull Context context,
            @NonNull Permission permission) {
        // Writes only when the setting is not already granted, so repeated results do not rewrite
        // it.
        if (!AppPermissionSettings.isAppPermissionGranted(context, permission, false)) {
            AppPermissionSettings.setAppPermission(context, permission, true);
        }
    }

    /**
     * Sets that the corresponding {@link Permission}s of the {@link Manifest.permission}s
     * in the same {@link Manifest.permission_group} of the {@code permissions} are granted.
     *
     * @param context     The context
     * @param permissions The permissions
     */
    static void setCorrespondingAppPermissionsInSameGroupGranted(@NonNull Context context,
            @NonNull String[] permissions) {
        // A grant covers the whole group. For example, granting READ_CONTACTS also marks
        // MODIFY_CONTACTS if WRITE_CONTACTS resolves to the same group.
        for (String permission : permissions) {
            String permissionGroup = RuntimePermissions.getPermissionGroup(context, permission);
            // Permissions without a group are skipped here. They are still handled by the direct
            // mapping.
            if (!TextUtils.isEmpty(permissionGroup)) {
                setCorrespondingAppPermissionsInGroupGranted(context,
                        permissionGroup);
            }
        }
    }

    /**
     * Sets that the corresponding {@link Permission}s of the
     * {@link Manifest.permission}s in the specified {@code group}
     * of the {@link Manifest.permission_group} are granted.
     *
     * @param context The context
     * @param group   The permission group
     */
    private static void setCorrespondingAppPermissionsInGroupGranted(@NonNull Context context,
            @NonNull String group) {
        // Every mapped key is checked against the group. Repeated groups re-run this loop, but the
        // writes are idempotent.
        for (String permission : MAP.keySet()) {
            if (group.equals(RuntimePermissions.getPermissionGroup(context, permission))) {
                setAppPermissionGranted(context, MAP.get(permission));
            }
        }
    }
}
