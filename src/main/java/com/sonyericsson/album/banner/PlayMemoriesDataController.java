/*
 * Supplies the highlights banner with PlayMemories Online data: the content URIs to observe, the
 * properties to build, the preference keys to watch, and a check on whether this source may be
 * used. isEnabled requires the highlights preference, a signed-in notifier state, a network
 * connection and an online service status. It checks them in that order and stops at the first
 * false one.
 */
package com.sonyericsson.album.banner;

import android.content.Context;
import android.preference.PreferenceManager;

import com.sonyericsson.album.R;
import com.sonyericsson.album.aggregator.properties.ContentTypes;
import com.sonyericsson.album.aggregator.Properties;
import com.sonyericsson.album.aggregator.properties.PropertiesCreator;
import com.sonyericsson.album.online.playmemories.PlayMemoriesNotifier;
import com.sonyericsson.album.online.playmemories.PlayMemoriesState;
import com.sonyericsson.album.common.net.NetworkHelper;
import com.sonyericsson.album.online.playmemories.provider.CollectionItems;
import com.sonyericsson.album.online.playmemories.provider.Collections;
import com.sonyericsson.album.online.playmemories.provider.Items;
import com.sonyericsson.album.online.playmemories.status.PlayMemoriesServiceStatus;
import com.sonyericsson.album.util.Preconditions;
import com.sonyericsson.album.util.UriData;

/**
 * {@link PlayMemoriesDataController} controls data for PlayMemories items.
 */
public class PlayMemoriesDataController implements DataController {

    /**
     * Static and shared by all instances; getUris hands out a cloned array, so changes to that
     * array leave this one intact.
     */
    private static final UriData[] sUris = {
        new UriData(Items.CONTENT_URI),
        new UriData(CollectionItems.CONTENT_URI),
        new UriData(Collections.CONTENT_URI),
    };

    private final PlayMemoriesNotifier mPlayMemoriesNotifier;
    private final String[] mPrefKeys;
    private final String mIsPlayMemoriesHighlightsEnabledKey;
    private Context mContext;
    private final NetworkHelper mNetworkHelper;

    /**
     * Constructs {@link PlayMemoriesDataController}.
     *
     * @param context instance
     * @param notifier instance
     * @param networkHelper instance
     */
    public PlayMemoriesDataController(Context context, PlayMemoriesNotifier notifier, NetworkHelper networkHelper) {
        mPlayMemoriesNotifier = Preconditions.checkNotNull(notifier);
        mContext = Preconditions.checkNotNull(context);
        // Resolved once and reused by isEnabled. It is also the first of the keys getPrefKeys
        // returns.
        mIsPlayMemoriesHighlightsEnabledKey = mContext.getResources().getString(
                R.string.prefs_recall_banner_source_is_pmo);
        // The highlights-enabled key and the service-status key; getPrefKeys returns a copy of
        // this array.
        mPrefKeys = new String[] {
                mIsPlayMemoriesHighlightsEnabledKey,
                context.getString(R.string.prefs_pmo_service_status)
        };
        mNetworkHelper = networkHelper;
    }

    public Properties[] getProperties() {
        return PropertiesCreator.getPlayMemoriesHighlightsProperties(mContext);
    }

    public UriData[] getUris() {
        return sUris.clone();
    }

    public String[] getPrefKeys() {
        return mPrefKeys.clone();
    }

    @Override
    public ContentTypes getType() {
        return ContentTypes.HIGHLIGHTS;
    }

    @Override
    public boolean isEnabled() {
        // A missing preference counts as true, so the source stays enabled until the preference is
        // set to false.
        return PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(
                mIsPlayMemoriesHighlightsEnabledKey, true)
                && mPlayMemoriesNotifier.getState().equals(PlayMemoriesState.SIGNED_IN) // PMO Sign-in
                && mNetworkHelper.isConnected() // Network
                && PlayMemoriesServiceStatus.isOnline(mContext); // POMS service is online.
    }

}
