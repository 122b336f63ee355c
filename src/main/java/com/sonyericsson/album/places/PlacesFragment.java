/*
 * Shows geotagged images and videos as clustered markers on a map view lent by the host activity,
 * with thumbnails, tap actions, a cluster gallery and a place search. The first onCreateView runs
 * init, which builds the decoder, overlay, geo search, marker storage, broadcast receiver and
 * content observer. Media-store changes and media broadcasts become delayed messages on mHandler,
 * which start LoadPointsFromDBTask or AsyncContentUpdater. A finished load calls
 * executeClusteringJob; the clustering result reaches mCallback on a worker thread and is turned
 * into overlay items by mClusteringRunnable on the UI thread. Thumbnails decoded for overlay items
 * come back through mMediaLoaderListener, are squared by cropBitmap and stored in mBitmapCache.
 */
package com.sonyericsson.album.places;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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
import com.google.android.maps.Overlay;
import com.prirevik.album.BitmapRequestListener;
import com.prirevik.album.BitmapRequestResultType;
import com.prirevik.album.Source;
import com.prirevik.album.SourceInfo;
import com.prirevik.graphics.BitmapRecycler;
import com.sonyericsson.album.MainActivityWithMaps;
import com.sonyericsson.album.R;
import com.sonyericsson.album.decoder.BitmapDecoder;
import com.sonyericsson.album.decoder.BitmapDecoderFactory;
import com.sonyericsson.album.decoder.BitmapOptionsManager;
import com.sonyericsson.album.decoder.LocalCacheConfig;
import com.sonyericsson.album.dialogs.ProgressDialogFragment;
import com.sonyericsson.album.dialogs.SearchDialog;
import com.sonyericsson.album.dialogs.SearchDialogAdapter;
import com.sonyericsson.album.event.KeyEventHandler;
import com.sonyericsson.album.event.StorageEventListener;
import com.sonyericsson.album.mediaprovider.MediaStoreFilesWrapper;
import com.sonyericsson.album.places.overlay.MarkerItem;
import com.sonyericsson.album.places.overlay.MarkerOverlay;
import com.sonyericsson.album.places.overlay.MarkerOverlayItem;
import com.sonyericsson.album.places.overlay.OverlayListener;
import com.sonyericsson.album.places.overlay.ResourceFactory;
import com.sonyericsson.album.places.search.GeoSearch;
import com.sonyericsson.album.places.search.SuggestionsProvider;
import com.sonyericsson.album.places.storage.BitmapCache;
import com.sonyericsson.album.places.storage.ClusterHolder;
import com.sonyericsson.album.places.storage.MarkerCluster;
import com.sonyericsson.album.places.storage.MarkerStorage;
import com.sonyericsson.album.places.storage.jobs.Job;
import com.sonyericsson.album.tracker.TrackingUtil;
import com.sonyericsson.album.util.DeviceType;
import com.sonyericsson.album.util.IntentHelper;
import com.sonyericsson.album.util.MediaType;
import com.sonyericsson.album.util.StorageException;
import com.sonyericsson.album.util.Utils;
import com.sonyericsson.album.util.fragment.FragmentHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * The host activity must implement Callback and StorageEventListener, which onAttach checks, and
 * must be a KeyEventHandler, because onCreateView adds this fragment as a key callback and
 * onDestroyView removes it again.
 */
public class PlacesFragment extends Fragment implements KeyEvent.Callback, SearchView.OnQueryTextListener {
    /**
     * The fragment id.
     */
    public static final String FRAGMENT_ID = "places";

    /**
     * Interface for events from the fragment to its activity.
     */
    public interface Callback {

        /**
         * Map view is request by the fragment
         *
         * @return map view
         */
        public MapView onMapViewRequested();

        /**
         * Display or Hide Tabs
         *
         * @param isVisible turn tabs on or off
         */
        public void setTabsVisible(boolean isVisible);
    }

    /**
     * Takes no arguments; all setup happens in onCreate and in the first onCreateView.
     */
    public static Fragment newInstance() {
        return new PlacesFragment();
    }

    /**
     * Each message code is also an index into mTasks, so every code must stay below NO_OF_TASKS.
     */
    private static final int MSG_RELOAD_ITEMS_FROM_DB = 0;

    /**
     * Sent, after a delay, when the observed image or video tables change; its task decides
     * whether a reload is needed.
     */
    private static final int MSG_CONTENT_HAS_CHANGED = 1;

    /**
     * Length of mTasks; it must be larger than the highest message code.
     */
    private static final int NO_OF_TASKS = 2;

    /**
     * Delay in milliseconds for the delayed messages; every sender removes the pending message
     * first, so a burst of events within this window produces only one message.
     */
    private static final int MSG_DELAY_LONG = 2000;

    /**
     * Selection for the suggestion query; the single placeholder is bound to the typed constraint
     * in runQuery.
     */
    private static final String SEARCH_SELECTION = "text=?";

    /**
     * Holds the marker items and the latest clustering result. It outlives the view and is cleared
     * only in onDestroy.
     */
    private MarkerStorage mStorage;

    private MapView mMapView;

    private ContentObserver mObserver;

    private Callback mListener;

