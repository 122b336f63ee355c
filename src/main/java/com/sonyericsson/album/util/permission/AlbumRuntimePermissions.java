package com.sonyericsson.album.util.permission;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PermissionInfo;
import android.text.TextUtils;

import com.sonyericsson.album.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The permissions request definitions for each permission request in Album.
 */
public class AlbumRuntimePermissions {
    /**
     * The permission request code for the action to use external media.
     */
    public static final int REQUEST_EXTERNAL_MEDIA = 1;
    /**
     * The permission request code for the action to login to Google account.
     */
    public static final int REQUEST_PICASA_AUTH = 3;
    /**
     * The permission request code for the action to sign in to the online photo service.
     */
    public static final int REQUEST_PLAYMEMORIES_LOGIN = 4;
    /**
     * The permission request code for the action to modify stored faces.
     */
    public static final int REQUEST_FACE_ACCESS_CONTACTS = 5;
    /**
     * The permission request code for the action to access Album share contacts.
     */
    public static final int REQUEST_SHARE_ACCESS_CONTACTS = 6;
    /**
     * The permission request code for the action to login to Facebook account.
     */
    public static final int REQUEST_FACEBOOK_LOGIN = 7;

    /**
     * Permissions in these groups need no pre-permission rationale dialog. STORAGE is currently in
     * both sets.
     */
    private static final Set<String> UNDERSTANDABLE_PERMISSION_GROUPS = new HashSet<>();
    private static final Set<String> CRITICAL_PERMISSION_GROUPS = new HashSet<>();

    /**
     * This is the only ungrouped permission that has its own rationale text.
     */
    private static final String DUID_READ_PROVIDER = "com.draratro.snei.np.android.account.provider"
            + ".permission.DUID_READ_PROVIDER";

    /**
     * The permission to access the external storage.
     */
    static final String[] EXTERNAL_MEDIA = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * The permissions for Account.
     */
    static final String[] PICASA_AUTH = {Manifest.permission.GET_ACCOUNTS};
    /**
     * The permissions for Face detect/Recognize.
     */
    static final String[] FACE_ACCESS_CONTACTS
            = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
    /**
     * The permission for Share contacts.
     */
    static final String[] SHARE_ACCESS_CONTACTS
            = {Manifest.permission.READ_CONTACTS};
    /**
     * The permission for Facebook.
     */
    static final String[] FACEBOOK_LOGIN = {Manifest.permission.GET_ACCOUNTS};

    /**
     * Sentinel meaning no string resource. It leads the rationale getters to return null.
     */
    private static final int NO_RESOURCE = -1;

    static {
        // Both sets are filled during class initialisation, before any static method can read
        // them.
        UNDERSTANDABLE_PERMISSION_GROUPS.add(Manifest.permission_group.STORAGE);
        CRITICAL_PERMISSION_GROUPS.add(Manifest.permission_group.STORAGE);
    }

    /**
     * Not to create an instance.
     */
    private AlbumRuntimePermissions() {
    }

    /**
     * Gets the {@link PermissionsRequest} with the specified {@code requestCode}.
     *
     * @param requestCode The request code
     * @return The corresponding {@link PermissionsRequest}
     */
    public static PermissionsRequest getRequest(int requestCode) {
        // Throws IllegalArgumentException for a code that no AlbumPermissionsRequest uses.
        return AlbumPermissionsRequest.valueOf(requestCode);
    }

    /**
     * Gets the permissions to use the features with the specified requestCode.
     *
     * @param context     The context
     * @param requestCode The request code
     * @return The permissions with the specified {@code requestCode}
     */
    public static String[] get(Context context, int requestCode) {
        return AlbumPermissionsRequest.valueOf(requestCode).getPermissions(context);
    }

    /**
     * Gets the rationale text to a permission.
     * This method works as follows:
     * If a permission group is associated to the specified permission,
     * the rationale text to the permission group is returned.
     * Otherwise the rationale text to the permission is returned.
     * If no rationale text is defined, {@code null} is returned.
     *
     * @param context     the context
     * @param requestCode the request code
     * @param info        the permission info
     * @return the rationale text to the specified permission
     */
    public static String getRationaleText(Context context, int requestCode, PermissionInfo info) {
        String permissionGroup = info.group;
        String rationaleText;
        // A null or empty group means the permission is ungrouped, so the per-permission text is
        // used.
        if (TextUtils.isEmpty(permissionGroup)) {
            rationaleText = getPermissionRationaleText(context, info.name);
        } else {
            rationaleText = getPermissionGroupRationaleText(context, requestCode, permissionGroup);
        }
        return rationaleText;
    }

