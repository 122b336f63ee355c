package com.sonyericsson.album.ui.banner;

import android.os.SystemClock;

import com.sonyericsson.album.adapter.ItemBroker;
import com.sonyericsson.album.aggregator.properties.ContentTypes;
import com.sonyericsson.album.banner.RandomBannerType;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.ui.banner.drawable.BannerDrawable;
import com.sonyericsson.album.ui.banner.drawable.UiDrawable;
import com.sonyericsson.album.ui.banner.drawable.UiDrawableFactory;
import com.sonyericsson.album.util.TextureRef;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link BannerLoader} fetches {@link BannerDrawable}s and tracks whether they are loaded or not.
 * When a Drawable is fetched, the closest previously-fetched Drawable is discarded i.e. if the
 * {@link ItemBroker} moves to the next item, the previous {@link BannerDrawable} is thrown out.
 */
public class BannerLoader implements UiDrawable.LoadListener {

    /**
     * Number of {@link BannerDrawable}s that are kept loaded.
     */
    private static final int NUM_DRAWABLES_TO_KEEP_LOADED = 1;
    private static final boolean SHOW_DEFAULT_BG = false;
    /**
     * Time for guaranteeing a minimum time of visibility for the default drawable.
     */
    private static final long TIME_TO_SHOW_DEFAULT_DRAWABLE = 200;
    private final ItemBroker mBroker;
    private final UiDrawable.LoadListener mChangeListener;
    private final UiDrawableFactory mDrawableFactory;
    /**
     * Entry i holds the banner for mBroker.getOffsetItem(i), and entry 0 is the one shown. A
     * default banner has a null item and is kept alone at entry 0.
     */
    private final List<BannerData> mBannerData = new ArrayList<BannerLoader.BannerData>();

    /**
     * The item whose banner should be shown. Loaded drawables for any other item are not passed
     * on.
     */
    private DesiredItemMetadata mDesiredItemMetadata = new DesiredItemMetadata();

    private final ItemChangedListener mItemChangedListener;
    private long mDefaultDrawableDisplayedAt;
    private BannerData mDefaultDrawable;

    private static class DesiredItemMetadata {

        /** Identity of the item whose banner is wanted, 0 if none. */
        private long mDesiredItemIdentity = 0;
        /** Banner type of the wanted item. */
        private RandomBannerType mRandomBannerType = null;
    }

    public interface ItemChangedListener {
        public void onItemChanged(AlbumItem listItem);
    }

    /**
     * A drawable paired with its item; a null item marks a default banner. mIsLoaded is set only
     * from onLoaded.
     */
    private class BannerData {
        private final BannerDrawable mDrawable;
        private final AlbumItem mItem;
        private boolean mIsLoaded;

        public BannerData(AlbumItem item, BannerDrawable drawable) {
            mDrawable = drawable;
            mItem = item;
        }

        public void load() {
            mDrawable.load(BannerLoader.this);
        }

        public void cancel() {
            mDrawable.cancelRequests();
        }
    }

    /**
     * Creates a new {@link BannerLoader}.
     * @param broker the {@link ItemBroker} for retrieving the relevant item in case more than
     *            one is visible.
     * @param changeListener the user of {@link BannerDrawable}s, for listening onLoad changes.
     * @param drawableFactory fetches the {@link BannerDrawable} to use for an {@link AlbumItem}.
     * @param itemChangedListener listener that will get notified every time we have drawn a
     *            banner for a new item.
     */
    public BannerLoader(final ItemBroker broker, final UiDrawable.LoadListener changeListener,
            final UiDrawableFactory drawableFactory, ItemChangedListener itemChangedListener) {
        mBroker = broker;
        mChangeListener = changeListener;
        mDrawableFactory = drawableFactory;
        mItemChangedListener = itemChangedListener;
    }