    /**
     * Receives the result of each clustering job, which it hands to the UI thread.
     */
    private Job.Callback mCallback;

    /**
     * Reused by cropBitmap for every crop; setting its target bitmap and drawing are done under
     * mLock.
     */
    private Canvas mCanvas;

    /**
     * Thumbnail cache keyed by Utils.calculateIdentity of an item's date modified, rotation and
     * path; it is emptied in onDestroyView.
     */
    private LruCache<Long, Bitmap> mBitmapCache;

    private MarkerOverlay mOverlay;

    /**
     * Pixel distance given to the clustering job, set in init from the pin icon width.
     */
    private int mClusterThreshold;

    /**
     * Read from resources in init; used by the overlay and as the zoom applied after a search.
     */
    private int mDefaultZoomLevel;

    private GeoSearch mGeoSearch;

    private SearchDialog mSearchDialog;

    private BitmapDecoder mDecoder;

    private CursorAdapter mSuggestionsAdapter;

    /**
     * Registered in onResume and unregistered in onPause, so it only receives broadcasts while the
     * fragment is resumed.
     */
    private BroadcastReceiver mReceiver;

    private StorageEventListener mStorageListener;

    /**
     * All asynctasks that are executed by this fragment, one slot per message type.
     */
    @SuppressWarnings("unchecked")
    private AsyncTask<Void, Void, ?>[] mTasks = new AsyncTask[NO_OF_TASKS];

    /**
     * Guards mCanvas in cropBitmap.
     */
    private final Object mLock = new Object();

    /**
     * Makes init run once per instance, and tells onDestroy whether there is anything to release.
     */
    private boolean mFragmentIsInitiated;

    /**
     * Rebuilt in each onCreateOptionsMenu and released in onDestroyView.
     */
    private SearchView mSearchView;

    /**
     * Schedule clustering job on background thread
     */
    private void executeClusteringJob() {
        // Needs a laid-out mMapView and a non-null mOverlay. The current zoom level is cast to
        // byte. The job runs in the background, and its result arrives in
        // mCallback.onJobCompleted.
        mStorage.executePixelClustering(mClusterThreshold,
                                        (byte)mMapView.getZoomLevel(),
                                        mMapView.getWidth(),
                                        mMapView.getHeight(),
                                        mMapView.getMapCenter(),
                                        mOverlay.getDrawDimensions(mMapView),
                                        mCallback);
    }

    /**
     * runs on UI thread after clustering job on background thread is completed
     */
    private final Runnable mClusteringRunnable = new Runnable() {

        @Override
        public void run() {
            // The overlay is rebuilt from scratch from the current cluster ids, so markers from an
            // older clustering do not remain.
            mOverlay.clear();
            for (int id : mStorage.getClusterIds()) {
                MarkerItem marker = mStorage.getMarker(id);
                if (marker != null) {
                    int clusterSize = mStorage.getSize(id);
                    // Only clusters with more than one item get a count label: a cluster of 5 is
                    // labelled "5", a single item gets none.
                    MarkerOverlayItem item = new MarkerOverlayItem(marker, clusterSize > 1 ? String.valueOf(clusterSize) : null);
                    mOverlay.addItem(item);
                }
            }
            // Sorted after all items are added and before the next draw, which is also marked to
            // animate.
            mOverlay.sort();
            mOverlay.animateOnNextDraw();
            // mMapView is set to null in onDestroy, and this runnable can still run after that.
            if (mMapView != null) {
                mMapView.invalidate();
            }
        }
    };

    /**
     * Used to create bitmap
     *
     * @param b source bitmap that will be cropped
     * @return cropped bitmap
     */
    private Bitmap cropBitmap(final Bitmap b) {
        // Cuts the centre square from b. For 400x300 the side is 300 and left is (400-300)/2 = 50,
        // so drawing at -50 puts source columns 50 to 349 into the 300x300 result. For 300x400 the
        // side stays 300 and top becomes 50.
        BitmapRecycler recycler = BitmapRecycler.getInstance();
        final int originalWidth = b.getWidth();
        final int originalHeight = b.getHeight();
        float left = 0;
        float top = 0;
        int width = originalWidth;
        if (originalWidth > originalHeight) {
            width = originalHeight;
            left = (originalWidth - originalHeight) / 2f;
        } else {
            top = (originalHeight - originalWidth) / 2f;
        }
        // The result comes from the recycler pool with the source's config, and its side is the
        // shorter of the two dimensions.
        final Bitmap ret = recycler.createBitmap(width, width, b.getConfig());
        synchronized (mLock) {
            mCanvas.setBitmap(ret);
            mCanvas.drawBitmap(b, -left, -top, null);
        }
        // The source goes back to the recycler once it is drawn; callers must not use b after this
        // call.
        recycler.releaseBitmap(b);
        return ret;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // A host without the interface fails here at attach time with IllegalStateException, not
        // later at the first callback.
        if (!(activity instanceof Callback)) {
            throw new IllegalStateException(activity + " must implement callback listener");
        }

        mListener = (Callback)activity;

        if (!(activity instanceof StorageEventListener)) {
            throw new IllegalStateException(activity + " must implement callback listener");
        }
        mStorageListener = (StorageEventListener)activity;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFragmentIsInitiated = false;
        // The size passed to BitmapCache is 80 when DeviceType reports type 1 and 240 otherwise.
        final int cacheSize = DeviceType.getType(getActivity()) == 1 ? 80 : 240;
        mBitmapCache = new BitmapCache(cacheSize);
    }

