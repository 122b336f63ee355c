/*
 * Carries shared lifecycle work for an activity that must also implement ActionBarActivity: it
 * forwards resume, pause and destroy to AdapterManager and shows or adds the album fragment. While
 * the activity is resumed it holds a receiver for media mount and eject broadcasts on file URIs;
 * onResume registers it and onPause removes it, so the two calls must come in pairs. When the
 * volume holding the external cache directory is mounted, it dismisses the storage alert and sets
 * up the action bar once, tracked by mIsSetup. After an unmount it shows the no-storage dialog if
 * no cache directory can be obtained.
 */
package com.sonyericsson.album;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;

import com.sonyericsson.album.adapter.AdapterManager;
import com.sonyericsson.album.dialogs.DialogHelper;
import com.sonyericsson.album.util.IntentHelper;
import com.sonyericsson.album.util.ThreadSafeFileUtils;
import com.sonyericsson.album.common.util.dependency.DependencyManager;

import java.io.File;

public class MainActivityHelper {
    private final Activity mActivity;
    /**
     * Non-null only between registerMountReceiver and unregisterMountReceiver; it is registered on
     * the application context.
     */
    private BroadcastReceiver mMountReceiver;
    /**
     * True once the action bar has been set up, so a later mount broadcast won't set it up again.
     */
    private boolean mIsSetup;

    /**
     * Creates a new helper for the supplied activity
     *
     * @param activity The activity
     */
    public MainActivityHelper(Activity activity) {
        mActivity = activity;
    }

    /**
     * Call on the corresponding activity methods.
     */
    public void onCreate() {
        // Window features must be requested before the content view is set, so this must run
        // before setContentView.
        mActivity.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    }

    public void onResume() {
        AdapterManager.INSTANCE.onResume();
        DependencyManager.refresh(mActivity);
        registerMountReceiver();
    }

    public void onPause() {
        AdapterManager.INSTANCE.onPause();
        unregisterMountReceiver();
    }

    public void onDestroy() {
        AdapterManager.INSTANCE.onDestroy();
    }

    public void onStorageUnavailable() {
        DialogHelper.showNoStorageDialog(mActivity);
    }

    /**
     * The cast throws ClassCastException if the activity does not implement ActionBarActivity.
     */
    public void setupActionBar() {
        ((ActionBarActivity) mActivity).setupActionBar();
        mIsSetup = true;
    }

    void showAlbumFragment(FragmentTransaction ft) {
        showAlbumFragment(ft, null);
    }

    void showAlbumFragment(FragmentTransaction ft, Bundle args) {
        // Uses the same "album" tag as addAlbumFragment, so an existing fragment is reused rather
        // than a second one being added; args are ignored in that case.
        Fragment fragment = mActivity.getFragmentManager().findFragmentByTag("album");
        if (fragment != null) {
            ((AlbumFragment) fragment).showContent();
        } else {
            addAlbumFragment(ft, args);
        }
    }

    private void registerMountReceiver() {
        mMountReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                // Matching broadcasts carry a file URI because the filter requires the file
                // scheme.
                final String data = intent.getData().toString();

                if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                    ThreadSafeFileUtils.getExternalCacheDirAsync(mActivity, new ThreadSafeFileUtils.CacheDirListener() {
                        @Override
                        public void onExternalCacheDir(File cacheDir) {
                            if (cacheDir != null) {
                                final String cacheDirStr = Uri.fromFile(cacheDir).toString();
                                if (cacheDirStr.startsWith(data)) {
                                    DialogHelper.dismissDialogByFragmentTag(mActivity, "alert_dialog");
                                    if (!mIsSetup) {
                                        ((ActionBarActivity) mActivity).setupActionBar();
                                        mIsSetup = true;
                                    }
                                }
                            }
                        }
                    });

                } else if (IntentHelper.isUnMountIntentAction(action)) {
                    ThreadSafeFileUtils.getExternalCacheDirAsync(mActivity, new ThreadSafeFileUtils.CacheDirListener() {
                        @Override
                        public void onExternalCacheDir(File cacheDir) {
                            // The dialog appears only when no external cache directory can be
                            // obtained after the unmount.
                            if (cacheDir == null) {
                                DialogHelper.showNoStorageDialog(mActivity);
                            }
                        }
                    });
                }

            }
        };

        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media broadcasts carry a data URI, and a filter without a matching scheme would not
        // receive them.
        filter.addDataScheme("file");
        // The application context is used for both register and unregister, so the same context
        // owns the receiver.
        final Context appContext = mActivity.getApplicationContext();
        appContext.registerReceiver(mMountReceiver, filter);
    }

    private void unregisterMountReceiver() {
        // The null check turns a repeated onPause, or a pause with no earlier resume, into a
        // no-op.
        if (mMountReceiver != null) {
            final Context appContext = mActivity.getApplicationContext();
            appContext.unregisterReceiver(mMountReceiver);
            mMountReceiver = null;
        }
    }

    private void addAlbumFragment(FragmentTransaction ft, Bundle args) {
        Fragment fragment = AlbumFragment.newInstance();
        // Place any arguments supplied to "showAlbumFragment()" in the arguments
        // added by "AlbumFragment.newInstance()":
        if (args != null) {
            Bundle mergedArguments = fragment.getArguments();
            // putAll overwrites any key set by newInstance with the caller's value.
            mergedArguments.putAll(args);
            fragment.setArguments(mergedArguments);
        }
        // The transaction is only filled here, not committed.
        ft.add(R.id.content, fragment, "album");
    }
}
