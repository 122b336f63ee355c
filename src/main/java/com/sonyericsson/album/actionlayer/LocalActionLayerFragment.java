/*
 * Drives the full-screen action layer for a local album item, showing its place, its date and the
 * buttons that apply to it. setData stores the item and marks the layer dirty, and the next show()
 * calls invalidate(). invalidate() starts a UiTask that sets the buttons on the UI thread, formats
 * the date in the background, and then asks GeoNameSearch for the city and country, whose callback
 * fills the title and first subtitle. Only the newest UiTask is kept, because starting one cancels
 * the previous. On devices without the soft navigation bar, showing and hiding the layer also
 * shows and hides the action bar and the system navigation bar.
 */
package com.sonyericsson.album.actionlayer;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.res.Resources;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sonyericsson.album.R;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.list.GeoNameSearch;
import com.sonyericsson.album.util.DateFormatter;
import com.sonyericsson.album.util.IntentHelper;
import com.sonyericsson.album.util.MapsConfig;
import com.sonyericsson.album.util.NavigationBarUtils;
import com.sonyericsson.album.util.SomcMediaType;
import com.sonyericsson.album.util.Utils;
import com.sonyericsson.album.util.WindowUtils;

public class LocalActionLayerFragment extends Fragment implements ActionLayer {

    private RelativeLayout mActionLayerView;

    private AnimationHelper mAnimationHelper;

    private ImageButton m3dViewerButton;

    private ImageButton mBurstButton;

    private ViewGroup mLocationLayout;

    private TextView mTitle;

    private TextView mFirstSubTitle;

    private TextView mSecondSubTitle;

    private ActionListener mListener;

    private AlbumItem mItem;

    /**
     * Set by setData and cleared by show, so a new item is only rendered when the layer next
     * appears.
     */
    private boolean mIsDirty;

    private DateFormatter mDateFormatter;

    /**
     * The latest UiTask; it is cancelled before a new one starts and when the view is destroyed.
     */
    private AsyncTask<Void, Void, String> mUiTask;

    private String mUnknownCity;

    private String mUnknownCountry;

    private Animation mShowTextAnimation;

    private Animation mHideTextAnimation;

    private GeoNameSearch mGeoNameSearch;

    private ImageButton mShowOnMapButton;

    /**
     * Built in setActionListener; it must exist before onCreateView, since
     * setupLayerSpecificButtonListeners attaches whatever value this field holds at that moment.
     */
    private View.OnClickListener mShowOnMapClickListener;

