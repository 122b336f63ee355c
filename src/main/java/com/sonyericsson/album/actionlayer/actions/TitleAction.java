/*
 * Fills the action layer's title, subtitle and content-type icon for the current item. update
 * clears all three, then takes one of two paths. For items that display geotags, it shows the
 * capture date and starts an asynchronous reverse-geocode lookup. For items with online metadata,
 * it shows the summary, owner and date. GeoNameSearcher later calls back with a city and country,
 * which are written into the title. View references are taken in onCreate, so update, the
 * callbacks and onDestroy must run after it. Each view's visibility follows whether its text or
 * icon was set.
 */
package com.sonyericsson.album.actionlayer.actions;

import android.app.Activity;
import android.content.res.Resources;
import android.location.Geocoder;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sonyericsson.album.R;
import com.sonyericsson.album.common.util.DateFormatter;
import com.sonyericsson.album.common.util.dependency.DependencyManager;
import com.sonyericsson.album.common.util.exif.ExifManager;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.list.AlbumItemActions;
import com.sonyericsson.album.list.GeoNameSearcher;
import com.sonyericsson.album.online.OnlineMetadata;
import com.sonyericsson.album.settings.AppPermissionSettings;
import com.sonyericsson.album.settings.Permission;
import com.sonyericsson.album.util.ContentTypeUtils;
import com.sonyericsson.album.util.LocaleUtils;
import com.sonyericsson.album.util.MediaMetadataUtils;
import com.sonyericsson.album.util.MediaType;
import com.sonyericsson.album.util.Resolution4kUtil;
import com.sonyericsson.album.util.SomcMediaType;
import com.sonyericsson.album.util.Utils;
import com.sonyericsson.album.util.dependency.AlbumDependency;

/**
 * The action item for displaying media title information.
 */
