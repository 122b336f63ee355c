/*
 * Builds the globe's marker billboards and keeps them in step with the media store and the
 * activity lifecycle. A background task clusters the stored markers, converts each cluster's
 * latitude and longitude to a point on a sphere, builds a billboard through the factory, and posts
 * it to the UI thread for attaching. A content-change listener marks the storage dirty and, once
 * its media-scanner check comes back false, tears down and reloads every billboard. Taps go to the
 * hit billboard, which calls back here to open the viewer or a video for a single-item cluster, or
 * the gallery fragment for a larger one, and long presses start location editing. pause() cancels
 * the tasks and records whether a cancel succeeded, so that resume() can rebuild from scratch.
 */
package com.sonyericsson.album.places.globe;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.sonyericsson.album.R;
import com.sonyericsson.album.common.mediaprovider.SomcMediaStoreHelper;
import com.sonyericsson.album.dialogs.DialogHelper;
import com.sonyericsson.album.idd.IddPlacesEvent;
import com.sonyericsson.album.places.GalleryFragment;
import com.sonyericsson.album.places.overlay.MarkerItem;
import com.sonyericsson.album.places.overlay.OverlayDimensions;
import com.sonyericsson.album.places.storage.ClusterHolder;
import com.sonyericsson.album.places.storage.MarkerCluster;
import com.sonyericsson.album.places.storage.MarkerStorage;
import com.sonyericsson.album.scenic.toolkit.debug.StartupLog;
import com.sonyericsson.album.util.AsyncTaskWrapper;
import com.sonyericsson.album.util.Claimable;
import com.sonyericsson.album.util.ContentChangeObserver;
import com.sonyericsson.album.util.ContentChangeObserverListener;
import com.sonyericsson.album.util.IntentHelper;
import com.sonyericsson.album.util.MediaType;
import com.sonyericsson.album.util.ObserverClaimer;
import com.sonyericsson.album.util.Utils;
import com.sonyericsson.album.util.fragment.FragmentHandler;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.math.Matrix3;
import com.sonyericsson.scenic.math.Vector3;
import com.sonyericsson.scenic.shaders.ShaderProgram;
import com.sonyericsson.scenic.ui.UiBase;
import com.sonyericsson.scenic.ui.input.UiTouchEvent;
import com.velnenor.picnic.ImageCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Class responsible for billboard manipulation for places 3d globe view.
 *
 */
public class BillboardManager extends UiBase implements ContentChangeObserverListener {
    /**
     * mTasks holds one slot per task kind, and each new task replaces the reference already in its
     * slot.
     */
    private static final int NO_OF_TASKS = 2;
    private static final int TASK_INDEX_RELOAD_ITEMS = 0;
    private static final int TASK_INDEX_ASYNC_UPDATE = 1;
    private static final String SCENE_NODE_NAME = "Billboard Holder";
    private final List<BillboardObject> mBillboards = new ArrayList<BillboardObject>();
    /**
     * Passed unchanged to the storage's distance clustering on every reload.
     */
    private static int CLUSTERING_DISTANCE = 10000000;
    /**
     * The smaller of the two display pixel sizes. The factory divides the marker texture width by
     * it, so a 1080x1920 screen and a 108-pixel-wide texture give a billboard width of 0.1.
     */
    private float mDisplayWidth = 0.0f;
    /**
     * Rotation applied to every point that geoToXYZ produces.
     */
    private final Matrix3 mRot90mat = new Matrix3();
    /**
     * Written by the loader thread and cleared in destroy(), both under the lock on this manager.
     */
    private Set<Integer> mMarkerIds;
    private final AsyncTaskWrapper<Void, Void, ?>[] mTasks = new AsyncTaskWrapper[NO_OF_TASKS];
    /**
     * Set only when cancelTasks actually cancels a task; resume() then rebuilds and clears it.
     */
    private boolean mCanceled = false;
    private final MarkerStorage mStorage;
    private final Activity mActivity;
    private final ImageCache mDecoder;
    private final BillboardTextureManager mBBTextureLoader;
    private final BillboardFactory mBBFactory;
    private ContentChangeObserver mObserver;
    private Claimable<ContentChangeObserver> mClaimer;


