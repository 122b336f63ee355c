/*
 * Builds a scene-browsing strip from a horizontal list and a background image, driven by a
 * SceneInfo. start installs an adapter built from the SceneInfo and marks the manager started, and
 * stop tears the adapter down. The state-dependent public methods throw IllegalStateException
 * until start has run. They map play positions to list indexes with mSceneInfo.getClosestIndex,
 * and map back with getPlayPosition, to scroll or mark items. Focus changes reported by the
 * adapter scroll the focused item to the center. optimizeNumOfImages sets a skip interval on the
 * SceneInfo so each visible image covers about 2 mm of the controller width.
 */
package com.sonyericsson.album.video.scenesearch;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.sonyericsson.album.common.widget.horizontallist.HorizontalListView;

/**
 * Manages the HorizontalListView used for scene searching.
 */
public class SceneSearchManager {

    /**
     * Millimeters in 1 inch.
     */
    private static final float MILLIMETER_PER_INCH = 25.4f;
    /**
     * Threshold number that become 1 image shows 2mm.
     */
    private static final float THRESHOLD_WIDHT_PER_IMAGE = 2.0f;

    /**
     * Shares visibility with the list in setVisibility; touch listeners for it go through
     * setOnBgTouchListener.
     */
    private final ImageView mBgView;
    private final Context mContext;
    private final int mLayoutId;
    private final HorizontalListView mHorizontalListView;

    /**
     * Replaced together with mSceneInfo in setAdapter; both are null before the first start and
     * after stop.
     */
    private SceneSearchAdapter mAdapter;
    /**
     * Guard checked by every position, marking, visibility and sizing method.
     */
    private boolean mIsStarted;
    private SceneInfo mSceneInfo;

    public SceneSearchManager(
            Context context,
            HorizontalListView horizontalListView,
            ImageView bgView,
            int layoutId) {

        // Null arguments are rejected here, so later calls can dereference these fields without
        // checks.
        if (context == null) {
            throw new IllegalArgumentException("Context not allowed to be null.");
        } else if (horizontalListView == null) {
            throw new IllegalArgumentException("HorizontalListView not allowed to be null.");
        } else if (bgView == null) {
            throw new IllegalArgumentException("ImageView not allowed to be null.");
        }

        mContext = context;
        mLayoutId = layoutId;
        mBgView = bgView;
        mHorizontalListView = horizontalListView;
    }

    public void setOnScrollListener(HorizontalListView.OnScrollListener listner) {
        mHorizontalListView.setOnScrollListener(listner);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mHorizontalListView.setOnItemClickListener(listener);
    }

    public void setOnBgTouchListener(View.OnTouchListener listener) {
        mBgView.setOnTouchListener(listener);
    }

    public void start(SceneInfo sceneInfo) {

        if (sceneInfo == null) {
            throw new IllegalArgumentException("Args not allowed to be null.");
        }

        // An equal SceneInfo keeps the current adapter and its marked item, so repeated start
        // calls with the same data do not rebuild the list.
        if (!sceneInfo.equals(mSceneInfo)) {
            setAdapter(sceneInfo);
        }
        mIsStarted = true;
    }

    public void stop() {
        // Destroys the adapter, detaches it from the list and clears mSceneInfo, so the next start
        // with any SceneInfo builds a fresh adapter.
        setAdapter(null);
        mIsStarted = false;
    }

    public boolean isStarted() {
        return mIsStarted;
    }

    public void setVisibility(boolean isVisible) {
        if (!mIsStarted) {
            throw new IllegalStateException("Not started.");
        }

        // GONE rather than INVISIBLE, so the hidden strip and background take no layout space.
        int visibility = isVisible ? View.VISIBLE : View.GONE;
        mHorizontalListView.setVisibility(visibility);
        mBgView.setVisibility(visibility);
    }

    /**
     * Returns the play position of the scene actually centered, which is the closest scene rather
     * than the requested value.
     */
    public int moveToCenter(int playPosition, boolean isSmooth) {

        if (!mIsStarted) {
            throw new IllegalStateException("Not started.");
        }

        return moveToCenterByPlayPosition(playPosition, isSmooth);
    }

    public void moveToCenterByIndex(int index, boolean isSmooth) {

        if (!mIsStarted) {
            throw new IllegalStateException("Not started.");
        }

        // The index is passed to the list unchanged, with no range check.
        mHorizontalListView.setSelection(index, isSmooth);
    }

