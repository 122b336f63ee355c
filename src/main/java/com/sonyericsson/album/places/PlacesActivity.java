/*
 * Shows geotagged images and videos as thumbnail pins on a map, grouped into pixel-distance
 * clusters that carry a count badge. A background task invalidates the MarkerStorage, and a
 * clustering job then builds a ClusterHolder that the UI thread turns into overlay items. Media
 * broadcasts and a MediaStore content observer post delayed messages to a weakly held handler.
 * While the activity is resumed those messages start reload or check tasks; while it is paused
 * they only mark the storage dirty, and onResume reloads it. Tapping a pin opens a single item or
 * a gallery fragment for a cluster, and a search view geocodes place names to recenter the map.
 */
package com.sonyericsson.album.places;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.FilterQueryProvider;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.sonyericsson.album.AlbumMapActivity;
import com.sonyericsson.album.R;
import com.sonyericsson.album.common.mediaprovider.SomcMediaStoreHelper;
import com.sonyericsson.album.common.mediaprovider.SomcMediaStoreWrapper;
import com.sonyericsson.album.common.util.DeviceType;
import com.sonyericsson.album.common.util.SeascapeModeUtil;
import com.sonyericsson.album.common.view.dialog.ProgressDialogFragment;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.decoder.AlbumCache;
import com.sonyericsson.album.decoder.BitmapQuality;
import com.sonyericsson.album.dialogs.DialogHelper;
import com.sonyericsson.album.dialogs.SearchDialog;
import com.sonyericsson.album.dialogs.SearchDialogAdapter;
import com.sonyericsson.album.idd.IddPlacesEvent;
import com.sonyericsson.album.places.overlay.MarkerItem;
import com.sonyericsson.album.places.overlay.MarkerOverlay;
import com.sonyericsson.album.places.overlay.MarkerOverlayItem;
import com.sonyericsson.album.places.overlay.OverlayListener;
import com.sonyericsson.album.places.overlay.ResourceFactory;
import com.sonyericsson.album.places.search.GeoSearch;
import com.sonyericsson.album.places.search.SuggestionsProvider;
import com.sonyericsson.album.places.storage.ClusterHolder;
import com.sonyericsson.album.places.storage.MarkerCluster;
import com.sonyericsson.album.places.storage.MarkerStorage;
import com.sonyericsson.album.places.storage.jobs.Job;
import com.sonyericsson.album.tracker.IddScreenTracker;
import com.sonyericsson.album.tracker.Screen;
import com.sonyericsson.album.util.AsyncTaskWrapper;
import com.sonyericsson.album.util.BarUtils;
import com.sonyericsson.album.util.ColorRecentUtils;
import com.sonyericsson.album.util.ImageUtil;
import com.sonyericsson.album.util.IntentHelper;
import com.sonyericsson.album.util.MediaType;
import com.sonyericsson.album.util.QueryWrapper;
import com.sonyericsson.album.util.Utils;
import com.sonyericsson.album.util.fragment.FragmentHandler;
import com.velnenor.picnic.DecodedImage;
import com.velnenor.picnic.ErrorInfo;
import com.velnenor.picnic.ImageCache;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * An activity showing a world map with geotagged items on it.
 */
public class PlacesActivity extends AlbumMapActivity implements SearchView.OnQueryTextListener {

    /**
     * Selection passed with the typed constraint to the suggestions provider. Each suggestion row
     * must expose a "text" column, which is also read back when a suggestion is clicked.
     */
    private static final String SEARCH_SELECTION = "text=?";

    /**
     * Message code that also serves as the mTasks slot index of the reload task, so each kind of
     * work has at most one tracked task.
     */
    private static final int MSG_RELOAD_ITEMS_FROM_DB = 0;

    /**
     * Message code that also serves as the mTasks slot index of the AsyncContentUpdater.
     */
    private static final int MSG_CONTENT_HAS_CHANGED = 1;

    /**
     * Delay in milliseconds applied to broadcast and observer triggers. A burst of changes within
     * two seconds collapses into one task, because each new trigger removes the pending message
     * first.
     */
    private static final int MSG_DELAY_LONG = 2000;

    /**
     * One task slot for each message code, indexed 0 and 1.
     */
    private static final int NO_OF_TASKS = 2;

    private MapView mMapView;

    /**
     * Thumbnail bitmaps keyed by Utils.calculateIdentity of date modified, rotation and path. With
     * the default sizeOf, capacity counts entries: 80 on phones and 240 otherwise.
     */
    private LruCache<Long, Bitmap> mBitmapCache;

    private MarkerOverlay mOverlay;

    private ImageCache mDecoder;

    private GeoSearch mGeoSearch;

    /**
     * Pixel distance used for clustering, slightly wider than a pin. For example, a 60 px pin
     * gives 60 + 60 / 20 = 63.
     */
    private int mClusterThreshold;

    private int mDefaultZoomLevel;

    private ContentObserver mObserver;

    private BroadcastReceiver mReceiver;

    /**
     * True between onResume and onPause. Broadcast and observer triggers check it to choose
     * between reloading now and only marking the storage dirty.
     */
    private boolean mIsResumed;

    private UpdateHandler mHandler;