public class TitleAction extends AbstractAction
        implements View.OnClickListener, GeoNameSearcher.Callback {

    private static final String EMPTY_TEXT = "";

    /**
     * Fade length in milliseconds for the title's alpha animations.
     */
    private static final int DURATION = 200;
    /**
     * Marks that no content-type icon applies to the item.
     */
    private static final int INVALID_ID = -1;
    private static final char SPACE = ' ';

    private ImageView mContentTypeIcon;
    private TextView mTitle;
    private TextView mSubTitle;

    private final Activity mActivity;
    private final DateFormatter mDateFormatter;
    /**
     * Maps dependency availability, checked once; a geotag is editable only when this and the
     * item's own support both hold.
     */
    private final boolean mIsGeoEditingAvailable;
    private final GeoNameSearcher mGeoNameSearcher;
    private final String mUnknownCity;
    private final String mUnknownCountry;
    /**
     * Locale-dependent comma placed between city and country in the title.
     */
    private final char mCommaChar;

    /**
     * Creates a new {@link TitleAction}.
     *
     * @param activity The calling activity.
     */
    public TitleAction(Activity activity) {
        mIsGeoEditingAvailable = DependencyManager.isAvailable(activity, AlbumDependency.MAPS);
        // This action is the searcher's callback, so results arrive in onCallingLocationService,
        // onSearchSuccessful and onSearchFailed.
        mGeoNameSearcher = new GeoNameSearcher(activity, this);

        mActivity = activity;
        mDateFormatter = new DateFormatter(activity);

        Resources res = activity.getResources();
        mUnknownCity = res.getString(R.string.album_places_header_unknown_city_txt);
        mUnknownCountry = res.getString(R.string.album_places_header_unknown_country_txt);
        mCommaChar = LocaleUtils.getComma();
    }

    @Override
    public void onCreate(LayoutInflater inflater, View actionLayerView) {
        mTitle = (TextView)actionLayerView.findViewById(R.id.action_layer_location);
        mSubTitle = (TextView)actionLayerView.findViewById(R.id.action_layer_datetime);
        mContentTypeIcon = (ImageView)actionLayerView.findViewById(R.id.action_layer_content_type);
    }

    @Override
    public void update() {
        // Cancels the search started for the previous item before the views are cleared for the
        // new one.
        mGeoNameSearcher.cancelCurrent();

        AlbumItem albumItem = getAlbumItem();
        // Clears everything first, so any field not set below stays empty and is hidden by the
        // visibility updates at the end.
        init();
        boolean isEditable = false;
        if (albumItem != null) {
            if (albumItem.hasActionSupport(AlbumItemActions.DISPLAY_GEOTAG)) {
                mSubTitle.setText(getFormattedDate(albumItem));

                // A location is looked up only when the network permission setting allows it and a
                // geocoder is present; otherwise only the date is shown.
                if (AppPermissionSettings.isAuthorized(mActivity, Permission.WIFI_MOBILE_DATA)
                        && Geocoder.isPresent()) {
                    boolean canEditGeotag = mIsGeoEditingAvailable
                            && albumItem.hasActionSupport(AlbumItemActions.EDIT_GEOTAG)
                            && !albumItem.isPrivate();
                    double latitude;
                    double longitude;
                    // On Q and later, coordinates come from Exif for images or from media metadata
                    // for videos; other media types keep the initial 0.0, 0.0. Earlier versions
                    // use the values stored on the item.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        float[] latLong = { 0.0f, 0.0f };
                        if (albumItem.getMediaType() == MediaType.IMAGE) {
                            ExifManager.getLatLong(albumItem.getFileUri(), latLong);
                        } else if (albumItem.getMediaType() == MediaType.VIDEO) {
                            MediaMetadataUtils.getLatLong(albumItem, latLong, mActivity);
                        }
                        latitude = latLong[0];
                        longitude = latLong[1];
                    } else {
                        latitude = albumItem.getLatitude();
                        longitude = albumItem.getLongitude();
                    }
                    if (Utils.isValidLocation(latitude, longitude)) {
                        // The place name arrives later through the callbacks; until then the title
                        // stays empty and hidden.
                        mGeoNameSearcher.search(latitude, longitude, true);
                        // Editing is enabled only for items with a valid location, in addition to
                        // canEditGeotag.
                        isEditable = canEditGeotag;
                    } else {
                        mTitle.animate().alpha(0).setDuration(DURATION);
                    }
                }
            } else if (albumItem.hasOnlineMetadata()) {
                OnlineMetadata metadata = albumItem.getOnlineMetadata();
                String summary = metadata.getSummary();
                if (!TextUtils.isEmpty(summary)) {
                    mTitle.setText(summary);
                    mTitle.animate().alpha(1).setDuration(DURATION);
                }

                String ownerName = metadata.getOwnerName();
                if (!TextUtils.isEmpty(ownerName)) {
                    // Owner text, one space, then the formatted date.
                    mSubTitle.setText(ownerName + SPACE + getFormattedDate(albumItem));
                } else {
                    mSubTitle.setText(getFormattedDate(albumItem));
                }
            }
        }
        // Visibility is derived from what was set above, so an empty text hides its view.
        updateLocationTextViewVisibility();
        updateDateTimeTextViewVisibility(albumItem);
        updateContentTypeLabel(albumItem);

        // Listeners are removed when not editable, so listeners attached for a previous item do
        // not remain.
        if (isEditable) {
            mTitle.setOnClickListener(this);
            mSubTitle.setOnClickListener(this);
        } else {
            mTitle.setOnClickListener(null);
            mSubTitle.setOnClickListener(null);
        }
    }

    @Override
    public void onDestroy() {
        // Uses the views directly, so onCreate must have run first.
        mGeoNameSearcher.close();
        mTitle.setOnClickListener(null);
        mSubTitle.setOnClickListener(null);
    }

    @Override
    public void onCallingLocationService(double latitude, double longitude) {
        // Posted with runOnUiThread, so the fade runs on the UI thread whichever thread delivers
        // the callback.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTitle.animate().alpha(0).setDuration(DURATION);
            }
        });
    }

    @Override
    public void onSearchSuccessful(double latitude, double longitude, String city, String country) {
        // Nothing changes if both parts are empty. Otherwise a missing part is replaced by the
        // unknown text. For example, an empty city with country "Sweden" gives the unknown-city
        // string, the locale comma, a space, then "Sweden".
        final boolean validCity = city.length() > 0;
        final boolean validCountry = country.length() > 0;
        if (validCity || validCountry) {
            String updatedCity = validCity ? city : mUnknownCity;
            String updatedCountry = validCountry ? country : mUnknownCountry;
            mTitle.setText(updatedCity + mCommaChar + SPACE + updatedCountry);
            updateLocationTextViewVisibility();
            mTitle.animate().alpha(1).setDuration(DURATION);
        }
    }

    @Override
    public void onSearchFailed(double latitude, double longitude) {
        // Do nothing.
    }

    @Override
    public void onClick(View v) {
        // Do nothing.
    }

    private String getFormattedDate(AlbumItem item) {
        return mDateFormatter.getDateTime(item.getDateTaken());
    }

    private void init() {
        mTitle.setText(EMPTY_TEXT);
        mSubTitle.setText(EMPTY_TEXT);
        mContentTypeIcon.setImageResource(android.R.color.transparent);
    }

    private void updateLocationTextViewVisibility() {
        if (TextUtils.isEmpty(mTitle.getText())) {
            mTitle.setVisibility(View.GONE);
        } else {
            mTitle.setVisibility(View.VISIBLE);
        }
    }

    private void updateDateTimeTextViewVisibility(AlbumItem albumItem) {
        // With no item the subtitle is hidden whatever its text.
        if (albumItem == null) {
            mSubTitle.setVisibility(View.GONE);
            return;
        }

        if (TextUtils.isEmpty(mSubTitle.getText())) {
            mSubTitle.setVisibility(View.GONE);
        } else {
            mSubTitle.setVisibility(View.VISIBLE);
        }
    }

    private void updateContentTypeLabel(AlbumItem albumItem) {
        if (albumItem == null) {
            mContentTypeIcon.setVisibility(View.GONE);
            return;
        }

        int labelId = getContentLabelId(albumItem);
        if (labelId != INVALID_ID) {
            mContentTypeIcon.setVisibility(View.VISIBLE);
            mContentTypeIcon.setImageResource(labelId);
        } else {
            mContentTypeIcon.setVisibility(View.GONE);
        }
    }

    private int getContentLabelId(AlbumItem albumItem) {
        // Only videos get a label; any other MIME type returns INVALID_ID.
        if (!ContentTypeUtils.isVideo(albumItem.getMimeType())) {
            return INVALID_ID;
        }
        // Special capture types take precedence over the 4K and HDR badges.
        int iconId = getSomcMediaTypeIconId(albumItem);
        if (iconId != INVALID_ID) {
            return iconId;
        }
        iconId = get4kHdrIconId(albumItem);
        if (iconId != INVALID_ID) {
            return iconId;
        }
        return INVALID_ID;
    }

    private int getSomcMediaTypeIconId(AlbumItem albumItem) {
        final SomcMediaType somcMediaType = albumItem.getSomcMediaType();
        // Each high-frame-rate, time-shift slow and slow-motion type maps to one drawable; every
        // other type has no icon.
        switch (somcMediaType) {
            case HIGH_FRAME_RATE_120F:
            case TIMESHIFT_VIDEO_HIGH_FRAME_RATE:
                return R.drawable.fullscreen_tsvideo_hfr;
            case TIMESHIFT_VIDEO_SLOW_MOTION:
                return R.drawable.fullscreen_tsvideo_slow;
            case SUPER_SLOW_MOTION:
            case SUPER_SLOW_ONESHOT:
            case SLOW_MOTION:
                return R.drawable.fullscreen_slowmotion;
            default:
                return INVALID_ID;
        }
    }

    private int get4kHdrIconId(AlbumItem albumItem) {
        // Only the width is tested for 4K.
        final boolean is4K = Resolution4kUtil.is4k(albumItem.getWidth());
        final boolean isHdr = albumItem.isHdr();
        // Both flags give the combined badge; otherwise whichever single one holds is shown.
        if (is4K && isHdr) {
            return R.drawable.fullscreen_4khdr;
        } else if (is4K) {
            return R.drawable.fullscreen_4k;
        } else if (isHdr) {
            return R.drawable.fullscreen_hdr;
        }
        return INVALID_ID;
    }
}
