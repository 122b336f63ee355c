package com.sonyericsson.album.video.player;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import com.sonyericsson.album.video.R;

import java.io.File;
import java.io.IOException;

/**
 * BroadcastReceiver about removed external storage.
 */
public class StorageBroadcastReceiver extends BroadcastReceiver {

    // Parent activity
    private final Activity mActivity;

    // Listener
    private final Listener mListener;

    // PlayerFragmentController
    private final PlayerFragmentController mFragmentController;

    // Intent(Used for determining whether online contents)
    private final Intent mIntentParameter;

    // Whether storage is removed
    private boolean mStorageRemove;

    // Whether savedInstanceState's onSaveInstanceState( Bundle ) is called
    private  boolean mIsSavedInstanceStateCalled = false;

    /**
     * Listener notified when the storage of the played video is removed.
     */
    public interface Listener {

        /**
         * Called when the player should finish because the storage was removed.
         */
        void onFinish();

    }

    /**
     * Constructor
     *
     * @param activity parent
     * @param listener listener
     * @param intent   intent
     * @param fragment fragment controller
     */
    public StorageBroadcastReceiver(Activity activity, Listener listener, Intent intent,
            PlayerFragmentController fragment) {
        // Only the activity is required, because registering, unregistering, reading its intent
        // and showing the toast all go through it. The listener, intent and fragment controller
        // may be null.
        if (activity == null) {
            throw new IllegalArgumentException("Param is null");
        }
        mActivity = activity;
        mListener = listener;
        mIntentParameter = intent;
        mFragmentController = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(Intent.ACTION_MEDIA_EJECT)
                || action.equals(Intent.ACTION_MEDIA_UNMOUNTED)
                || action.equals(Intent.ACTION_MEDIA_BAD_REMOVAL)
                || action.equals(Intent.ACTION_MEDIA_REMOVED)) {
            onMediaUnavailable(intent);
        }
    }

    /**
     * register the component for receiving the broadcast which indicates external storage media.
     */
    public void register() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        // Media broadcasts carry the mount point as a file URI. A filter with no data scheme would
        // match only intents without data, so these actions would never be delivered.
        filter.addDataScheme("file");
        mActivity.registerReceiver(this, filter);
    }

    /**
     * unregister.
     */
    public void unregister() {
        // Must follow register(), because Android throws IllegalArgumentException when
        // unregistering a receiver that is not registered.
        mActivity.unregisterReceiver(this);
    }

    /**
     * Set a flag that the activity's onSaveInstanceState(Bundle savedInstanceState) is called.
     *
     * @param flag
     */
    public void setSavedInstanceStateCalled(boolean flag) {
        mIsSavedInstanceStateCalled = flag;
    }

    /**
     * broadcast receiver for media unlink.
     * @param intent
     */
    private void onMediaUnavailable(Intent intent) {
        // One removal can arrive as several broadcasts (eject, unmounted, removed). The flag makes
        // the toast and onFinish happen only once. Nothing is done after the activity has saved
        // its state.
        if (mIsSavedInstanceStateCalled || mStorageRemove) {
            return;
        }

        PlaylistSeed seed = getPlaylistSeed();

        // Online content does not live on local storage, so removing storage cannot affect it.
        if (isOnlineContent(seed)) {
            return;
        }

        Uri videoUri = getVideoUri(seed);
        if (videoUri == null || TextUtils.isEmpty(videoUri.getScheme())) {
            return;
        }

        Uri mediaPathUri = intent.getData();
        if (mediaPathUri == null) {
            return;
        }

        // A content URI has no file path to compare with the mount point, so the fragment decides.
        // With no fragment, the storage is treated as holding the video.
        if (ContentResolver.SCHEME_CONTENT.equals(videoUri.getScheme())) {
            PlayerFragment fragment = null;
            if (mFragmentController != null) {
                fragment = mFragmentController.getPlayerFragment();
            }
            if (fragment != null && !fragment.isUnmountedContents(mediaPathUri.getPath())) {
                return;
            }
            mStorageRemove = true;
        } else {
            if (TextUtils.isEmpty(mediaPathUri.getScheme())) {
                return;
            }
            // The canonical path resolves links so the prefix test compares real paths, e.g. video
            // /storage/sdcard1/Movies/a.mp4 against mount point /storage/sdcard1.
            String mediaUri = getCanonicalPath(videoUri);
            // The broadcast data is always a file URI, so only file-scheme videos can match.
            boolean schemeEquals = videoUri.getScheme().equals(mediaPathUri.getScheme());
            if (TextUtils.isEmpty(mediaUri)
                    || !(schemeEquals && mediaUri.startsWith(mediaPathUri.getPath()))) {
                return;
            } else {
                mStorageRemove = true;
            }
        }
        // show error toast message
        showStorageRemovedError();

        if (mListener != null) {
            mListener.onFinish();
        }
    }

    /**
     * get playList seed.
     *
     * @return Playlist seed
     */
    private PlaylistSeed getPlaylistSeed() {
        // An intent passed to the constructor takes precedence over the activity's own intent.
        Intent intent = mIntentParameter == null ? mActivity.getIntent() : mIntentParameter;
        PlaylistSeed seed = intent.getParcelableExtra("playlist_seed");
        return seed;
    }

    /**
     * Get a flag whether an online contents of an argument.
     *
     * @param seed Playlist Seed
     * @return whether online contents
     */
    private boolean isOnlineContent(PlaylistSeed seed) {
        return seed != null && seed.getParams().isOnlineContent(mActivity);
    }

    /**
     * Get UriParams of an arguments.
     *
     * @param seed seed
     * @return Uri URI to be played
     */
    private Uri getVideoUri(PlaylistSeed seed) {
        // The playlist seed's URI is preferred. The intent data is used only when there is no
        // seed.
        Uri videoUri = null;
        if (seed != null) {
            videoUri = seed.getParams().getUri();
        } else {
            Intent intent = mIntentParameter == null ? mActivity.getIntent() : mIntentParameter;
            videoUri = intent.getData();
        }
        return videoUri;
    }

    /**
     * Display the error message indicating that external storage was removed.
     */
    private void showStorageRemovedError() {
        int removablestatus;
        // The message depends on whether the primary external storage is removable, not on which
        // volume sent the broadcast.
        if (Environment.isExternalStorageRemovable()) {
            removablestatus = R.string.no_memory_card;
        } else {
            removablestatus = R.string.no_usb_storage;
        }
        showToast(removablestatus);
    }

    /**
     * Display a specified message.
     *
     * @param id Message resource id
     */
    private void showToast(int id) {
        Toast toast = Toast.makeText(mActivity.getApplicationContext(), mActivity
                .getResources().getString(id), Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * IOException is rethrown as an unchecked IllegalArgumentException, so it propagates out of
     * onReceive.
     */
    private String getCanonicalPath(Uri uri) {
        final String path = uri.getPath();
        final File file = new File(path);
        String canonicalPath = null;
        try {
            canonicalPath = file.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("illegal uri");
        }
        return canonicalPath;
    }
}
