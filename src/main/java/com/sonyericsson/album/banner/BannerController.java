/*
 * Keeps one DataController that matches the stored banner-content preference, and tells a Callback
 * when its data goes stale. The constructor claims a content observer for image, video and extra
 * media URIs, listens for media-scanner broadcasts and preference changes, and picks a controller.
 * On first launch, a background task checks whether any favourites exist, stores RECOMMEND or
 * FAVORITE, and rebuilds the controller. getData blocks on a one-shot latch until that setup ends,
 * clears the invalidated flag and wraps the controller's aggregator in BannerMetadata. URI or
 * preference changes cancel the current controller and mark the data invalidated, and close
 * releases every registration.
 */
package com.sonyericsson.album.banner;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.CancellationSignal;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.sonyericsson.album.R;
import com.sonyericsson.album.aggregator.Aggregator;
import com.sonyericsson.album.aggregator.AggregatorFactory;
import com.sonyericsson.album.aggregator.Properties;
import com.sonyericsson.album.aggregator.properties.PropertiesCreator;
import com.sonyericsson.album.banner.aggregator.PlaylistAggregator;
import com.sonyericsson.album.banner.idd.IddBannerSettingsType;
import com.sonyericsson.album.banner.idd.IddLaunchSettingEvent;
import com.sonyericsson.album.common.mediaprovider.SomcMediaStoreHelper;
import com.sonyericsson.album.common.util.ExternalStorageUtil;
import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.util.AsyncTaskWrapper;
import com.sonyericsson.album.util.ContentChangeObserver;
import com.sonyericsson.album.util.ContentChangeObserverListener;
import com.sonyericsson.album.util.MediaScannerReceiver;
import com.sonyericsson.album.util.ObserverClaimer;
import com.sonyericsson.album.util.Preconditions;
import com.sonyericsson.album.util.UriData;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Controller for banner data and state.
 */
public class BannerController implements ContentChangeObserverListener {

    /**
     * Ties each banner source to the string resource holding its stored preference value; types
     * are matched by comparing these strings, never by ordinal.
     */
    private enum BannerType {
        RECOMMEND(R.string.prefs_banner_recommend),
        FAVORITE(R.string.prefs_banner_favorites),
        RANDOM(R.string.prefs_banner_random);

        private int mId;

        BannerType(int id) {
            mId = id;
        }

        String getPrefsValue(Context context) {
            return context.getString(mId);
        }
    }

    /**
     * Callback used for informing the user of data changes.
     */
    public interface Callback {
        /**
         * Called on change of media store data.
         */
        void onChange();
    }

    private SharedPreferences mPrefs;

    /**
     * Preference key holding the chosen banner type; the preference listener ignores every other
     * key.
     */
    private String mPrefKey;

    /**
     * Key of a boolean that counts as true when absent, and that the first-launch task sets to
     * false when it stores a choice.
     */
    private String mFirstTimePrefKey;

    /**
     * Current source of banner data; createController replaces it, and it is cancelled before a
     * change is triggered and on close.
     */
    private DataController mController;

    private Callback mCallback;

    private Context mContext;

    /**
     * Hands out the observer used here and takes it back in close.
     */
    private ObserverClaimer mClaimer;

    private ContentChangeObserver mContentChangeObserver;

    private CreateControllerTask mCreateControllerTask;

    private SharedPreferences.OnSharedPreferenceChangeListener mPrefsListener;

    /**
     * URIs whose change notifications invalidate the data; filled by initObserveUris and by
     * scanner broadcasts, and read by equalsUri.
     */
    private final ArrayList<UriData> mUris = new ArrayList<>();

    /**
     * True after construction and after each triggerChange, false once getData has run; while
     * true, onContentChange ignores further changes, so a burst of notifications yields one
     * callback.
     */
    private boolean mIsInvalidated;

    /**
     * Opened exactly once: by the constructor when this is not the first launch, or by the
     * first-launch task when it finishes or is cancelled.
     */
    private final CountDownLatch mLatch = new CountDownLatch(1);

    private final MediaScannerReceiver mMediaScannerReceiver = new MediaScannerReceiver(
        new MediaScannerReceiver.MediaScannerReceiverListener() {
            @Override
            public void onReceive(Context context, UriData uriData) {
                // Relies on UriData equality so that a repeated broadcast for the same URI adds no
                // second entry.
                if (!mUris.contains(uriData)) {
                    mUris.add(uriData);
                }
                // The change is reported before the observer is registered, so the newly scanned
                // content invalidates the data even though no notification arrived for it.
                onContentChange(uriData.getUri());
                mContentChangeObserver.registerObserverForUri(context, uriData.getUri(),
                        uriData.getDescendents());
            }
        });

