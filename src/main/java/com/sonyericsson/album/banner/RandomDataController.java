/*
 * Supplies the random banner source over LOCAL_ALL content: it reads its preference key from a
 * string resource and builds a RandomAllAggregator bound to a new CancellationSignal, limited or
 * unlimited by the MTP flag. cancel() fires the signal from the most recent getAggregator call, if
 * one has been made.
 */
package com.sonyericsson.album.banner;

import android.content.Context;
import android.os.CancellationSignal;
import android.support.annotation.NonNull;

import com.sonyericsson.album.R;
import com.sonyericsson.album.aggregator.properties.ContentTypes;
import com.sonyericsson.album.banner.aggregator.PlaylistAggregator;
import com.sonyericsson.album.banner.aggregator.RandomAllAggregator;

public class RandomDataController implements DataController {

    private final String mPreValue;

    private final Context mContext;

    /**
     * Static lock shared by all instances, guarding the swap of the per-instance signal against a
     * concurrent cancel().
     */
    private static final Object sLock = new Object();

    private CancellationSignal mSignal;

    RandomDataController(@NonNull Context context) {
        mContext = context;
        mPreValue = context.getString(R.string.prefs_banner_random);
    }

    @Override
    public String getPrefValue() {
        return mPreValue;
    }

    @Override
    public ContentTypes getType() {
        return ContentTypes.LOCAL_ALL;
    }

    @Override
    public PlaylistAggregator getAggregator(boolean isMTpEnabled) {
        synchronized (sLock) {
            // A fresh signal per aggregator means an earlier cancel() does not affect this new
            // query.
            mSignal = new CancellationSignal();
        }
        // The flag only selects the factory method; both get the same context and signal.
        return isMTpEnabled ? RandomAllAggregator.createWithLimit(mContext, mSignal)
                : RandomAllAggregator.createAll(mContext, mSignal);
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
