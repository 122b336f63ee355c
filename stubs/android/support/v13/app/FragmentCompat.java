// Stand-in for FragmentCompat of the support-v13 library (support-v13 28.0.0 is not served by the
// registry): the permission calls of framework fragments, which the platform has had since API 23.
package android.support.v13.app;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

/**
 * Helpers for framework fragments.
 */
public final class FragmentCompat {

    /**
     * Receives the result of a permission request made through a fragment.
     */
    public interface OnRequestPermissionsResultCallback {

        /**
         * @param requestCode the request code.
         * @param permissions the requested permissions.
         * @param grantResults the grant results.
         */
        void onRequestPermissionsResult(int requestCode, String[] permissions,
                int[] grantResults);
    }

    private FragmentCompat() {
    }

    /**
     * Requests permissions for a fragment.
     *
     * @param fragment the fragment.
     * @param permissions the permissions.
     * @param requestCode the request code.
     */
    public static void requestPermissions(final Fragment fragment, final String[] permissions,
            final int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fragment.requestPermissions(permissions, requestCode);
        } else if (fragment instanceof OnRequestPermissionsResultCallback) {
            // Before runtime permissions every permission of the manifest is granted.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    int[] results = new int[permissions.length];
                    PackageManager pm = fragment.getActivity().getPackageManager();
                    String pkg = fragment.getActivity().getPackageName();
                    for (int i = 0; i < permissions.length; i++) {
                        results[i] = pm.checkPermission(permissions[i], pkg);
                    }
                    ((OnRequestPermissionsResultCallback) fragment)
                            .onRequestPermissionsResult(requestCode, permissions, results);
                }
            });
        }
    }

    /**
     * Tells if a rationale should be shown before requesting a permission.
     *
     * @param fragment the fragment.
     * @param permission the permission.
     * @return true if a rationale should be shown.
     */
    public static boolean shouldShowRequestPermissionRationale(Fragment fragment,
            String permission) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && fragment.shouldShowRequestPermissionRationale(permission);
    }
}
