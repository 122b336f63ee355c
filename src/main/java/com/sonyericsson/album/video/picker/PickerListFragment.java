/*
 * Shows the videos on external MediaStore storage, newest first, and returns the tapped one to the
 * calling activity as a content URI. onCreateView inflates a themed layout and then either sets up
 * the list at once or first asks the permission manager. The adapter and loader exist only after
 * init, which runs directly or from the permission callback once everything is granted. Loader
 * callbacks feed the cursor into SimpleVideoCursorAdapter and switch between the loading, empty
 * and list views. onDestroyView stops the adapter's thumbnail worker.
 */
package com.sonyericsson.album.video.picker;

import android.app.Activity;
import android.app.Fragment;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.sonyericsson.album.albumcommon.IThemeManager;
import com.sonyericsson.album.albumcommon.IThemeManagerAccessor;
import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.security.IPermissionListener;
import com.sonyericsson.album.video.security.PermissionManager;
import com.sonyericsson.album.video.security.PermissionManagerAccessable;

/**
 * Main View for the video picker.
 */
public class PickerListFragment extends ListFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * MIME type that onCreateLoader filters out of the query, so such files never appear in the
     * list.
     */
    private static final String MIME_TYPE_VU = "video/vnd.sony.mnv";
    /**
     * Stays null until init runs, which is why onLoaderReset and onDestroyView check it first.
     */
    private SimpleVideoCursorAdapter mSimpleVideoAdapter;
    private View mLoadingView;
    private View mNoVideos;
    private Activity mActivity;
    private PermissionManager mPermissionManager;
    private final StoragePermissionListener mStoragePermissionListener =
            new StoragePermissionListener();

    /**
     * Column order matters: SimpleVideoCursorAdapter reads the file path by index 1, which must
     * stay DATA.
     */
    private static final String[] VIDEO_ITEM_PROJECTION = {
        MediaStore.Video.Media._ID,
        MediaStore.Video.Media.DATA,
        MediaStore.Video.Media.DISPLAY_NAME,
        MediaStore.Video.Media.SIZE,
        MediaStore.Video.Media.DATE_MODIFIED
    };

    /**
     * @return A new fragment.
     */
    public static Fragment newInstance() {
        return new PickerListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mActivity = getActivity();
        // Cloning the inflater with the theme wrapper makes the inflated layout use the light or
        // dark picker style.
        LayoutInflater themeInflater = inflater.cloneInContext(getContextThemeWrapper(mActivity));
        View rootview = themeInflater.inflate(R.layout.picker_layout, container, false);
        mLoadingView = rootview.findViewById(R.id.loading_videos);
        mNoVideos = rootview.findViewById(R.id.no_videos);

        mPermissionManager = PermissionManagerAccessable.Accessor.get(mActivity);
        // When not all are granted, init is deferred to StoragePermissionListener, so nothing
        // loads until the user answers.
        if (!mPermissionManager.checkPermissions(3)
                .isAllGranted()) {
            mPermissionManager.requestPermissions(3,
                    mStoragePermissionListener);
        } else {
            init();
        }
        return rootview;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The MIME type is inlined into the selection, so no selection args are passed;
        // DATE_MODIFIED DESC puts the newest video first.
        return CursorLoaderFactory.createNewCursorLoader(
                getActivity(),
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                VIDEO_ITEM_PROJECTION,
                MediaStore.Video.Media.MIME_TYPE + " <> '" + MIME_TYPE_VU + "'",
                null,
                MediaStore.Video.Media.DATE_MODIFIED + " DESC");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // On a null cursor rows stays 0, so the empty view is shown.
        mLoadingView.setVisibility(View.GONE);
        int rows = 0;
        if (data != null) {
            // The loader owns the cursors, so the old one returned by swapCursor is not closed
            // here.
            mSimpleVideoAdapter.swapCursor(data);
            rows = data.getCount();
        }
        if (rows < 1) {
            mNoVideos.setVisibility(View.VISIBLE);
        } else {
            mNoVideos.setVisibility(View.GONE);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // id is the row _ID, so for id 42 the result is the external video content URI ending in
        // /42.
        Intent intent = new Intent();
        intent.setData(Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                String.valueOf(id)));
        // Lets the caller open the returned URI with this app's read access.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mActivity.setResult(Activity.RESULT_OK, intent);
        mActivity.finish();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the cursor the loader is about to close; the adapter is null if permission was
        // never granted.
        if (mSimpleVideoAdapter != null) {
            mSimpleVideoAdapter.swapCursor(null);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the thumbnail worker thread and recycles every cached bitmap.
        if (mSimpleVideoAdapter != null) {
            mSimpleVideoAdapter.onDestroy();
        }
    }

    private void init() {
        // Needs mActivity, which onCreateView sets before init can be called.
        mSimpleVideoAdapter = new SimpleVideoCursorAdapter(getContextThemeWrapper(mActivity));
        setListAdapter(mSimpleVideoAdapter);
        // Loader id 0; initLoader reuses an existing loader with that id, so the query is not
        // restarted each time.
        getLoaderManager().initLoader(0, null, this);
    }

    private class StoragePermissionListener implements IPermissionListener {
        @Override
        public void onPermissionResult(PermissionManager.ResultList resultList) {
            // On denial a dialog is shown and the list stays unloaded, leaving the loading view
            // visible.
            if (!resultList.isAllGranted()) {
                mPermissionManager.showDenyRequiredDialog(3,
                        true);
                return;
            }
            init();
        }
    }

    private Context getContextThemeWrapper(Activity activity) {
        // Requires the application object to implement IThemeManagerAccessor; otherwise this cast
        // throws.
        IThemeManagerAccessor accessor = (IThemeManagerAccessor) activity.getApplication();
        IThemeManager themeManager = accessor.getThemeManager();
        return new ContextThemeWrapper(mActivity, getThemeResId(themeManager.getTheme()));
    }

    private int getThemeResId(IThemeManager.AppTheme currentTheme) {
        // Any theme other than LIGHT, including null, falls through to the dark style.
        if (IThemeManager.AppTheme.LIGHT.equals(currentTheme)) {
            return R.style.Theme_Picker_Light;
        }
        return R.style.Theme_Picker_Dark;
    }
}