    /**
     * Slot MSG_RELOAD_ITEMS_FROM_DB holds the reload task and slot MSG_CONTENT_HAS_CHANGED holds
     * the scanner check. onPause, handleMessage and cancelTasks cancel what sits in each slot.
     */
    private final AsyncTaskWrapper<Void, Void, ?>[] mTasks = new AsyncTaskWrapper[NO_OF_TASKS];

    /**
     * Holds loaded markers, the current cluster ids and a dirty flag. The dirty flag is what makes
     * onResume start a reload.
     */
    private MarkerStorage mStorage;

    private SearchDialog mSearchDialog;

    private SearchView mSearchView;

    private MenuItem mSearchMenuItem;

    private CursorAdapter mSuggestionsAdapter;

    /**
     * Receives clustering job results: it stores the ClusterHolder and then posts
     * mClusteringRunnable.
     */
    private Job.Callback mCallback;

    /**
     * Rebuilds every overlay item from the current cluster ids after a clustering job. It does
     * nothing once the activity is finishing or onDestroy has nulled the overlay.
     */
    private final Runnable mClusteringRunnable = new Runnable() {
        @Override
        public void run() {
            if (isFinishing()) {
                return;
            }
            if (mOverlay == null) {
                return;
            }
            // Drop the old pins first, or the pins from the previous clustering would stay on the
            // map beside the new ones.
            mOverlay.clear();
            for (int id : mStorage.getClusterIds()) {
                MarkerItem item = mStorage.getMarker(id);
                if (item != null) {
                    int size = mStorage.getSize(id);
                    // Only real clusters get a badge text. For example, a size of 7 gives "7",
                    // while a single item gets null.
                    String description = size > 1 ? String.valueOf(size) : null;
                    mOverlay.addItem(new MarkerOverlayItem(item, description));
                }
            }
            // Sort before drawing so that overlapping pins draw in a consistent order, then
            // animate the next draw and invalidate to trigger it.
            mOverlay.sort();
            mOverlay.animateOnNextDraw();
            if (mMapView != null) {
                mMapView.invalidate();
            }
        }
    };

    /**
     * Starts an asynchronous pixel-clustering pass for the current viewport. It is skipped until
     * storage, map view and overlay all exist, and again after onDestroy nulls the overlay.
     */
    private void executeClusteringJob() {
        boolean neccessaryObjectsInitialized = (mStorage != null & mMapView != null);
        if (!neccessaryObjectsInitialized || mOverlay == null) {
            return;
        }
        // Zoom is narrowed to a byte. The view size, map center and the overlay's draw dimensions
        // describe the area to cluster, and the result arrives in mCallback.
        mStorage.executePixelClustering(mClusterThreshold, (byte)mMapView.getZoomLevel(),
                mMapView.getWidth(), mMapView.getHeight(), mMapView.getMapCenter(),
                mOverlay.getDrawDimensions(mMapView), mCallback);
    }

