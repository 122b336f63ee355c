/*
 * Builds the maps and globe tiles on each sync, showing on each one count of geotagged images and
 * videos. The count comes from one query on the MediaStore files table. Each tile is added only
 * when the app or API behind it is available, so a sync returns zero, one or two items.
 */
package com.sonyericsson.album.dashboard.plugins.statical;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.sonyericsson.album.R;
import com.sonyericsson.album.dashboard.plugins.AbstractDashboardItem;
import com.sonyericsson.album.dashboard.plugins.AbstractDashboardPlugin;
import com.sonyericsson.album.mediaprovider.MediaStoreFilesWrapper;
import com.sonyericsson.album.util.ApiAvailabilityManager;
import com.sonyericsson.album.util.ContentChangeObserverListener;
import com.sonyericsson.album.util.MapsConfig;
import com.sonyericsson.album.util.UriData;

import java.util.ArrayList;
import java.util.List;

/**
 * A plugin class for maps and globe dashboard tiles.
 */
public class StaticalDashboardPlugin extends AbstractDashboardPlugin implements
        ContentChangeObserverListener {

    /**
     * Counts rows whose latitude and longitude are both non-zero and whose media type is image (1)
     * or video (3).
     */
    private static final String DB_SELECTION =
            "latitude != 0 AND longitude != 0 AND (media_type=1 OR media_type=3)";
    private static final Uri BASE_URI = MediaStoreFilesWrapper.getContentUri();
    private static final String[] DB_PROJECTION = {
            "_id", "media_type", "latitude", "longitude"
    };

    /**
     * Fixed positions place maps just before globe; extension tiles start at 400.
     */
    private static final int ORIGINAL_MAPS_POSITION = 200;
    private static final int ORIGINAL_GLOBE_POSITION = 201;

    /**
     * Rebuilt from scratch on every sync.
     */
    private List<StaticalDashboardItem> mStaticalDashboardsItems = new ArrayList<StaticalDashboardItem>();

    /** Constructor. */
    public StaticalDashboardPlugin() {
        super(4);

        // Images and video are the two media types that the count selection matches.
        mUriDatas.add(new UriData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
        mUriDatas.add(new UriData(MediaStore.Video.Media.EXTERNAL_CONTENT_URI));
    }

    @Override
    public AbstractDashboardItem[] sync(Context context) {
        // Clearing first keeps a repeated sync from returning duplicate tiles.
        mStaticalDashboardsItems.clear();
        // Stays -1 when the query returns no cursor; that value is then passed to both tiles
        // unchanged.
        int mapCount = -1;
        Cursor cursor = context.getContentResolver().query(BASE_URI, DB_PROJECTION, DB_SELECTION,
                null, null);
        if (cursor != null) {
            try {
                // Only the row count is needed, and finally closes the cursor even if getCount
                // throws.
                mapCount = cursor.getCount();
            } finally {
                cursor.close();
            }
        }
        // The maps tile depends on Google Maps being installed.
        if (MapsConfig.isGoogleMapsInstalled(context)) {
            MapsDashboardItem mapsDashboardItem = new MapsDashboardItem(context.getResources()
                    .getString(R.string.album_dashboard_tile_map_txt));
            mapsDashboardItem.setCountSubtitle(mapCount);
            mapsDashboardItem.setPosition(ORIGINAL_MAPS_POSITION);
            mStaticalDashboardsItems.add(mapsDashboardItem);
        }

        // The globe tile depends on the GEO_POINT API, independently of maps.
        if (ApiAvailabilityManager.isApiAvailable(ApiAvailabilityManager.Api.GEO_POINT, context)) {
            GlobeDashboardItem globeDashboardItem = new GlobeDashboardItem(context.getResources()
                    .getString(R.string.album_dashboard_tile_globe_txt));
            globeDashboardItem.setCountSubtitle(mapCount);
            globeDashboardItem.setPosition(ORIGINAL_GLOBE_POSITION);
            mStaticalDashboardsItems.add(globeDashboardItem);
        }

        AbstractDashboardItem[] retVal = new AbstractDashboardItem[mStaticalDashboardsItems.size()];
        mStaticalDashboardsItems.toArray(retVal);

        return retVal;
    }
}
