/*
 * Shows a grid of faces that have no confirmed name and lets the user reject or accept a suggested
 * name, type a name, skip a face or remove it. onCreate checks permissions and the list-type
 * extra, asks FaceDbUtils for the face ids, builds the adapter and GridView, and starts a
 * LoadFaceInfoItemTask on a single-thread executor to fill the shared face caches in the
 * background. onStart queries the ids again and rebuilds the adapter only when they differ from
 * mFaceIdList, keeping the grid near the face that was first visible at onStop. setButtonsListener
 * and setImageAction attach per-face handlers that write through FaceDbUpdateSequence or open
 * another screen, with mActivityStatus and mStartOtherView letting only one screen open at a time.
 * Removals go through removefromAdapter, which closes the activity once the grid is empty.
 */
package com.sonyericsson.album.faceeditor;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sonyericsson.album.AlbumActivity;
import com.sonyericsson.album.R;
import com.sonyericsson.album.albumcommon.IThemeManager;
import com.sonyericsson.album.common.util.MultiWindowUtil;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.faceeditor.adapter.UnnamedFacesListAdapter;
import com.sonyericsson.album.faceeditor.content.InternalIntent;
import com.sonyericsson.album.faceeditor.model.FaceInfoItem;
import com.sonyericsson.album.faceeditor.model.FaceInfoItemFactory;
import com.sonyericsson.album.faceeditor.util.FaceDbUtils;
import com.sonyericsson.album.faceeditor.util.FaceUtils;
import com.sonyericsson.album.faceeditor.util.PhotoAnalyzerUtils;
import com.sonyericsson.album.faceeditor.util.Utils;
import com.sonyericsson.album.settings.AppPermissionSettings;
import com.sonyericsson.album.settings.Permission;
import com.sonyericsson.album.ui.layout.BidiHelper;
import com.sonyericsson.album.util.BarUtils;
import com.sonyericsson.album.util.permission.AlbumPermissions;
import com.sonyericsson.album.util.permission.AlbumPermissionsRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * {@link UnnamedFacesListActivity} is the Activity that lists the unnamed
 * faces.
 */