    /**
     * Fetches the right {@link BannerDrawable} to show for the current item in the ItemBroker,
     * even if an existing banner exists for the item.
     * @param bg if there is no update with an item, this is our fallback background
     * @return the newly loaded drawable or null, if there is no drawable at this moment. The
     *         {@link UiDrawable.LoadListener} will always be notified when the fully loaded
     *         drawable is ready, so this does not need to be checked.
     */
    public BannerDrawable forceUpdate(TextureRef bg) {
        // A null item leads to the default-banner path.
        final AlbumItem item = mBroker.getItem();
        BannerDrawable bannerDrawable = doUpdate(item, true);
        // This fallback drawable is loaded with no listener and is not kept in mBannerData, so no
        // onLoaded follows for it.
        if (bannerDrawable == null && bg != null && item != null) {
            bannerDrawable = mDrawableFactory.createBannerDrawable(item, bg);
            bannerDrawable.load(null);
        }
        return bannerDrawable;
    }

    /**
     * If not already loaded, creates a {@link BannerDrawable} for the current item and
     * notifies the {@link UiDrawable.LoadListener} when the drawable is fully loaded.
     */
    public void update() {
        if (showDefaultDrawableBeforeLoading()) {
            return;
        }

        if (mBroker == null) {
            return;
        }

        // An empty list always forces a fetch, even when the broker reports no change.
        if (!mBroker.hasChanged() && !mBannerData.isEmpty()) {
            return;
        }

        doUpdate(mBroker.getItem(), false);
    }

    private BannerDrawable doUpdateToShowDefaultBanner(boolean forceUpdate) {
        // A forced update also returns null while the default banner is already held.
        if (isShowingDefaultBanner()) {
            return null;
        }

        // Empty desired metadata
        mDesiredItemMetadata.mDesiredItemIdentity = 0;
        mDesiredItemMetadata.mRandomBannerType = null;
        // Make space for default background as first item

        while (mBannerData.size() > 0) {
            // Cancels the pending requests of every held banner, so the default banner ends up
            // alone at entry 0.
            mBannerData.remove(0).cancel();
        }

        BannerData bannerData = createDefaultBanner();

        mBannerData.add(bannerData);
        bannerData.load();
        // mIsLoaded is already true here only if load() finished synchronously through onLoaded.
        if (bannerData.mIsLoaded) {
            if (!forceUpdate) {
                notifyDrawableLoaded(bannerData);
            } else {
                // Default banners always pass this check.
                if (updateLastDisplayedItem(bannerData)) {
                    return bannerData.mDrawable;
                }
            }
        }
        return null;
    }