    /**
     * Initializes the controller.
     *
     * @param context Any context.
     * @param callback The {@link Callback}.
     */
    public BannerController(Context context, Callback callback) {
        // Only the application context is kept, so the controller does not hold the caller's
        // context for its own lifetime.
        mContext = Preconditions.checkNotNull(context.getApplicationContext());
        mCallback = Preconditions.checkNotNull(callback);
        // Starting invalidated means content changes before the first getData fire no callback.
        mIsInvalidated = true;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        mPrefKey = mContext.getString(R.string.prefs_banner_contents_type);
        mFirstTimePrefKey = mContext.getString(R.string.prefs_banner_first_time);
        mClaimer = new ObserverClaimer(mContext.getContentResolver());
        mContentChangeObserver = mClaimer.claim();
        mContentChangeObserver.addContentChangeObserverListener(this);
        // Must follow the claim at 119, because initObserveUris registers each URI on that
        // observer.
        initObserveUris();
        mMediaScannerReceiver.registerMediaScannerReceiver(mContext);

        mPrefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                                  String key) {
                Logger.d(LogCat.BANNER, "Got change on prefs key: " + key);
                // Filters out other keys, such as the first-time flag that the task writes in the
                // same edit as the type.
                if (!mPrefKey.equals(key)) {
                    return;
                }
                // Rebuilds only when the stored value differs from the current controller's;
                // writing the same value again leaves the controller and its data alone.
                if (isNeedToUpdateController()) {
                    mController.cancel();
                    createController();
                    triggerChange();
                }
            }
        };
        mPrefs.registerOnSharedPreferenceChangeListener(mPrefsListener);

        // Builds a controller from the stored value, or RECOMMEND when none is stored, so
        // mController is non-null for the listener, for getData after a cancelled task, and for
        // close.
        createController();
        boolean firstTime = mPrefs.getBoolean(mFirstTimePrefKey, true);
        if (firstTime) {
            mCreateControllerTask = new CreateControllerTask();
            mCreateControllerTask.execute();
        } else {
            // A null value here means no type was ever stored, and then no launch event is
            // tracked.
            String selectedBannerType = mPrefs.getString(mPrefKey, null);
            if (null != selectedBannerType) {
                IddBannerSettingsType type =
                        IddBannerSettingsType.getType(context, selectedBannerType);
                // The false flag marks a normal launch, while the first-launch task passes true at
                // 300.
                IddLaunchSettingEvent.trackEvent(type, false);
            }
            createController();
            mPrefs.registerOnSharedPreferenceChangeListener(mPrefsListener);
            // No background work is pending on this path, so getData is released at once.
            mLatch.countDown();
        }
    }

    /**
     * Gets the actual {@link BannerMetadata}.
     *
     * @param refreshMetadataLists If true the metadata lists will be refreshed if possible.
     * @return The {@link BannerMetadata}.
     */
    public BannerMetadata getData(boolean refreshMetadataLists) {
        try {
            // Blocks the caller until setup ends; on interruption the method returns null instead
            // of metadata, so callers must handle null.
            mLatch.await();
        } catch (InterruptedException e) {
            Logger.d(LogCat.BANNER, "InterruptedException: " + e);
            return null;
        }
        // Reading the data re-arms invalidation, so the next matching content change fires the
        // callback again.
        if (mIsInvalidated) {
            Logger.d(LogCat.BANNER, "Data was invalidated. Returning banner data: " + mController);
            mIsInvalidated = false;
        }
        // The playlist aggregator supplies both the inner Aggregator and itself, and the content
        // type comes from whichever controller the preference selected.
        PlaylistAggregator aggregator = mController.getAggregator(refreshMetadataLists);
        return new BannerMetadata(aggregator.getAggregator(), aggregator, mController.getType());
    }

    /**
     * Check is the data is invalidated.
     *
     * @return True if the data is invalidated.
     */
    public boolean isInvalidated() {
        return mIsInvalidated;
    }

    /**
     * Closes the controller.
     */
    public void close() {
        // The task exists only on first launch; cancelling it still opens the latch through
        // onCancelled, so a waiting getData returns.
        if (mCreateControllerTask != null) {
            mCreateControllerTask.cancel();
        }
        mController.cancel();
        // The observer is abandoned back to the claimer before the claimer is quit.
        mClaimer.abandon(mContentChangeObserver);
        mClaimer.quit();
        mPrefs.unregisterOnSharedPreferenceChangeListener(mPrefsListener);
        mMediaScannerReceiver.unregisterMediaScannerReceiver(mContext);
    }

    @Override
    public void onContentChange(Uri uri) {
        Logger.d(LogCat.BANNER, "Got change on URI: " + uri);
        // A null URI is treated as a change to everything; nothing happens while the data is
        // already invalidated.
        if (!mIsInvalidated && (uri == null || equalsUri(uri))) {
            mController.cancel();
            triggerChange();
        }
    }

    /**
     * Entries flagged for descendants match by string prefix, others only exactly; for example the
     * images entry matches a URI that appends an item id to it, while the external-card entry
     * matches only its own URI.
     */
    private boolean equalsUri(Uri uri) {

        for (UriData uriData : mUris) {
            if (uriData.getDescendents()) {
                if (uri.toString().startsWith(uriData.getUri().toString())) {
                    return true;
                }
            } else {
                if (uriData.getUri().equals(uri)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Any value other than the favourites or random strings, including one stored by a type not
     * listed here, yields RecommendDataController, which is also the default from
     * getBannerPreference.
     */
    private void createController() {
        String prefValue = getBannerPreference();

        if (prefValue.equals(BannerType.FAVORITE.getPrefsValue(mContext))) {
            mController = new FavoritesDataController(mContext);
        } else if (prefValue.equals(BannerType.RANDOM.getPrefsValue(mContext))) {
            mController = new RandomDataController(mContext);
        } else {
            mController = new RecommendDataController(mContext);
        }
    }

    private void triggerChange() {
        Logger.d(LogCat.BANNER, "Banner data is invalidated");
        // The flag is set before the callback runs, so a callback that checks isInvalidated
        // already sees true.
        mIsInvalidated = true;
        mCallback.onChange();
    }

    private boolean isNeedToUpdateController() {
        if (mController == null) {
            return true;
        }
        String prefValue = getBannerPreference();
        // Controllers are compared by their preference string rather than by class.
        return !mController.getPrefValue().equals(prefValue);
    }

    private String getBannerPreference() {
        return mPrefs.getString(mPrefKey, BannerType.RECOMMEND.getPrefsValue(mContext));
    }

    private void initObserveUris() {
        final Uri somcMediaStoreUri = SomcMediaStoreHelper.getContentUri();
        mUris.add(new UriData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true));
        mUris.add(new UriData(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true));
        mUris.add(new UriData(somcMediaStoreUri, true));

        if (somcMediaStoreUri.toString().contains("somcmedia")) {
            // Replace somcmedia to media in URI
            Uri uri = Uri.parse(somcMediaStoreUri.toString().replaceFirst("somcmedia", "media"));
            mUris.add(new UriData(uri, true));
        }

        String path = ExternalStorageUtil.getExtCardPath(mContext);
        String uuid = ExternalStorageUtil.getUuid(mContext, path);
        // The external-card URI is added only when the card reports a UUID; it is lower-cased and
        // observed without descendants.
        if (uuid != null) {
            mUris.add(new UriData(Uri.parse("content://media/" + uuid.toLowerCase()), false));
        }

        for (UriData uriData : mUris) {
            mContentChangeObserver.registerObserverForUri(mContext, uriData.getUri(),
                    uriData.getDescendents());
        }
    }

    /**
     * Runs once on first launch to choose a default: RECOMMEND when the favourites aggregator is
     * empty, FAVORITE otherwise. The aggregator is closed by try-with-resources.
     */
    private class CreateControllerTask extends AsyncTaskWrapper<Void, Void, BannerType> {

        private final CancellationSignal mSignal = new CancellationSignal();

        @Override
        protected BannerType doInBackground(Void... params) {
            ContentResolver contentResolver = mContext.getContentResolver();
            Properties[] props = PropertiesCreator.getFavoritesProperties(mContext, true, 1);
            try (Aggregator aggregator =
                    AggregatorFactory.newAggregatorOrSkeleton(contentResolver, null, props)) {
                return aggregator.isEmpty() ? BannerType.RECOMMEND : BannerType.FAVORITE;
            }
        }

        @Override
        protected void onPostExecute(BannerType type) {
            IddBannerSettingsType setting = IddBannerSettingsType.getType(mContext,
                    type.getPrefsValue(mContext));
            IddLaunchSettingEvent.trackEvent(setting, true);
            // Clearing the first-time flag makes every later construction take the constructor's
            // else branch; the type is written in the same apply.
            mPrefs.edit().putBoolean(mFirstTimePrefKey, false)
                    .putString(mPrefKey, type.getPrefsValue(mContext)).apply();
            createController();
            mPrefs.registerOnSharedPreferenceChangeListener(mPrefsListener);
            // The latch opens only after the controller is rebuilt, so a waiting getData sees the
            // chosen type.
            mLatch.countDown();
        }

        @Override
        protected void onCancelled(BannerType bannerType) {
            // When cancelled, no preference is written and the first-time flag stays set, so the
            // next construction runs the task again.
            mLatch.countDown();
        }

        /**
         * Cancels both the signal and the task. onCancelled only releases getData, so no
         * preference is written.
         */
        void cancel() {
            mSignal.cancel();
            cancel(true);
        }
    }
}