    /**
     * Constructor init.
     * .
     *
     * @param activity component
     * @param stuff default stuff
     * @param decoder item
     */
    public BillboardManager(Activity activity, GlobeDefaultStuff stuff, ImageCache decoder) {
        // This root node is the parent of every billboard's root node.
        super(new SceneNode(SCENE_NODE_NAME));
        mActivity = activity;
        mDecoder = decoder;
        mStorage = new MarkerStorage(mActivity.getApplicationContext());
        ShaderProgram shaderProgram = stuff.getBillboardShader();

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager)mActivity.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        // Taking the minimum makes the billboard size the same in portrait and landscape.
        mDisplayWidth = Math.min(dm.widthPixels, dm.heightPixels);

        mBBTextureLoader = new BillboardTextureManager(
                mActivity.getApplicationContext(), mStorage, mDecoder);
        // Must follow the display width assignment, because the factory constructor calls
        // getDisplayWidth() to size the quad.
        mBBFactory = new BillboardFactory(this, shaderProgram,
                mActivity.getApplicationContext(), mBBTextureLoader);
        // A -90 degree turn about the X axis.
        mRot90mat.setRotate(-90f, 1f, 0f, 0f);
    }

    private void reloadItems() {
        // The task is stored so that attachBillboard and cancelTasks can check it; hiding the
        // gallery also unmarks all billboards.
        mTasks[TASK_INDEX_RELOAD_ITEMS] = new LoadPointsFromDBTask().execute();
        hideGalleryFragment();
    }

    /**
     * Each billboard is detached both as a scene node and as a UI child before it is destroyed,
     * then the list is emptied.
     */
    private void removeAllBillboards() {
        final SceneNode billboardHolder = getRoot();
        for (BillboardObject billboard : mBillboards) {
            SceneNode billboardNode = billboard.getRoot();
            billboardHolder.removeChild(billboardNode);
            removeChild(billboard);
            billboard.destroy();
        }
        mBillboards.clear();
    }

    /**
     * Init function.
     * .
     */
    public void init() {
        // The listener is added before the URIs are registered, so the first change notification
        // already reaches onContentChange.
        mClaimer = new ObserverClaimer(mActivity.getContentResolver());
        mObserver = mClaimer.claim();
        mObserver.addContentChangeObserverListener(this);
        registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        // Markers are loaded only when the storage reports itself dirty; otherwise the billboard
        // list stays as it is.
        if (mStorage.isDirty()) {
            reloadItems();
        }
    }

    private void registerContentObserver(Uri... uris) {
        for (Uri uri : uris) {
            mObserver.registerObserverForUri(mActivity, uri, false);
        }
    }

    @Override
    public void onContentChange(Uri uri) {
        // Every change notification starts a new updater; several quick changes each get their own
        // task, but only the last one stays in the slot.
        mTasks[TASK_INDEX_ASYNC_UPDATE] = new AsyncContentUpdater().execute();
    }

    private class AsyncContentUpdater extends AsyncTaskWrapper<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background check, so the storage counts as dirty
            // even when this task later skips the reload.
            mStorage.setDirty();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return Utils.isMediaScannerRunning(mActivity.getContentResolver());
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The rebuild is skipped when the check returned null or true, or when the activity is
            // finishing.
            if (result != null && !result && mActivity != null && !mActivity.isFinishing()) {
                removeAllBillboards();
                reloadItems();
            }
        }
    }

    /**
     * Starts location editing for the items of a cluster.
     *
     * @param id item
     */
    public void startEditLocations(int id) {
        // Collects every item URI in the cluster. Exactly 500 items still launches the editor,
        // while 501 shows the error dialog instead.
        MarkerCluster cluster = mStorage.getCluster(id);
        ArrayList<Uri> uris = new ArrayList<Uri>(cluster.size());

        for (MarkerItem item : cluster) {
            uris.add(item.getUri());
        }
        if (uris.size() <= 500) {
            IntentHelper.startEditLocation(mActivity, "image/*", uris);
        } else {
            DialogHelper.showEditGlobeErrorDialog(mActivity);
        }
    }

    /**
     * Shows GalleryFragment and ViewerActivity.
     *
     * @param clusterId one item.
     * @return false if the cluster holds a single item.
     */
    public boolean showGalleryFragment(int clusterId) {
        startGalleryFragment(clusterId, mStorage);
        // Returns false only for a cluster of exactly one item; the tapped billboard stores this
        // value as its marked state.
        return mStorage.getSize(clusterId) != 1;
    }

    /**
     * Unmarks all billboards.
     */
    public void unmarkBillboards() {
        for (BillboardObject bb : mBillboards) {
            bb.unmark();
        }
    }

    /**
     * Call on activity resume.
     */
    public void resume() {
        mBBTextureLoader.resume();
        mBBFactory.resume();
        // After a successful cancellation, the partial set is discarded and rebuilt. Otherwise the
        // texture loader restarts and each existing billboard refreshes its texture.
        if (mCanceled) {
            mCanceled = false;
            removeAllBillboards();
            reloadItems();
        } else {
            mBBTextureLoader.start();
            for (BillboardObject bb : mBillboards) {
                bb.reloadTexture();
            }
        }
    }

    /**
     * Call from activity ondestroy to make sure everything cleaned up.
     */
    public void destroy() {
        // Tasks are cancelled before the billboards are destroyed, so that fewer new billboards
        // get queued for attaching during teardown.
        cancelTasks();
        for (BillboardObject bb : mBillboards) {
            bb.destroy();
        }
        mBBTextureLoader.destroy();
        // Shares the lock that createBillboards holds while it reads the storage's cluster ids.
        synchronized (this) {
            // mMarkerIds is the storage's own key set, so the storage is cleared under the lock
            // too.
            if (mStorage != null) {
                mStorage.clear();
            }
            if (mMarkerIds != null) {
                mMarkerIds.clear();
            }
        }
        // Hands the observer back to the claimer that gave it out in init().
        mClaimer.abandon(mObserver);
        mClaimer.quit();
        mBillboards.clear();
    }

    /**
     * Call on activity pause.
     */
    public void pause() {
        cancelTasks();
    }

    private void cancelTasks() {
        mBBTextureLoader.pause();
        // Every slot is set to null whether or not the cancel succeeds, so attachBillboard rejects
        // anything still posted from the old task.
        for (int i = 0; i < mTasks.length; i++) {
            AsyncTaskWrapper<Void, Void, ?> task = mTasks[i];
            // A task that has already finished cannot be cancelled, so it leaves mCanceled
            // unchanged.
            if (task != null && task.cancel(false)) {
                mCanceled = true;
            }
            mTasks[i] = null;
        }
    }

    public float getDisplayWidth() {
        return mDisplayWidth;
    }

    public BillboardTextureManager getTextureLoader() {
        return mBBTextureLoader;
    }

    /**
     * Converts coordinate to x y z coordinates.
     * .
     *
     * @param lat
     *            latitude coord
     *
     * @param lng
     *            longitude coord
     *
     * @param rad
     *            radius length
     *
     * @param vec3
     *            vector to save result to
     */
    public void geoToXYZ(float lat, float lng, float rad, Vector3 vec3) {
        // Latitude is shifted by -90 and longitude by +90 degrees before the spherical formula is
        // applied. Before the rotation, lat 90 gives (0, 0, rad), and lat 0, lng 0 gives (0, -rad,
        // 0).
        float latitude = (float) Math.toRadians(lat - 90f);
        float longitude = (float) Math.toRadians(lng + 90f);

        vec3.set((float) Math.sin(latitude) * rad * (float) Math.cos(longitude),
                (float) Math.sin(latitude) * rad
                        * (float) Math.sin(longitude), rad * (float) Math.cos(latitude))
                .mul(mRot90mat);
    }

    /**
     * Click on marker then calls onSingleTapConfirmed.
     * .
     * @param event UiTouchEvent
     */
    public void billboardSingleTap(UiTouchEvent event) {
        // Touches that hit something other than a billboard are ignored.
        UiBase ui = event.getHitUi();
        if (ui instanceof BillboardObject) {
            ((BillboardObject)ui).onSingleTapConfirmed(event);
        }
    }

    /**
     * Long click on marker then calls onLongPress.
     * .
     * @param event UiTouchEvent
     */
    public void billboardLongPress(UiTouchEvent event) {
        UiBase ui = event.getHitUi();
        if (ui instanceof BillboardObject) {
            ((BillboardObject)ui).onLongPress(event);
        }
    }

    /**
     * @return billboard width
     */
    public float getBillboardWidth() {
        return mBBFactory.getBillboardWidth();
    }

    /**
     * @return billboard height
     */
    public float getBillboardHeight() {
        return mBBFactory.getBillboardHeight();
    }

    /**
     * Unmarks billboards and hides gallery fragment. Does nothing more if no gallery is visible.
     *
     */
    protected boolean hideGalleryFragment() {
        // Unmarks every billboard even when no gallery is showing. Returns the removal result, or
        // false when there is no fragment manager.
        unmarkBillboards();
        FragmentManager fragmentManager = mActivity.getFragmentManager();
        if (fragmentManager != null) {
            return FragmentHandler.removeFragmentByTag(
                    fragmentManager, "gallery", true);
        }
        return false;
    }

    private void startGalleryFragment(int id, MarkerStorage storage) {
        MarkerItem item = storage.getMarker(id);
        // A null item, or a cluster with more than one item, takes the gallery path instead.
        if (item != null && storage.getSize(id) == 1) {
            hideGalleryFragment();
            if (item.getType() == MediaType.IMAGE) {
                Intent intent = new Intent("com.sonyericsson.album.intent.action.ACTION_VIEW_MULTIPLE",
                        SomcMediaStoreHelper.getContentUri());
                intent.setClassName(mActivity, "com.sonyericsson.album.viewer.FullscreenActivity");
                List<Uri> uris = new ArrayList<Uri>();
                uris.add(item.getUri());
                intent.putExtra("com.sonyericsson.album.intent.extra.EXTRA_CONTENT_URIS", (ArrayList<Uri>) uris);
                intent.putExtra("launchedfromalbum", true);
                mActivity.startActivity(intent);
            } else {
                IntentHelper.startViewVideo(mActivity, item);
            }
        } else {
            // The gallery is shown first and then given the cluster for this id.
            showGalleryFragment(storage).setCluster(storage.getCluster(id));
        }
    }

    private GalleryFragment showGalleryFragment(final MarkerStorage storage) {
        FragmentManager fragmentManager = mActivity.getFragmentManager();
        // Reuses the fragment tagged "gallery" when one exists, and re-attaches it rather than
        // adding a second one.
        Fragment fragment = fragmentManager.findFragmentByTag("gallery");
        GalleryFragment galleryFragment;
        if (fragment != null) {
            galleryFragment = (GalleryFragment) fragment;
            FragmentHandler.attachFragment(fragmentManager, galleryFragment, true);
        } else {
            galleryFragment = (GalleryFragment) GalleryFragment.newInstance(mDecoder);
            final GalleryFragment newFragment = galleryFragment;
            // Only a newly created fragment gets this listener; a reused one keeps the listener it
            // was given when it was created.
            galleryFragment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                    // Each gallery item view carries its marker id as its tag.
                    MarkerItem item = storage.getMarker((Integer) view.getTag());
                    if (item != null) {
                        if (item.getType() == MediaType.IMAGE) {
                            Intent intent = new Intent("com.sonyericsson.album.intent.action.ACTION_VIEW_MULTIPLE",
                                    SomcMediaStoreHelper.getContentUri());
                            MarkerCluster cluster = storage.getCluster(newFragment
                                    .getClusterId());
                            int clusterSize = cluster.size();
                            // Clamps the clicked position to the last index of the cluster.
                            position = position < clusterSize ? position : clusterSize - 1;
                            int IMAGESVIDEOS_BUFFER = 500;
                            int IMAGESVIDEOS_PREFETCHSIZE = 250;
                            // Picks a window of at most 500 URIs, starting up to 250 before the
                            // click and shifted back so it fits inside the cluster. For example,
                            // size 1200 and position 1000 give minPos min(750, 700) = 700, maxPos
                            // 1200 and an extra position of 300.
                            int minPos = Math.min(Math.max(position - IMAGESVIDEOS_PREFETCHSIZE, 0),
                                    Math.max(clusterSize - IMAGESVIDEOS_BUFFER, 0));
                            int maxPos = Math.min(minPos + IMAGESVIDEOS_BUFFER, clusterSize);
                            intent.putExtra("com.sonyericsson.album.intent.extra.EXTRA_CONTENT_URIS",
                                    new ArrayList<Uri>(
                                        cluster.getUris().subList(minPos, maxPos)));
                            intent.putExtra("com.sonyericsson.album.intent.extra.EXTRA_POSITION",
                                    position - minPos);
                            intent.putExtra("launchedfromalbum", true);
                            intent.setClassName(mActivity,
                                    "com.sonyericsson.album.viewer.FullscreenActivity");
                            mActivity.startActivity(intent);
                        } else {
                            IntentHelper.startViewVideo(mActivity, item);
                        }
                    }
                }
            });
            FragmentHandler.addFragment(fragmentManager, R.id.globe_gallery_fragment,
                    galleryFragment, "gallery", true);
            FragmentHandler.printFragmentState(galleryFragment);
        }
        // Runs whether the fragment was reused or newly created.
        galleryFragment.moveToFirst();
        return galleryFragment;
    }

    private void attachBillboard(BillboardObject billboard) {
        // Runs on the UI thread. A billboard is dropped when the reload slot was nulled by
        // cancelTasks or holds a cancelled task.
        AsyncTaskWrapper<Void, Void, ?> asyncTask = mTasks[TASK_INDEX_RELOAD_ITEMS];
        if (asyncTask != null && !asyncTask.isCancelled()) {
            mBillboards.add(billboard);
            getRoot().addChild(billboard.getRoot());
            addChild(billboard);
        }
    }

    /**
     * Always reports the back press as handled.
     */
    public boolean onBackPressed() {
        return true;
    }

    private class LoadPointsFromDBTask extends AsyncTaskWrapper<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // The storage is rebuilt from scratch, and textures are started and billboards built
            // only when at least one marker exists.
            mStorage.invalidate();
            ClusterHolder ch = mStorage.doDistanceClustering(CLUSTERING_DISTANCE,
                    OverlayDimensions.newWorldDimensions());
            mStorage.setClusterHolder(ch);
            if (!mStorage.isEmpty()) {
                mBBTextureLoader.start();
                createBillboards();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // An empty result shows one of two toasts, chosen by whether storage is mounted.
            if (mStorage.isEmpty()) {
                int toastMessageId = Utils.isStorageMounted()
                        ? R.string.album_toast_geotagged_items_unavailable_txt
                        : R.string.album_toast_no_memory_card_txt;
                if (mActivity != null) {
                    Toast.makeText(mActivity, mActivity.getResources()
                            .getString(toastMessageId), Toast.LENGTH_SHORT).show();
                }
            }
            // The event is tracked on every completed load, with the storage size, including a
            // size of zero.
            IddPlacesEvent.trackEvent(
                    IddPlacesEvent.PlacesViewType.SATELLITE, mStorage.size());
        }

        public void createBillboards() {
            final List<Integer> ids;
            // The ids are copied while the lock is held, so the loop below iterates over its own
            // list rather than the storage's set.
            synchronized (BillboardManager.this) {
                mMarkerIds = mStorage.getClusterIds();
                ids = new ArrayList<Integer>(mMarkerIds);
            }
            final Vector3 position = new Vector3();
            for (Integer id : ids) {
                // Checked before each billboard, so a cancel stops the building part-way through
                // the list.
                if (isCancelled()) {
                    break;
                }

                MarkerItem item = mStorage.getMarker(id);
                if (item == null) {
                    continue;
                }
                GeoPoint pt = item.getPoint();
                // The E6 values are divided by one million, so 59330000 becomes 59.33 degrees.
                // Every marker is placed at radius 1.06.
                geoToXYZ((float) (pt.getLatitudeE6() / 1000000.0),
                        (float) (pt.getLongitudeE6() / 1000000.0), 1.06f, position);
                final BillboardObject bb =
                        mBBFactory.createBillboard(position, id);

                // The texture request is made before the billboard is attached on the UI thread.
                mBBTextureLoader.setTexture(item, bb);

                StartupLog.addRequiredItemLoad(bb);
                // Scene and UI children are only changed on the UI thread, so attaching is posted
                // there.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        attachBillboard(bb);
                    }
                });
            }
        }
    }
}