    private BannerDrawable doUpdate(AlbumItem item, boolean forceUpdate) {
        if (item == null) {
            return doUpdateToShowDefaultBanner(forceUpdate);
        }

        AlbumItem oldItem;
        // The previous desired id is kept so the item-changed listener fires only on a real
        // change.
        final long oldId = mDesiredItemMetadata.mDesiredItemIdentity;

        mDesiredItemMetadata.mDesiredItemIdentity = item.getIdentity();
        mDesiredItemMetadata.mRandomBannerType = item.getBannerType();

        // populate mBannerData
        for (int i = 0; i < NUM_DRAWABLES_TO_KEEP_LOADED; i++) {
            // Offset 0 is the current item. With one drawable kept, only entry 0 is filled, and a
            // missing offset item stops the loop.
            oldItem = mBroker.getOffsetItem(i);
            if (oldItem == null) {
                break;
            }

            // Clean first whatever is wrong to even get rid of outdated older drawables
            while (mBannerData.size() > i) {
                // Drops entries at i whose identity or banner type differ, including a default
                // banner. Later entries shift down and are checked in turn.
                BannerData bannerData = mBannerData.get(i);
                if (bannerData.mItem == null || bannerData.mItem.getIdentity() != oldItem .getIdentity()
                    || bannerData.mItem.getBannerType() != mDesiredItemMetadata.mRandomBannerType) {
                    bannerData = mBannerData.remove(i);
                    bannerData.cancel();
                } else {
                    break;
                }
            }

            // Check if we need to create
            if (mBannerData.size() == i) {
                // A null bg builds the item's regular banner rather than the fallback.
                BannerData bannerData = createBannerData(oldItem, null);

                mBannerData.add(bannerData);
                bannerData.load();
            }
        }

        if (!mBannerData.isEmpty()) {
            // Fires only when the desired identity changes and something is held, not on every
            // refresh.
            if (mDesiredItemMetadata.mDesiredItemIdentity != oldId) {
                mItemChangedListener.onItemChanged(item);
            }
            // Check if first is loaded
            BannerData bannerData = mBannerData.get(0);
            if (bannerData.mIsLoaded) {
                if (!forceUpdate) {
                    notifyDrawableLoaded(bannerData);
                } else {
                    // A forced update returns the drawable to the caller instead of notifying
                    // mChangeListener.
                    if (updateLastDisplayedItem(bannerData)) {
                        return bannerData.mDrawable;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void onLoaded(UiDrawable uiDrawable) {
        if (mDefaultDrawable != null && uiDrawable == mDefaultDrawable.mDrawable) {
           mDefaultDrawable.mIsLoaded = true;
           mDefaultDrawableDisplayedAt = SystemClock.uptimeMillis();
           mChangeListener.onLoaded(mDefaultDrawable.mDrawable);
           return;
        }
        for (final BannerData bannerData : mBannerData) {
            // Matched by reference. Callbacks for cancelled drawables that have left the list are
            // ignored.
            if (bannerData.mDrawable == uiDrawable) {
                bannerData.mIsLoaded = true;
                notifyDrawableLoaded(bannerData);
                break;
            }
        }
    }

    /**
     * Free all cached drawables.
     */
    public void clear() {
        // Cancels pending loads. The desired metadata stays set, and the next update() fetches
        // again because the list is empty.
        for (final BannerData bannerData : mBannerData) {
            bannerData.cancel();
        }
        mBannerData.clear();
    }

    /**
     * Can be called any time after {@link #update()} call.
     * @return True if the first banner held by this {@link BannerLoader} is a default banner.
     */
    public boolean isShowingDefaultBanner() {
        if (mBannerData.isEmpty()) {
            return false;
        }

        BannerData bannerData = mBannerData.get(0);
        // A default banner has a drawable but no item.
        return bannerData.mItem == null && bannerData.mDrawable != null;
    }

    private void notifyDrawableLoaded(BannerData bannerData) {
        if (updateLastDisplayedItem(bannerData)) {
            mChangeListener.onLoaded(bannerData.mDrawable);
        }
    }

    /**
     * Checks the banner's item against mDesiredItemIdentity. Default banners (without item)
     * always match.
     * @param bannerData the banner to check.
     * @return true if the banner's item is still the desired one.
     */
    private boolean updateLastDisplayedItem(BannerData bannerData) {
        if (bannerData.mItem == null) {
            return true;
        }
        return bannerData.mItem.getIdentity() == mDesiredItemMetadata.mDesiredItemIdentity;
    }

    private BannerData createBannerData(AlbumItem item, TextureRef bg) {
        BannerDrawable drawable = mDrawableFactory.createBannerDrawable(item, bg);
        return new BannerData(item, drawable);
    }

    private BannerData createDefaultBannerData() {
        BannerDrawable drawable = mDrawableFactory.createBannerDefaultDrawable();
        return new BannerData(null, drawable);
    }

    private BannerData createDefaultBanner() {
        // The favorites content type gets its own default banner; every other type gets the
        // recommendation default.
        return ContentTypes.FAVORITES.equals(mBroker.getContentType()) ? createDefaultFavoriteBannerData()
                : createDefaultRecommendBannerData();
    }

    private BannerData createDefaultFavoriteBannerData() {
        BannerDrawable drawable = mDrawableFactory.createDefaultFavoriteBannerDrawable();
        return new BannerData(null, drawable);
    }

    private BannerData createDefaultRecommendBannerData() {
        BannerDrawable drawable = mDrawableFactory.createDefaultRecommendBannerDrawable();
        return new BannerData(null, drawable);
    }

    /**
     *
     * @return true if the default drawable should be shown before the current drawable
     */
    private boolean showDefaultDrawableBeforeLoading() {
        return false;
    }

}