    /**
     * Decoder callbacks. userData is the MarkerOverlayItem that asked for the bitmap, and every
     * path that gets a Source recycles it.
     */
    private final BitmapRequestListener mMediaLoaderListener = new BitmapRequestListener() {
        @Override
        public void onRequestCancelled(final Source source, final Object userData) {
            source.recycle();
        }

        @Override
        public void onRequestCompleted(final Source source, final Object userData) {
            source.recycle();
        }

        @Override
        public void onRequestFailed(final Throwable t, final Source source, final Object userData) {
            ((MarkerOverlayItem)userData).setMediaMissing(true);
            mMapView.postInvalidate();
            source.recycle();
        }

        @Override
        public void onRequestResult(final SourceInfo sourceInfo, final Source source, final BitmapRequestResultType resultType, final Object userData) {

        }

        @Override
        public void onRequestResult(final Bitmap b, final int originalWidth, final int originalHeight, final Source source, final BitmapRequestResultType resultType,
                final Object userData) {
            // Non-square thumbnails are centre-cropped and square ones are used as they are; the
            // crop already releases the uncropped bitmap.
            final Bitmap ret = originalWidth != originalHeight ? cropBitmap(b) : b;
            // Once detached, the bitmap goes back to the recycler and is not cached, so it is not
            // held by a fragment that no longer shows it.
            if (!isDetached()) {
                MarkerOverlayItem overlayItem = (MarkerOverlayItem)userData;

                // The key combines date modified, rotation and path.
                long id = Utils.calculateIdentity(overlayItem.getDateModified(), overlayItem.getRotation(), overlayItem.getPath());

                mBitmapCache.put(id, ret);
                // Clears a missing flag that an earlier failed request may have set.
                overlayItem.setMediaMissing(false);
                mMapView.postInvalidate();
            } else {
                BitmapRecycler.getInstance().releaseBitmap(ret);
            }
        }
    };