    /**
     * Order matters here: the handler must exist before init builds the content observer on it,
     * and init must run before registerReceiver and registerContentObserver use the receiver and
     * observer it creates.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new UpdateHandler(this);
        mMapView = MapViewFactory.createMapView(this);
        DeviceType device = DeviceType.fromConfiguration(getResources().getConfiguration());
        boolean phone = device.equals(DeviceType.PHONE);
        // Tablets and other non-phone devices keep three times as many thumbnails in the cache as
        // phones.
        int cacheSize = phone ? 80 : 240;
        mBitmapCache = new LruCache<Long, Bitmap>(cacheSize);
        init();
        registerReceiver();
        registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        setContentView(R.layout.places);
        ViewGroup layout = (ViewGroup)findViewById(R.id.places_layout);
        // The map's overlays are cleared so that this activity's MarkerOverlay is the only one.
        List overlays = mMapView.getOverlays();
        overlays.clear();
        overlays.add(mOverlay);
        // Inserting at index 0 puts the map beneath the layout's other children.
        layout.addView(mMapView, 0);
        // The overlay needs the starting zoom and screen size before its first draw.
        mOverlay.setZoomLevel(mMapView.getZoomLevel());
        mOverlay.resetScreenDimensions(mMapView);
        adjustLayout();
        BarUtils.setDefaultSystemUiVisibility(this, layout, false);
        setSystemUi(true, true, getResources().getConfiguration());
        setupActionBar(getActionBar());
        ColorRecentUtils.applyColorToRecentView(this);
        getWindow().setBackgroundDrawable(null);
    }

    /**
     * Without permissions the activity closes at once, and init skips SomcMediaStoreWrapper.init
     * in that case.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!mPermissionsAllowed) {
            finish();
            return;
        }
        mIsResumed = true;
        // A reload missed while paused runs immediately, without the delay, when the activity
        // returns.
        if (mStorage.isDirty()) {
            mHandler.removeMessages(MSG_RELOAD_ITEMS_FROM_DB);
            mHandler.obtainMessage(MSG_RELOAD_ITEMS_FROM_DB).sendToTarget();
        }

        setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
        IddScreenTracker.startTrackingScreen(Screen.PLACES);
    }

    /**
     * Registered on the application context with a "file" data scheme, because media eject and
     * scanner intents carry a file URI. onDestroy unregisters it on the same context.
     */
    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter("android.intent.action.MEDIA_EJECT");
        intentFilter.addAction("android.intent.action.MEDIA_SCANNER_FINISHED");
        intentFilter.addAction("android.intent.action.MEDIA_SCANNER_STARTED");
        intentFilter.addDataScheme("file");
        getApplicationContext().registerReceiver(mReceiver, intentFilter);
    }

    /**
     * Returns early without permissions, matching onResume, which calls finish before setting any
     * state.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (!mPermissionsAllowed) {
            return;
        }
        mIsResumed = false;
        // If a cancel succeeds, the work it would have done is lost, so the storage is marked
        // dirty and onResume reloads it.
        if (mTasks[MSG_CONTENT_HAS_CHANGED] != null
                && mTasks[MSG_CONTENT_HAS_CHANGED].cancel(false)) {
            mStorage.setDirty();
        }
        // A cancelled reload also dismisses the progress dialog that the task showed in
        // onPreExecute.
        if (mTasks[MSG_RELOAD_ITEMS_FROM_DB] != null
                && mTasks[MSG_RELOAD_ITEMS_FROM_DB].cancel(false)) {
            dismissDialog();
            mStorage.setDirty();
        }
        setDefaultKeyMode(DEFAULT_KEYS_DISABLE);
    }

    /**
     * Tears down in dependency order. Pending decode requests are cancelled while mOverlay still
     * exists, and the overlay is nulled so that later callbacks such as mClusteringRunnable and
     * executeClusteringJob return early.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelRequests();
        List overlays = mMapView.getOverlays();
        if (overlays != null) {
            overlays.clear();
        }
        mBitmapCache.evictAll();
        if (mSearchDialog != null) {
            mSearchDialog.dismiss();
        }
        ViewGroup layout = (ViewGroup)findViewById(R.id.places_layout);
        // The map view is removed from the layout after its overlays are cleared.
        layout.removeView(mMapView);

        if (mSearchView != null) {
            mSearchView.clearFocus();
            cleanupSearchView(mSearchView);
            mSearchView = null;
        }

        if (mSearchMenuItem != null) {
            mSearchMenuItem.setOnActionExpandListener(null);
            mSearchMenuItem = null;
        }

        mOverlay.clear();
        mOverlay.destroy();
        mOverlay = null;
        mStorage.clear();
        if (mDecoder != null) {
            mDecoder.close();
            mDecoder = null;
        }
        if (mGeoSearch != null) {
            mGeoSearch.cancelCurrent();
            mGeoSearch.setListener(null);
            mGeoSearch = null;
        }
        // Removes every pending message, so no delayed reload or content check runs after
        // destruction.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        // The suggestions cursor is closed here because the adapter is dropped right after.
        Cursor cursor = mSuggestionsAdapter.getCursor();
        if (cursor != null) {
            cursor.close();
        }
        mSuggestionsAdapter.setFilterQueryProvider(null);
        mSuggestionsAdapter = null;
        cancelTasks();
        dismissDialog();
        mCallback = null;
        if (mReceiver != null) {
            getApplicationContext().unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        if (mObserver != null) {
            getContentResolver().unregisterContentObserver(mObserver);
            mObserver = null;
        }
    }

    @Override
    protected boolean isRouteDisplayed() {
        // Not interested in routes
        return false;
    }

    /**
     * Margins must be recomputed on every layout change, because the navigation bar can move
     * between the bottom and a side.
     */
    @Override
    protected void adjustLayout() {
        setMapViewMargins();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        adjustLayout();
        // The first argument is true exactly when the search action view isn't expanded. That
        // matches the values passed by the search item's expand and collapse listeners.
        setSystemUi((mSearchMenuItem == null || !mSearchMenuItem.isActionViewExpanded()), true,
                newConfig);
    }

    /*
     * Handles the messages posted to the update handler.
     */
    private void handleMessage(Message msg) {
        // Each case cancels the task in its own slot before starting a new one, so at most one
        // reload and one content check are tracked at a time.
        switch (msg.what) {
            case MSG_RELOAD_ITEMS_FROM_DB: {
                if (mTasks[MSG_RELOAD_ITEMS_FROM_DB] != null) {
                    mTasks[MSG_RELOAD_ITEMS_FROM_DB].cancel(false);
                }
                mTasks[MSG_RELOAD_ITEMS_FROM_DB] = new LoadPointsFromDBTask().execute();
                // The gallery fragment is hidden as soon as a reload starts, before the markers
                // and clusters are rebuilt.
                hideGalleryFragment();
                break;
            }

            case MSG_CONTENT_HAS_CHANGED: {
                if (mTasks[MSG_CONTENT_HAS_CHANGED] != null) {
                    mTasks[MSG_CONTENT_HAS_CHANGED].cancel(false);
                }
                mTasks[MSG_CONTENT_HAS_CHANGED] = new AsyncContentUpdater().execute();
                break;
            }

            default:
                break;
        }
    }

    /**
     * Builds everything that depends on resources or on the handler: the overlay, the search
     * pieces, the storage, the job callback, the receiver and the observer. onCreate must call it
     * after mHandler is set.
     */
    @SuppressWarnings("deprecation")
    private void init() {
        if (mPermissionsAllowed) {
            SomcMediaStoreWrapper.init(getApplicationContext());
        }
        Resources resources = getResources();
        Drawable marker =
                resources.getDrawable(R.drawable.map_pin_picture_normal);
        // The threshold is derived from the normal pin drawable's width, so clustering matches the
        // pin's on-screen size.
        mClusterThreshold = marker.getIntrinsicWidth();
        mClusterThreshold = mClusterThreshold + (mClusterThreshold / 20);
        Bitmap markerOverlay = ResourceFactory.getMapPinOverlay(resources);
        Bitmap badge = ResourceFactory.getBadge(resources);
        ViewGroup.MarginLayoutParams badgeMargins = ResourceFactory.getBadgeMargins(resources);
        ViewGroup.MarginLayoutParams badgeTextMargins =
                ResourceFactory.getBadgeTextMargins(resources);
        ViewGroup.MarginLayoutParams markerMargins =
                ResourceFactory.getMarkerBitmapMargins(resources);
        Paint paint = ResourceFactory.getTextPaint(resources);
        mDecoder = AlbumCache.getInstance(this);
        mDefaultZoomLevel = resources.getInteger(R.integer.places_default_zoom_level);

        // The adapter starts with no cursor. Its filter provider queries the suggestions provider
        // each time the search text changes.
        mSuggestionsAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1,
                null, new String[] { "text" }, new int[] { android.R.id.text1 }, 0);
        mSuggestionsAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                String[] args = new String[] {String.valueOf(constraint) };
                return QueryWrapper.query(getContentResolver(), SuggestionsProvider.CONTENT_URI,
                        null, SEARCH_SELECTION, args);
            }
        });

        DeviceType deviceType = DeviceType.fromConfiguration(getResources()
                .getConfiguration());
        boolean isPhone = deviceType.equals(DeviceType.PHONE);
        // Phones request MEDIUM_LOW thumbnails and other devices request LOW.
        BitmapQuality thumbSize = isPhone ?
                BitmapQuality.MEDIUM_LOW : BitmapQuality.LOW;
        // The overlay receives the decoder, the bitmap cache, and the image listener that fills
        // that cache. It also receives normal, pressed and selected marker drawables plus broken
        // variants of them.
        mOverlay = new MarkerOverlay(mDecoder, mMediaLoaderListener,
                mBitmapCache, mDefaultZoomLevel, thumbSize, marker,
                markerOverlay, badge, markerMargins, badgeMargins, badgeTextMargins, paint,
                this, R.drawable.map_pin_picture_normal_broken,
                R.drawable.map_pin_picture_pressed_broken,
                R.drawable.map_pin_picture_selected_broken,
                ResourceFactory.getMarker(resources, MarkerOverlayItem.ITEM_STATE_NORMAL_MASK),
                ResourceFactory.getMarker(resources, MarkerOverlayItem.ITEM_STATE_PRESSED_MASK),
                ResourceFactory.getMarker(resources, MarkerOverlayItem.ITEM_STATE_SELECTED_MASK));
        mOverlay.setMissingVideoMarkerResource(R.drawable.map_pin_video_broken);
        mOverlay.setOverlayListener(new OverlayListener() {
            // A single-item pin opens its item directly, while a cluster pin opens the gallery
            // fragment for that cluster.
            @Override
            public void onItemClicked(MarkerOverlayItem item) {
                int id = item.getId();
                if (mStorage.getSize(id) == 1) {
                    hideGalleryFragment();
                    if (item.getType() == MediaType.IMAGE) {
                        MarkerItem markerItem = mStorage.getMarker(id);
                        if (markerItem != null) {
                            // An image opens in the fullscreen viewer with a one-element URI list.
                            Intent intent = new Intent(
                                            "com.sonyericsson.album.intent.action.ACTION_VIEW_MULTIPLE",
                                            SomcMediaStoreHelper.getContentUri());
                            intent.setClassName(PlacesActivity.this,
                                    "com.sonyericsson.album.viewer.FullscreenActivity");
                            ArrayList<Uri> uris = new ArrayList<Uri>();
                            uris.add(markerItem.getUri());
                            intent.putExtra("com.sonyericsson.album.intent.extra.EXTRA_CONTENT_URIS",
                                    uris);
                            intent.putExtra("launchedfromalbum", true);
                            startActivity(intent);
                        }
                    } else {
                        IntentHelper.startViewVideo(PlacesActivity.this, item);
                    }
                } else {
                    GalleryFragment fragment = showGalleryFragment();
                    fragment.setCluster(mStorage.getCluster(id));
                }
            }

            @Override
            public void onItemLongPressed(MarkerOverlayItem item) {
                // Long press gathers every URI in the cluster at this pin's path, vibrates, and
                // opens the location editor. Clusters of more than 500 items get an error dialog
                // instead.
                MarkerCluster cluster = mStorage.getCluster(item.getPath());
                ArrayList<Uri> imageUris = new ArrayList<Uri>(cluster.size());
                for (MarkerItem markerItem : cluster) {
                    imageUris.add(markerItem.getUri());
                }
                Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(getResources().getInteger(R.integer.vibration_length));
                if (imageUris.size() <= 500) {
                    IntentHelper.startEditLocation(PlacesActivity.this, "image/*",
                            imageUris);
                } else {
                    DialogHelper.showEditPlaceErrorDialog(PlacesActivity.this);
                }
            }

            @Override
            public void onSingleTap() {
                hideGalleryFragment();
            }

            // Reclustering runs on every callback, but the gallery is hidden only when the view
            // leaves the cached bounds.
            @Override
            public void onOutsideCacheBounds(boolean outsideCacheBounds) {
                if (outsideCacheBounds) {
                    hideGalleryFragment();
                }
                executeClusteringJob();
            }
        });
        mGeoSearch = new GeoSearch(this, new GeoSearch.Callback() {
            @Override
            public void onSearchComplete(String query, List<Address> addresses) {
                // No result shows a toast, one result recenters the map, and several results open
                // a picker dialog.
                switch (addresses.size()) {
                    case 0: {
                        String msg = getResources().getString(
                                R.string.album_toast_search_no_result_txt, query);
                        Toast.makeText(PlacesActivity.this, msg, Toast.LENGTH_LONG).show();
                        break;
                    }
                    case 1: {
                        Address address = addresses.get(0);
                        // GeoPoint takes integer microdegrees. For example, latitude 59.33 becomes
                        // 59330000.
                        GeoPoint point = new GeoPoint((int)(address.getLatitude() * 1e6),
                                (int)(address.getLongitude() * 1e6));
                        setMapViewPoint(point);
                        break;
                    }
                    default: {
                        final SearchDialogAdapter adapter =
                                new SearchDialogAdapter(PlacesActivity.this, addresses);
                        adapter.setOnClickListener(new SearchDialogAdapter.OnClickListener() {
                            @Override
                            public void onClick(int position) {
                                Address address = adapter.getItem(position);
                                GeoPoint point = new GeoPoint(
                                        (int)(address.getLatitude() * 1e6),
                                        (int)(address.getLongitude() * 1e6));
                                setMapViewPoint(point);
                                mSearchDialog.dismiss();
                            }
                        });
                        // mSearchDialog is kept so that the click listener can dismiss it and
                        // onDestroy can close it.
                        mSearchDialog = SearchDialog.createDialog(PlacesActivity.this, adapter);
                        mSearchDialog.show();
                        break;
                    }
                }
            }

            @Override
            public void onSearchFailed(String query) {
                String msg = getResources().getString(R.string.album_toast_search_error_txt);
                Toast.makeText(PlacesActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        });

        mStorage = new MarkerStorage(getApplicationContext());
        mCallback = new Job.Callback() {
            @Override
            public void onJobCompleted(int id, Object result) {
                Logger.d("Cluster job completed {id=" + id + "}.");
                // The new clusters are stored first, then applied to the overlay on the UI thread.
                mStorage.setClusterHolder((ClusterHolder)result);
                runOnUiThread(mClusteringRunnable);
            }

            @Override
            public void onJobCanceled(int id) {
                Logger.d("Cluster job canceled {id=" + id + "}.");
            }
        };
        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                boolean album = isReloadAction(action);
                if (!mIsResumed && album) {
                    mStorage.setDirty();
                } else {
                    if (album) {
                        // Replaces any pending reload, so repeated broadcasts within
                        // MSG_DELAY_LONG start only one task.
                        mHandler.removeMessages(MSG_RELOAD_ITEMS_FROM_DB);
                        mHandler.sendMessageDelayed(
                                mHandler.obtainMessage(MSG_RELOAD_ITEMS_FROM_DB),
                                MSG_DELAY_LONG);
                    } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
                        String msg = context.getResources().getString(
                                R.string.album_toast_indexer_started_txt);
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };

        // Built with mHandler, so onChange runs on that handler's looper.
        mObserver = new ContentObserver(mHandler) {
            @Override
            public void onChange(boolean selfChange) {
                Logger.d("Content observer has spotted a change");
                final boolean mIsActive = mIsResumed;
                if (!mIsActive) {
                    mStorage.setDirty();
                } else {
                    // Coalesces bursts of media changes into one AsyncContentUpdater run two
                    // seconds after the last change.
                    mHandler.removeMessages(MSG_CONTENT_HAS_CHANGED);
                    mHandler.sendMessageDelayed(
                            mHandler.obtainMessage(MSG_CONTENT_HAS_CHANGED),
                            MSG_DELAY_LONG);
                }
            }
        };
    }

    /*
     * Shows the gallery fragment that appears when a cluster is
     * expanded, adding it if it is not present yet.
     */
    private GalleryFragment showGalleryFragment() {
        // The "gallery" tag is the key that showGalleryFragment, hideGalleryFragment and
        // FragmentHandler share.
        FragmentManager fm = getFragmentManager();
        GalleryFragment gallery;
        Fragment fragment = fm.findFragmentByTag("gallery");
        if (fragment != null) {
            gallery = (GalleryFragment)fragment;
            // An existing fragment is reattached and keeps its click listener, so the listener is
            // only set when the fragment is first created.
            FragmentHandler.attachFragment(fm, gallery, true);
        } else {
            gallery = (GalleryFragment)GalleryFragment.newInstance(mDecoder);
            final GalleryFragment galleryFragment = gallery;
            gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Each gallery item view carries its marker id as an Integer tag.
                    MarkerItem si = mStorage.getMarker((Integer)view.getTag());
                    if (si != null) {
                        if (si.getType() == MediaType.IMAGE) {
                            Intent intent = new Intent("com.sonyericsson.album.intent.action.ACTION_VIEW_MULTIPLE",
                                    SomcMediaStoreHelper.getContentUri());
                            final MarkerCluster mc = mStorage.getCluster(
                                    galleryFragment.getClusterId());
                            int size = mc.size();
                            // Clamps the position to the cluster's last index in case the cluster
                            // is smaller than the clicked position.
                            if (position >= size) {
                                position = size - 1;
                            }
                            // Picks a window of at most 500 URIs centred on the clicked item and
                            // shifted so it stays inside the cluster. For example, size 1000 and
                            // position 600 give the window 350 to 850 and a passed position of
                            // 250. Position 950 gives 500 to 1000 and 450. Size 40 and position 10
                            // give 0 to 40 and 10.
                            int offset = Math.max(position - 250, 0);
                            int offset2 = Math.max(size - 500, 0);
                            offset = Math.min(offset, offset2);
                            offset2 = Math.min(offset + 500, size);
                            intent.putExtra("com.sonyericsson.album.intent.extra.EXTRA_CONTENT_URIS",
                                    new ArrayList<Uri>(mc.getUris().subList(offset, offset2)));
                            // The position is passed relative to the window's start, not to the
                            // whole cluster.
                            intent.putExtra("com.sonyericsson.album.intent.extra.EXTRA_POSITION",
                                    position - offset);
                            intent.putExtra("launchedfromalbum", true);
                            intent.setClassName(PlacesActivity.this,
                                    "com.sonyericsson.album.viewer.FullscreenActivity");
                            startActivity(intent);
                        } else {
                            IntentHelper.startViewVideo(PlacesActivity.this, si);
                        }
                    }
                }
            });
            FragmentHandler.addFragment(fm, R.id.gallery_fragment, gallery,
                    "gallery", true);
        }
        // Both the new and the reused fragment are moved to their first item before being
        // returned.
        gallery.moveToFirst();
        return gallery;
    }

    /*
     * Cancels pending decode requests from the current images.
     */
    private void cancelRequests() {
        mOverlay.cancelRequests();
    }

    /*
     * Removes the gallery fragment and clears the pressed and selected
     * marker states. Returns true if the fragment was removed.
     */
    private boolean hideGalleryFragment() {
        // Returns false when nothing was removed, so handleBack falls through to the normal back
        // behaviour.
        FragmentManager fm = getFragmentManager();
        if (fm == null) {
            return false;
        }
        if (FragmentHandler.removeFragmentByTag(
                fm, "gallery", true)) {
            if (mOverlay != null) {
                mOverlay.clearState(2, 1);
            }
            if (mMapView != null) {
                mMapView.invalidate();
            }
            return true;
        }
        return false;
    }

    /**
     * Registers the content observer for each of the given URIs.
     *
     * @param contentUri The URIs to observe
     */
    private void registerContentObserver(Uri... contentUri) {
        ContentResolver resolver = getContentResolver();
        for (Uri uri : contentUri) {
            // notifyForDescendants is false, so only changes reported for exactly these URIs reach
            // the observer.
            resolver.registerContentObserver(uri, false, mObserver);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // The satellite and classic options toggle the map mode. onPrepareOptionsMenu shows
            // only the option that switches away from the current mode.
            case R.id.option_places_satellite_view: {
                mMapView.setSatellite(true);
                break;
            }

            case R.id.option_places_classic_view: {
                mMapView.setSatellite(false);
                break;

            }

            case R.id.option_places_globe_view: {
                Intent intent = new Intent("com.sonyericsson.album.globe.ACTION_VIEW");
                intent.setClassName(PlacesActivity.this,
                        "com.sonyericsson.album.places.globe.GlobeActivity");
                startActivity(intent);
                break;
            }

            case R.id.option_places_add_geotag: {
                // Picks one image for geotagging. onActivityResult matches the same request code
                // and passes the picked URI to the location editor.
                Intent intent = new Intent(Intent.ACTION_PICK)
                        .setType("image/*")
                        .setClassName(this, "com.sonyericsson.album.picker.PickerActivity")
                        .putExtra("places_add_geotag", true);
                try {
                    startActivityForResult(intent, 666);
                } catch (ActivityNotFoundException ex) {
                    Logger.w("No activity found to handle intent " + intent.getAction(), ex);
                    IntentHelper.showNoActivityAvailableToast(this);
                }
                break;
            }

            case R.id.option_places_search: {
                onSearchRequested();
                break;
            }

            case android.R.id.home: {
                handleBack();
                break;
            }

            default: {
                handled = super.onOptionsItemSelected(item);
            }

        }
        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Both flags are false before the map exists, so both view-mode options stay hidden.
        boolean showSatellite = (mMapView != null) && !mMapView.isSatellite();
        boolean showClassic = (mMapView != null) && mMapView.isSatellite();
        menu.findItem(R.id.option_places_satellite_view).setVisible(showSatellite);
        menu.findItem(R.id.option_places_classic_view).setVisible(showClassic);
        menu.findItem(R.id.option_places_add_geotag).setVisible(true);
        menu.findItem(R.id.option_places_search).setVisible(true);
        // Edit geotag is always hidden on this screen. Geotags are edited through long press or
        // the add-geotag picker.
        menu.findItem(R.id.option_places_edit_geotag).setVisible(false);
        menu.findItem(R.id.option_places_globe_view).setVisible(true);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu can be recreated, for example after invalidateOptionsMenu, so listeners on the
        // old search view and menu item are detached before new ones are set.
        if (mSearchView != null) {
            cleanupSearchView(mSearchView);
        }

        if (mSearchMenuItem != null) {
            mSearchMenuItem.setOnActionExpandListener(null);
        }

        Resources res = getResources();
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.places_options_menu, menu);
        mSearchMenuItem = menu.findItem(R.id.option_places_search);
        mSearchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                setSystemUi(false, true, getResources().getConfiguration());
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Show the home icon now and hide it again once the collapse has been handled
                getActionBar().setDisplayShowHomeEnabled(true);

                new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        getActionBar().setDisplayShowHomeEnabled(false);
                    }
                });
                setSystemUi(true, true, getResources().getConfiguration());
                return true;
            }
        });
        // Configures the new search view and wires it to this activity as the query listener, to
        // the shared suggestions adapter, and to a suggestion listener.
        mSearchView = (SearchView)mSearchMenuItem.getActionView();
        mSearchView.setInputType(InputType.TYPE_CLASS_TEXT);
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setQueryHint(res.getString(R.string.album_places_search_hint_txt));
        mSearchView.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);

        mSearchView.setSuggestionsAdapter(mSuggestionsAdapter);
        mSearchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionClick(int position) {
                // Clicking a suggestion copies its "text" column into the query and submits it.
                // That submission goes through onQueryTextSubmit.
                Cursor curSor = mSuggestionsAdapter.getCursor();
                if (curSor.moveToPosition(position)) {
                    int columnIndex = curSor.getColumnIndexOrThrow("text");
                    String text = curSor.getString(columnIndex);
                    mSearchView.setQuery(text, true);
                    return true;
                }
                return false;
            }

            @Override
            public boolean onSuggestionSelect(int position) {
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful pick with the add-geotag request code is handled; other results are
        // ignored.
        if (requestCode == 666
                && resultCode == Activity.RESULT_OK) {
            IntentHelper.startEditLocation(this, "image/*", data.getData());
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Any search still running is cancelled before the new query is sent to the geocoder.
        mSearchView.clearFocus();
        mGeoSearch.cancelCurrent();
        mGeoSearch.search(query, true);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves typing to the SearchView, which filters suggestions through the
        // adapter's provider.
        return false;
    }

    /*
     * Moves the map center to a specified GeoPoint and sets the default zoom level.
     */
    private void setMapViewPoint(GeoPoint point) {
        MapController controller = mMapView.getController();
        // The zoom is reset to the default before centring, so every search result appears at the
        // same scale.
        controller.setZoom(mDefaultZoomLevel);
        controller.setCenter(point);
    }

    /**
     * Key down and long press are swallowed, so back and search act only on key up.
     */
    @Override
    public boolean onKeyDown(int i, KeyEvent keyEvent) {
        return false;
    }

    @Override
    public boolean onKeyLongPress(int i, KeyEvent keyEvent) {
        return false;
    }

    @Override
    public boolean onKeyUp(int i, KeyEvent keyEvent) {
        boolean handled = false;
        if (i == KeyEvent.KEYCODE_BACK) {
            handleBack();
            handled = true;
        }

        // The first press of the search key expands the search field. Later presses resubmit the
        // current query if it isn't empty.
        if (i == KeyEvent.KEYCODE_SEARCH && mSearchMenuItem != null) {
            if (!mSearchMenuItem.isActionViewExpanded()) {
                mSearchMenuItem.expandActionView();
            } else {
                CharSequence queryText = mSearchView.getQuery();
                if (!TextUtils.isEmpty(queryText)) {
                    mSearchView.setQuery(queryText, true);
                }
            }
            handled = true;
        }
        return handled;
    }

    private void handleBack() {
        // Back first closes an open gallery, and only leaves the activity when no gallery was
        // showing.
        if (!hideGalleryFragment()) {
            super.onBackPressed();
        }
    }

    /**
     * Detaches the activity's listeners and the shared suggestions adapter from the view.
     */
    private static void cleanupSearchView(SearchView sView) {
        sView.setOnQueryTextListener(null);
        sView.setOnSuggestionListener(null);
        sView.setSuggestionsAdapter(null);
    }

    private void cancelTasks() {
        for (int i = 0; i < mTasks.length; i++) {
            if (mTasks[i] != null) {
                mTasks[i].cancel(false);
            }
            // Each slot is cleared even when it held no task, so handleMessage and onPause then
            // find every slot empty.
            mTasks[i] = null;
        }
    }

    /**
     * Any earlier progress dialog is removed in the same transaction, so only one is shown.
     * Cancelling it finishes the activity.
     */
    private void showDialog() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        final Fragment prev = getFragmentManager().findFragmentByTag("progress_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.add(new ProgressDialogFragment.Builder()
                .setMessage(getString(R.string.album_msg_loading_geotags_txt))
                .setCancelable(true)
                .setProgressStyle(ProgressDialog.STYLE_SPINNER)
                .setCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                }).create(), "progress_dialog");
        // commitAllowingStateLoss lets this run even after the activity state has been saved,
        // since tasks can reach it asynchronously.
        ft.commitAllowingStateLoss();
    }

    private void dismissDialog() {
        ProgressDialogFragment prev = (ProgressDialogFragment)getFragmentManager()
                .findFragmentByTag("progress_dialog");
        if (prev != null) {
            prev.dismissAllowingStateLoss();
        }
    }

    /**
     * && binds tighter than ||, so a media eject always counts, while scanner-finished counts only
     * when no markers are loaded.
     */
    private boolean isReloadAction(String action) {
        return Intent.ACTION_MEDIA_EJECT.equals(action)
                || Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)
                && mStorage.isEmpty();
    }

    /**
     * Receives decoded thumbnails for overlay items. The key passed back is the MarkerOverlayItem
     * that requested the decode.
     */
    private final ImageCache.ImageListener mMediaLoaderListener =
            new ImageCache.ImageListener() {

                @Override
                public void onImageRetrieveSuccess(DecodedImage decodedImage, Object key) {
                    Bitmap bitmap;
                    // Non-square sources are cropped to a square before caching.
                    if (decodedImage.getSourceHeight() != decodedImage.getSourceWidth()) {
                        decodedImage = ImageUtil.cropToSquare(decodedImage);
                    }
                    bitmap = decodedImage.getData();
                    if (!isFinishing()) {
                        MarkerOverlayItem item = (MarkerOverlayItem)key;
                        // The cache key is computed from the same three item fields each time, so
                        // an item whose date, rotation or path changes gets a new key.
                        long identity = Utils.calculateIdentity(
                                item.getDateModified(),
                                item.getRotation(),
                                item.getPath());
                        mBitmapCache.put(identity, bitmap);
                        item.setMediaMissing(false);
                        mMapView.postInvalidate();
                    } else {
                        decodedImage.recycle();
                    }
                }

                @Override
                public void onImageRetrieveFail(ErrorInfo errorInfo, Object key) {
                    MarkerOverlayItem item = (MarkerOverlayItem)key;
                    // A failed decode marks the item's media as missing and redraws the map.
                    item.setMediaMissing(true);
                    mMapView.postInvalidate();
                }
            };

    /**
     * Only phones adjust margins. A bottom navigation bar needs none, while a side bar gets a
     * margin of its landscape height on the left in seascape mode and on the right otherwise.
     */
    private void setMapViewMargins() {
        Configuration config = getResources().getConfiguration();
        if (!DeviceType.fromConfiguration(config).equals(DeviceType.PHONE)) {
            return;
        }
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)mMapView
                .getLayoutParams();
        if (BarUtils.isNavigationBarShownOnBottom(config)) {
            params.setMargins(0, 0, 0, 0);
        } else {
            // When NavigationBar is on the side, add margin on correct side.
            int navbarMargin = (int)BarUtils.getNavigationbarHeightLandscape(this);

            if (SeascapeModeUtil.isInSeascapeMode(this)) {
                params.setMargins(navbarMargin, 0, 0, 0);
            } else {
                params.setMargins(0, 0, navbarMargin, 0);
            }
        }
        mMapView.setLayoutParams(params);
    }

    /**
     * Full reload: shows the progress dialog, invalidates the storage off the UI thread, then
     * reports, reclusters and dismisses the dialog.
     */
    private class LoadPointsFromDBTask extends AsyncTaskWrapper<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            showDialog();
        }

        /*
         * Invalidates the storage so that its markers are reloaded.
         */
        @Override
        protected Void doInBackground(Void... args) {
            mStorage.invalidate();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The menu is refreshed so onPrepareOptionsMenu runs again after the reload.
            invalidateOptionsMenu();
            if (mStorage.isEmpty()) {
                int stringId;
                // An empty result shows a different toast depending on whether storage is mounted.
                if (Utils.isStorageMounted()) {
                    stringId = R.string.album_toast_geotagged_items_unavailable_txt;
                } else {
                    stringId = R.string.album_toast_no_memory_card_txt;
                }
                Toast.makeText(PlacesActivity.this, getResources().getString(stringId),
                        Toast.LENGTH_SHORT).show();
            }
            IddPlacesEvent.trackEvent(IddPlacesEvent.PlacesViewType.CLASSIC, mStorage.size());
            // Clustering runs only after the storage has been reloaded, so the job sees the new
            // markers.
            executeClusteringJob();
            dismissDialog();
        }
    }

    /**
     * Holds the activity weakly so that queued delayed messages don't keep a destroyed activity
     * alive. Once the activity is collected, messages are dropped.
     */
    private static class UpdateHandler extends Handler {
        private final WeakReference<PlacesActivity> mActivity;

        /**
         * Creates an UpdateHandler.
         *
         * @param act The activity.
         */
        private UpdateHandler(PlacesActivity act) {
            mActivity = new WeakReference<PlacesActivity>(act);
        }

        @Override
        public void handleMessage(Message msg) {
            PlacesActivity act = mActivity.get();
            if (act != null) {
                act.handleMessage(msg);
            }
        }
    }

    /**
     * Runs after media changes while resumed. It marks the storage dirty, then checks off the UI
     * thread whether the media scanner is running.
     */
    private class AsyncContentUpdater extends AsyncTaskWrapper<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            mStorage.setDirty();
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            return Utils.isMediaScannerRunning(getContentResolver());
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The reload starts immediately only when the scanner is idle. While the scanner is
            // running, the storage stays dirty, so the next onResume reloads it.
            if (result != null && !result) {
                mHandler.removeMessages(MSG_RELOAD_ITEMS_FROM_DB);
                mHandler.obtainMessage(MSG_RELOAD_ITEMS_FROM_DB).sendToTarget();
            }
        }
    }
}