    /**
     * Snaps a position to the nearest scene without scrolling the list.
     */
    public int getClosestPlayPosition(int playPosition) {

        if (!mIsStarted) {
            throw new IllegalStateException("Not started.");
        }

        // Get closest index on play position.
        int index = mSceneInfo.getClosestIndex(playPosition);

        // Get play position on the index.
        int centerPlayPosition = mSceneInfo.getPlayPosition(index);

        return centerPlayPosition;
    }

    public int getPlayPositionByIndex(int index) {

        if (!mIsStarted) {
            throw new IllegalStateException("Not started.");
        }

        int correctedOrientationIndex = mSceneInfo.getPlayPosition(index);

        return correctedOrientationIndex;
    }

    /**
     * Marks the scene nearest to the position, not an exact match.
     */
    public void setMarkedPosition(int playPosition) {

        if (!mIsStarted) {
            throw new IllegalStateException("Not started.");
        }

        // Get closest index on play position.
        int index = mSceneInfo.getClosestIndex(playPosition);

        mAdapter.setMarkedPosition(index);
    }

    public void clearMarkedPosition() {

        if (!mIsStarted) {
            throw new IllegalStateException("Not started.");
        }

        mAdapter.clearMarkedPosition();
    }

    /**
     * Must run after start, because it writes the skip interval into the current SceneInfo. The
     * interval is lost when start installs a different SceneInfo.
     */
    public void optimizeNumOfImages(int controllerWidthPixel, DisplayMetrics display) {

        if (!mIsStarted) {
            throw new IllegalStateException("Not started.");
        } else if (controllerWidthPixel <= 0) {
            throw new IllegalArgumentException("Invalid controllerWidthPixel.");
        } else if (display == null) {
            throw new IllegalArgumentException("DisplayMetrics not allowed to be null.");
        }

        int addend = computeAddend(controllerWidthPixel, display);
        mSceneInfo.setSkipInterval(addend);
    }

    private int moveToCenterByPlayPosition(int playPosition, boolean isSmooth) {

        // Get closest index on play position.
        int index = mSceneInfo.getClosestIndex(playPosition);
        moveToCenterByIndex(index, isSmooth);

        // Get play position on the index.
        int centerPlayPosition = mSceneInfo.getPlayPosition(index);

        return centerPlayPosition;
    }

    /**
     * The old adapter is destroyed before it is replaced. A null sceneInfo leaves the list with no
     * adapter. The focus listener is attached after init.
     */
    private void setAdapter(SceneInfo sceneInfo) {

        if (mAdapter != null) {
            mAdapter.destroy();
        }

        mSceneInfo = sceneInfo;
        if (mSceneInfo != null) {
            mAdapter = new SceneSearchAdapter(mContext, mLayoutId, mSceneInfo);
            mAdapter.init();
            mAdapter.setOnFocusChangeListener(mOnFocusChangeListener);
        } else {
            mAdapter = null;
        }

        mHorizontalListView.setAdapter(mAdapter);
    }

    private int computeAddend(int controllerWidthPixel, DisplayMetrics display) {

        // Uses xdpi in portrait and ydpi in any other orientation.
        float densityDpi = mContext.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT ? display.xdpi : display.ydpi;

        // Example: 1080 px at 400 dpi is 2.7 in, which is 68.58 mm.
        float millimeter = (controllerWidthPixel / densityDpi) * MILLIMETER_PER_INCH;

        // Calc "1 image will shows".
        float widthPerImage = millimeter / mSceneInfo.getCount(true);
        if (widthPerImage < THRESHOLD_WIDHT_PER_IMAGE) {

            // Calc number of skip rate. (need inversed skip value)
            float reductionRatio = THRESHOLD_WIDHT_PER_IMAGE / widthPerImage;
            // Continuing the example, 2.0 / 0.6858 ≈ 2.92. Adding 1 and truncating gives a skip
            // interval of 3. Any ratio always yields at least 2.
            return (int) (1 + reductionRatio);
        }

        return 1;
    }

    /**
     * Centers the focused item with a smooth scroll. It goes through moveToCenterByIndex, so it
     * throws if focus arrives while the manager is stopped.
     */
    private final SceneSearchAdapter.OnFocusChangeListener mOnFocusChangeListener =
                new SceneSearchAdapter.OnFocusChangeListener() {
        @Override
        public void onFocusChange(int index) {
            moveToCenterByIndex(index, true);
        }
    };
}