    /**
     * Gets the rationale text to the specified permissionGroup.
     *
     * @param context         The context
     * @param requestCode     The request code
     * @param permissionGroup The permissionGroup to get rationale for
     * @return the rationale text or {@code null}
     */
    static String getPermissionGroupRationaleText(Context context, int requestCode,
            String permissionGroup) {
        int resId = NO_RESOURCE;
        // Only the contacts text depends on which feature asked. The other groups use one text for
        // every request code.
        if (Manifest.permission_group.CONTACTS.equals(permissionGroup)) {
            switch (requestCode) {
            // This leaves NO_RESOURCE in place, so null is returned.
            case REQUEST_EXTERNAL_MEDIA:
                // No contacts usage is expected to be requested for storage permission
                break;

            case REQUEST_FACE_ACCESS_CONTACTS:
                resId = R.string.permission_dialog_message_contacts_sub_faces_txt;
                break;

            case REQUEST_SHARE_ACCESS_CONTACTS:
                resId = R.string.permission_dialog_message_contacts_sub_share_txt;
                break;

            // Google and Facebook logins share the same contacts text.
            case REQUEST_PICASA_AUTH:
            case REQUEST_FACEBOOK_LOGIN:
                resId = R.string.permission_dialog_message_contacts_sub_picasa_txt;
                break;

            default:
                resId = NO_RESOURCE;
                break;
            }
        } else if (Manifest.permission_group.PHONE.equals(permissionGroup)) {
            resId = R.string.permission_dialog_message_phone_sub_txt;
        } else if (Manifest.permission_group.STORAGE.equals(permissionGroup)) {
            resId = R.string.permission_dialog_message_storage_sub_txt;
        } else if (Manifest.permission_group.LOCATION.equals(permissionGroup)) {
            resId = R.string.permission_dialog_message_location_sub_txt;
        }

        // Null tells the caller there is no rationale for this group or request code.
        if (resId == NO_RESOURCE) {
            return null;
        }
        return context.getString(resId);
    }

    /**
     * Gets the rationale text to the specified permission.
     *
     * @param context    The context
     * @param permission The permission to get rationale for
     * @return the rationale text or {@code null}
     */
    static String getPermissionRationaleText(Context context, String permission) {
        int resId = NO_RESOURCE;
        // Any permission other than DUID_READ_PROVIDER has no text here and yields null.
        if (DUID_READ_PROVIDER.equals(permission)) {
            resId = R.string.permission_dialog_message_duid_sub_txt;
        }

        if (resId == NO_RESOURCE) {
            return null;
        }
        return context.getString(resId);
    }

    /**
     * Filters the specified Permissions which belong to a Permission Group which is
     * not understandable for the user. In other words,
     * the result of this method does not contain permissions
     * which belong to {@link Manifest.permission_group#STORAGE}.
     *
     * @param context     The context
     * @param permissions The permissions to check
     * @return The list containing the specified permissions which do not belong to a group
     * specified in {@link #UNDERSTANDABLE_PERMISSION_GROUPS}
     */
    private static List<String> getRationaleRequiredPermissions(Context context,
            String[] permissions) {
        List<String> list = new ArrayList<String>();
        for (String permission : permissions) {
            String permissionGroup = RuntimePermissions.getPermissionGroup(context, permission);
            // A permission whose group lookup gives null is not in the set, so it counts as
            // needing a rationale.
            if (!UNDERSTANDABLE_PERMISSION_GROUPS.contains(permissionGroup)) {
                list.add(permission);
            }
        }
        return list;
    }

    /**
     * Check if the specified Permissions contain any Permission which is not
     * in {@link #UNDERSTANDABLE_PERMISSION_GROUPS}.
     *
     * @param context     The context
     * @param permissions The permissions to check
     * @return {@code true} if at least one of the specified permissions is not in
     * {@link #UNDERSTANDABLE_PERMISSION_GROUPS}.
     * @see #getRationaleRequiredPermissions(android.content.Context, String[])
     */
    private static boolean containsRationaleRequiredPermissions(Context context,
            String[] permissions) {
        // The whole filtered list is built only to test whether it is empty.
        return !getRationaleRequiredPermissions(context, permissions).isEmpty();
    }

