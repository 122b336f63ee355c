/*
 * Shows the progress of the first face analysis run and moves on to the unnamed-faces welcome
 * screen once enough faces are found or every target image has been analyzed. On start it turns
 * analysis on and runs loaders that report three counts: images to analyze, images already
 * analyzed, and unidentified faces in the analyzed images. Each count goes through
 * handleLoadFinished, which stores it in a per-loader LoadedInfomation entry and redraws the
 * progress bar and face text. Once all three counts are in, it either shows a no-faces message or
 * schedules the next screen after a short delay. When the analyzer's progress API is available,
 * the first two counts come from a bound remote service instead of content queries. Stopping the
 * activity cancels a pending launch and destroys the loaders, and the next start reloads every
 * count.
 */
package com.sonyericsson.album.faceeditor;

import android.annotation.SuppressLint;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sonyericsson.album.AlbumActivity;
import com.sonyericsson.album.R;
import com.sonyericsson.album.albumcommon.IThemeManager;
import com.sonyericsson.album.common.util.dependency.DependencyManager;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.faceeditor.util.ImageDbUtils;
import com.sonyericsson.album.faceeditor.util.PhotoAnalyzerUtils;
import com.sonyericsson.album.faceeditor.util.Utils;
import com.sonyericsson.album.util.BarUtils;
import com.velnenor.photoanalyzer.util.PhotoAnalyzerServiceUtil;
import com.sonyericsson.album.util.QueryWrapper;
import com.sonyericsson.album.util.dependency.AlbumDependency;
import com.sonyericsson.album.util.permission.AlbumPermissions;
import com.sonyericsson.album.util.permission.AlbumPermissionsRequest;
import com.velnenor.photoanalyzer.provider.face.FaceRecognitionStore;
import com.velnenor.photoanalyzer.service.IRemoteAnalysisProgressObserver;
import com.velnenor.photoanalyzer.service.IRemotePhotoAnalyzer;
import com.velnenor.photoanalyzer.service.RemoteAnalysisProgress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class InitialSetupActivity extends AlbumActivity {

    /**
     * Only image_id is read from status rows; the collected ids limit the later face query.
     */
    private static final String[] PROJECTIONS_MEDIA_STATUS = new String[] {
            "image_id"
    };
    /**
     * Only the number of matching face rows is used, so the row id is the single column requested.
     */
    private static final String[] PROJECTIONS_FACE_METADATA = new String[] {
            "_id"
    };

    /**
     * Number of unidentified faces at which the welcome screen is scheduled even while images are
     * still being analyzed; with 12 faces it launches, with 9 it waits until analysis is complete.
     */
    private static final int FACE_DETECTION_THRESHOLD = 10;
    private static final int LOADER_ID_MEDIA_IMAGE = 0;
    private static final int LOADER_ID_FACE_IMAGE_STATUS = 1;
    private static final int LOADER_ID_FACE_METADATA = 2;
    /**
     * Delay in milliseconds, passed to postDelayed, before the welcome screen opens on its own.
     */
    private static final int LAUNCH_WAIT_TIME = 1000;
    /**
     * Keys that onLoadFinished looks up in each result map and that isLoadAllFinished checks; each
     * id needs a LoadedInfomation entry in mInfoSparseArrays.
     */
    private static final int[] LOADERS = new int[] {
            LOADER_ID_MEDIA_IMAGE, LOADER_ID_FACE_IMAGE_STATUS, LOADER_ID_FACE_METADATA
    };
    private static final ComponentName COMPONENT_PHOTOANALYZER_SERVICE =
            new ComponentName("com.velnenor.photoanalyzer", "com.velnenor.photoanalyzer.service.PhotoAnalyzerService");

    /**
     * Keyed by loader id; entries are put in onStart on the first start and afterwards only
     * cleared, never removed.
     */
    private final SparseArray<LoadedInfomation> mInfoSparseArrays = new SparseArray<>();
    /**
     * True between onStart and onStop; startWelcomeScreen checks and clears it, so the button and
     * the delayed task open the next screen at most once and not after the activity has stopped.
     */
    private boolean mIsRunning = false;
    private final Handler mHandler = new Handler();

    private final LoaderManager mLoaderManager = getLoaderManager();
    private final View.OnClickListener mButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startWelcomeScreen();
        }
    };

    /**
     * Posted with a delay from handleLoadFinished and removed again in onStop.
     */
    private final Runnable mLaunchTask = new Runnable() {
        @Override
        public void run() {
            startWelcomeScreen();
        }
    };

    private final LoaderManager.LoaderCallbacks<Map<Integer, Integer>> mLoaderCallback =
            new LoaderManager.LoaderCallbacks<Map<Integer, Integer>>() {
        // Target image counts come from the analyzer service when its progress API is present,
        // otherwise from a content query. LOADER_ID_FACE_METADATA has no case here; its count is
        // delivered inside the status loader's map.
        @Override
        public Loader<Map<Integer, Integer>> onCreateLoader(int id, Bundle b) {
            Context context = getApplicationContext();
            switch (id) {
                case LOADER_ID_MEDIA_IMAGE:
                    if (isPhotoAnalyzerProgressAvailable(context)) {
                        return new ImageCountLoaderUsingApi(context);
                    }
                    return new ImageCountLoader(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                case LOADER_ID_FACE_IMAGE_STATUS:
                    return new ImageCountLoader(context, FaceRecognitionStore.Images.MetadataStatus.CONTENT_URI);
            }
            return null;
        }

        @Override
        public void onLoadFinished(Loader<Map<Integer, Integer>> loader, Map<Integer, Integer> map) {
            // One result map can hold several counts, so each known key is dispatched separately;
            // an empty map, as the API loader returns before its first progress report, changes
            // nothing.
            int length = LOADERS.length;
            for (int i = 0; i < length; i++) {
                Integer i_data = map.get(LOADERS[i]);
                if (i_data != null) {
                    handleLoadFinished(LOADERS[i], i_data);
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<Map<Integer, Integer>> loader) {
            // Not implemented.
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.faces_initial_startup);

        // If all permissions are not granted, finish this activity.
        String[] permissions = AlbumPermissionsRequest.EXTERNAL_MEDIA.getPermissions(this);
        if (!AlbumPermissions.arePermissionsGranted(this, permissions)) {
            finish();
            return;
        }

        // Home-as-up makes the action bar's home item reach onOptionsItemSelected, which finishes
        // the activity.
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setIcon(R.drawable.app_icon);
        }

        View decorView = findViewById(R.id.initial_setup_root);
        BarUtils.setDefaultSystemUiVisibility(this, decorView, false);
        BarUtils.setTranslucentStatusBar(getWindow(), false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on resume as well as on start, so a disabled analyzer closes this screen
        // whenever it comes back to the foreground.
        if (!isPhotoAnalyzerEnabled()) {
            finish();
            return;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!isPhotoAnalyzerEnabled()) {
            finish();
            return;
        }
        mIsRunning = true;
        // Marks the first launch as done, enables analysis and launches it on every start.
        startPhotoAnalysis();
        // On the first start the entries are created and the loaders initialized; on later starts
        // onStop has destroyed the loaders, so the entries are cleared and the loaders restarted.
        if (mInfoSparseArrays.size() == 0) {
            for (int loaderId : LOADERS) {
                mInfoSparseArrays.put(loaderId, new LoadedInfomation());
                mLoaderManager.initLoader(loaderId, null, mLoaderCallback);
            }
        } else {
            for (int loaderId : LOADERS) {
                mInfoSparseArrays.get(loaderId).clear();
                mLoaderManager.restartLoader(loaderId, null, mLoaderCallback);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mIsRunning = false;
        // Destroying the loaders resets them, which unbinds the service and unregisters the
        // content observers through their onReset.
        mHandler.removeCallbacks(mLaunchTask);
        destroyLoader();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        BarUtils.setNavigationBarAppearance(this, getResources().getConfiguration());
    }

    @Override
    protected void setTheme(IThemeManager.AppTheme theme) {
        if (IThemeManager.AppTheme.LIGHT.equals(theme)) {
            // Light theme
            setTheme(R.style.Theme_Album_AppCompat_Light_ActionBar);
        } else {
            // Dark theme
            setTheme(R.style.Theme_Album_AppCompat_Dark_ActionBar);
        }
    }

    @Override
    protected void adjustLayout() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return false;
    }

    /**
     * Clears each stored count and destroys every loader; the entries stay in the array for the
     * next start.
     */
    private void destroyLoader() {
        for (int loaderId : LOADERS) {
            LoadedInfomation info = mInfoSparseArrays.get(loaderId);
            if (info != null) {
                mInfoSparseArrays.get(loaderId).clear();
            }
            mLoaderManager.destroyLoader(loaderId);
        }
    }

    /**
     * Records one count and decides what to show next. Examples: 50 targets, 20 analyzed, 12 faces
     * launches after the delay because 12 reaches the threshold; 50, 50, 3 launches because
     * analysis is complete; 50, 50, 0 shows the no-faces message; 50, 20, 3 keeps waiting.
     */
    private void handleLoadFinished(int loaderId, Integer data) {
        if (loaderId == LOADER_ID_MEDIA_IMAGE) {
            final LoadedInfomation info = mInfoSparseArrays.get(LOADER_ID_MEDIA_IMAGE);
            // If the target image count changes after it was loaded, all three entries go back to
            // unloaded, so no decision is made until every count has arrived again.
            if (info.isLoaded() && info.getNumOfData() != data) {
                // reset data if media image count is changed
                for (int id : LOADERS) {
                    mInfoSparseArrays.get(id).clear();
                }
            }

            // Zero target images means nothing to analyze: the no-faces view is shown and the
            // loaders are torn down, though the count is still recorded below.
            if (data != 0) {
                showProgressBar();
            } else {
                showNoFaceFound();
                destroyLoader();
            }
        }
        // The count is stored and the UI redrawn even while other counts are missing; a missing
        // count reads as 0.
        LoadedInfomation info = mInfoSparseArrays.get(loaderId);
        info.setLoadFinished(true);
        info.setNumOfData(data);
        updateProgress();
        updateNumOfFaces();

        if (!isLoadAllFinished()) {
            // type is not all finished.
            return;
        }

        // Enough faces launch the next screen mid-analysis; below the threshold a decision waits
        // until analyzed images equal target images.
        if (getNumOfData(LOADER_ID_FACE_METADATA) >= FACE_DETECTION_THRESHOLD) {
            mHandler.postDelayed(mLaunchTask, LAUNCH_WAIT_TIME);
        } else if (getNumOfData(LOADER_ID_MEDIA_IMAGE) == getNumOfData(LOADER_ID_FACE_IMAGE_STATUS)) {
            if (getNumOfData(LOADER_ID_FACE_METADATA) == 0) {
                showNoFaceFound();
                destroyLoader();
            } else {
                mHandler.postDelayed(mLaunchTask, LAUNCH_WAIT_TIME);
            }
        }
    }

    private int getNumOfData(int loaderId) {
        return mInfoSparseArrays.get(loaderId).getNumOfData();
    }

    private boolean isLoadFinished(int loaderId) {
        return mInfoSparseArrays.get(loaderId).isLoaded();
    }

    /**
     * True only when every loader id has reported since its entry was last cleared.
     */
    private boolean isLoadAllFinished() {
        for (int loaderId : LOADERS) {
            if (!isLoadFinished(loaderId)) {
                return false;
            }
        }
        return true;
    }

    // Check is PhotoAnalyzerApi is available
    private static boolean isPhotoAnalyzerProgressAvailable(Context context) {
        // Decides whether target and analyzed image counts come from the service's progress
        // reports or from content queries.
        return DependencyManager.isAvailable(context, AlbumDependency.PHOTO_ANALYZER_API_4_0);
    }

    private void startPhotoAnalysis() {
        PhotoAnalyzerUtils.setFirstTimeLaunch(getApplicationContext(), false);
        PhotoAnalyzerUtils.setPhotoAnalysisEnable(getApplicationContext(), true);
        PhotoAnalyzerServiceUtil.launchPhotoAnalysis(this);
    }

    private void showNoFaceFound() {
        findViewById(R.id.initial_setup_progress_view).setVisibility(View.GONE);
        findViewById(R.id.initial_setup_continue_button_layout).setVisibility(View.GONE);
        findViewById(R.id.initial_setup_no_faces_text).setVisibility(View.VISIBLE);
    }

    private void showProgressBar() {
        findViewById(R.id.initial_setup_progress_view).setVisibility(View.VISIBLE);
        findViewById(R.id.initial_setup_continue_button_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.initial_setup_no_faces_text).setVisibility(View.GONE);
    }

    private void updateNumOfFaces() {
        // With no faces the continue button's container is hidden and its listener removed;
        // otherwise the text shows the count and the button opens the welcome screen.
        View button = findViewById(R.id.initial_setup_continue_button);
        View buttonLayout = findViewById(R.id.initial_setup_continue_button_layout);
        String num_of_faces;
        int faceCount = getNumOfData(LOADER_ID_FACE_METADATA);
        if (faceCount == 0) {
            num_of_faces = getString(R.string.face_strings_welcome_no_faces_found_txt);
            buttonLayout.setVisibility(View.GONE);
            button.setOnClickListener(null);
        } else {
            num_of_faces = getString(R.string.face_strings_welcome_faces_found_txt, faceCount);
            buttonLayout.setVisibility(View.VISIBLE);
            button.setOnClickListener(mButtonListener);
        }
        TextView textView = (TextView) findViewById(R.id.initial_setup_num_of_faces_text);
        textView.setText(num_of_faces);
    }

    private void updateProgress() {
        // The bar's maximum is the target image count and its progress the analyzed count, e.g. 20
        // of 50; the text shows the same pair in that order.
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.initial_setup_progress_bar);
        progressBar.setMax(getNumOfData(LOADER_ID_MEDIA_IMAGE));
        progressBar.setProgress(getNumOfData(LOADER_ID_FACE_IMAGE_STATUS));
        TextView textView = (TextView) findViewById(R.id.initial_setup_progress_text);
        textView.setText(getString(
                R.string.face_strings_welcome_counter_txt, getNumOfData(LOADER_ID_FACE_IMAGE_STATUS), getNumOfData(LOADER_ID_MEDIA_IMAGE)));
    }

    private void startWelcomeScreen() {
        if (mIsRunning) {
            mIsRunning = false;
            Intent intent = new Intent(getApplicationContext(), WelcomeUnnamedFacesListActivity.class);
            startActivity(intent);
            // Finishing after startActivity removes this screen from the back stack.
            finish();
        }
    }

    private boolean isPhotoAnalyzerEnabled() {
        return PhotoAnalyzerUtils.isPhotoAnalyzerEnabled(getApplicationContext());
    }

    /**
     * Supplies target and analyzed image counts from the analyzer service: it binds when loading
     * starts, registers a progress observer once connected, and reloads on each progress report.
     * Until the first report its result map is empty.
     */
    private static class ImageCountLoaderUsingApi extends AsyncTaskLoader<Map<Integer, Integer>> {

        /**
         * Last delivered result; null means nothing has been delivered yet, which forces a load on
         * start.
         */
        private Map<Integer, Integer> mMap;

        private IRemotePhotoAnalyzer mRemotePhotoAnalyzer;

        private boolean mIsBound;

        /**
         * Latest progress report, written by the observer on a binder thread and read by
         * loadInBackground; null until the first report.
         */
        private RemoteAnalysisProgress mRemoteAnalysisProgress;

        private final ServiceConnection mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Progress reports start only after the observer is registered here on connection.
                mRemotePhotoAnalyzer = IRemotePhotoAnalyzer.Stub.asInterface(service);
                try {
                    mRemotePhotoAnalyzer.registerObserver(mRemoteAnalysisProgressObserver);
                } catch (RemoteException e) {
                    Logger.e("IRemotePhotoAnalyzer registerObserver RemoteException", e);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mRemotePhotoAnalyzer = null;
            }
        };

        public ImageCountLoaderUsingApi(Context context) {
            super(context);
        }

        private final IRemoteAnalysisProgressObserver.Stub mRemoteAnalysisProgressObserver =
                new IRemoteAnalysisProgressObserver.Stub()  {
            @Override
            public void onChange(RemoteAnalysisProgress status) throws RemoteException {
                // Keeps the latest report and asks the loader, on the main thread, to reload;
                // loadInBackground reads this field.
                mRemoteAnalysisProgress = status;
                // The binder callback runs off the main thread, so onContentChanged is posted to
                // the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        onContentChanged();
                    }
                });
            }
        };

        @SuppressLint("UseSparseArrays")
        @Override
        public Map<Integer, Integer> loadInBackground() {
            Map<Integer, Integer> map = new HashMap<>();
            if (mRemoteAnalysisProgress != null) {
                map.put(LOADER_ID_MEDIA_IMAGE, mRemoteAnalysisProgress.getImageCount());
                map.put(LOADER_ID_FACE_IMAGE_STATUS, mRemoteAnalysisProgress.getAnalyzedImageCount());
            }
            return map;
        }

        @Override
        public void deliverResult(Map<Integer, Integer> map) {
            super.deliverResult(map);
            mMap = map;
        }

        @Override
        protected void onStartLoading() {
            Intent intent = PhotoAnalyzerServiceUtil.getBindIntent();

            // Binds on every start of loading; mIsBound records it for onReset, the only place
            // that unbinds.
            getContext().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
            mIsBound = true;
            // Reloads if a report arrived while stopped or nothing was delivered yet; otherwise
            // the cached result stands.
            if (takeContentChanged() || mMap == null) {
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {
            // Cancels a running load; the service binding stays until onReset.
            cancelLoad();
        }

        @Override
        protected void onReset() {
            super.onReset();
            onStopLoading();
            if (mIsBound) {
                getContext().unbindService(mServiceConnection);
                mIsBound = false;
            } else {
                Logger.d("IRemotePhotoAnalyzer is already unbound.");
            }
        }
    }

    /**
     * Counts rows for one content URI on a background thread and reloads when that URI or its
     * descendants change. The media URI counts analysis-target images; the status URI counts
     * analyzed images and the unidentified faces found in them.
     */
    private static class ImageCountLoader extends AsyncTaskLoader<Map<Integer, Integer>> {

        private final Uri mUri;

        private ContentObserverImp mContentObserver;

        private Map<Integer, Integer> mMap;

        public ImageCountLoader(Context context, Uri uri) {
            super(context);
            mUri = uri;
        }

        @SuppressLint("UseSparseArrays")
        @Override
        public Map<Integer, Integer> loadInBackground() {
            Map<Integer, Integer> map = new HashMap<>();
            // The query is chosen by comparing URIs in their string form.
            if (MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString().equals(mUri.toString())) {
                Cursor cursor = ImageDbUtils.getAnalysisTargetImagesCursor(getContext());
                int count = 0;
                if (cursor != null) {
                    count = cursor.getCount();
                    cursor.close();
                }
                map.put(Integer.valueOf(LOADER_ID_MEDIA_IMAGE), count);
            } else if (FaceRecognitionStore.Images.MetadataStatus.CONTENT_URI.toString().equals(mUri.toString())) {
                // Rows whose status equals 2 are counted as analyzed images, and their image ids
                // are collected for the face query below.
                Cursor cursor = QueryWrapper.query(getContext().getContentResolver(),
                        FaceRecognitionStore.Images.MetadataStatus.CONTENT_URI, PROJECTIONS_MEDIA_STATUS,
                        "status = 2", null);

                int count = 0;
                ArrayList<Integer> imageIds = new ArrayList<>();
                if (cursor != null) {
                    count = cursor.getCount();
                    int index = cursor.getColumnIndex("image_id");
                    while (cursor.moveToNext()) {
                        imageIds.add(Integer.valueOf(cursor.getInt(index)));
                    }
                    cursor.close();
                }

                // With the progress API, the analyzed count comes from the service loader, so this
                // map then carries only the face count.
                if (!isPhotoAnalyzerProgressAvailable(getContext())) {
                    map.put(Integer.valueOf(LOADER_ID_FACE_IMAGE_STATUS), count);
                }
                // Counts faces not yet identified whose image is among the analyzed ones; the ids
                // are joined into the IN list by Utils.listToCommaSeparatedString.
                cursor = getContext().getContentResolver().query(
                        FaceRecognitionStore.Images.FaceMetadata.CONTENT_URI, PROJECTIONS_FACE_METADATA,
                        "is_identified = 0"
                                + " AND " + "image_id"
                                + " IN ( " + Utils.listToCommaSeparatedString(imageIds) + " ) ", null,
                        "_id");
                count = 0;
                if (cursor != null) {
                    count = cursor.getCount();
                    cursor.close();
                }
                map.put(Integer.valueOf(LOADER_ID_FACE_METADATA), count);
            }
            return map;
        }

        @Override
        public void deliverResult(Map<Integer, Integer> map) {
            super.deliverResult(map);
            mMap = map;
        }

        @Override
        protected void onStartLoading() {
            // The observer is registered once per loader life and removed in onReset;
            // notifyForDescendants is true, so changes below mUri also trigger a reload.
            if (mContentObserver == null) {
                mContentObserver = new ContentObserverImp(this);
                getContext().getContentResolver().registerContentObserver(mUri, true, mContentObserver);
            }

            if (takeContentChanged() || mMap == null) {
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {
            cancelLoad();
        }

        @Override
        protected void onReset() {
            super.onReset();
            onStopLoading();
            if (mContentObserver != null) {
                getContext().getContentResolver().unregisterContentObserver(mContentObserver);
                mContentObserver = null;
            }
        }

        /**
         * Forwards change notifications to the loader; its handler uses the main looper, so
         * onContentChanged runs on the main thread.
         */
        private static class ContentObserverImp extends ContentObserver {

            private final ImageCountLoader mLoader;

            public ContentObserverImp(ImageCountLoader loader) {
                super(new Handler(Looper.getMainLooper()));
                mLoader = loader;
            }

            @Override
            public void onChange(boolean selfChange) {
                mLoader.onContentChanged();
            }
        }

    }

    /**
     * Per-loader state: whether a count has arrived since the last clear, and its value; a cleared
     * entry reads as not loaded with count 0.
     */
    private static class LoadedInfomation {

        private boolean mIsLoadFinished;

        private int mNumOfData;

        public LoadedInfomation() {
            clear();
        }

        public void clear() {
            mIsLoadFinished = false;
            mNumOfData = 0;
        }

        public boolean isLoaded() {
            return mIsLoadFinished;
        }

        public void setLoadFinished(boolean loadFinished) {
            mIsLoadFinished = loadFinished;
        }

        public void setNumOfData(int numOfData) {
            mNumOfData = numOfData;
        }

        public int getNumOfData() {
            return mNumOfData;
        }
    }

}
