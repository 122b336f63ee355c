/*
 * Adds banner-playlist control and Bundle extras to a playlist aggregator. Subclasses supply the
 * type and weight, and this class forwards shuffle, removal, playability and close calls to the
 * shared BannerContentPlaylist.
 */
package com.sonyericsson.album.banner.aggregator;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.sonyericsson.album.aggregator.Aggregator;
import com.sonyericsson.album.banner.RandomBannerType;
import com.sonyericsson.album.banner.RandomTypeWeightGetter;

abstract class WeightPlaylistAggregator extends PlaylistAggregator
        implements RandomTypeWeightGetter<RandomBannerType> {

    /**
     * Holds the same playlist object that was given to the superclass, kept here so its
     * banner-specific methods can be called.
     */
    private BannerContentPlaylist mBannerContentPlaylist;

    WeightPlaylistAggregator(@NonNull Aggregator aggregator,
            @NonNull BannerContentPlaylist playlist) {
        super(aggregator, playlist);
        mBannerContentPlaylist = playlist;
    }

    /**
     * Closes the superclass first and the playlist after it.
     */
    @Override
    public void close() {
        super.close();
        mBannerContentPlaylist.close();
    }

    void shuffle() {
        mBannerContentPlaylist.shuffle();
    }

    void removeId(long id) {
        mBannerContentPlaylist.removeId(id);
    }

    boolean isPlayable() {
        return mBannerContentPlaylist.isPlayable();
    }

    /**
     * Stores getType() as a Serializable under the key "RandomBannerType", the enum's simple class
     * name, so a reader must use that key.
     */
    @Override
    public Bundle getExtras() {
        Bundle arg = new Bundle();
        arg.putSerializable(RandomBannerType.class.getSimpleName(), getType());
        return arg;
    }
}
