/*
 * Shows a globe view that is built once per fragment in onCreate, placed into the inflated layout
 * in onCreateView, taken out of its parent in onDestroyView and destroyed in onDestroy, with the
 * resume, pause and stop calls passed on to it. The hosting activity must implement Callback and
 * KeyEventHandler: tabs are hidden when the options menu is created and shown again when the view
 * is destroyed. When a marker is picked, a single image opens in the fullscreen viewer, a single
 * video opens in a player, and a cluster opens in a popup gallery fragment tagged "gallery". The
 * home button and the back key both close that gallery and unmark billboards.
 */
package com.sonyericsson.album.places.globe;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.sonyericsson.album.R;
import com.sonyericsson.album.event.KeyEventHandler;
import com.sonyericsson.album.mediaprovider.MediaStoreFilesWrapper;
import com.sonyericsson.album.places.GalleryFragment;
import com.sonyericsson.album.places.overlay.MarkerItem;
import com.sonyericsson.album.places.storage.MarkerCluster;
import com.sonyericsson.album.places.storage.MarkerStorage;
import com.sonyericsson.album.tracker.TrackingUtil;
import com.sonyericsson.album.util.MediaType;
import com.sonyericsson.album.util.Utils;
import com.sonyericsson.album.util.fragment.FragmentHandler;

import java.util.ArrayList;

/**
 * The Class GlobeFragment.
 */
public class GlobeFragment extends Fragment implements KeyEvent.Callback {

    /** The Constant FRAGMENT_ID. */
    public static final String FRAGMENT_ID = "globe";

    /**
     * Outlives view recreation, so onDestroyView must detach it from its parent instead of
     * dropping it; it is null after onDestroy.
     */
    private GlobeScenicView mGlobeView;
    /**
     * Only set through setBillBoardManager and cleared in onDestroy, so each use checks for null.
     */
    private BillboardManager mBillboardManager;
    /**
     * The attaching activity, used to hide and show the tabs.
     */
    private Callback mListener;