    /**
     * Creates an instance of this fragment.
     *
     * @return LocalActionLayerFragment
     */
    public static Fragment newInstance() {
        return new LocalActionLayerFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity a = getActivity();
        Resources res = a.getResources();
        mDateFormatter = new DateFormatter(a);
        mUnknownCity = res.getString(R.string.album_places_header_unknown_city_txt);
        mUnknownCountry = res.getString(R.string.album_places_header_unknown_country_txt);
        // Both fades last 200 ms; the hide fade runs when new data arrives, and the show fade runs
        // when the place text is set.
        mShowTextAnimation = new AlphaAnimation(0.0f, 1.0f);
        mShowTextAnimation.setDuration(200);
        mHideTextAnimation = new AlphaAnimation(1.0f, 0.0f);
        mHideTextAnimation.setDuration(200);
        mGeoNameSearch = new GeoNameSearch(a, new GeoNameSearch.Callback() {

            @Override
            public void onSearchSuccessful(String city, String country) {
                // Empty names from the search are replaced with the localized unknown texts, so an
                // empty city with a known country shows the unknown-city text above the real
                // country.
                if (city.length() == 0) {
                    city = mUnknownCity;
                }
                if (country.length() == 0) {
                    country = mUnknownCountry;
                }
                mLocationLayout.startAnimation(mShowTextAnimation);
                mTitle.setText(city);
                mFirstSubTitle.setText(country);
            }

            @Override
            public void onSearchFailed(Uri photoUri) {
                mLocationLayout.startAnimation(mShowTextAnimation);
                mTitle.setText(mUnknownCity);
                mFirstSubTitle.setText(mUnknownCountry);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fullscreen_action_layer, container, false);
        mActionLayerView = (RelativeLayout)view.findViewById(R.id.action_layer);
        mAnimationHelper = new AnimationHelper(mActionLayerView);
        setupLayerSpecificButtonListeners(view);
        mLocationLayout = (ViewGroup)mActionLayerView.findViewById(R.id.action_layer_location);
        mTitle = (TextView)mActionLayerView.findViewById(R.id.action_layer_title);
        mFirstSubTitle = (TextView)mActionLayerView.findViewById(R.id.action_layer_first_subtitle);
        mSecondSubTitle = (TextView)
                mActionLayerView.findViewById(R.id.action_layer_second_subtitle);
        m3dViewerButton = (ImageButton)
                mActionLayerView.findViewById(R.id.action_layer_action_3D_viewer);
        m3dViewerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                IntentHelper.startViewMpo(getActivity(),
                        Uri.parse("file://" + mItem.getFileLinkPath()));
            }
        });
        mBurstButton = (ImageButton)
                mActionLayerView.findViewById(R.id.action_layer_action_burst);
        mBurstButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mListener.doShowBurst(mItem.getBucketId());
            }
        });

        // Without the soft navigation bar, the layer starts with the action bar and the navigation
        // bar hidden, and show() brings them back.
        if (!NavigationBarUtils.hasSemcSoftNavigationBar()) {
            Activity a = getActivity();
            a.getActionBar().hide();
            WindowUtils.hideNavigationBar(a);
        }
        return view;
    }

    @Override
    public void setScenicViewFocusController(ActionLayerFragmentManager.ScenicViewFocusController fc) {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mUiTask != null) {
            mUiTask.cancel(true);
        }
        // The pending place lookup is cancelled together with the date task before the views go
        // away.
        mGeoNameSearch.cancelCurrent();
        mShowOnMapButton.setOnClickListener(null);

        if (!NavigationBarUtils.hasSemcSoftNavigationBar()) {
            WindowUtils.showNavigationBar(getActivity());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the search callback that was set in onCreate.
        mGeoNameSearch.setListener(null);
    }

    /**
     * Looks up the show on map button and assigns its click listener.
     *
     * @param view the root view that contains the layer specific buttons.
     */
    private void setupLayerSpecificButtonListeners(View view) {
        mShowOnMapButton = (ImageButton) view
                .findViewById(R.id.action_layer_action_show_on_map);
        mShowOnMapButton.setOnClickListener(mShowOnMapClickListener);
    }

    @Override
    public void show() {
        // Does nothing if the layer is already visible or onCreateView has not yet run; rendering
        // waits until here, so setData calls made while hidden start no tasks.
        if (!isShowing() && mAnimationHelper != null) {
            mAnimationHelper.startShowAnimation();
            if (mIsDirty) {
                invalidate();
                mIsDirty = false;
            }
            if (!NavigationBarUtils.hasSemcSoftNavigationBar()) {
                Activity a = getActivity();
                ActionBar ab = a.getActionBar();
                if (!ab.isShowing()) {
                    ab.show();
                }
                WindowUtils.showNavigationBar(a);
            }
        }
    }

    @Override
    public void hide() {
        // Ignored when the layer is already hidden or its views do not exist yet.
        if (isShowing() && mAnimationHelper != null) {
            mAnimationHelper.startHideAnimation();
            if (!NavigationBarUtils.hasSemcSoftNavigationBar()) {
                Activity a = getActivity();
                ActionBar ab = a.getActionBar();
                if (ab.isShowing()) {
                    ab.hide();
                }
                WindowUtils.hideNavigationBar(a);
            }
        }
    }

    @Override
    public boolean isShowing() {
        // Returns false before onCreateView, while the view field is still null.
        return mActionLayerView != null && mActionLayerView.getVisibility() == View.VISIBLE;
    }

    @Override
    public void setActionListener(ActionListener listener) {
        mListener = listener;
        mShowOnMapClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The map action runs only when Google Maps is installed; otherwise the tap does
                // nothing.
                if (mListener != null
                        && MapsConfig.isGoogleMapsInstalled(getActivity())) {
                    mListener.doShowOnMap();
                }
            }
        };
    }

    @Override
    public void setData(AlbumItem item) {
        // Rejecting non-local items keeps this layer's data in line with its isLocal() answer of
        // true.
        if (!item.isLocal()) {
            throw new IllegalArgumentException("Can't set online albumitem in " + getClass().getName());
        }
        mItem = item;
        mIsDirty = true;
        // Fades out the old place text at once; the text itself is replaced only when invalidate
        // runs.
        if (mLocationLayout != null && mLocationLayout.getVisibility() == View.VISIBLE) {
            mLocationLayout.startAnimation(mHideTextAnimation);
        }
    }

    @Override
    public void invalidate() {
        // Does nothing without an item or while hidden; show() calls it again once the layer is
        // visible if the data changed.
        if (mItem != null && isShowing()) {
            if (mUiTask != null) {
                mUiTask.cancel(true);
            }
            // Cancelling the old task with interruption means only the newest item's result
            // reaches onPostExecute.
            mUiTask = new UiTask(mItem).execute();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back is not consumed, so the host handles it.
        return false;
    }

    @Override
    public void onPause() {
        Utils.sendMirroringBroadcast(getActivity(), false);
        super.onPause();
    }

    @Override
    public void onOrientationChange() {
    }

    @Override
    public boolean isLocal() {
        return true;
    }

    private class UiTask extends AsyncTask<Void, Void, String> {

        /**
         * The item captured at creation; it shadows the fragment's field, so a later setData
         * cannot change what this task renders.
         */
        private final AlbumItem mItem;

        public UiTask(AlbumItem item) {
            mItem = item;
        }

        @Override
        protected void onPreExecute() {
            // Old texts are cleared first, so the previous item's date and place never show beside
            // the new item's buttons.
            mTitle.setText("");
            mFirstSubTitle.setText("");
            if (MapsConfig.isGoogleMapsInstalled(getActivity())) {
                int background = R.drawable.action_layer_selector_geotag_preview_bg;
                int contentDesc = R.string.album_options_add_geotag_txt;
                // A valid location switches the map button to edit-geotag art and description;
                // otherwise the button offers to add a geotag.
                if (Utils.isValidLocation(mItem.getLatitude(), mItem.getLongitude())) {
                    background = R.drawable.action_layer_selector_geotag_bg;
                    contentDesc = R.string.album_options_edit_geotag_txt;
                }
                mShowOnMapButton.setImageResource(background);
                mShowOnMapButton.setContentDescription(getActivity().getString(contentDesc));

            } else {
                // Without Maps, the button is hidden instead of restyled.
                mShowOnMapButton.setVisibility(View.GONE);
            }

            SomcMediaType type = mItem.getSomcMediaType();
            // The 3D button shows only for MPO images, and the burst button shows for both a burst
            // cover and a burst member.
            m3dViewerButton.setVisibility(type == SomcMediaType.MPO_IMAGE ? View.VISIBLE : View.GONE);
            mBurstButton.setVisibility((type == SomcMediaType.BURST_COVER || type == SomcMediaType.BURST_IMAGE) ? View.VISIBLE : View.GONE);
            // Cancels any lookup still running for the previous item before the new date is
            // formatted.
            mGeoNameSearch.cancelCurrent();
        }

        @Override
        protected String doInBackground(Void... params) {
            // Date formatting runs on the background thread; a cancelled task returns an empty
            // string instead.
            return isCancelled() ? "" : mDateFormatter.getDateTime(mItem.getDateTaken());
        }

        @Override
        protected void onPostExecute(String dateTime) {
            if (!isCancelled()) {
                mSecondSubTitle.setText(dateTime);
                // The place lookup needs both a Geocoder backend and valid coordinates; otherwise
                // the location texts stay blank.
                if (Geocoder.isPresent()
                        && Utils.isValidLocation(mItem.getLatitude(), mItem.getLongitude())) {
                    mGeoNameSearch.search(mItem, true);
                }
            }
        }
    }
}
