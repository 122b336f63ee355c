/*
 * Shows the untagged faces of one face cluster in a grid, where each tap toggles a face between
 * skip and confirmed. Confirmed faces drive a search on a bound remote similar-face service, and
 * the hits are appended after the cluster's own faces. Pressing Done writes the choices to the
 * face database on a background thread and then finishes. Adapter positions run through
 * mSimilarItems, then mSearchItems, then an optional progress cell. SearchSimilarSyncManager holds
 * a request id and a pending-work counter so that callbacks from a cancelled or outdated search
 * are dropped. onCreate builds the lists and adapter, onResume loads data and binds the service,
 * and onPause cancels the search and unbinds.
 */
package com.sonyericsson.album.faceeditor;

import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.sonyericsson.album.AlbumActivity;
import com.sonyericsson.album.R;
import com.sonyericsson.album.albumcommon.IThemeManager;
import com.sonyericsson.album.common.util.dependency.DependencyManager;
import com.sonyericsson.album.faceeditor.adapter.SimilarFacesAdapter;
import com.sonyericsson.album.faceeditor.io.AsyncFaceImageLoader;
import com.sonyericsson.album.faceeditor.io.FaceDecoder;
import com.sonyericsson.album.faceeditor.model.AsyncLoadFaceDataTask;
import com.sonyericsson.album.faceeditor.model.FaceInfoItem;
import com.sonyericsson.album.faceeditor.model.SimilarInfoItem;
import com.sonyericsson.album.faceeditor.model.SimilarInfoItem.State;
import com.sonyericsson.album.faceeditor.util.FaceConstants;
import com.sonyericsson.album.faceeditor.util.FaceDbUtils;
import com.sonyericsson.album.faceeditor.util.FaceUtils;
import com.sonyericsson.album.faceeditor.util.ImageDbUtils;
import com.sonyericsson.album.faceeditor.util.PhotoAnalyzerUtils;
import com.sonyericsson.album.faceeditor.util.Utils;
import com.sonyericsson.album.util.BarUtils;
import com.velnenor.photoanalyzer.util.PhotoAnalyzerServiceUtil;
import com.sonyericsson.album.util.dependency.AlbumDependency;
import com.sonyericsson.album.util.permission.AlbumPermissions;
import com.sonyericsson.album.util.permission.AlbumPermissionsRequest;
import com.velnenor.photoanalyzer.service.IRemoteSimilarFaceCallback;
import com.velnenor.photoanalyzer.service.IRemoteSimilarFaceRecognition;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The similar faces activity.
 */
public class SimilarFacesActivity extends AlbumActivity implements SimilarFacesAdapter.SimilarItemAccessor {

    /**
     * Lifecycle flags for mActivityStatus; result toasts are shown only while the value is
     * STATUS_FOREGROUND.
     */
    private static final int STATUS_BACKGROUND = 1;
    private static final int STATUS_FOREGROUND = 0;

    /**
     * Set to STATUS_FOREGROUND at the end of onResume and to STATUS_BACKGROUND in onPause; read by
     * mDbUpdateListener before showing toasts.
     */
    private int mActivityStatus;
    /**
     * Looked up again in every onResume. Its enabled state also tells the grid click listener
     * whether a database update from Done is running.
     */
    private Button mBtnDone;
    private AsyncFaceImageLoader mFaceImageLoader;
    private AsyncLoadFaceDataTask mLoaddataTask;

