/*
 * Supplies the favorites banner source: it reads its preference key from a string resource,
 * reports the FAVORITES content type and builds a FavoriteAggregator tied to a new
 * CancellationSignal, which cancel() can later fire to stop that query.
 */
package com.sonyericsson.album.banner;

import android.content.Context;
import android.os.CancellationSignal;

import com.sonyericsson.album.R;
import com.sonyericsson.album.aggregator.properties.ContentTypes;
import com.sonyericsson.album.banner.aggregator.FavoriteAggregator;
import com.sonyericsson.album.banner.aggregator.PlaylistAggregator;

class FavoritesDataController implements DataController {

    private final String mPrefValue;

    private final Context mContext;

    /**
     * Static, so every instance of this controller shares one lock while each keeps its own
     * signal.
     */
    private static final Object sLock = new Object();

    private CancellationSignal mSignal;

    FavoritesDataController(Context context) {
        mContext = context;
        mPrefValue = context.getString(R.string.prefs_banner_favorites);
    }

    @Override
    public String getPrefValue() {
        return mPrefValue;
    }

    @Override
    public ContentTypes getType() {
        return ContentTypes.FAVORITES;
    }

    @Override
    public PlaylistAggregator getAggregator(boolean isMTpEnabled) {
        synchronized (sLock) {
            // Each call replaces the signal, so cancel() reaches only the query from the latest
            // getAggregator call.
            mSignal = new CancellationSignal();
        }
        // True caps the query at 3000 items through createWithLimit, and false asks createAll for
        // a limit of 0.
        return isMTpEnabled ? FavoriteAggregator.createWithLimit(mContext, mSignal)
                : FavoriteAggregator.createAll(mContext, mSignal);
    }

    @Override
    public void cancel() {
        synchronized (sLock) {
            if (mSignal != null) {
                mSignal.cancel();
            }
        }
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

}