public class UnnamedFacesListActivity extends AlbumActivity implements
        ImageChangedListener {

    /**
     * Initial value and the value from onStop onward, so taps on a face image before onStart or
     * after onStop open nothing.
     */
    public static final int STATUS_BACKGROUND = 0;

    /**
     * Set as the last step of a successful onStart.
     */
    public static final int STATUS_FOREGROUND = 1;

    /**
     * Means no "clustering_id" extra was given; getFaceIdList then loads every unnamed face, while
     * 0 selects skipped faces and a positive value selects the suggestions for that cluster.
     */
    private static final int DEFAULT_CLUSTER_ID = -1;

    /**
     * Both the URI the observer watches and the base of the per-image URI built in setImageAction.
     */
    private static final Uri URI_EXTERNAL_MEDIA_IMAGE = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

    private int mActivityStatus = STATUS_BACKGROUND;

    /**
     * Grid position that arrangeView selects after a rebuild; written by onConfigurationChanged,
     * setPosition and onStart.
     */
    private int mSavedPosition = 0;

    /**
     * Non-null only while registered, from onStart to onStop; the null checks in register and
     * unregister stop a double registration or a second unregister.
     */
    private ImageContentObserver mImagesContentObserver = null;

    /**
     * Face ids the grid was last built from; onStart compares it with a fresh query, and the
     * accept, skip and remove handlers drop an id from it on success.
     */
    private List<Integer> mFaceIdList = null;

    /**
     * Read from the "clustering_id" extra in onCreate and reused by every onStart query.
     */
    private int mTargetClusterId = DEFAULT_CLUSTER_ID;

    /**
     * Holds one of the two list types onCreate accepts; any other value closes the activity before
     * this is used.
     */
    private String mListType = null;

    /**
     * Created with the activity on the main thread, so work posted here runs on the main thread;
     * used to get from the observer thread and from click handlers back to UI updates.
     */
    private final Handler mHandler = new Handler();

    private LinearLayout mLinearLayout = null;

    private GridView mGridView = null;

    /**
     * Action button remembered by a focus handler when focus landed on a cell other than the
     * selected one; the skip and deletion focus handlers hand focus back to it and clear it.
     */
    private View mFocusView = null;

    /**
     * Created in onCreate and reused across grid rebuilds in arrangeView, so the face list
     * survives rotation.
     */
    private UnnamedFacesListAdapter mUnnamedFacesListAdapter = null;

    /**
     * Set when the edit-name screen or the tag editor is launched and cleared by onActivityResult
     * or onStart, so a second tap cannot open another screen meanwhile.
     */
    private boolean mStartOtherView = false;

    /**
     * Single thread, so a loader queued by onStart runs after the one before it instead of in
     * parallel.
     */
    private ExecutorService mExecutorService = null;

    /**
     * Current background loader; replaced in onStart when the ids change and cancelled in
     * onDestroy.
     */
    private LoadFaceInfoItemTask mLoadFaceInfoTask = null;

    /**
     * First visible grid position captured in onStop; onStart uses it as the start point for
     * getCorrectedPosition.
     */
    private int mFirstPosition = 0;

    /**
     * Reacts to any change in the external image store by asking for the unidentified image paths
     * again; only a null answer, not an empty list, closes the activity.
     */
    private class ImageContentObserver extends ContentObserver {
        public ImageContentObserver() {
            // A null handler makes onChange run on a binder thread instead of the main thread,
            // which is why the toast below is posted through mHandler.
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            List<String> imageList = FaceDbUtils.getAllUnidentifiedImagePathList(getContentResolver());
            if (imageList == null) {
                // Toasts have to be shown from the main thread, so the message is posted rather
                // than shown here.
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        Utils.showLongToastMessage(getApplicationContext(), R.string.face_strings_toast_short_info_media_db_changed_txt);
                    }
                });

                // If something goes wrong, we let this activity finish.
                finishActvity();
            }
        }
    }

    /**
     * Returns a value representing the state of this Activity.
     * It could be used by clients of this Activity.
     *
     * @return The state of this Activity. Returns either
     *         {@link STATUS_FOREGROUND} or {@link STATUS_BACKGROUND}.
     */
    public int getActivityStatus() {
        return mActivityStatus;
    }

    /**
     * Gets the index of GridView's first visible view.
     */
    public int getFirstVisiblePosition() {
        // Needs the grid, which exists from onCreate until onDestroy sets it to null.
        return mGridView.getFirstVisiblePosition();
    }

    /**
     * Gets the index of the current position(mSavedPosition) of GridView.
     */
    public int getCurrentPosition() {
        return mSavedPosition;
    }

    /**
     * Sets the index of the current position(mSavedPosition) of this
     * Activity. It could be used by clients of this Activity.
     * @param position
     *           Position to set.
     */
    public void setPosition(int position) {
        this.mSavedPosition = position;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results of the edit-name request are handled; other request codes leave
        // mStartOtherView as it is.
        if (requestCode == InternalIntent.EDIT_NAME_REQUEST_CODE) {
            if (resultCode == RESULT_OK && data != null) {
                // Face id sent back by the edit-name screen, with 0 when the extra is missing; it
                // is narrowed to int before the lookup.
                long faceId = data.getLongExtra(BaseColumns._ID, 0);
                // Reloads the face from the provider so the name chosen on the edit screen is
                // seen.
                FaceInfoItem faceInfoItem = FaceInfoItemFactory.create(getContentResolver(), (int) faceId);

                String name = faceInfoItem.getName();
                // A null name only skips the toast; the cache update below still runs.
                if (name != null) {
                    String nameEdited = getString(R.string.face_strings_edit_name_toast_item_tagged_txt, name);
                    Utils.showLongToastMessage(getApplicationContext(), nameEdited);
                }

                // Copies the new name and cluster id to every cached face of the same suggestion
                // cluster so their cells show it without a reload; for example, with suggestions
                // 12 and 15 in the cluster and only 12 cached, just 12 is updated.
                int clusterId = (int) faceInfoItem.getClusterId();
                List<Integer> faceList = FaceDbUtils.getSuggestFaceIdList(getContentResolver(), clusterId);
                for (int i = 0; i < faceList.size(); i++) {
                    FaceInfoItem itemInCache = FaceItemTask.FaceItemCache.getItem(faceList.get(i));
                    if (itemInCache != null) {
                        itemInCache.setClusterId(clusterId);
                        itemInCache.setName(faceInfoItem.getName());
                    }
                }
            } else if (resultCode == RESULT_CANCELED && data != null) {
                // A cancel that carries data closes the list, while a cancel without data leaves
                // it open.
                finishActvity();
            }
            // Cleared for any result of this request so another face can open a screen again.
            mStartOtherView = false;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Resource offset subtracted from the last visible position, saved only when the result is
        // not negative; for example, last visible 20 and offset 4 save 16, while last visible 3
        // keeps the old value.
        int adjustRotate = getResources().getInteger(R.integer.grid_view_adjust_rotate_position);

        if (mGridView.getLastVisiblePosition() >= adjustRotate) {
            setPosition(mGridView.getLastVisiblePosition() - adjustRotate);
        }

        // Rebuilds the grid so the column count matches the new orientation, then selects
        // mSavedPosition.
        arrangeView();
        BarUtils.setNavigationBarAppearance(this, newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the external media permissions the activity closes before any view or query is
        // made.
        if (!AlbumPermissions.arePermissionsGranted(this,
                AlbumPermissionsRequest.EXTERNAL_MEDIA.getPermissions(this))) {
            finish();
            return;
        }

        // Without contacts authorization the explicitly named component is started in place of
        // this list, and this activity closes.
        if (!AppPermissionSettings.isAuthorized(this, Permission.READ_CONTACTS, Permission.MODIFY_CONTACTS)) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.sonyericsson.album", "com.sonyericsson.album.MainActivity"));
            startActivity(intent);
            finish();
            return;
        }
        Intent intent = getIntent();
        mListType = intent.getStringExtra("edit_faces_list_type");
        // Only the two list types are accepted; a missing extra or any other value closes the
        // activity.
        if (mListType != null && (mListType.equals("list_type_unnamed")
                || mListType.equals("list_type_no_suggested_unnamed"))) {
            // Do nothing here
        } else {
            finishActvity();
            return;
        }

        mTargetClusterId = intent.getIntExtra("clustering_id", DEFAULT_CLUSTER_ID);

        // Only a positive cluster id is checked here: the activity closes if no unnamed face
        // exists at all.
        if (mTargetClusterId > 0) {
            if(!FaceDbUtils.checkIfUnnamedFaceExist(getContentResolver())){
                finishActvity();
                return;
            }
        }

        // The list may be empty at this point; onStart closes the activity in that case.
        List<Integer> faceList = getFaceIdList(mListType, mTargetClusterId);
        mSavedPosition = 0;
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        // Title depends on the list type: unnamed faces or other faces.
        actionBar.setTitle(mListType.equals("list_type_unnamed") ? R.string.face_strings_album_list_untagged_faces_txt : R.string.face_strings_other_faces_title_txt);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.show();
        // The first loading of the cache is done in the background.
        mLoadFaceInfoTask = new LoadFaceInfoItemTask(getContentResolver(), faceList);
        mExecutorService = Executors.newSingleThreadExecutor();
        mExecutorService.execute(mLoadFaceInfoTask);
        mUnnamedFacesListAdapter = new UnnamedFacesListAdapter(this, faceList, R.layout.faces_list_item);
        mUnnamedFacesListAdapter.setFaceImageChangeListener(this);
        setContentView(R.layout.unnamed_faces);
        BarUtils.setDefaultSystemUiVisibility(this, findViewById(R.id.unnamed_face_layout_root), false);
        BarUtils.setTranslucentStatusBar(getWindow(), false);
        mLinearLayout = (LinearLayout) findViewById(R.id.unnamed_face_layout);
        mLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        // On a fresh instance mGridView is still null, so this only matters if onCreate runs again
        // on the same object.
        if (mGridView != null) {
            mGridView.removeAllViewsInLayout();
            mGridView = null;
        }
        mGridView = new GridView(this);
        // Android avoid remain focus in this gridview
        mGridView.setFocusable(false);
        mGridView.setFastScrollEnabled(true);
        // Column count comes from resources per display orientation; arrangeView uses the same
        // helpers after rotation.
        int columns = getNumColumns();
        mGridView.setNumColumns(columns);

        int verticalSpace = getVerticalSpacing();
        mGridView.setVerticalSpacing(verticalSpace);

        int horizontalSpace = getHorizontalSpacing();
        mGridView.setHorizontalSpacing(horizontalSpace);
        mLinearLayout.addView(mGridView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // The adapter is set after the grid is added to the layout.
        mGridView.setAdapter(mUnnamedFacesListAdapter);

        int itemMargin = getResources().getDimensionPixelSize(R.dimen.face_unnamed_faces_both_sides_margin);
        mGridView.setPadding(itemMargin, 0, itemMargin, 0);

        mFaceIdList = faceList;
        // Cache limit from resources; FaceImageCache and FaceItemCache are reached through the
        // class, so they are shared rather than owned by this instance.
        FaceItemTask.FaceImageCache.setMaxSize(getResources().getInteger(R.integer.grid_view_max_cache_area_size));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The loader is cancelled first and the executor is shut down after, so no new task is
        // accepted once the activity is gone.
        if(mLoadFaceInfoTask!=null){
            mLoadFaceInfoTask.cancel();
            mLoadFaceInfoTask = null;
        }
        if (mExecutorService != null && !mExecutorService.isShutdown()) {
            mExecutorService.shutdown();
            mExecutorService = null;
        }

        // Clears the class-level caches, which would otherwise keep items and images past this
        // activity.
        FaceItemTask.FaceItemCache.clear();
        FaceItemTask.FaceImageCache.clear();
        // Each view is passed to FaceUtils.unbindDrawables before its reference is dropped; the
        // grid's whole root view is unbound and its adapter detached.
        if (mFocusView != null) {
            FaceUtils.unbindDrawables(mFocusView);
            mFocusView = null;
        }
        if (mLinearLayout != null) {
            FaceUtils.unbindDrawables(mLinearLayout);
            mLinearLayout = null;
        }
        if(mGridView != null){
            FaceUtils.unbindDrawables(mGridView.getRootView());
            mGridView.setAdapter(null);
            mGridView=null;
        }
        if(mUnnamedFacesListAdapter!=null){
            mUnnamedFacesListAdapter.clear();
            mUnnamedFacesListAdapter=null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button closes this screen instead of navigating to a parent activity.
        if (item.getItemId() == android.R.id.home) {
            finishActvity();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void adjustLayout() {
        // Not used
    }

    @Override
    public void onRemove(int faceId) {
        // ImageChangedListener callback; removes the face by id and may close the activity if the
        // grid becomes empty.
        removefromAdapter(faceId);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back closes the activity here, and the key is still passed on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishActvity();
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // In multi-window mode the photo analyzer setting is checked again on every resume;
        // outside it only onStart checks it.
        if (MultiWindowUtil.isInMultiWindowMode(this)) {
            boolean enabled = PhotoAnalyzerUtils.isPhotoAnalyzerEnabled(getApplicationContext());
            if (!enabled) {
                finishActvity();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // If the analyzer is off the activity closes before any query runs.
        boolean enabled = PhotoAnalyzerUtils.isPhotoAnalyzerEnabled(getApplicationContext());
        if (!enabled) {
            finishActvity();
            return;
        }
        // Queried again on each start so changes made on other screens show up.
        List<Integer> faceList = getFaceIdList(mListType, mTargetClusterId);

        // A null or empty list means there is nothing left to name, so the activity closes.
        if (faceList == null || faceList.size() == 0) {
            finishActvity();
            return;
        }

        // The adapter is rebuilt only when the ids or their order differ; otherwise the cells are
        // just refreshed.
        if (isUpdatedFaceIdList(mFaceIdList, faceList)) {
            int lastPosition = getCorrectedPosition(mFaceIdList, faceList, mFirstPosition);
            // Invalidates first, replaces the contents, then sets the adapter on the grid again so
            // old cell views are not reused for the new ids.
            mUnnamedFacesListAdapter.notifyDataSetInvalidated();
            mUnnamedFacesListAdapter.clear();
            mUnnamedFacesListAdapter.addAll(faceList);
            mUnnamedFacesListAdapter.notifyDataSetChanged();
            mGridView.setAdapter(mUnnamedFacesListAdapter);
            mGridView.setSelection(lastPosition);
            mSavedPosition = lastPosition;
            mFaceIdList = faceList;
            // The running loader works on the old id list, so it is cancelled and a new one is
            // queued for the new list.
            if (mLoadFaceInfoTask != null) {
                mLoadFaceInfoTask.cancel();
            }
            mLoadFaceInfoTask = new LoadFaceInfoItemTask(getContentResolver(), faceList);
            // The executor is null only after onDestroy, so the new loader is skipped then.
            if(mExecutorService != null){
                mExecutorService.execute(mLoadFaceInfoTask);
            }
        } else {
            mUnnamedFacesListAdapter.notifyDataSetChanged();
        }
        mGridView.setFastScrollEnabled(true);
        // The observer is registered only while the activity is started; onStop removes it.
        registerImageContentObserver();
        mActivityStatus = STATUS_FOREGROUND;
        // Returning from another screen clears the flag so faces can open a screen again.
        mStartOtherView = false;
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        // The analyzer setting is checked again whenever multi-window mode changes, closing the
        // activity if it is off.
        boolean enabled = PhotoAnalyzerUtils.isPhotoAnalyzerEnabled(getApplicationContext());
        if (!enabled) {
            finishActvity();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mActivityStatus = STATUS_BACKGROUND;
        // Unregister ImageContentObserver
        unregisterImageContentObeserver();
        // Saved for onStart, which uses it to keep the scroll position when the list changes.
        mFirstPosition = mGridView.getFirstVisiblePosition();
    }

    /**
     * Attaches click and focus handlers to the action views of one face cell, but only to views
     * that are visible. The reject, accept, skip and remove buttons each run a
     * FaceDbUpdateSequence with a different HowToInputName and update the grid on success; the
     * edit-name button opens the edit screen instead. On failure each shows a toast and closes the
     * activity.
     */
    public void setButtonsListener(final FaceInfoItem item,
            final View notTagged, final View suggestedTag, final View editName, final View skip, final View deletion) {

        if (notTagged.getVisibility() == View.VISIBLE) {
            notTagged.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clears the handlers of the other buttons first so a quick second tap cannot
                    // start another update for the same face; the deletion button keeps its
                    // handler.
                    notTagged.setOnClickListener(null);
                    suggestedTag.setOnClickListener(null);
                    editName.setOnClickListener(null);
                    skip.setOnClickListener(null);
                    // SUGGEST_NO rejects the suggested name; the face stays in the grid.
                    RequestParameter request = new RequestParameter(FaceDetectionState.NONE,
                            FaceState.NONE, HowToInputName.SUGGEST_NO,
                            EntryPoint.UNNAMED_FACE, item.getImageId());
                    ContentResolver resolver = getContentResolver();
                    FaceDbUpdateSequence updateSequence = new FaceDbUpdateSequence(resolver, item, request, getApplicationContext());
                    // Runs the database update straight away inside the click callback, on the
                    // main thread.
                    int result = updateSequence.execute();
                    if (result == DbUpdateResult.SUCCESS) {
                        // On success the face stays listed; only the cells are redrawn.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mUnnamedFacesListAdapter.notifyDataSetChanged();
                            }
                        });
                    } else if (result == DbUpdateResult.FAILURE) {
                        Utils.showLongToastMessage(getApplicationContext(), R.string.face_strings_toast_short_info_media_db_changed_txt);
                        finishActvity();
                    }
                    // Runs for every result, so the cell reads the face again from the provider
                    // the next time it is drawn.
                    FaceItemTask.FaceItemCache.removeItem(item.getFaceId());
                }
            });

            notTagged.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    // Selects the face's grid position; the button is remembered in mFocusView
                    // only when the grid had another item selected, so skip or deletion can later
                    // give focus back to it.
                    if (hasFocus) {
                        int selPosition = item.getIndex();
                        if (mFocusView != null) {
                            mFocusView = null;
                        }
                        int gridViewCurPosition = mGridView.getSelectedItemPosition();
                        if (selPosition != gridViewCurPosition) {
                            mFocusView = view;
                        }
                        mGridView.setSelection(selPosition);
                    }
                }
            });
        }

        if (suggestedTag.getVisibility() == View.VISIBLE) {
            suggestedTag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    notTagged.setOnClickListener(null);
                    suggestedTag.setOnClickListener(null);
                    editName.setOnClickListener(null);
                    skip.setOnClickListener(null);
                    // SUGGEST_YES accepts the suggested name.
                    RequestParameter request = new RequestParameter(FaceDetectionState.NONE,
                            FaceState.NONE, HowToInputName.SUGGEST_YES,
                            EntryPoint.UNNAMED_FACE, item.getImageId());

                    ContentResolver resolver = getContentResolver();
                    FaceDbUpdateSequence updateSequence = new FaceDbUpdateSequence(resolver, item, request, getApplicationContext());
                    int result = updateSequence.execute();
                    if (result == DbUpdateResult.SUCCESS) {
                        // Marked identified so a tap on its image is ignored, and its id is
                        // dropped from mFaceIdList; this handler keeps the cache entry, unlike
                        // skip and remove.
                        item.setIdentified(1);
                        mFaceIdList.remove((Integer) item.getFaceId());
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Removal is posted so it runs after the click callback returns;
                                // removefromAdapter closes the activity if this was the last face.
                                removefromAdapter(item);
                            }
                        });
                    } else if (result == DbUpdateResult.FAILURE) {
                        Utils.showLongToastMessage(getApplicationContext(), R.string.face_strings_toast_short_info_media_db_changed_txt);
                        finishActvity();
                    }
                }
            });

            suggestedTag.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        int selPosition = item.getIndex();
                        if (mFocusView != null) {
                            mFocusView = null;
                        }
                        int gridViewCurPosition = mGridView.getSelectedItemPosition();
                        if (selPosition != gridViewCurPosition) {
                            mFocusView = view;
                        }
                        mGridView.setSelection(selPosition);
                    }
                }
            });
        }

        if (editName.getVisibility() == View.VISIBLE) {
            editName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    notTagged.setOnClickListener(null);
                    suggestedTag.setOnClickListener(null);
                    editName.setOnClickListener(null);
                    skip.setOnClickListener(null);
                    // startEditNameView does nothing while stopped or while another screen is
                    // already being opened.
                    startEditNameView(item);
                }
            });
            editName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        int selPosition = item.getIndex();
                        if (mFocusView != null) {
                            mFocusView = null;
                        }
                        int gridViewCurPosition = mGridView.getSelectedItemPosition();
                        if (selPosition != gridViewCurPosition) {
                            mFocusView = view;
                        }
                        mGridView.setSelection(selPosition);
                    }
                }
            });
        }

        if (skip.getVisibility() == View.VISIBLE) {
            skip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    notTagged.setOnClickListener(null);
                    suggestedTag.setOnClickListener(null);
                    editName.setOnClickListener(null);
                    skip.setOnClickListener(null);
                    // SKIP takes the face off this list; on success its cache entry and id are
                    // dropped and the cell removed.
                    RequestParameter request = new RequestParameter(FaceDetectionState.NONE,
                            FaceState.NONE, HowToInputName.SKIP,
                            EntryPoint.UNNAMED_FACE, item.getImageId());
                    ContentResolver resolver = getContentResolver();
                    FaceDbUpdateSequence updateSequence = new FaceDbUpdateSequence(resolver, item, request, getApplicationContext());
                    int result = updateSequence.execute();
                    if (result == DbUpdateResult.SUCCESS) {
                        item.setIdentified(1);
                        FaceItemTask.FaceItemCache.removeItem(item.getFaceId());
                        mFaceIdList.remove((Integer) item.getFaceId());
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removefromAdapter(item);
                            }
                        });
                    } else if (result == DbUpdateResult.FAILURE) {
                        Utils.showLongToastMessage(getApplicationContext(), R.string.face_strings_toast_short_info_media_db_changed_txt);
                        finishActvity();
                    }
                }
            });
            skip.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        int selPosition = item.getIndex();
                        int columns = mGridView.getNumColumns();
                        // A column count of zero or less, or a negative index, ends the handler
                        // before the modulo below.
                        if (columns <= 0 || selPosition < 0) {
                            return;
                        }
                        // True only when both the face and the current grid selection are in the
                        // first column; for example, with 3 columns, face 6 and selection 3 give
                        // true, so only the selection moves, while face 7 and selection 3 give
                        // false, so the button is remembered and face 7 selected.
                        boolean isAtTheSameColumn = (selPosition % columns == 0)
                                && (mGridView.getSelectedItemPosition() % columns == 0);
                        // A button remembered earlier takes focus back and is forgotten, and the
                        // selection is left as it is.
                        if (mFocusView != null) {
                            mFocusView.requestFocus();
                            mFocusView = null;
                        } else if (!isAtTheSameColumn &&
                                selPosition != mGridView.getSelectedItemPosition()) {
                            mFocusView = view;
                            mGridView.setSelection(selPosition);
                        } else {
                            mGridView.setSelection(selPosition);
                        }
                    }
                }
            });
        }

        if (deletion.getVisibility() == View.VISIBLE) {
            deletion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Unlike the other buttons, only the edit-name handler and its own handler are
                    // cleared.
                    editName.setOnClickListener(null);
                    deletion.setOnClickListener(null);
                    // REMOVE_BUTTON removes the face; on success the cache entry and id are
                    // dropped and the cell removed.
                    RequestParameter request = new RequestParameter(FaceDetectionState.NONE,
                            FaceState.NONE, HowToInputName.REMOVE_BUTTON,
                            EntryPoint.UNNAMED_FACE, item.getImageId());
                    ContentResolver resolver = getContentResolver();
                    FaceDbUpdateSequence updateSequence = new FaceDbUpdateSequence(resolver, item, request, getApplicationContext());
                    int result = updateSequence.execute();

                    if (result == DbUpdateResult.SUCCESS) {
                        FaceItemTask.FaceItemCache.removeItem(item.getFaceId());
                        mFaceIdList.remove((Integer) item.getFaceId());
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removefromAdapter(item);
                            }
                        });
                    } else if (result == DbUpdateResult.FAILURE) {
                        Utils.showLongToastMessage(getApplicationContext(), R.string.face_strings_toast_short_info_media_db_changed_txt);
                        finishActvity();
                    }
                }
            });
            deletion.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        int selPosition = item.getIndex();
                        int columns = mGridView.getNumColumns();
                        if (columns <= 0 || selPosition < 0) {
                            return;
                        }
                        boolean isAtTheSameColumn = (selPosition % columns == 0)
                                && (mGridView.getSelectedItemPosition() % columns == 0);
                        if (mFocusView != null) {
                            mFocusView.requestFocus();
                            mFocusView = null;
                        } else if (!isAtTheSameColumn &&
                                selPosition != mGridView.getSelectedItemPosition()) {
                            mFocusView = view;
                            mGridView.setSelection(selPosition);
                        } else {
                            mGridView.setSelection(selPosition);
                        }
                    }
                }
            });
        }
    }

    /**
     * Tapping a visible face image opens the name-tag editor for the photo the face is in, through
     * an implicit action limited to this app's package.
     */
    public void setImageAction(final FaceInfoItem item, final ImageView img) {
        if (img.getVisibility() == View.VISIBLE) {
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is removed on the first tap, even if the tap is ignored below,
                    // so the image does nothing until setImageAction is called for it again.
                    img.setOnClickListener(null);
                    // Ignored while stopped, while another screen is being opened, or once the
                    // face is identified.
                    if (mActivityStatus == STATUS_BACKGROUND ||
                            mStartOtherView || item.getIdentified() == 1) {
                        return;
                    } else {
                        mStartOtherView = true;
                        int imageId = item.getImageId();
                        // Builds the content URI of the photo by appending the image id to the
                        // external images URI, for example id 42 gives ".../images/media/42".
                        Uri mediaUri = ContentUris.withAppendedId(URI_EXTERNAL_MEDIA_IMAGE, imageId);
                        Intent intent = new Intent(
                                "com.velnenor.faceeditor.intent.action.REQUEST_EDIT_NAME_TAGS",
                                mediaUri);
                        // Limits intent resolution to components of this app.
                        intent.setPackage(getPackageName());
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // The item has probably been deleted, i.e. there is no
                            // photo with this id.
                            Logger.e("Could not launch activity. Has the item been deleted? item id: "
                                    + imageId);
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void setTheme(IThemeManager.AppTheme theme) {
        // Any theme other than LIGHT, including null, gets the dark action bar style.
        if (IThemeManager.AppTheme.LIGHT.equals(theme)) {
            setTheme(R.style.Theme_Album_AppCompat_Light_ActionBar);
        } else {
            setTheme(R.style.Theme_Album_AppCompat_Dark_ActionBar);
        }
    }

    /**
     * Single path that every close in this class goes through.
     */
    private void finishActvity() {
        finish();
    }

    /**
     * Rebuilds the grid from scratch with the column count and spacing for the current
     * orientation, reuses the existing adapter, and selects mSavedPosition. Unlike onCreate it
     * first removes every child of mLinearLayout, and in right-to-left layouts it moves the
     * scrollbar to the left.
     */
    private void arrangeView() {
        if (mGridView != null) {
            mGridView.removeAllViewsInLayout();
            mGridView = null;
        }
        mGridView = new GridView(this);
        mGridView.setFocusable(false);
        mGridView.setFastScrollEnabled(true);
        int columns = getNumColumns();
        mGridView.setNumColumns(columns);

        int verticalSpace = getVerticalSpacing();
        mGridView.setVerticalSpacing(verticalSpace);

        int horizontalSpace = getHorizontalSpacing();
        mGridView.setHorizontalSpacing(horizontalSpace);

        mLinearLayout.removeAllViews();
        mLinearLayout.addView(mGridView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        mGridView.setAdapter(mUnnamedFacesListAdapter);

        int itemMargin = getResources().getDimensionPixelSize(R.dimen.face_unnamed_faces_both_sides_margin);
        mGridView.setPadding(itemMargin, 0, itemMargin, 0);

        mGridView.setSelection(mSavedPosition);
        if (BidiHelper.isRtl(getApplicationContext())) {
            mGridView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
        }
    }

    /**
     * Picks the query by list type and cluster id: -1 gives all unnamed faces, 0 the skipped
     * faces, a positive id that cluster's suggestions, and the other list type the unnamed faces
     * without a suggestion. An unknown type returns an empty list, while a FaceDbUtils result can
     * be null, which onStart handles.
     */
    private List<Integer> getFaceIdList(String listType, int clusterId) {
        List<Integer> faceList = new ArrayList<Integer>();
        if ("list_type_unnamed".equals(listType)) {
            if (clusterId == DEFAULT_CLUSTER_ID) {
                faceList = FaceDbUtils.getUnnamedFaceIdList(getContentResolver(), false);
            } else if (clusterId == 0){
                faceList = FaceDbUtils.getSkippedFaceIdList(getContentResolver());
            } else {
                faceList = FaceDbUtils.getSuggestFaceIdList(getContentResolver(), clusterId);
            }
        } else if ("list_type_no_suggested_unnamed".equals(listType)) {
            faceList = FaceDbUtils.getUnnamedFaceIdList(getContentResolver(), true);
        }
        return faceList;
    }

    /**
     * Walks backwards through the old list from previousPosition until it finds an id that is
     * still in the new list and returns that id's new index, or 0 if none is found or either list
     * is empty. For example, old ids [5, 8, 9, 11] with position 2 and new ids [5, 8, 11]: id 9 is
     * gone, id 8 is found, so the result is 1. previousPosition must be a valid index of the old
     * list.
     */
    private int getCorrectedPosition(List<Integer> previousFaceIdList,
            List<Integer> faceIdList, int previousPosition) {
        int position = 0;
        if (previousFaceIdList == null || previousFaceIdList.size() <= 0 ||
                faceIdList == null || faceIdList.size() <= 0) {
            return position;
        }
        for(int i = previousPosition; i >=0; --i) {
            int index = faceIdList.indexOf(previousFaceIdList.get(i));
            if (index > -1) {
                return index;
            }
        }

        return position;
    }

    /**
     * A null on either side counts as unchanged; a size difference or any different id at the same
     * index counts as changed, so the same ids in a new order also trigger a rebuild.
     */
    private boolean isUpdatedFaceIdList(List<Integer> previousFaceIdList, List<Integer> faceIdList) {
        if (previousFaceIdList == null || faceIdList == null) {
            return false;
        }
        int listSize = previousFaceIdList.size();
        if (listSize != faceIdList.size()) {
            return true;
        }
        for(int i = 0; i < listSize; ++i) {
            // intValue is compared because == on two Integer objects compares references, not
            // values.
            if (previousFaceIdList.get(i).intValue() != faceIdList.get(i).intValue()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same dimension as the vertical spacing, so gaps between cells are equal both ways.
     */
    private int getHorizontalSpacing() {
        return getResources().getDimensionPixelSize(R.dimen.face_unnamed_faces_grid_view_space);
    }

    private int getVerticalSpacing() {
        return getResources().getDimensionPixelSize(R.dimen.face_unnamed_faces_grid_view_space);
    }

    private int getNumColumns() {
        int columns;
        // Orientation comes from Utils, not from the configuration; anything other than landscape
        // uses the portrait column count.
        int orientation = Utils.getDisplayOrientation(getApplicationContext());
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            columns = getResources().getInteger(R.integer.grid_view_landscape_columns);
        } else {
            columns = getResources().getInteger(R.integer.grid_view_portrait_columns);
        }
        return columns;
    }

    private void registerImageContentObserver() {
        if (mImagesContentObserver == null) {
            mImagesContentObserver = new ImageContentObserver();
            // With notifyForDescendants false only changes reported for this exact URI or its
            // ancestors reach the observer, not those for single image URIs below it.
            getContentResolver().registerContentObserver(URI_EXTERNAL_MEDIA_IMAGE,
                 false, mImagesContentObserver);
        }
    }

    /**
     * Opens the edit-name screen for one face with its file path and face id, and sets
     * mStartOtherView first so a second tap is ignored; the answer comes back to onActivityResult
     * under EDIT_NAME_REQUEST_CODE.
     */
    private void startEditNameView(FaceInfoItem faceInfoItem) {
        if (mActivityStatus != STATUS_BACKGROUND && !mStartOtherView) {
            mStartOtherView = true;
        } else {
            return;
        }

        Intent intent = new Intent(getApplicationContext(),
            com.sonyericsson.album.faceeditor.EditNameActivity.class);
        intent.putExtra("img_file_path", faceInfoItem.getFilePath());
        intent.putExtra(BaseColumns._ID, faceInfoItem.getFaceId());
        startActivityForResult(intent, InternalIntent.EDIT_NAME_REQUEST_CODE);
    }

    /**
     * Called from onStop; the null check makes a second call harmless.
     */
    private void unregisterImageContentObeserver() {
        if (mImagesContentObserver != null) {
            getContentResolver().unregisterContentObserver(mImagesContentObserver);
            mImagesContentObserver = null;
        }
    }

    /**
     * Removes by the item's face id.
     */
    private void removefromAdapter(FaceInfoItem faceInfoItem) {
        removefromAdapter(faceInfoItem.getFaceId());
    }

    /**
     * Does nothing once onDestroy has released the adapter; otherwise removes the id, refreshes
     * the grid, and closes the activity when no face is left.
     */
    private void removefromAdapter(int faceId) {
        if(mUnnamedFacesListAdapter!=null){
            mUnnamedFacesListAdapter.remove(faceId);
            mUnnamedFacesListAdapter.notifyDataSetChanged();
            if (mUnnamedFacesListAdapter.isEmpty()) {
                finishActvity();
            }
        }
    }
}