    /**
     * Disabling the button and removing this listener before the update starts means a second tap
     * cannot launch a second DbUpdateSequence. mDbUpdateListener re-arms the button only for the
     * memory-full result and unknown results; the other results finish the activity.
     */
    private final View.OnClickListener mBtnDoneListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            mBtnDone.setEnabled(false);
            mBtnDone.setOnClickListener(null);
            onDoneButtonClick();
        }
    };
    /**
     * Created with the thread that constructs the activity, which for an Android activity is the
     * main thread. Binder callbacks, the database thread and the content observer post UI work
     * through it.
     */
    private final Handler mHandler = new Handler();

    /**
     * Fixed pool that runs the face-row loads for search hits. It is created lazily and shut down
     * and nulled by cancelSearchSimilarFaces and onDestroy, so a later search builds a fresh pool.
     */
    private ExecutorService mExecutor = null;
    /**
     * Request id plus a counter of outstanding work. It is shared between binder callback threads
     * and the main thread, which is why all of its methods are synchronized.
     */
    private SearchSimilarSyncManager mSyncMgr = null;

    /**
     * mPrevPos is the exact first visible position chosen on the last rotation, and mAdjustedPos
     * is that position rounded down to the start of its row. Together they let repeated rotations
     * return to the exact position.
     */
    private int mPrevPos = 0; /* previous position */
    private int mAdjustedPos = 0; /* adjusted position */
    private ImageContentObserver mImageContentObserver = null;
    private GridView mGridView = null;
    private int mOrientation = Configuration.ORIENTATION_PORTRAIT;

    /**
     * Both are set on service connection and cleared on disconnect and in onPause.
     * requestSearchSimilarFaces does not contact the service while either is null.
     */
    private IRemoteSimilarFaceRecognition mIRemoteFaceRecognition = null;
    private IRemoteSimilarFaceCallback.Stub mSearchSimilarFaceCallback = null;
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            // Wraps the raw binder in the remote interface; a new callback stub is then built for
            // this connection.
            mIRemoteFaceRecognition = IRemoteSimilarFaceRecognition.Stub.asInterface(service);
            mSearchSimilarFaceCallback = new IRemoteSimilarFaceCallback.Stub() {
                // Runs on a binder thread when the remote search ends. Any result other than 1
                // resets the manager, clearing the id and the counter, so later callbacks for this
                // request fail the id check. Result 1 releases the count that
                // requestSearchSimilarFaces took for the remote request.
                @Override
                public void onComplete(final String requestId, final int result) throws RemoteException {
                    /* request id mismatch */
                    if (!requestId.equals(mSyncMgr.getRequestId())) {
                        return;
                    }

                    if (result != 1) {
                        mSyncMgr.initialize();
                    } else {
                        mSyncMgr.delSync();
                    }

                    // The counter reaches zero only when the remote search has ended and every hit
                    // load started from onUpdate has completed. The cleanup is posted because the
                    // adapter and its lists belong to the main thread.
                    if (mSyncMgr.isFinishedSync()) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeSearchProgressBar();
                                // reset sync manager
                                mSyncMgr.destroyRequestId();
                                mSimilarFacesAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
                // Called on a binder thread with a batch of hit face ids; the batch is loaded from
                // the database and appended to mSearchItems.
                @Override
                public void onUpdate(final String requestId, final int[] faceIds) throws RemoteException {
                    /* request id mismatch */
                    if (!requestId.equals(mSyncMgr.getRequestId())) {
                        return;
                    }
                    // Re-checking the id under the manager's lock keeps the counter from being
                    // raised for a request that was reset between the first check and this point.
                    // The count taken here is released by the hit load's onComplete.
                    synchronized (mSyncMgr) {
                        if (!requestId.equals(mSyncMgr.getRequestId())) {
                            return;
                        }
                        mSyncMgr.addSync();
                    }
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again on the main thread because the search may have been
                            // cancelled while this runnable was queued.
                            if (!requestId.equals(mSyncMgr.getRequestId())) {
                                return;
                            }
                            // cancelSearchSimilarFaces may have shut down and nulled the pool, and
                            // loadSearchedFaces needs a live executor.
                            if (mExecutor == null) {
                                // create thread pool
                                int numThreads = getResources().getInteger(R.integer.grid_view_face_item_thread_max);
                                mExecutor = Executors.newFixedThreadPool(numThreads);
                            }
                            loadSearchedFaces(faceIds, requestId);
                        }
                    });
                }
            };
        }
        @Override
        public void onServiceDisconnected(final ComponentName className) {
            // Once these are cleared, requestSearchSimilarFaces returns false for any completed
            // load until the service reconnects.
            mIRemoteFaceRecognition = null;
            mSearchSimilarFaceCallback = null;
        }
    };
    /**
     * True only between bindService in onResume and unbindService in onPause, so each binding is
     * undone once.
     */
    private boolean mBoundService = false;

    /**
     * mSimilarItems holds the cluster's own unidentified faces and mSearchItems holds hits
     * returned by the similar-face search. mProgressItem is a state-only cell shown after both
     * lists while a search is pending.
     */
    private SimilarFacesAdapter mSimilarFacesAdapter = null;
    private List<SimilarInfoItem> mSimilarItems = null;
    private List<SimilarInfoItem> mSearchItems = null;
    private SimilarInfoItem mProgressItem = null;

    private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // While the Done button is disabled, meaning a database update from it is running,
            // item states are left unchanged.
            if (!mBtnDone.isEnabled()) {
                return;
            }

            SimilarInfoItem item = getSimilarItem(position);
            // null is returned for positions past the end. The progress cell has state PROGRESS
            // and falls through to the default branch.
            if (item == null) {
                return;
            }

            switch (item.mState) {
                case SKIP:
                case CONFIRMED:
                    // Only SKIP and CONFIRMED items toggle; each tap flips one into the other.
                    if (item.mState == State.SKIP) {
                        item.mState = State.CONFIRMED;
                    } else if (item.mState == State.CONFIRMED) {
                        item.mState = State.SKIP;
                    }
                    setSimilarItem(position, item);

                    // A new search is needed when the item just became confirmed, or when a search
                    // is running or pending. Example: unconfirming a face while a search runs
                    // cancels it, and the restart with no confirmed faces removes the progress
                    // cell. Unconfirming while idle does nothing more.
                    boolean canRequestSearch = (item.mState == State.CONFIRMED) ||
                            ((mSyncMgr.getRequestId() != null) || (mProgressItem != null));
                    if (!canRequestSearch) {
                        // do nothing
                    } else {
                        // stop searching
                        cancelSearchSimilarFaces();
                        // Clearing the id here makes any late callbacks from the cancelled request
                        // fail their id checks.
                        mSyncMgr.initialize();
                        removeSearchProgressBar();
                        // start search
                        requestSearchSimilarFaces();
                    }
                    // update view
                    mSimilarFacesAdapter.notifyDataSetChanged();
                    break;
                default:
                    // do nothing
                    break;
            }
        }
    };

    private String mSimilarName = null;
    /**
     * Receives the DbUpdateSequence result on the main thread via mHandler. Failure, success and
     * ignore finish the activity; memory full and unknown results keep it open and re-arm Done.
     */
    private final DbUpdateListener mDbUpdateListener = new DbUpdateListener() {
        @Override
        public void notifyUpdated(final int result) {

            switch (result) {
                case DbUpdateResult.FAILURE:
                    if (mActivityStatus == STATUS_FOREGROUND) {
                        Utils.showLongToastMessage(getApplicationContext(),
                                R.string.face_strings_toast_short_info_media_db_changed_txt);
                    }
                    finishActvity();
                    break;
                case DbUpdateResult.SUCCESS:
                    if (mActivityStatus == STATUS_FOREGROUND) {
                        // mSimilarName is the cluster's name, or the unknown-name string set in
                        // onCreate.
                        String message = getString(R.string.face_strings_edit_name_toast_item_tagged_txt, mSimilarName);
                        Utils.showLongToastMessage(getApplicationContext(), message);
                    }
                    finishActvity();
                    break;
                case DbUpdateResult.IGNORE:
                    finishActvity();
                    break;
                case DbUpdateResult.MEMORY_FULL_ERROR:
                    if (mActivityStatus == STATUS_FOREGROUND) {
                        Utils.showLongToastMessage(getApplicationContext(),
                                R.string.face_strings_toast_short_info_memory_full_txt);
                    }
                    if (mBtnDone != null) {
                        mBtnDone.setEnabled(true);
                        mBtnDone.setOnClickListener(mBtnDoneListener);
                    }
                    break;
                default:
                    if (mBtnDone != null) {
                        mBtnDone.setEnabled(true);
                        mBtnDone.setOnClickListener(mBtnDoneListener);
                    }
                    break;
            }
        }
    };
    /**
     * Read from the "clustering_id" intent extra in onCreate. It selects the faces loaded, the
     * cluster confirmed faces move to, and which searched skips are recorded.
     */
    private int mTargetClusterId = FaceConstants.INVALID_CLUSTER_ID;

    /**
     * Maps a flat adapter position onto the two lists and the progress cell. Example: with 3
     * similar items, 2 search items and a progress cell, positions 0–2 are similar, 3–4 are search
     * items at index position−3, 5 is the progress cell, and 6 or more gives null.
     */
    @Override
    public SimilarInfoItem getSimilarItem(final int position) {
        int size1 = mSimilarItems.size();
        int size2 = mSearchItems.size();
        int progressSize = 0;
        if (mProgressItem != null) {
            progressSize = 1;
        }

        if (position < size1) {
            return mSimilarItems.get(position);
        } else if (position < (size1 + size2)) {
            final int newPos = position - size1;
            return mSearchItems.get(newPos);
        } else if (position < (size1 + size2 + progressSize)) {
            return mProgressItem;
        } else {
            return null;
        }
    }

    /**
     * Total cell count, matching the ranges used by getSimilarItem.
     */
    @Override
    public int getSimilarItemSize() {
        int progressSize = 0;
        if (mProgressItem != null) {
            progressSize = 1;
        }

        return (mSimilarItems.size() + mSearchItems.size() + progressSize);
    }

    /**
     * Writes back into the list that owns the position; the progress position and positions past
     * the end are ignored.
     */
    private void setSimilarItem(final int position, final SimilarInfoItem item) {
        int size1 = mSimilarItems.size();
        int size2 = mSearchItems.size();

        if (position < size1) {
            mSimilarItems.set(position, item);
        } else if (position < (size1 + size2)) {
            int newPos = position - size1;
            mSearchItems.set(newPos, item);
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only an orientation change re-lays the grid. The first visible position is saved first
        // because changing the column count moves it.
        if (mOrientation != newConfig.orientation) {
            // save previous position
            int prevPos = mGridView.getFirstVisiblePosition();

            // set number of columns
            int numColumns = getResources().getInteger(R.integer.similar_faces_grid_view_columns);
            // The column count is re-read because the configuration change can select a different
            // resource value.
            mGridView.setNumColumns(numColumns);
            // If the grid shows the row-aligned position stored last time, only row snapping moved
            // it, so the exact earlier position is restored. Example: with 4 columns, selecting 7
            // stores mPrevPos 7 and mAdjustedPos 4. If the next rotation finds 4 first visible, 7
            // is selected again rather than 4.
            if (prevPos == mAdjustedPos) {
                prevPos = mPrevPos;
            }
            mGridView.setSelection(prevPos);
            mPrevPos = prevPos;
            mAdjustedPos = prevPos - (prevPos % numColumns);

            // set margin
            int margin = getResources().getDimensionPixelSize(R.dimen.face_similar_faces_grid_view_padding);
            // Margins are rebuilt because the padding dimension is re-read for the new
            // configuration.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            params.setMargins(margin, 0, margin, 0);
            mGridView.setLayoutParams(params);

            mOrientation = newConfig.orientation;
        }
        BarUtils.setNavigationBarAppearance(this, newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The Up arrow finishes this activity instead of navigating up through the parent.
        if (item.getItemId() == android.R.id.home) {
            finishActvity();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * onCreate
     * @param savedInstanceState
     * saved instance state
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Close the activity if the permissions are not granted.
        if (!AlbumPermissions.arePermissionsGranted(this, AlbumPermissionsRequest.EXTERNAL_MEDIA.getPermissions(this))) {
            // Without external media permissions nothing can be loaded, so the activity closes
            // before any field is set up. onPause and onDestroy check their fields for null for
            // that reason.
            finish();
            return;
        }

        Intent intent = getIntent();
        // An invalid cluster id ends the activity before the lists are created.
        mTargetClusterId = intent.getIntExtra("clustering_id", FaceConstants.INVALID_CLUSTER_ID);
        if (mTargetClusterId == FaceConstants.INVALID_CLUSTER_ID) {
            finishActvity();
            return;
        }

        // The lists must exist before the adapter is attached, because the adapter reads them
        // through getSimilarItem and getSimilarItemSize.
        mSimilarItems = new ArrayList<SimilarInfoItem>();
        mSearchItems = new ArrayList<SimilarInfoItem>();
        mSyncMgr = new SearchSimilarSyncManager();
        String title = FaceDbUtils.getFaceName(getContentResolver(), mTargetClusterId);
        if (title == null) {
            title = getString(R.string.face_strings_similar_unknown_sub_title_txt);
        }
        // The cluster name, or the fallback string, fills both the action bar title and the
        // success toast.
        mSimilarName = title;

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(getString(R.string.face_strings_faceitem_title_similar_untagged_face_txt, title));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.show();
        }

        mOrientation = Utils.getDisplayOrientation(getApplicationContext());
        setContentView(R.layout.similar_faces);
        BarUtils.setDefaultSystemUiVisibility(this, findViewById(R.id.similar_faces_layout), false);

        mGridView = (GridView) findViewById(R.id.similar_list);

        // create face decoder
        int baseImageSize = (int) getResources().getDimension(R.dimen.face_common_base_image_scale_size);
        // The base image and thumbnail scale sizes are converted to whole pixels by truncation.
        int thumbnailSize = (int) getResources().getDimension(R.dimen.face_common_thumnail_scale_size_s);
        TypedValue typedValue = new TypedValue();
        // The zoom is read raw through TypedValue as a float instead of as a dimension.
        getResources().getValue(R.dimen.face_common_thumbnial_zoom_standard, typedValue, false);
        float thumbnialZoom = typedValue.getFloat();
        FaceDecoder faceDecoder = FaceDecoder.newInstance(getApplicationContext(),
                baseImageSize, thumbnailSize, thumbnialZoom);

        // set margin
        int margin = getResources().getDimensionPixelSize(R.dimen.face_similar_faces_grid_view_padding);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(margin, 0, margin, 0);
        mGridView.setLayoutParams(params);

        // create image loader
        mFaceImageLoader = new AsyncFaceImageLoader(getApplicationContext(), faceDecoder);
        // The adapter pulls its items through this activity as the SimilarItemAccessor and loads
        // face images with mFaceImageLoader.
        mSimilarFacesAdapter = new SimilarFacesAdapter(getApplicationContext(), this, mFaceImageLoader);
        setGridViewParams(mGridView);
    }

    /**
     * onDestroy
     */
    @Override
    protected void onDestroy() {
        // Releases the view tree's drawables, detaches the adapter, disposes the image loader and
        // stops the load pool. Running tasks are not interrupted by shutdown.
        super.onDestroy();

        if (mGridView != null) {
            FaceUtils.unbindDrawables(mGridView.getRootView());
            mGridView.setAdapter(null);
            mGridView = null;
        }

        if (mFaceImageLoader != null) {
            mFaceImageLoader.dispose();
        }

        if (mExecutor != null) {
            mExecutor.shutdown();
            mExecutor = null;
        }
    }

    /**
     * onPause
     */
    @Override
    protected void onPause() {
        // Stops all loading and searching and drops the service. The similar and search lists are
        // kept and are refreshed in onResume.
        super.onPause();

        if ((mLoaddataTask != null) && (!mLoaddataTask.isCancelled())) {
            mLoaddataTask.cancel(true);
        }

        // A live request id means a search or a hit reload is in progress. Cancelling it,
        // resetting the manager and removing the progress cell leaves no pending search state.
        if ((mSyncMgr != null) && (mSyncMgr.getRequestId() != null)) {
            cancelSearchSimilarFaces();
            mSyncMgr.initialize();
            removeSearchProgressBar();
        }

        unregisterContentObserver();
        mActivityStatus = STATUS_BACKGROUND;
        if (mIRemoteFaceRecognition != null) {
            mIRemoteFaceRecognition = null;
        }
        if (mSearchSimilarFaceCallback != null) {
            mSearchSimilarFaceCallback = null;
        }

        if (mBoundService) {
            unbindService(mServiceConnection);
            mBoundService = false;
        }
    }

    /**
     * onResume
     */
    @Override
    protected void onResume() {
        // Every resume reloads the data, restarts observing and rebinds, undoing what onPause tore
        // down.
        super.onResume();

        // When the photo analyzer is disabled, the activity finishes without loading anything.
        if (!PhotoAnalyzerUtils.isPhotoAnalyzerEnabled(getApplicationContext())) {
            finishActvity();
            return;
        }

        // Existing items keep their state when the face at the same position is unchanged;
        // updateItems only replaces changed positions.
        loadSimilarFacesInSameCluster();

        // Search hits found before the pause are re-queried by id so that rows deleted meanwhile
        // drop out. The fresh request id lets the reload callbacks pass their id checks, and the
        // reload's onComplete clears it again.
        int searchItemSize = mSearchItems.size();
        if (searchItemSize > 0) {
            // create faceIds
            int[] faceIds = new int[searchItemSize];
            for (int i = 0; i < searchItemSize; i++) {
                faceIds[i] = mSearchItems.get(i).mFaceInfoItem.getFaceId();
            }
            // create thread pool
            if (mExecutor == null) {
                // The pool is created here because loadSearchedFaces runs its task on mExecutor.
                int numThreads = getResources().getInteger(R.integer.grid_view_face_item_thread_max);
                mExecutor = Executors.newFixedThreadPool(numThreads);
            }
            mSyncMgr.createRequestId();
            reloadSearchedFaces(faceIds, mSyncMgr.getRequestId());
        }

        mActivityStatus = STATUS_FOREGROUND;
        // The button is re-armed on every resume, so a Done that was still running when the
        // activity paused can be pressed again.
        mBtnDone = (Button) findViewById(R.id.btn_done);
        mBtnDone.setEnabled(true);
        mBtnDone.setOnClickListener(mBtnDoneListener);
        registerContentObserver();

        // Binding happens only when the required analyzer API is available. Without it the remote
        // interface stays null and requestSearchSimilarFaces never contacts a service.
        if (DependencyManager.isAvailable(getApplicationContext(), AlbumDependency.PHOTO_ANALYZER_API_2_0)) {
            bindService(PhotoAnalyzerServiceUtil.getSimilarFacesBindIntent(), mServiceConnection,
                    Context.BIND_AUTO_CREATE);
            mBoundService = true;
        }
    }

    /**
     * onKeyUp
     * @return
     * return
     */
    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        // Back finishes the activity but still passes the event on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishActvity();
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void setTheme(final IThemeManager.AppTheme theme) {
        // LIGHT maps to the light AppCompat theme; every other value maps to the dark one.
        if (IThemeManager.AppTheme.LIGHT.equals(theme)) {
            setTheme(R.style.Theme_Album_AppCompat_Light_ActionBar);
        } else {
            setTheme(R.style.Theme_Album_AppCompat_Dark_ActionBar);
        }
    }

    /**
     * finishActvity
     */
    private void finishActvity() {
        finish();
    }

    /**
     * loadSimilarFacesInSameCluster
     */
    private void loadSimilarFacesInSameCluster() {
        // Selects the faces in the target cluster that are not yet identified, using bound
        // arguments for the cluster id and the 0 flag.
        String selection = "clustering_id = ? AND is_identified = ?";
        String[] selectionArgs = new String[] {
                String.valueOf(mTargetClusterId),
                String.valueOf(0)
        };
        // The task delivers rows in chunks through onUpdate and a final onComplete; results are
        // merged by position into mSimilarItems.
        mLoaddataTask = new AsyncLoadFaceDataTask(getContentResolver(), selection, selectionArgs,
                null, 50, new AsyncLoadFaceDataTask.LoadFaceDataListener() {
            @Override
            public void onUpdate(final int startOffset, final ArrayList<FaceInfoItem> items) {
                boolean updated = updateSimilarInfoItem(startOffset, items);
                if (updated) {
                    mSimilarFacesAdapter.notifyDataSetChanged();
                }
            }
            @Override
            public void onComplete(final int startOffset, final ArrayList<FaceInfoItem> items,
                    final int totalCount) {
                // The final chunk is merged, and stale tail items beyond totalCount are removed
                // from the highest index down. Example: 10 items with totalCount 7 removes indices
                // 9, 8 and 7. The search is requested only now because requestSearchSimilarFaces
                // needs mLoaddataTask to report a completed load before contacting the service.
                boolean updated = updateSimilarInfoItem(startOffset, items);

                // remove items
                if (totalCount < mSimilarItems.size()) {
                    for (int i = (mSimilarItems.size() - 1); i > (totalCount - 1); i--) {
                        mSimilarItems.remove(i);
                    }
                    updated = true;
                }

                // update similar faces
                boolean requested = requestSearchSimilarFaces();

                if (updated || requested) {
                    mSimilarFacesAdapter.notifyDataSetChanged();
                }
            }
            @Override
            public void onError() {
                // Any load error closes the activity.
                finishActvity();
            }
        });
        mLoaddataTask.execute();
    }

    /**
     * reloadSearchedFaces
     * @param faceIds
     * face ids
     * @param requestId
     * request id
     */
    private void reloadSearchedFaces(final int[] faceIds, final String requestId) {
        // Refreshes existing hits in place. The id list comes from mSearchItems itself, so a
        // positional merge through updateSearchInfoItem lines up with the current items.
        loadSearchedFaces(faceIds, requestId, new LoadSearchDataCallback() {
            @Override
            public void onUpdate(final String requestId, final int startOffset, final ArrayList<FaceInfoItem> items) {
                /* request id mismatch */
                if (!requestId.equals(mSyncMgr.getRequestId())) {
                    return;
                }
                boolean updated = updateSearchInfoItem(startOffset, items);
                if (updated) {
                    mSimilarFacesAdapter.notifyDataSetChanged();
                }
            }
            @Override
            public void onComplete(final String requestId, final int startOffset,
                    final ArrayList<FaceInfoItem> items, final int totalCount) {
                /* request id mismatch */
                if (!requestId.equals(mSyncMgr.getRequestId())) {
                    return;
                }
                boolean updated = updateSearchInfoItem(startOffset, items);

                // remove items
                int size = mSearchItems.size();
                // Hits whose rows no longer exist make totalCount smaller than the list, and the
                // tail is trimmed.
                if (totalCount < size) {
                    for (int i = size - 1; i > (totalCount - 1); i--) {
                        mSearchItems.remove(i);
                    }
                    updated = true;
                }

                // The reload uses only the request id, not the counter, so clearing the id ends
                // it.
                mSyncMgr.destroyRequestId();
                if (updated) {
                    mSimilarFacesAdapter.notifyDataSetChanged();
                }
            }
            @Override
            public void onError() {
                finishActvity();
            }
        });
    }

    /**
     * loadSearchedFaces
     * @param faceIds
     * face ids
     * @param requestId
     * request id
     */
    private void loadSearchedFaces(final int[] faceIds, final String requestId) {
        // Appends new hits from a remote onUpdate batch, skipping ids already listed. Positions
        // are ignored because batches arrive in no fixed place in the list.
        loadSearchedFaces(faceIds, requestId, new LoadSearchDataCallback() {
            @Override
            public void onUpdate(final String requestId, final int startOffset, final ArrayList<FaceInfoItem> items) {
                /* request id mismatch */
                if (!requestId.equals(mSyncMgr.getRequestId())) {
                    return;
                }
                boolean updated = addSearchInfoItem(items);
                if (updated) {
                    mSimilarFacesAdapter.notifyDataSetChanged();
                }
            }
            @Override
            public void onComplete(final String requestId, final int startOffset,
                    final ArrayList<FaceInfoItem> items, final int totalCount) {
                /* request id mismatch */
                if (!requestId.equals(mSyncMgr.getRequestId())) {
                    return;
                }
                boolean updated = addSearchInfoItem(items);
                // Releases the count taken in the service onUpdate. The progress cell goes only
                // when the remote request and all hit loads are done.
                mSyncMgr.delSync();
                if (mSyncMgr.isFinishedSync()) {
                    removeSearchProgressBar();
                    // reset sync manager
                    mSyncMgr.destroyRequestId();
                    updated = true;
                }
                if (updated) {
                    mSimilarFacesAdapter.notifyDataSetChanged();
                }
            }
            @Override
            public void onError() {
                finishActvity();
            }
        });
    }

    /**
     * loadSearchedFaces
     * @param faceIds
     * face ids
     * @param requestId
     * request id
     * @param callback
     * LoadSearchDataCallback
     */
    private void loadSearchedFaces(final int[] faceIds, final String requestId, final LoadSearchDataCallback callback) {

        // The ids are joined into the IN clause of the selection; the rows are sorted by a CASE
        // expression on _id built from the same array.
        String battedArgs = Utils.arrayToCommaSeparatedString(faceIds);

        StringBuilder orderBy = new StringBuilder();
        orderBy.append("CASE ")
                .append("_id")
                .append(Utils.arraySpecifiedOrder(faceIds))
                .append(" END");

        // The listener tags every callback with requestId so each callback can be checked against
        // the current request.
        AsyncLoadFaceDataTask loadOneTask = new AsyncLoadFaceDataTask(getContentResolver(),
                "_id IN (" + battedArgs + ") ", null,
                orderBy.toString(), 50,
                new LoadSearchSimilarDataListener(requestId, callback));
        // mExecutor must be non-null here. Both callers, onResume and the posted service update,
        // create it first when needed.
        loadOneTask.executeOnExecutor(mExecutor);
    }

    /**
     * addSearchProgressBar
     */
    private void addSearchProgressBar() {
        // A state-only item; getSimilarItem places it after all list items.
        mProgressItem = new SimilarInfoItem();
        mProgressItem.mState = State.PROGRESS;
    }

    /**
     * removeSearchProgressBar
     */
    private void removeSearchProgressBar() {
        mProgressItem = null;
    }

    /**
     * cancelSearchSimilarFaces
     */
    private void cancelSearchSimilarFaces() {
        // A RemoteException is ignored because the caller resets the request id anyway, which
        // discards any further callbacks.
        try {
            if ((mSyncMgr.getRequestId() != null) && (mIRemoteFaceRecognition != null)) {
                mIRemoteFaceRecognition.cancelRequest(mSyncMgr.getRequestId());
            }
        } catch (RemoteException e) {
            // do nothing
        }

        // shutdown lets running loads finish without interrupting them. Their results are dropped
        // by the request id checks once the manager is reset.
        if (mExecutor != null) {
            if (!mExecutor.isShutdown()) {
                mExecutor.shutdown();
            }
            mExecutor = null;
        }
    }

    /**
     * onDoneButtonClick
     */
    private void onDoneButtonClick() {
        // The lists are copied so later list changes cannot alter what gets committed. The
        // SimilarInfoItem objects themselves are shared, not copied.
        List<SimilarInfoItem> similarItems = new ArrayList<SimilarInfoItem>(mSimilarItems);
        List<SimilarInfoItem> SearchItems = new ArrayList<SimilarInfoItem>(mSearchItems);
        DbUpdateSequence sequence = new DbUpdateSequence(similarItems, SearchItems, mHandler, mDbUpdateListener);
        sequence.start();
    }

    /**
     * registerContentObserver
     */
    private void registerContentObserver() {
        // Watches the external images table and its descendant URIs. onChange runs on mHandler.
        mImageContentObserver = new ImageContentObserver();
        getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                true, mImageContentObserver);
    }

    /**
     * unregisterContentObserver
     */
    private void unregisterContentObserver() {
        if (mImageContentObserver != null) {
            getContentResolver().unregisterContentObserver(mImageContentObserver);
            mImageContentObserver = null;
        }
    }

    /**
     * requestSearchSimilarFaces
     * @return
     * return
     */
    private boolean requestSearchSimilarFaces() {
        // Splits both lists into confirmed and skipped face ids, then picks a case. A completed
        // load with confirmations starts a remote search; an unfinished load with confirmations
        // only shows the progress cell until onComplete calls back here; no confirmations removes
        // a leftover progress cell. It returns true when the grid needs refreshing.
        List<Integer> confirmedList = new ArrayList<Integer>();
        List<Integer> skipList = new ArrayList<Integer>();

        // set up similar items
        for (SimilarInfoItem item : mSimilarItems) {
            if (item.mState == State.CONFIRMED) {
                confirmedList.add(item.mFaceInfoItem.getFaceId());
            } else if (item.mState == State.SKIP) {
                skipList.add(item.mFaceInfoItem.getFaceId());
            }
        }
        // set up searched items
        for (SimilarInfoItem item : mSearchItems) {
            if (item.mState == State.CONFIRMED) {
                confirmedList.add(item.mFaceInfoItem.getFaceId());
            } else if (item.mState == State.SKIP) {
                skipList.add(item.mFaceInfoItem.getFaceId());
            }
        }

        boolean result = false;
        // Items in other states, such as PROGRESS, are in neither list.
        if (mLoaddataTask.isLoadCompleted() && (confirmedList.size() > 0)) {
            // transform List<Integer> to int[]
            int[] confirmedFace = new int[confirmedList.size()];
            for (int i = 0; i < confirmedList.size(); i++) {
                confirmedFace[i] = confirmedList.get(i);
            }

            // transform List<Integer> to int[]
            int[] skipFace = new int[skipList.size()];
            for (int i = 0; i < skipList.size(); i++) {
                skipFace[i] = skipList.get(i);
            }

            // request search similar faces
            try {
                // Without a connected service, nothing is changed and false is returned, even with
                // confirmed faces.
                if ((mIRemoteFaceRecognition == null) || (mSearchSimilarFaceCallback == null)) {
                    return false;
                }
                // The id is created before the remote call so that callbacks arriving during the
                // call already match it. A failed call clears the id again.
                mSyncMgr.createRequestId();
                mIRemoteFaceRecognition.requestSearchSimilarFaces(mSyncMgr.getRequestId(), confirmedFace,
                        skipFace, mSearchSimilarFaceCallback);
            } catch (RemoteException e) {
                mSyncMgr.destroyRequestId();
                return false;
            }

            // This count stands for the remote request itself; onComplete with result 1 releases
            // it.
            mSyncMgr.addSync();
            addSearchProgressBar();
            result = true;
        } else if (confirmedList.size() > 0) {
            // The cluster load is still running; the search is issued from its onComplete.
            addSearchProgressBar();
            result = true;
        } else if ((confirmedList.size() == 0) && (mProgressItem != null)) {
            // Nothing is confirmed any more, so a leftover progress cell is removed.
            removeSearchProgressBar();
            result = true;
        } else {
            // do nothing
        }
        return result;
    }

    /**
     * setGridViewParams
     * @param gridView
     * grid view
     */
    private void setGridViewParams(final GridView gridView) {
        // Wires the click listener and the adapter, then applies the column count and spacing.
        gridView.setFocusable(true);
        gridView.setFastScrollEnabled(true);
        gridView.setOnItemClickListener(mOnItemClickListener);
        gridView.setAdapter(mSimilarFacesAdapter);
        setLayoutParams(gridView);
    }

    /**
     * setLayoutParams
     * @param gridView
     * grid view
     */
    private void setLayoutParams(final GridView gridView) {
        int numColumns = getResources().getInteger(R.integer.similar_faces_grid_view_columns);
        mGridView.setNumColumns(numColumns);
        // The same dimension is used for both vertical and horizontal spacing.
        int rvSpace = getResources().getDimensionPixelSize(R.dimen.face_similar_faces_grid_view_space);
        gridView.setVerticalSpacing(rvSpace);
        int rhSpace = getResources().getDimensionPixelSize(R.dimen.face_similar_faces_grid_view_space);
        gridView.setHorizontalSpacing(rhSpace);
    }

    /**
     * updateItems
     * @param startOffset
     * start offset
     * @param fullItem
     * full item
     * @param items
     * items
     * @return
     * return
     */
    private boolean updateItems(final int startOffset, final ArrayList<FaceInfoItem> fullItem,
            final List<SimilarInfoItem> items) {
        // Merges a loaded chunk that starts at startOffset into items. New and replaced entries
        // start as SKIP; unchanged ones keep their state. Example with 5 items: offset 5 and size
        // 3 appends all three; offset 0 and size 3 replaces only positions whose face id differs;
        // offset 3 and size 4 checks positions 3 and 4, then appends chunk entries 2 and 3.
        int faceItemSize = fullItem.size();
        int itemSize = items.size();
        boolean ret = false;

        // When the chunk starts at or past the end, everything is appended. An empty list has
        // itemSize−1 = −1, so offset 0 lands here, and an empty chunk here still returns true.
        if (startOffset > (itemSize - 1)) {
            // loaded range starts after the current items: append all
            List<SimilarInfoItem> newItems = new ArrayList<SimilarInfoItem>();
            ret = true;
            for (FaceInfoItem faceInfoItem : fullItem) {
                SimilarInfoItem item = new SimilarInfoItem();
                item.mFaceInfoItem = faceInfoItem;
                item.mState = State.SKIP;
                newItems.add(item);
            }
            items.addAll(newItems);
        } else if ((startOffset + faceItemSize - 1) <= (itemSize - 1)) {
            // loaded range lies within the current items: replace changed ones
            for (int i = startOffset; i <= (startOffset + faceItemSize - 1); i++) {
                // ind maps a list position back into the chunk; only a changed face id replaces
                // the entry and marks an update.
                int ind = i - startOffset;
                FaceInfoItem info = fullItem.get(ind);
                // if id is changed, renew item
                if (info.getFaceId() != items.get(i).mFaceInfoItem.getFaceId()) {
                    SimilarInfoItem item = new SimilarInfoItem();
                    item.mFaceInfoItem = fullItem.get(ind);
                    item.mState = State.SKIP;
                    items.set(i, item);
                    ret = true;
                }
            }
        } else {
            // loaded range overlaps the end: replace changed ones and append the rest
            for (int i = startOffset; i <= (itemSize - 1); i++) {
                // Positions that overlap existing items are compared by face id. This branch
                // returns true in every case, because it always appends.
                int ind = i - startOffset;
                FaceInfoItem info = fullItem.get(ind);
                // if id is changed, renew item
                if (info.getFaceId() != items.get(i).mFaceInfoItem.getFaceId()) {
                    SimilarInfoItem item = new SimilarInfoItem();
                    item.mFaceInfoItem = fullItem.get(ind);
                    item.mState = State.SKIP;
                    items.set(i, item);
                }
            }
            List<SimilarInfoItem> newItems = new ArrayList<SimilarInfoItem>();
            // ind is the chunk index of the last existing item. Example: itemSize 5 with offset 3
            // gives ind 1, so subList(2, size) holds the entries past the end.
            int ind = itemSize - 1 - startOffset;

            List<FaceInfoItem> subList = fullItem.subList(ind + 1, faceItemSize);

            for (FaceInfoItem faceInfoItem : subList) {
                SimilarInfoItem item = new SimilarInfoItem();
                item.mFaceInfoItem = faceInfoItem;
                item.mState = State.SKIP;
                newItems.add(item);
            }
            items.addAll(newItems);
            ret = true;
        }

        return ret;
    }

    /**
     * updateSearchInfoItem
     * @param startOffset
     * start offset
     * @param fullItem
     * full item
     * @return
     * return
     */
    private boolean updateSearchInfoItem(final int startOffset, final ArrayList<FaceInfoItem> fullItem) {
        // Positional merge into the search hits, used only when hits are reloaded by their own
        // ids.
        return updateItems(startOffset, fullItem, mSearchItems);
    }

    /**
     * updateSimilarInfoItem
     * @param startOffset
     * start offset
     * @param fullItem
     * full item
     * @return
     * return
     */
    private boolean updateSimilarInfoItem(final int startOffset, final ArrayList<FaceInfoItem> fullItem) {
        // Positional merge into the cluster's own faces, used by the cluster load task.
        return updateItems(startOffset, fullItem, mSimilarItems);
    }

    /**
     * addSearchInfoItem
     * @param appendedItem
     * appended item
     * @return
     * return
     */
    private boolean addSearchInfoItem(final ArrayList<FaceInfoItem> appendedItem) {
        // Appends hits whose face id is not already in mSearchItems, each starting as SKIP.
        // Duplicates are checked only against existing items, not within appendedItem, and it
        // returns true when anything was added.
        List<SimilarInfoItem> newItems = new ArrayList<SimilarInfoItem>();
        boolean result = false;

        for (FaceInfoItem faceInfoItem : appendedItem) {
            boolean redundant = false;
            for (int i = 0; i < mSearchItems.size(); i++) {
                if (mSearchItems.get(i).mFaceInfoItem.getFaceId() == faceInfoItem.getFaceId()) {
                    redundant = true;
                    break;
                }
            }
            if (redundant) {
                continue;
            } else {
                SimilarInfoItem item = new SimilarInfoItem();
                item.mFaceInfoItem = faceInfoItem;
                item.mState = State.SKIP;
                newItems.add(item);
                result = true;
            }
        }

        // Adding after the scan keeps new entries out of the duplicate checks for the rest of this
        // batch.
        if (newItems.size() > 0) {
            mSearchItems.addAll(newItems);
        }

        return result;
    }

    @Override
    protected void adjustLayout() {
        // do nothing
    }

    /**
     * After any change to external images, counts how many of the images behind the listed faces
     * still exist. If fewer remain than are referenced, a shown image was removed, so the activity
     * shows a toast and finishes.
     */
    private class ImageContentObserver extends ContentObserver {
        public ImageContentObserver() {
            super(mHandler);
        }
        @Override
        public void onChange(final boolean selfChange) {
            // A set is used because several faces can share one image; the count is compared
            // against distinct image ids.
            HashSet<Integer> imageIdSet = new HashSet<Integer>();

            if (mSimilarItems != null) {
                for (SimilarInfoItem similarInfoItem : mSimilarItems) {
                    imageIdSet.add(similarInfoItem.mFaceInfoItem.getImageId());
                }
            }

            if (mSearchItems != null) {
                for (SimilarInfoItem searchInfoItem : mSearchItems) {
                    imageIdSet.add(searchInfoItem.mFaceInfoItem.getImageId());
                }
            }

            ArrayList<Integer> imageIdList = new ArrayList<Integer>();
            imageIdList.addAll(imageIdSet);
            int imageCount = ImageDbUtils.getImageCount(getContentResolver(), imageIdList);
            // Example: faces on images {4, 9} with only one still counted gives 1 < 2, so the
            // activity closes.
            if (imageCount < imageIdSet.size()) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Utils.showLongToastMessage(getApplicationContext(),
                                R.string.face_strings_toast_short_info_media_db_changed_txt);
                    }
                });
                finishActvity();
            }
        }
    }

    /**
     * Like AsyncLoadFaceDataTask.LoadFaceDataListener, but each call also carries the request id
     * its load was started with.
     */
    private interface LoadSearchDataCallback {
        void onUpdate(final String requestId, final int startOffset, final ArrayList<FaceInfoItem> items);
        void onComplete(final String requestId, final int startOffset,
                final ArrayList<FaceInfoItem> items, final int totalCount);
        void onError();
    }

    /**
     * Receives a DbUpdateResult code on the main thread.
     */
    private interface DbUpdateListener {
        void notifyUpdated(final int result);
    }

    /**
     * Adapts the task's listener to LoadSearchDataCallback, binding the request id fixed at
     * construction to every update and completion.
     */
    private static class LoadSearchSimilarDataListener implements AsyncLoadFaceDataTask.LoadFaceDataListener {
        private LoadSearchDataCallback mCallback = null;
        private String mRequestId = null;

        /**
         * Constructor
         * @param requestId
         * request id
         * @param callback
         * LoadSearchDataCallback
         */
        public LoadSearchSimilarDataListener(final String requestId, final LoadSearchDataCallback callback) {
            super();
            mRequestId = requestId;
            mCallback = callback;
        }

        @Override
        public void onUpdate(final int startOffset, final ArrayList<FaceInfoItem> items) {
            mCallback.onUpdate(mRequestId, startOffset, items);
        }
        @Override
        public void onComplete(final int startOffset, final ArrayList<FaceInfoItem> items, final int totalCount) {
            mCallback.onComplete(mRequestId, startOffset, items, totalCount);
        }
        @Override
        public void onError() {
            mCallback.onError();

        }
    }

    /**
     * Tracks the current similar-face request. mRequestId is null when no search is current, and
     * mSyncCnt counts pending pieces: one for the remote request plus one for each hit load.
     */
    private static class SearchSimilarSyncManager {
        private int mSyncCnt = 0;
        private String mRequestId = null;

        /**
         * Constructor
         */
        public SearchSimilarSyncManager() {
            super();
        }

        /**
         * initialize
         */
        public synchronized void initialize() {
            mSyncCnt = 0;
            mRequestId = null;
        }

        /**
         * addSync
         */
        public synchronized void addSync() {
            mSyncCnt++;
        }

        /**
         * delSync
         */
        public synchronized void delSync() {
            mSyncCnt--;
        }

        /**
         * isFinishedSync
         * @return
         * return
         */
        public synchronized boolean isFinishedSync() {
            // True both when all counted work is done and right after initialize, which is how a
            // failed remote result ends the search.
            return mSyncCnt == 0;
        }

        /**
         * createRequestId
         */
        public synchronized void createRequestId() {
            // The id is the uptime in milliseconds as a decimal string. Callbacks compare it with
            // equals, and null means there is no current request.
            mRequestId = Long.toString(SystemClock.uptimeMillis());
        }

        /**
         * destroyRequestId
         */
        public synchronized void destroyRequestId() {
            mRequestId = null;
        }

        /**
         * getRequestId
         * @return
         * return
         */
        public synchronized String getRequestId() {
            return mRequestId;
        }
    }

    /**
     * Builds face database operations from the snapshot lists on a new thread, commits them, and
     * posts the result code to the listener through the handler.
     */
    private class DbUpdateSequence {
        private DbUpdateListener mListener = null;
        private List<SimilarInfoItem> mSimilarItems = null;
        private List<SimilarInfoItem> mSearchItems = null;
        private Handler mHandler = null;

        /**
         * constructor
         * @param similarItems
         * similar faces
         * @param searchItems
         * searched similar faces
         * @param handler
         * handler
         * @param listener
         * listener
         */
        public DbUpdateSequence(final List<SimilarInfoItem> similarItems,
                final List<SimilarInfoItem> searchItems, final Handler handler,
                final DbUpdateListener listener) {
            mSimilarItems = similarItems;
            mSearchItems = searchItems;
            mHandler = handler;
            mListener = listener;
        }

        /**
         * start
         */
        public void start() {
            new Thread () {
                @Override
                public void run() {
                    // The database work runs off the main thread; only the result delivery is
                    // posted back.
                    final int res = updateSimilarFaces(mSimilarItems, mSearchItems);
                    if (mHandler != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                notifyUpdated(res);
                            }
                        });
                    }
                }

                // Confirmed faces from either list are moved to the target cluster. Skipped faces
                // are recorded for all cluster items, but for search hits only when the hit
                // already belongs to the target cluster. Example: a skipped hit from cluster 8
                // while the target is 3 is left untouched.
                private int updateSimilarFaces(final List<SimilarInfoItem> similarItems,
                        final List<SimilarInfoItem> searchedItems) {

                    List<Integer> confirmedFaceIds = new ArrayList<Integer>();
                    List<Integer> skipFaceIds = new ArrayList<Integer>();

                    /* similar items */
                    for (SimilarInfoItem item : similarItems) {
                        if (item.mState == SimilarInfoItem.State.CONFIRMED) {
                            confirmedFaceIds.add(item.mFaceInfoItem.getFaceId());
                        } else if (item.mState == SimilarInfoItem.State.SKIP) {
                            skipFaceIds.add(item.mFaceInfoItem.getFaceId());
                        }
                    }
                    /* searched items */
                    for (SimilarInfoItem item : searchedItems) {
                        if (item.mState == SimilarInfoItem.State.CONFIRMED) {
                            confirmedFaceIds.add(item.mFaceInfoItem.getFaceId());
                        } else if (item.mState == SimilarInfoItem.State.SKIP) {
                            if (item.mFaceInfoItem.getClusterId() == mTargetClusterId) {
                                skipFaceIds.add(item.mFaceInfoItem.getFaceId());
                            }
                        }
                    }
                    final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                    // prepare may return null or an empty list; only non-empty results are
                    // collected, so nothing is committed when there is nothing to change.
                    FaceDbUpdateSequence sequence = new FaceDbUpdateSequence(getApplicationContext());
                    /* move  to correct cluster */
                    if (confirmedFaceIds.size() > 0) {
                        // Confirmations carry the target cluster id; the skip request below
                        // carries only the face ids.
                        final ArrayList<ContentProviderOperation> opt = sequence.prepare(
                                new RequestParameter(HowToInputName.SIMILAR_CONFIRMED, mTargetClusterId,
                                        confirmedFaceIds));
                        if ((opt != null) && (opt.size() > 0)) {
                            operations.addAll(opt);
                        }
                    }
                    /* skip */
                    if (skipFaceIds.size() > 0) {
                        final ArrayList<ContentProviderOperation> opt = sequence.prepare(
                                new RequestParameter(HowToInputName.SIMILAR_SKIP, skipFaceIds));
                        if ((opt != null) && (opt.size() > 0)) {
                            operations.addAll(opt);
                        }
                    }

                    // SUCCESS is the default so that an empty change set is reported as success,
                    // or as IGNORE below.
                    int ret = DbUpdateResult.SUCCESS;
                    /* commit */
                    if (operations.size() > 0) {
                        // All prepared operations, confirmations first and then skips, go into a
                        // single commit.
                        ret = sequence.commit(operations);
                    }

                    // Without confirmations a successful update becomes IGNORE, so the listener
                    // finishes without the tagged-name toast. Example: only skips committed gives
                    // IGNORE.
                    if ((confirmedFaceIds.size() == 0) && (ret == DbUpdateResult.SUCCESS)) {
                        ret = DbUpdateResult.IGNORE;
                    }
                    return ret;
                }
            }.start();
        }

        /**
         * Runs on the handler's thread; a null listener drops the result.
         */
        private void notifyUpdated(final int result) {
            if (mListener != null) {
                mListener.notifyUpdated(result);
            }
        }
    }
}