    /**
     * Creates a new instance of this fragment.
     * @return The new instance of this fragment
     */
    public static Fragment newInstance() {
        return new GlobeFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time rather than with a ClassCastException later when the tabs are
        // toggled.
        if (!(activity instanceof Callback)) {
            throw new IllegalStateException(activity + " must implement callback listener");
        }
        mListener = (Callback)activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here rather than in onCreateView, so one view instance is reused each time the
        // fragment's view is rebuilt.
        mGlobeView = new GlobeScenicView(getActivity());
        mGlobeView.setFragment(this);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Assumes the activity has an action bar; a null one would throw here.
        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(R.string.album_top_level_header_txt);
        mListener.setTabsVisible(false);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Clearing on every prepare means no menu items appear; onOptionsItemSelected only handles
        // home.
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((KeyEventHandler)getActivity()).addKeyEventCallback(this);
        View view = inflater.inflate(R.layout.globe, container, false);
        // Index 0 puts the globe first among the layout's children, so the others are drawn over
        // it.
        ViewGroup parent = (ViewGroup)view.findViewById(R.id.globe_layout);
        parent.addView(mGlobeView, 0);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((KeyEventHandler)getActivity()).removeKeyEventCallback(this);
        // Removing the view here is needed because adding a view that still has a parent throws,
        // which would break the next onCreateView.
        ViewGroup parent = (ViewGroup)mGlobeView.getParent();
        parent.removeView(mGlobeView);
        // Restores the tabs that onCreateOptionsMenu hid.
        mListener.setTabsVisible(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Guarded because the view is nulled below and onDestroy may follow a state where it is
        // already gone.
        if (mGlobeView != null) {
            mGlobeView.destroy();
            mGlobeView = null;
        }
        mBillboardManager = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        mGlobeView.onResume();
        TrackingUtil.trackGlobe();
    }

    /**
     * Start location activity for editing the position of the given items.
     * @param uris the items to be edited
     */
    public void startEditLocation(ArrayList<Uri> uris) {
        Utils.startEditLocationActivity(getActivity(), "image/*", uris);
    }

    /**
     * If the marker holds a single item it is opened directly, otherwise the
     * gallery fragment is shown with the marker's cluster.
     */
    public void startGalleryFragment(int id, final MarkerStorage storage) {
        // A size of one opens the item directly; any other size shows the cluster in the gallery.
        final MarkerItem item = storage.getMarker(id);
        if (storage.getSize(id) == 1) {
            // Closes any open gallery before leaving for the viewer.
            hideGalleryFragment();
            if (item.getType() == MediaType.IMAGE) {
                Intent intent = new Intent("com.sonyericsson.album.intent.action.ACTION_VIEW_MULTIPLE",
                        MediaStoreFilesWrapper.getContentUri());
                intent.setClassName(getActivity(), "com.sonyericsson.album.viewer.FullscreenActivity");

                ArrayList<Integer> contentIds = new ArrayList<Integer>();
                // For an item Uri ending in /42, parseId gives 42L; the list holds the int 42 and
                // the view id extra holds the long 42.
                long uriId = ContentUris.parseId(item.getUri());
                contentIds.add((int)uriId);

                intent.putExtra("com.sonyericsson.album.intent.extra.EXTRA_CONTENT_IDS", contentIds);
                intent.putExtra("com.sonyericsson.album.intent.extra.EXTRA_VIEW_ID", uriId);
                startActivity(intent);
            } else {
                Utils.viewVideo(getActivity(), item.getUri(), item.getMimeType());
            }
        } else {
            // Reuses or creates the gallery, then points it at this marker's cluster.
            GalleryFragment fragment = showGalleryFragment(storage);
            fragment.setCluster(storage.getCluster(id));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mGlobeView.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        mGlobeView.onStop();
    }

    /**
     * Sets the billboard manager used to unmark billboards.
     * @param man the billboard manager
     */
    public void setBillBoardManager(BillboardManager man) {
        mBillboardManager = man;
    }

    /**
     * Removes the gallery fragment if it is shown.
     * @return true if the gallery fragment was removed
     */
    protected boolean hideGalleryFragment() {
        FragmentManager fragmentManager = getFragmentManager();
        // False when the fragment is detached (no manager) or when no fragment tagged "gallery"
        // was removed.
        return fragmentManager != null && FragmentHandler.removeFragmentByTag(fragmentManager, "gallery", true);
    }

    /**
     * Show a popup gallery fragment and return it.
     * @return returns the {@link GalleryFragment}
     */
    protected GalleryFragment showGalleryFragment(final MarkerStorage storage) {
        GalleryFragment galleryFragment;
        FragmentManager fragMan = getFragmentManager();
        // An existing gallery is only reattached; the listeners below are installed only on
        // creation, so a reused fragment keeps those bound to the storage passed at that time.
        Fragment tempFragment = fragMan.findFragmentByTag("gallery");
        if (tempFragment != null) {
            galleryFragment = (GalleryFragment)tempFragment;
            FragmentHandler.attachFragment(fragMan, galleryFragment, true);
        } else {
            galleryFragment = (GalleryFragment)GalleryFragment.newInstance();
            // Lets the click listener read the gallery's current cluster id at click time rather
            // than when the listener is made.
            final GalleryFragment galleryFragmentRef = galleryFragment;
            galleryFragment.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The clicked view's tag is read as an Integer and used as the marker id in
                    // the storage.
                    MarkerItem item = storage.getMarker((Integer)view.getTag());
                    Context context = getActivity();
                    if (item.getType() == MediaType.IMAGE) {
                        Intent intent = new Intent("com.sonyericsson.album.intent.action.ACTION_VIEW_MULTIPLE",
                                MediaStoreFilesWrapper.getContentUri());

                        // Every item of the cluster is passed so the viewer holds the whole set:
                        // for items with ids 5, 7 and 9 and a tap on 7, content ids are [5, 7, 9]
                        // and the view id is 7.
                        MarkerCluster cluster = storage.getCluster(galleryFragmentRef.getClusterId());
                        ArrayList<Integer> contentIds = new ArrayList<Integer>();
                        for (MarkerItem i : cluster) {
                            contentIds.add((int)ContentUris.parseId(i.getUri()));
                        }
                        intent.putExtra("com.sonyericsson.album.intent.extra.EXTRA_CONTENT_IDS", contentIds);
                        intent.putExtra("com.sonyericsson.album.intent.extra.EXTRA_VIEW_ID",
                                ContentUris.parseId(item.getUri()));
                        intent.setClassName(context, "com.sonyericsson.album.viewer.FullscreenActivity");
                        startActivity(intent);
                    } else {
                        Utils.viewVideo(getActivity(), item.getUri(), item.getMimeType());
                    }
                }
            });
            galleryFragment.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    MarkerItem item = storage.getMarker((Integer)view.getTag());
                    // Opens location editing for the one pressed item; returning true consumes the
                    // long press.
                    Utils.startEditLocationActivity(getActivity(), "image/*", item.getUri());
                    return true;
                }
            });
            FragmentHandler.addFragment(fragMan, R.id.globe_gallery_fragment, galleryFragment,
                    "gallery", true);
            FragmentHandler.printFragmentState(galleryFragment);
        }
        // The gallery is reset to its first item each time it is shown, whether new or reused.
        galleryFragment.moveToFirst();
        return galleryFragment;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = false;
        switch (item.getItemId()) {
            // Home closes the gallery, clears billboard marks, then pops the activity's back
            // stack.
            case android.R.id.home:
                hideGalleryFragment();
                if (mBillboardManager != null) {
                    mBillboardManager.unmarkBillboards();
                }
                getActivity().getFragmentManager().popBackStack();
                retVal = true;
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }
        return retVal;
    }

    /**
     * Only key up is handled; returning false here leaves other key events to the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean consumed = false;
        // Back is consumed only when a gallery was actually removed; otherwise false is returned
        // and the activity handles it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            consumed = hideGalleryFragment();
            if (consumed && mBillboardManager != null) {
                mBillboardManager.unmarkBillboards();
            }
        }
        return consumed;
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        return false;
    }
    
    /**
     * Callback class to be implemented by our activity
     * The purpose is to be able to change the tab visibility
     */
    public interface Callback {

        /**
         * Set the tab visibility, this method will be called when the globe fragment
         * is showing and hiding
         * @param visible true if tab should be visible, otherwise false 
         */
        void setTabsVisible(boolean visible);
    }
}
