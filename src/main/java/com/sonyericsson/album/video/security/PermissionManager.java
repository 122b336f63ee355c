/*
 * Wraps Android runtime permission checks and requests for fixed sets of storage permissions, each
 * set keyed by a request ID in a static table. checkPermissions reports the current grant state at
 * once. requestPermissions starts the system request and keeps the listener under its ID. The
 * activity's result callback must forward to onRequestPermissionsResult, which takes that listener
 * out of the map, builds a ResultList and delivers it. Below M no request is made, and a check
 * reports a single granted result. showDenyRequiredDialog builds storage texts and shows
 * PermissionDenyRequiredDialog.
 */
package com.sonyericsson.album.video.security;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.os.Build;

import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.common.DeviceProperty;
import com.sonyericsson.album.video.common.Logger;
import com.sonyericsson.album.video.common.MAPIWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PermissionManager {

    //
    // Permission request ID.
    //
    public static final int REQUEST_ID_WRITE_EXTERNAL_STORAGE = 1;
    public static final int REQUEST_ID_READ_EXTERNAL_STORAGE  = 2;
    public static final int REQUEST_ID_EXTERNAL_STORAGE = 3;

    /**
     * Maps each request ID to the permissions it asks for, in the order they are checked and
     * requested.
     */
    private static final HashMap<Integer, String[]> sInfoMap = new HashMap<Integer, String[]>();

    private final Activity mActivity;
    /**
     * Holds at most one pending listener per request ID. A new request with the same ID replaces
     * the earlier listener.
     */
    private final HashMap<Integer, IPermissionListener> mPermissionListener =
            new HashMap<Integer, IPermissionListener>();

    static {
        sInfoMap.put(REQUEST_ID_WRITE_EXTERNAL_STORAGE,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});

        sInfoMap.put(REQUEST_ID_READ_EXTERNAL_STORAGE,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE});

        sInfoMap.put(REQUEST_ID_EXTERNAL_STORAGE, new String[] {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE });
    }

    /**
     * Result holder.
     */
    public static class Result {

        private final String mPermission;
        private final boolean mIsGranted;
        /**
         * Filled from shouldShowRequestPermissionRationale for the same permission.
         */
        private final boolean mIsNeverDenyShow;

        /**
         * constructor Result.
         * @param permission String Permission name.
         * @param grantResult boolean true as PERMISSION_GRANTED.
         * @param neverDenyShow boolean true; never show deny dialog.
         */
        public Result(String permission, boolean grantResult, boolean neverDenyShow) {
            mPermission = permission;
            mIsGranted = grantResult;
            mIsNeverDenyShow = neverDenyShow;
        }

        /**
         * Return permission name.
         * @return Permission name.
         */
        public String getPermission() {
            return mPermission;
        }

        /**
         * Return Permission is Granted.
         * @return true; PERMISSION GRANTED.
         */
        public boolean isGranted() {
            return mIsGranted;
        }

        /**
         * Return never show deny dialog.
         * @return true; never show deny dialog.
         */
        public boolean isNeverDenyShow() {
            return mIsNeverDenyShow;
        }
    }

    /**
     * ResultList holder.
     */
    public static class ResultList {

        /**
         * Holds the caller's list as given, so changes the caller makes later show up here.
         */
        List<Result> mResultList;

        /**
         * constructor ResultList(List<Result> results).
         * @param results List<Result>
         */
        public ResultList(List<Result> results) {
           if (results == null) {
                throw new IllegalArgumentException("args be null");
            }
            mResultList = results;
        }

        /**
         * Return result list.
         * @return List<Result>
         */
        public List<Result> getResults() {
            return mResultList;
        }

        /**
         * Return true when all permission result denied.
         * @return true; all permission result is deny.
         */
        public boolean isAllDeny() {
            // An empty list counts as all denied, and isAllGranted also returns true for it.
            for (Result result : mResultList) {
                if (result.isGranted()) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Return true when all permission result granted.
         * @return true; all permission result is granted.
         */
        public boolean isAllGranted() {
            for (Result result : mResultList) {
                if (!result.isGranted()) {
                    return false;
                }
            }
            return true;
        }
    }

    public PermissionManager(Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("args be null");
        }
        mActivity = activity;
    }

    /**
     * Below M the result is one entry with a null permission name and granted set to true.
     * Otherwise it holds one entry per permission of the ID, in table order.
     */
    public ResultList checkPermissions(int requestId) {

        List<Result> results = new ArrayList<Result>();

        if (!DeviceProperty.isMOrLater()) {
            results.add(new Result(null, true, false));
            return new ResultList(results);
        }

        String permissions[] = sInfoMap.get(requestId);
        for (String permission : permissions) {

            boolean grantResult =
                    MAPIWrapper.checkSelfPermission(mActivity, permission);

            boolean neverDenyShow =
                    MAPIWrapper.shouldShowRequestPermissionRationale(mActivity, permission);

            results.add(new Result(permission, grantResult, neverDenyShow));
        }

        return new ResultList(results);
    }

    public void requestPermissions(
            int requestId, IPermissionListener listener) {

        if (listener == null) {
            throw new IllegalArgumentException("args be null");
        }

        // Below M the listener is neither stored nor ever called, so callers there should rely on
        // checkPermissions.
        if (!DeviceProperty.isMOrLater()) {
            return;
        }

        String permissions[] = sInfoMap.get(requestId);
        MAPIWrapper.requestPermissions(mActivity, permissions, requestId);
        // The listener is stored after the system request is issued. The result callback arrives
        // later on the activity, so it is in place by then.
        mPermissionListener.put(requestId, listener);
    }

    public IPermissionListener getPermissionListener(int requestId) {
        // Removing on read makes each listener fire at most once. A second call for the same ID
        // returns null.
        IPermissionListener listener = mPermissionListener.get(requestId);
        // once get IPermissionListener, call by once.
        // remove from the map.
        mPermissionListener.remove(requestId);
        return listener;
    }

    public void showDenyRequiredDialog(int requestId, boolean needExit) {

        DialogInfoBase info = null;

        // All three storage IDs share the same dialog texts. Any other ID shows nothing.
        switch (requestId) {
            case REQUEST_ID_WRITE_EXTERNAL_STORAGE:
            case REQUEST_ID_READ_EXTERNAL_STORAGE:
            case REQUEST_ID_EXTERNAL_STORAGE:
                info = new StorageDialogInfo(mActivity);
                break;
            default:
                // nothing to do.
        }

        if (info != null) {
            PermissionDenyRequiredDialog dialog = PermissionDenyRequiredDialog.newInstance(
                    info.mTitle,
                    info.mItemName,
                    info.mBody2,
                    info.mBody3,
                    info.mPositiveButton,
                    info.mNegativeButton,
                    needExit);
            dialog.show(mActivity.getFragmentManager(),
                    PermissionDenyRequiredDialog.TAG_PERMISSION_DENY_REQUIRED_DIALOG);
        }
    }

    public boolean onRequestPermissionsResult(
            int requestId,
            String permissions[],
            int[] grantResults) {

        // Empty arrays drop the pending listener without calling it, and the method returns false.
        if (permissions.length <= 0 && grantResults.length <= 0) {
            mPermissionListener.remove(requestId);
            return false;
        }

        // Returns false when no listener is pending for this ID, such as after an earlier
        // delivery.
        IPermissionListener listener = getPermissionListener(requestId);
        if (listener != null) {

            List<Result> results = new ArrayList<Result>();
            for (int index = 0; index < permissions.length; index++) {

                // Null entries are skipped, so the ResultList can be shorter than the permissions
                // array.
                if (permissions[index] == null) {
                    continue;
                }

                boolean grantResult = true;
                // Any value other than PERMISSION_GRANTED counts as denied.
                if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                    grantResult = false;
                }
                boolean neverDenyShow =
                        MAPIWrapper.shouldShowRequestPermissionRationale(
                                mActivity, permissions[index]);
                results.add(new Result(permissions[index], grantResult, neverDenyShow));
            }
            listener.onPermissionResult(new ResultList(results));
            // True means the result was delivered to a listener.
            return true;
        }
        return false;
    }

    private static class DialogInfoBase {

        protected String mTitle;
        protected String mItemName;
        protected String mBody2;
        protected String mBody3;
        protected String mPositiveButton;
        protected String mNegativeButton;

        /**
         * Return Application name.
         * @param activity Activity
         * @return Application name.
         */
        protected String getAppName(Activity activity) {
            // Falls back to "" when there is no package manager or the label is null, so callers
            // always get a string.
            PackageManager manager = activity.getPackageManager();
            if (manager == null) {
                return "";
            }
            CharSequence name = manager.getApplicationLabel(activity.getApplicationInfo());
            return (name != null) ? name.toString() : "";
        }

        /**
         * Return Permission name from system.
         * @param activity Activity
         * @param permission string.
         * @return Permission name.
         */
        protected String getPermissionLabel(Activity activity, String permission) {
            PackageManager manager = activity.getPackageManager();
            if (manager == null) {
                return "";
            }
            // Starts as "", so a missing permission or group logs the error and returns an empty
            // label.
            CharSequence name = "";
            try {
                PermissionInfo info = manager.getPermissionInfo(permission,
                        PackageManager.GET_META_DATA);
                if (info != null) {
                    // From Q on, the storage group label is used whatever permission is passed.
                    // Before Q, the method uses the permission's own group label, or the
                    // permission label when it has no group.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        PermissionGroupInfo groupInfo = manager.getPermissionGroupInfo(
                                "android.permission-group.STORAGE",
                                PackageManager.GET_META_DATA);

                        name = groupInfo.loadLabel(manager);
                    } else {
                        if (info.group != null) {
                            PermissionGroupInfo groupInfo = manager.getPermissionGroupInfo(
                                        info.group, PackageManager.GET_META_DATA);

                            name = groupInfo.loadLabel(manager);
                        } else {
                            name = info.loadLabel(manager);
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                Logger.e("Permission Not Found : " + e.toString());
            }
            return name.toString();
        }
    }

    private static class StorageDialogInfo extends DialogInfoBase {

        private StorageDialogInfo(Activity activity) {
            mTitle = activity.getString(R.string.mv_permission_dialog_essential_title);
            // The READ_EXTERNAL_STORAGE label is used for every storage ID, including a write-only
            // request.
            mItemName = getPermissionLabel(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
            mBody2 = activity.getString(R.string.mv_permission_dialog_storage_description);
            mBody3 = activity.getString(R.string.mv_permission_dialog_essential_body_2_txt);
            mPositiveButton = activity.getString(
                    R.string.mv_permission_dialog_button_go_to_app_info_txt);
            mNegativeButton = activity.getString(R.string.option_cancel);
        }
    }
}