    /**
     * Filters the specified Permissions which belong to a critical Permission Group. In other
     * words, the result of this method does not contain permissions
     * which do not belong to {@link Manifest.permission_group#STORAGE}.
     *
     * @param context     The context
     * @param permissions The permissions to check
     * @return The list containing the specified permissions which belong to a group
     * specified in {@link #CRITICAL_PERMISSION_GROUPS}
     */
    private static List<String> getCriticalPermissions(Context context,
            String[] permissions) {
        List<String> list = new ArrayList<String>();
        for (String permission : permissions) {
            String permissionGroup = RuntimePermissions.getPermissionGroup(context, permission);
            if (CRITICAL_PERMISSION_GROUPS.contains(permissionGroup)) {
                list.add(permission);
            }
        }
        return list;
    }

    /**
     * Check if the specified Permissions contain any Permission which is
     * in {@link #CRITICAL_PERMISSION_GROUPS}.
     *
     * @param context     The Context to use
     * @param permissions The permissions to check
     * @return {@code true} if at least one of the specified permissions is
     * in {@link #CRITICAL_PERMISSION_GROUPS}.
     */
    public static boolean containsCriticalPermissions(Context context,
            String[] permissions) {
        // True if at least one permission resolves to a group listed in
        // CRITICAL_PERMISSION_GROUPS.
        return !getCriticalPermissions(context, permissions).isEmpty();
    }

    /**
     * Requests the required permissions for the specified {@code request} of the {@code activity}.
     * If some of permissions in the request needs rationale in pre-permission dialog,
     * this method shows a pre-permission dialog and requests the permissions iff
     * user taps positive button in the dialog.
     *
     * @param activity The Activity to use
     * @param request  The permissions request
     */
    public static void requestPermissions(Activity activity, PermissionsRequest request) {
        String[] permissions = request.getPermissions(activity);
        int requestCode = request.getRequestCode();
        // A null result ends the request here with no system dialog and no callback.
        String[] requestPermissions = RuntimePermissions.getDeniedPermissions(activity, permissions);
        if (requestPermissions == null) {
            return;
        }
        // Two checks must both pass before the pre-permission dialog is shown: first the local
        // group filter, then the RuntimePermissions rationale list.
        if (containsRationaleRequiredPermissions(activity, requestPermissions)) {
            String[] permissionGroupsToExplain = RuntimePermissions
                    .getRationaleRequiredPermissions(activity, requestPermissions);
            // Null means nothing needs explaining, so the system request is made directly.
            if (permissionGroupsToExplain == null) {
                RuntimePermissions.requestPermissions(activity, requestPermissions, requestCode);
            } else {
                // The dialog makes the system request itself, and only if the user confirms.
                PreRationaleDialogFragment.show(activity, requestPermissions, requestCode);
            }

        } else {
            RuntimePermissions.requestPermissions(activity, requestPermissions, requestCode);
        }
    }

    /**
     * Requests the required permissions for the specified {@code request} of the {@code fragment}.
     * If some of permissions in the request needs rationale in pre-permission dialog,
     * this method shows a pre-permission dialog and requests the permissions iff
     * user taps positive button in the dialog.
     *
     * @param fragment The Fragment to use
     * @param request  The permissions request
     */
    public static void requestPermissions(Fragment fragment, PermissionsRequest request) {
        // The fragment must be attached, because getActivity() returns null otherwise.
        Activity activity = fragment.getActivity();
        String[] permissions = request.getPermissions(fragment.getActivity());
        int requestCode = request.getRequestCode();
        String[] requestPermissions = RuntimePermissions.getDeniedPermissions(activity, permissions);
        if (requestPermissions == null) {
            return;
        }
        if (containsRationaleRequiredPermissions(activity, requestPermissions)) {
            String[] permissionGroupsToExplain = RuntimePermissions
                    .getRationaleRequiredPermissions(fragment, requestPermissions);
            if (permissionGroupsToExplain == null) {
                RuntimePermissions.requestPermissions(fragment, requestPermissions, requestCode);
            } else {
                PreRationaleDialogFragment.show(fragment, requestPermissions,
                        requestCode);
            }

        } else {
            RuntimePermissions.requestPermissions(fragment, requestPermissions, requestCode);
        }
    }
}
