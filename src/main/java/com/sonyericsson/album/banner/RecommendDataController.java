/*
 * Supplies the recommended banner source over LOCAL_ALL content: it reads its preference key from
 * a string resource and, per getAggregator call, builds a MergedWeightPlaylistAggregator bound to
 * a new CancellationSignal. cancel() fires the signal from the latest call if any exists, and the
 * shared static lock keeps that from racing the replacement of the signal.
 */
package com.sonyericsson.album.banner;

import android.content.Context;
import android.os.CancellationSignal;
import android.support.annotation.NonNull;

import com.sonyericsson.album.R;
import com.sonyericsson.album.aggregator.properties.ContentTypes;
import com.sonyericsson.album.banner.aggregator.MergedWeightPlaylistAggregator;
import com.sonyericsson.album.banner.aggregator.PlaylistAggregator;

class RecommendDataController implements DataController {

    private final String mPrefValue;

    private final Context mContext;

    private static final Object sLock = new Object();

    private CancellationSignal mSignal;

    RecommendDataController(@NonNull Context context) {
        mContext = context;
        mPrefValue = context.getString(R.string.prefs_banner_recommend);
    }

    @Override
    public String getPrefValue() {
        return mPrefValue;
    }

    @Override
    public ContentTypes getType() {
        return ContentTypes.LOCAL_ALL;
    }

    @Override
    public PlaylistAggregator getAggregator(boolean isMTpEnabled) {
        synchronized (sLock) {
            mSignal = new CancellationSignal();
        }
        // Here the MTP flag is passed into the aggregator itself, not used to choose between
        // limited and unlimited factory methods.
        return new MergedWeightPlaylistAggregator(mContext, mSignal, isMTpEnabled);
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
