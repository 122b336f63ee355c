/*
 * Lists the permissions this app requests, ordered by protection level and handed to
 * UsesPermissionAdapter. They are read once from the app's own PackageInfo in onCreate. Tapping a
 * row opens a dialog with the name, the level text and the granted flag. onDestroy dismisses the
 * most recently opened dialog so it does not outlive the fragment.
 */
package com.sonyericsson.album.debug.permission;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.PermissionInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.sonyericsson.album.debug.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Fragment that shows what permissions an application has. Shows if they have been granted and
 * what type of protection level the permission has.
 */
public class UsesPermissionFragment extends ListFragment {

    private static final String LINE_BREAK = "\n";
    /**
     * Holds only the latest dialog; each click replaces the reference.
     */
    private AlertDialog mDialog;
    private UsesPermissionAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This runs in onCreate, so getActivity() must already return the host activity.
        Permission[] permissions = getPermissions();
        mAdapter = new UsesPermissionAdapter(getActivity(), permissions);
        setListAdapter(mAdapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        closeDialog();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Permission item = mAdapter.getItem(position);

        StringBuilder builder = new StringBuilder().append(item.getName())
                .append(LINE_BREAK).append("Permission level: ")
                .append(DebugPermissionUtil.getProtectionLevelString(item.getProtectionLevel()))
                .append(LINE_BREAK).append("Is granted: ").append(item.isGranted());

        mDialog = new AlertDialog.Builder(getActivity())
                .setMessage(builder.toString())
                .setPositiveButton("OK", null).show();
    }

    private void closeDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    private Permission[] getPermissions() {

        List<Permission> permissionList = new ArrayList<>();

        PackageManager pm = getActivity().getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(getActivity().getPackageName(),
                    PackageManager.GET_PERMISSIONS | PackageManager.GET_SIGNATURES);

            // An app that requests no permissions has a null array, which leaves the list empty.
            if (packageInfo != null && packageInfo.requestedPermissions != null) {
                for (int i = 0; i < packageInfo.requestedPermissions.length; i++) {
                    // requestedPermissionsFlags lines up index by index with requestedPermissions,
                    // so flag i belongs to name i.
                    boolean isGranted = (packageInfo.requestedPermissionsFlags[i] &
                            PackageInfo.REQUESTED_PERMISSION_GRANTED) > 0;

                    String permissionName = packageInfo.requestedPermissions[i];
                    // The level stays UNKNOWN if the lookup below fails. That sorts the entry last
                    // and shows it in cyan.
                    ProtectionLevel permissionLevel = ProtectionLevel.UNKNOWN;
                    try {
                        PermissionInfo info = pm.getPermissionInfo(permissionName, 0xFFF0);
                        permissionLevel =
                                DebugPermissionUtil.convertToProtectionLevel(info.protectionLevel);
                    } catch (NameNotFoundException e) {
                        // A permission the system cannot describe is shown as not granted,
                        // whatever its request flag said.
                        isGranted = false;
                        Logger.w("Could not find package name: " + permissionName, e);
                    }

                    permissionList.add(new Permission(isGranted, permissionName, permissionLevel));
                }
            }
        } catch (NameNotFoundException e) {
            // If the app's own package is not found, nothing is added and an empty array is
            // returned.
            Logger.w("Could not find package name", e);
        }

        sort(permissionList);

        Permission[] permissions = new Permission[permissionList.size()];
        return permissionList.toArray(permissions);
    }

    private void sort(List<Permission> permissions) {
        Collections.sort(permissions, new Comparator<Permission>() {
            @Override
            public int compare(Permission lhs, Permission rhs) {
                // Orders by enum declaration order: NORMAL, SIGNATURE, SIGNATURE_OR_SYSTEM,
                // DANGEROUS, UNKNOWN. For example, DANGEROUS (3) against NORMAL (0) gives 3, so
                // NORMAL comes first. Collections.sort is stable, so permissions at the same level
                // keep their requested order.
                return lhs.getProtectionLevel().ordinal() - rhs.getProtectionLevel().ordinal();
            }
        });
    }
}