    private void init() {
        mFragmentIsInitiated = true; // Note: Must be called first in this method
        // Shared canvas for cropBitmap, created before the decoder can deliver any result.
        mCanvas = new Canvas();

        final Resources r = getResources();
        final Activity context = getActivity();

        final Drawable iconRegular = r.getDrawable(R.drawable.map_pin_picture_normal);
        // Threshold is the pin width plus one twentieth of it, with integer division: a 60 px pin
        // gives 60 + 3 = 63, and a 19 px pin gives 19 + 0 = 19.
        mClusterThreshold = iconRegular.getIntrinsicWidth();
        mClusterThreshold += mClusterThreshold / 20;
        final Bitmap videoIndicator = ResourceFactory.getMapPinOverlay(r);
        final Bitmap badge = ResourceFactory.getBadge(r);
        final ViewGroup.MarginLayoutParams badgeMargins = ResourceFactory.getBadgeMargins(r);
        final ViewGroup.MarginLayoutParams textMargins = ResourceFactory.getBadgeTextMargins(r);
        final ViewGroup.MarginLayoutParams bitmapMargins = ResourceFactory.getMarkerBitmapMargins(r);
        final Paint textPaint = ResourceFactory.getTextPaint(r);

        // If the decoder cannot be created, mDecoder stays null, the host is told storage is
        // unavailable, and onDestroy skips destroying it.
        try {
            mDecoder = BitmapDecoderFactory.createDecoder(context, mMediaLoaderListener, new LocalCacheConfig(context));
        } catch (StorageException e) {
            Log.e("Album", "Could not create decoder", e);
            mStorageListener.onStorageUnavailable();
        }

        mDefaultZoomLevel = r.getInteger(R.integer.places_default_zoom_level);

        // Shows the "text" column of each suggestion row in a single-line item. It starts without
        // a cursor; the filter query supplies one.
        mSuggestionsAdapter = new SimpleCursorAdapter(getActivity(),
                                                      android.R.layout.simple_list_item_1,
                                                      null,
                                                      new String[] {
                                                          "text"},
                                                      new int[] {android.R.id.text1},
                                                      0);

        // Run for each typed constraint; it queries SuggestionsProvider with text=? bound to the
        // constraint. String.valueOf turns a null constraint into the string "null".
        mSuggestionsAdapter.setFilterQueryProvider(new FilterQueryProvider() {

            @Override
            public Cursor runQuery(CharSequence constraint) {

                String[] selectionArgs = new String[] {String.valueOf(constraint)};

                Cursor cursor = getActivity().getContentResolver().query(SuggestionsProvider.CONTENT_URI,
                                                                         null,
                                                                         SEARCH_SELECTION,
                                                                         selectionArgs,
                                                                         null);

                return cursor;
            }
        });

        // The thumbnail width is chosen by device type, as in onCreate. The overlay also receives
        // the decoder, the shared cache, the pin and badge resources, the broken-pin drawables and
        // one marker per item state.
        mOverlay = new MarkerOverlay(mDecoder,
                                     mBitmapCache,
                                     mDefaultZoomLevel,
                                     DeviceType.getType(context) == 1 ? BitmapOptionsManager.getMediumLowQualityWidth() : BitmapOptionsManager
                                             .getLowQualityWidth(),
                                     iconRegular,
                                     videoIndicator,
                                     badge,
                                     bitmapMargins,
                                     badgeMargins,
                                     textMargins,
                                     textPaint,
                                     context,
                                     R.drawable.map_pin_picture_normal_broken,
                                     R.drawable.map_pin_picture_pressed_broken,
                                     R.drawable.map_pin_picture_selected_broken,
                                     ResourceFactory.getMarker(r, MarkerOverlayItem.ITEM_STATE_NORMAL_MASK),
                                     ResourceFactory.getMarker(r, MarkerOverlayItem.ITEM_STATE_PRESSED_MASK),
                                     ResourceFactory.getMarker(r, MarkerOverlayItem.ITEM_STATE_SELECTED_MASK));
        mOverlay.setMissingVideoMarkerResource(R.drawable.map_pin_video_broken);
        // Routes map gestures. Taps either open media directly or open the gallery; leaving the
        // cached area triggers re-clustering.
        mOverlay.setOverlayListener(new OverlayListener() {

            @Override
            public void onSingleTap() {
                hideGalleryFragment();
            }

            @Override
            public void onItemLongPressed(final MarkerOverlayItem overlayItem) {
                // Collects the Uris of every item in the long-pressed cluster, vibrates for the
                // configured length, then opens location editing for all of them.
                MarkerCluster cluster = mStorage.getCluster(overlayItem.getPath());
                ArrayList<Uri> uris = new ArrayList<Uri>(cluster.size());
                for (MarkerItem markerItem : cluster) {
                    uris.add(markerItem.getUri());
                }
                final Activity activity = getActivity();
                final Vibrator v = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(activity.getResources().getInteger(R.integer.vibration_length));

                IntentHelper.startEditLocation(activity, "image/*", uris);
            }

            @Override
            public void onItemClicked(final MarkerOverlayItem markerOverlayItem) {
                int id = markerOverlayItem.getId();

                // A one-item cluster opens its media directly. Larger clusters open the gallery
                // fragment with that cluster.
                if (mStorage.getSize(id) == 1) {
                    hideGalleryFragment();
                    if (markerOverlayItem.getType() == MediaType.IMAGE) {
                        // Go straight to fullscreen activity
                        Intent intent = new Intent("com.sonyericsson.album.intent.action.ACTION_VIEW_MULTIPLE", MediaStoreFilesWrapper.getContentUri());
                        // The fullscreen viewer gets a one-element id list and the same id as the
                        // item to show.
                        intent.setClassName(context, "com.sonyericsson.album.viewer.FullscreenActivity");

                        final ArrayList<Integer> contentIds = new ArrayList<Integer>();

                        MarkerItem markerItem = mStorage.getMarker(id);
                        final long contentId = ContentUris.parseId(markerItem.getUri());
                        contentIds.add((int)contentId);

                        intent.putExtra("com.sonyericsson.album.intent.extra.EXTRA_CONTENT_IDS", contentIds);
                        intent.putExtra("com.sonyericsson.album.intent.extra.EXTRA_VIEW_ID", contentId);
                        startActivity(intent);

                    } else {
                        IntentHelper.startViewVideo(getActivity(), markerOverlayItem.getUri(), markerOverlayItem.getMimeType());
                    }

                } else {
                    // The gallery is shown or created first, then given the cluster to list.
                    GalleryFragment galleryFragment = showGalleryFragment();
                    galleryFragment.setCluster(mStorage.getCluster(id));
                }
            }

            @Override
            public void onOutsideCacheBounds(final boolean zoomLevelChanged) {
                if (zoomLevelChanged) {
                    hideGalleryFragment();
                }
                executeClusteringJob();
            }
        });
        mGeoSearch = new GeoSearch(context, new GeoSearch.Callback() {

            @Override
            public void onSearchComplete(final String searchTerm, final List<Address> results) {

                // No result shows a toast, one result recentres the map, and more than one result
                // opens a dialog to pick from.
                switch (results.size()) {
                    case 0:
                        String noGeoFound = context.getResources().getString(R.string.album_toast_search_no_result_txt);
                        // The literal "%1$d" in the resource text is replaced with the search term
                        // by plain text substitution.
                        noGeoFound = noGeoFound.replace("%1$d", searchTerm);
                        Toast.makeText(context, noGeoFound, Toast.LENGTH_LONG).show();
                        break;

                    case 1:
                        final Address address = results.get(0);
                        // GeoPoint takes microdegrees: a latitude of 59.33 becomes 59330000,
                        // truncated toward zero by the int cast.
                        GeoPoint point = new GeoPoint((int)(address.getLatitude() * 1E6), (int)(address.getLongitude() * 1E6));
                        setMapViewPoint(point);
                        break;

                    default:
                        // show dialog
                        SearchDialogAdapter adapter = new SearchDialogAdapter(context, results);
                        adapter.setOnClickListener(new SearchDialogAdapter.OnClickListener() {

                            @Override
                            public void onClick(final int pos) {
                                Address address = adapter.getItem(pos);
                                GeoPoint point = new GeoPoint((int)(address.getLatitude() * 1E6), (int)(address.getLongitude() * 1E6));
                                setMapViewPoint(point);
                                mSearchDialog.dismiss();
                            }
                        });
                        // Kept in a field so the click handler and onDestroyView can dismiss it.
                        mSearchDialog = SearchDialog.createDialog(context, adapter);
                        mSearchDialog.show();
                        break;
                }
            }

            @Override
            public void onSearchFailed(final String searchTerm) {
                String geolocationUnavailable = context.getResources().getString(R.string.album_toast_search_error_txt);
                Toast.makeText(context, geolocationUnavailable, Toast.LENGTH_LONG).show();
            }

        });
        mStorage = new MarkerStorage(context.getContentResolver());

        mCallback = new Job.Callback() {

            @Override
            public void onJobCanceled(final int jobId) {
            }

            @Override
            public void onJobCompleted(final int jobId, final Object result) {
                // The cluster holder is stored before the runnable is posted, because the runnable
                // reads the cluster ids and sizes from mStorage.
                mStorage.setClusterHolder((ClusterHolder)result);
                context.runOnUiThread(mClusteringRunnable);
            }

        };

        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(final Context context, final Intent intent) {
                final String action = intent.getAction();
                // Ejecting media always schedules a reload. A finished scan schedules one only
                // when storage holds no markers. A started scan only shows a toast.
                if (action.equals(Intent.ACTION_MEDIA_EJECT) ||
                    (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED) &&
                     mStorage.isEmpty())) {
                    // Dropping any pending reload before sending makes several broadcasts inside
                    // MSG_DELAY_LONG lead to a single reload.
                    mHandler.removeMessages(MSG_RELOAD_ITEMS_FROM_DB);
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_RELOAD_ITEMS_FROM_DB), MSG_DELAY_LONG);
                } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
                    Toast.makeText(context,
                                   context.getResources().getString(R.string.album_toast_indexer_started_txt),
                                   Toast.LENGTH_SHORT).show();
                }
            }
        };

        // Built on mHandler, so onChange runs on that handler's thread, where it sends the same
        // kind of delayed message as the receiver.
        mObserver = new ContentObserver(mHandler) {

            @Override
            public void onChange(final boolean selfChange) {
                mHandler.removeMessages(MSG_CONTENT_HAS_CHANGED);
                mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_CONTENT_HAS_CHANGED), MSG_DELAY_LONG);
            }
        };
        // Registered without descendant notification for the external image and video tables; it
        // is unregistered in onDestroy.
        registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // Needed for KeyEventHandler
        ((KeyEventHandler)getActivity()).addKeyEventCallback(this);

        // Only the first view creation runs init. Later view recreations reuse the objects it
        // built.
        if (!mFragmentIsInitiated) {
            init();
        }

        final View root = inflater.inflate(R.layout.places, container, false);
        final ViewGroup mapLayout = (ViewGroup)root.findViewById(R.id.places_layout);

        // The same map view object is handed over each time. Its overlays are cleared so this
        // overlay is the only one, and it is inserted at index 0 beneath the layout's other
        // children.
        mMapView = mListener.onMapViewRequested();
        final List<Overlay> overlays = mMapView.getOverlays();
        overlays.clear();
        overlays.add(mOverlay);
        mapLayout.addView(mMapView, 0);
        // Rebuilds the menu so the satellite and classic options match the map now attached.
        getActivity().invalidateOptionsMenu();
        mOverlay.setZoomLevel(mMapView.getZoomLevel());
        // Reattaches a gallery fragment that onDestroyView detached.
        FragmentHandler.attachFragmentByTag(getFragmentManager(), "gallery", true);
        return root;
    }

    /**
     * Reuses the gallery found under the "gallery" tag, or creates one. Click listeners are set
     * only when it is created, so a reused gallery keeps its earlier listeners.
     */
    private GalleryFragment showGalleryFragment() {
        GalleryFragment galleryFragment;
        FragmentManager fragmentManager = getFragmentManager();
        final Fragment fragment = fragmentManager.findFragmentByTag("gallery");
        if (fragment != null) {
            galleryFragment = (GalleryFragment)fragment;
            FragmentHandler.attachFragment(fragmentManager, galleryFragment, true);
        } else {
            galleryFragment = (GalleryFragment)GalleryFragment.newInstance();
            final GalleryFragment gallery = galleryFragment;
            galleryFragment.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

                    // Each gallery item view carries its marker id as an Integer tag.
                    MarkerItem item = mStorage.getMarker((Integer)view.getTag());

                    Context context = getActivity();
                    if (item.getType() == MediaType.IMAGE) {

                        Intent intent = new Intent("com.sonyericsson.album.intent.action.ACTION_VIEW_MULTIPLE", MediaStoreFilesWrapper.getContentUri());

                        // Passes the ids of the whole cluster so the viewer can page through it,
                        // and the tapped item's id as the one to show first.
                        MarkerCluster cluster = mStorage.getCluster(gallery.getClusterId());
                        ArrayList<Integer> ids = new ArrayList<Integer>();
                        for (MarkerItem markerItem : cluster) {
                            ids.add((int)ContentUris.parseId(markerItem.getUri()));
                        }
                        intent.putExtra("com.sonyericsson.album.intent.extra.EXTRA_CONTENT_IDS", ids);
                        intent.putExtra("com.sonyericsson.album.intent.extra.EXTRA_VIEW_ID", ContentUris.parseId(item.getUri()));
                        intent.setClassName(context, "com.sonyericsson.album.viewer.FullscreenActivity");
                        startActivity(intent);

                    } else {
                        IntentHelper.startViewVideo(getActivity(), item.getUri(), item.getMimeType());
                    }

                }
            });
            galleryFragment.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                    // Location editing starts only in touch mode. The long click is consumed
                    // either way.
                    if (gallery.isInTouchMode())
                    {
                        Context context = getActivity();
                        MarkerItem item = mStorage.getMarker((Integer)view.getTag());
                        IntentHelper.startEditLocation(context, "image/*", item.getUri());
                    }
                    return true;
                }
            });
            FragmentHandler.addFragment(fragmentManager, R.id.gallery_fragment, galleryFragment, "gallery", true);
        }
        // Resets the gallery to its first item whenever it is shown.
        galleryFragment.moveToFirst();
        return galleryFragment;
    }

    /**
     * Register content observer for uris
     *
     * @param uris Uris to register observer on
     */
    private void registerContentObserver(final Uri... uris) {
        // Observers are registered without descendant notification, so only changes reported for
        // these exact Uris trigger onChange.
        final ContentResolver contentResolver = getActivity().getContentResolver();
        for (Uri uri : uris) {
            contentResolver.registerContentObserver(uri, false, mObserver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A dirty flag means a load was cancelled or content changed while paused, so the reload
        // runs right away instead of after a delay.
        if (mStorage.isDirty()) {
            mHandler.removeMessages(MSG_RELOAD_ITEMS_FROM_DB);
            mHandler.obtainMessage(MSG_RELOAD_ITEMS_FROM_DB).sendToTarget();
        }
        final Activity activity = getActivity();
        // Typing a key now starts a local search. onPause turns this off again.
        activity.setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);
        registerReceiver(activity);

        TrackingUtil.trackPage("PLACES");
    }

    @Override
    public void onPause() {
        super.onPause();
        // cancel(false) returns true only if the task had not yet finished. Only then is the
        // dialog dismissed and storage marked dirty, so that onResume loads again.
        if (mTasks[MSG_RELOAD_ITEMS_FROM_DB] != null) {
            if (mTasks[MSG_RELOAD_ITEMS_FROM_DB].cancel(false)) {
                dismissDialog();
                mStorage.setDirty();
            }
        }
        final Activity activity = getActivity();
        activity.setDefaultKeyMode(Activity.DEFAULT_KEYS_DISABLE);
        // Pairs with registerReceiver in onResume.
        activity.unregisterReceiver(mReceiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Needed for KeyEventHandler
        ((KeyEventHandler)getActivity()).removeKeyEventCallback(this);

        // We still want the items in mStorage
        // We need to clear the caches though
        mBitmapCache.evictAll();

        // A result dialog could otherwise stay open after the view is gone.
        if (mSearchDialog != null) {
            mSearchDialog.dismiss();
        }
        // The shared map view is taken out of this layout so the next onCreateView can add it
        // again.
        final ViewGroup mapLayout = (ViewGroup)getActivity().findViewById(R.id.places_layout);
        mapLayout.removeView(mMapView);

        if (mSearchView != null) {
            mSearchView.clearFocus();
            // Clears the listeners and the suggestions adapter so the old SearchView does not keep
            // this fragment alive.
            cleanupSearchView(mSearchView);
            mSearchView = null;
        }

        // Detached rather than removed, so onCreateView can reattach it.
        FragmentHandler.detachFragmentByTag(getFragmentManager(), "gallery", true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Without a run of init none of these objects exist, so there is nothing to release.
        if (mFragmentIsInitiated) {
            mListener = null;
            mOverlay.clear();
            mOverlay.destroy();
            mOverlay = null;
            mStorage.clear();
            if (mDecoder != null) {
                mDecoder.destroy();
                mDecoder = null;
            }
            mGeoSearch.cancelCurrent();
            mGeoSearch.setListener(null);
            mMapView.getOverlays().clear();
            mMapView = null;
            mCanvas = null;
            // Drops pending delayed reloads and content checks, so no task starts after
            // destruction.
            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(null);
            }

            // Release the suggestions cursor
            final Cursor c = mSuggestionsAdapter.getCursor();
            // The adapter's current cursor comes from the last suggestion query and is closed
            // here.
            if (c != null) {
                c.close();
            }
            mSuggestionsAdapter.setFilterQueryProvider(null);
            mSuggestionsAdapter = null;

            // Pairs with registerContentObserver in init.
            getActivity().getContentResolver().unregisterContentObserver(mObserver);

            // Pending tasks are cancelled before the progress dialog is dismissed.
            cancelTasks();
            dismissDialog();
            mCallback = null;
            mReceiver = null;
        }
    }

    /**
     * cancel(false) does not interrupt a running doInBackground; onPostExecute is skipped for
     * cancelled tasks. Each slot is set to null either way.
     */
    private void cancelTasks() {
        for (int i = 0; i < mTasks.length; i++) {
            AsyncTask<Void, Void, ?> task = mTasks[i];
            if (task != null) {
                task.cancel(false);
            }
            mTasks[i] = null;
        }
    }

    /**
     * Shows/creates a modal progress dialog.
     */
    private void showDialog() {
        // Does nothing when the fragment is not added. Any earlier progress dialog is removed in
        // the same transaction, so only one is shown.
        if (isAdded()) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag("progress_dialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack("progress_dialog");
            ProgressDialogFragment dialog = ProgressDialogFragment.newInstance(R.string.album_msg_loading_geotags_txt,
                                                                               new DialogInterface.OnCancelListener() {

                                                                                   @Override
                                                                                   public void onCancel(final DialogInterface dialog) {
                                                                                       // Cancelling the loading dialog finishes the whole
                                                                                       // activity. The activity check covers a cancel that
                                                                                       // arrives after detaching.
                                                                                       final Activity activity = getActivity();
                                                                                       if (activity != null) {
                                                                                           activity.finish();
                                                                                       }
                                                                                   }
                                                                               });
            dialog.show(ft, "progress_dialog");
        }
    }

    /**
     * Dismiss the progress dialog.
     */
    private void dismissDialog() {
        // dismissAllowingStateLoss lets this run after the activity's state is saved, for example
        // from onPause or onDestroy.
        final Fragment progressDialog = getFragmentManager().findFragmentByTag("progress_dialog");
        if (progressDialog != null) {
            ((ProgressDialogFragment)progressDialog).dismissAllowingStateLoss();
        }
    }

    /**
     * Media broadcasts carry a file: data Uri. Without the "file" scheme the filter would not
     * match them.
     */
    private void registerReceiver(final Context context) {
        // Media connections
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        filter.addDataScheme("file");
        context.registerReceiver(mReceiver, filter);
    }

    /**
     * Created without a looper argument, so it uses the looper of the thread that constructs the
     * fragment. Each message stores its task in the mTasks slot with the same number.
     */
    private final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case MSG_RELOAD_ITEMS_FROM_DB:
                    mTasks[MSG_RELOAD_ITEMS_FROM_DB] = new LoadPointsFromDBTask().execute();
                    // The gallery is closed because the clusters it shows are about to be rebuilt.
                    hideGalleryFragment();
                    break;

                case MSG_CONTENT_HAS_CHANGED:
                    mTasks[MSG_CONTENT_HAS_CHANGED] = new AsyncContentUpdater().execute();
                    break;
            }
        }
    };

    /**
     * Use to hide this fragment when it's not needed
     *
     * @return true if gallery fragment were visible
     */
    private boolean hideGalleryFragment() {
        // getFragmentManager returns null when the fragment is not attached. Overlay state is
        // cleared and the map redrawn only when a gallery was actually removed.
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            if (FragmentHandler.removeFragmentByTag(fragmentManager, "gallery", true)) {
                mOverlay.clearState(2, 1);
                mMapView.invalidate();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.option_places_search:
                getActivity().onSearchRequested();
                break;

            case R.id.option_places_add_geotag:
                final Intent intent = new Intent(Intent.ACTION_PICK)
                        .setType("image/*")
                        .setClassName(getActivity(), "com.sonyericsson.album.picker.PickerActivity");
                try {
                    // The picked image comes back in onActivityResult under the same request code.
                    // A missing picker is only logged.
                    startActivityForResult(intent, 666);
                } catch (final ActivityNotFoundException e) {
                    Log.e("Album", "No activity found to handle intent", e);
                }
                break;

            case R.id.option_places_satellite_view:
                mMapView.setSatellite(true);
                break;

            case R.id.option_places_classic_view:
                mMapView.setSatellite(false);
                break;

            case R.id.option_places_globe:
                ((MainActivityWithMaps)getActivity()).mGlobeStarted = true;
                // The gallery is closed before the globe activity starts.
                hideGalleryFragment();
                startActivity(new Intent("com.sonyericsson.album.globe.ACTION_VIEW"));
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Only one of the satellite and classic items is visible, the one that switches away from
        // the current mode. Both are hidden when no map view is attached.
        final boolean viewExists = mMapView != null;
        final boolean shouldDisplaySatelliteMap = viewExists ? !mMapView.isSatellite() : false;
        final boolean shouldDisplayClassicMap = viewExists ? mMapView.isSatellite() : false;

        menu.findItem(R.id.option_places_satellite_view).setVisible(shouldDisplaySatelliteMap);
        menu.findItem(R.id.option_places_classic_view).setVisible(shouldDisplayClassicMap);
        menu.findItem(R.id.option_places_add_geotag).setVisible(true);
        menu.findItem(R.id.option_places_globe).setVisible(true);
        menu.findItem(R.id.option_places_search).setVisible(true);
        menu.findItem(R.id.option_places_edit_geotag).setVisible(false);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The previous SearchView is cleaned up before a new one is taken from the menu.
        if (mSearchView != null) {
            cleanupSearchView(mSearchView); // SearchView will hold on to the adapter during its lifetime
        }

        inflater.inflate(R.menu.places_options_menu, menu);
        final Resources r = getResources();

        mSearchView = (SearchView)menu.findItem(R.id.option_places_search).getActionView();
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setQueryHint(r.getString(R.string.album_places_search_hint_txt));
        mSearchView.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
        mSearchView.setMaxWidth((int)r.getDimension(R.dimen.places_search_dialog_max_width));
        // Shares the adapter built in init, whose filter query fills it as the user types.
        mSearchView.setSuggestionsAdapter(mSuggestionsAdapter);
        mSearchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {

            @Override
            public boolean onSuggestionSelect(final int position) {
                return false;
            }

            @Override
            public boolean onSuggestionClick(final int position) {
                // Reads the "text" column of the tapped row and submits it, which runs
                // onQueryTextSubmit.
                Cursor c = mSuggestionsAdapter.getCursor();
                c.moveToPosition(position);

                int index = c.getColumnIndexOrThrow("text");
                String suggestion = c.getString(index);

                mSearchView.setQuery(suggestion, true);
                return true;
            }
        });
        final ActionBar actionBar = getActivity().getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(false);
        actionBar.setTitle(R.string.album_top_level_header_txt);

        // The host shows its tabs again whenever this menu is built.
        mListener.setTabsVisible(true);
    }

    /**
     * Shows the progress dialog only while resumed. It reloads markers in the background, then
     * re-clusters and dismisses the dialog. The empty-result toast depends on whether storage is
     * mounted.
     */
    private class LoadPointsFromDBTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            if (isResumed()) {
                showDialog();
            }
        }

        @Override
        protected Void doInBackground(final Void... unused) {
            mStorage.invalidate();
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            // A task that finishes after the fragment is removed does nothing.
            if (isAdded()) {
                if (mStorage.isEmpty()) {
                    int resourceString = Utils.isStorageMounted() ? R.string.album_toast_geotagged_items_unavailable_txt : R.string.album_toast_no_memory_card_txt;
                    Toast.makeText(getActivity(),
                                   getResources().getString(resourceString),
                                   Toast.LENGTH_SHORT).show();
                }
                executeClusteringJob();
                dismissDialog();
            }
        }
    }

    /**
     * Marks storage dirty first, then checks in the background whether the media scanner is
     * running.
     */
    private class AsyncContentUpdater extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            mStorage.setDirty();
        }

        @Override
        protected Boolean doInBackground(final Void... unused) {
            return Utils.isMediaScannerRunning(getActivity().getContentResolver());
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // A reload is requested only when the scanner is idle and the fragment is resumed.
            // Otherwise the dirty flag stays set, and onResume reloads later.
            if (result != null && result == false && isResumed()) {
                mHandler.removeMessages(MSG_RELOAD_ITEMS_FROM_DB);
                mHandler.obtainMessage(MSG_RELOAD_ITEMS_FROM_DB).sendToTarget();
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Handles the image picked through the add-geotag option by opening location editing for
        // it.
        switch (requestCode) {
            case 666:
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = data.getData();
                    IntentHelper.startEditLocation(getActivity(), "image/*", uri);
                }
                break;
        }
    }

    // Search interface callbacks / helpers
    @Override
    public boolean onQueryTextChange(final String newText) {
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(final String query) {
        // Clears focus before searching, and cancels any search still running so its results
        // cannot arrive after the new ones.
        mSearchView.clearFocus();
        mGeoSearch.cancelCurrent();
        mGeoSearch.search(query, true);
        return true;
    }

    /**
     * The zoom is set before the centre, so the map ends at the default zoom centred on the point.
     */
    private void setMapViewPoint(final GeoPoint point) {
        MapController mapController = mMapView.getController();
        mapController.setZoom(mDefaultZoomLevel);
        mapController.setCenter(point);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Nothing to do
        return false;
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        boolean isConsumed = false;
        // Back clears and collapses an expanded search view and also closes the gallery. Both can
        // happen on one press, and either one consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mSearchView != null && !mSearchView.isIconified()) {
                mSearchView.setQuery("", false);
                mSearchView.setIconified(true);
                isConsumed = true;
            }
            if (hideGalleryFragment()) {
                isConsumed = true;
            }
        }
        // Search expands a collapsed search view, or submits its non-empty query again. The key is
        // consumed in both cases.
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            if (mSearchView.isIconified()) {
                mSearchView.setIconified(false);
            } else {
                CharSequence query = mSearchView.getQuery();
                if (!TextUtils.isEmpty(query)) {
                    mSearchView.setQuery(query, true);
                }
            }
            isConsumed = true;
        }
        return isConsumed;
    }

    @Override
    public boolean onKeyLongPress(final int keyCode, final KeyEvent event) {
        // Nothing to do
        return false;
    }

    @Override
    public boolean onKeyMultiple(final int keyCode, final int repeatCount, final KeyEvent event) {
        // Nothing to do
        return false;
    }

    /**
     * Cleans up search view so that it will not leak.
     *
     * @param searchView SearchView to cleanup
     */
    private static void cleanupSearchView(final SearchView searchView) {
        // Clears everything onCreateOptionsMenu attached, which lets both the old view and the
        // adapter be released.
        searchView.setOnQueryTextListener(null);
        searchView.setOnSuggestionListener(null);
        searchView.setSuggestionsAdapter(null);
    }
}
