package com.sonyericsson.album.video.player;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.sonyericsson.album.common.widget.horizontallist.HorizontalListView;
import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.scenesearch.SceneInfo;
import com.sonyericsson.album.video.scenesearch.SceneSearchManager;

/**
 * Owns one SceneSearchManager and turns its scroll, thumbnail click and background touch into
 * Listener calls. It counts as started only while the stored position is 0 or more.
 */
public class SceneSearchManagerWrapper {

    private SceneSearchManager mSceneSearchManager;
    private final Listener mListener;
    private int mStoredPosition = -1;
    private boolean mShouldPlayAfterSceneSearch;

    private final HorizontalListView.OnScrollListener mSceneSearchOnScrollListener =
            new HorizontalListView.OnScrollListener() {

        @Override
        public void onScroll(HorizontalListView parent, int scrolledPixels, int firstVisiblePosition,
                int visibleCount, int totalCount) {
            // While scrolling, the first visible thumbnail's play position is reported as
            // progress.
            int playPos = mSceneSearchManager.getPlayPositionByIndex(firstVisiblePosition);
            mListener.onProgressUpdate(playPos);
        }
    };

    private final AdapterView.OnItemClickListener mSceneSearchOnItemClickListener =
            new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            int playPos = mSceneSearchManager.getPlayPositionByIndex(position);
            // Read before stop(), which resets the stored position to -1 and shouldPlay to false.
            boolean shouldPlay = mShouldPlayAfterSceneSearch;
            stop();
            mListener.onStop(playPos, shouldPlay);
        }
    };

    private final View.OnTouchListener mSceneSearchOnBgImageTouchListener
            = new View.OnTouchListener () {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // Only ACTION_UP ends the search, resuming at the position stored by start().
                // Returning true consumes every touch on the background.
                int playPos = mStoredPosition;
                boolean shouldPlay = mShouldPlayAfterSceneSearch;
                stop();
                mListener.onStop(playPos, shouldPlay);
                }
            return true;
        }
    };

    interface Listener {
        /**
         * Called on progress update.
         * @param position the position to update progress to.
         */
        void onProgressUpdate(int position);

        /**
         * Called when the scene search should stop.
         * @param positionClicked The play position of the clicked thumbnail,
         * or the stored position if the background was touched.
         * @param shouldPlay if should be playing afterwards.
         */
        void onStop(int positionClicked, boolean shouldPlay);
    }

    /**
     * Constructor for the SceneSearchManagerWrapper.
     */
    SceneSearchManagerWrapper(Listener listener) {
        mListener = listener;
    }

    /**
     * Detaches the three listeners but does not stop the manager; init() calls stop() before this.
     */
    void destroy() {
        if (mSceneSearchManager != null) {
            mSceneSearchManager.setOnBgTouchListener(null);
            mSceneSearchManager.setOnItemClickListener(null);
            mSceneSearchManager.setOnScrollListener(null);
            mSceneSearchManager = null;
        }
    }

    /**
     * Initialize and create the scene search manager.
     * @param activity the Activity that instantiates the SceneSearchManagerWrapper.
     * @param view the root view containing the scene search thumbnail list and background image.
     */
    void init(Activity activity, View view) {
        // Re-initialising stops and detaches the previous manager before replacing it.
        if (mSceneSearchManager != null) {
            mSceneSearchManager.stop();
            destroy();
        }
        HorizontalListView sceneSearchList =
                (HorizontalListView) view.findViewById(R.id.scene_search_list);

        ImageView backgroundImage = (ImageView) view.findViewById(R.id.scene_search_bg_image);

        mSceneSearchManager = new SceneSearchManager(activity,
                sceneSearchList, backgroundImage, R.layout.listitem_scene_search);
        mSceneSearchManager.setOnScrollListener(mSceneSearchOnScrollListener);
        mSceneSearchManager.setOnItemClickListener(mSceneSearchOnItemClickListener);
        mSceneSearchManager.setOnBgTouchListener(mSceneSearchOnBgImageTouchListener);
    }

    /**
     * Start the scene search manager.
     * @param sceneInfo scene information.
     * @param startPosition the start position for scene search.
     * @param shouldPlay if should be playing after scene search.
     */
    void start(SceneInfo sceneInfo, int startPosition, boolean shouldPlay) {
        // Does nothing before init() or while already started. A null sceneInfo throws before
        // anything is stored or shown.
        if ((mSceneSearchManager != null) && (!isStarted())) {
            setSceneInfo(sceneInfo);
            mStoredPosition = startPosition;

            mSceneSearchManager.setVisibility(true);
            mSceneSearchManager.setMarkedPosition(startPosition);
            mSceneSearchManager.moveToCenter(startPosition, true);
            mShouldPlayAfterSceneSearch = shouldPlay;
        }
    }

    /**
     * Stop the scene search manager. It can be re-started by calling the {@link #start} method.
     */
    void stop() {
        // Does nothing unless started. Clearing the stored position makes isStarted() false again.
        if ((mSceneSearchManager != null) && isStarted()) {
            mSceneSearchManager.setVisibility(false);
            mSceneSearchManager.clearMarkedPosition();

            mSceneSearchManager.stop();

            mStoredPosition = -1;
            mShouldPlayAfterSceneSearch = false;
        }
    }

    /**
     * Get the closest play position for the given timestamp.
     * @param msec the timestamp
     * @return the playposition
     * @see SceneSearchManager#getClosestPlayPosition
     */
    int getClosestPlayPosition(int msec) {
        // Returns 0 before init() or after destroy().
        if (mSceneSearchManager == null) {
            return 0;
        }
        return mSceneSearchManager.getClosestPlayPosition(msec);
    }

    /**
     * Center at the given position. Used to re-position the scene thumbnails after seeking
     * has been performed.
     * @param msec the position to center at.
     */
    void moveToCenter(int msec) {
        if (mSceneSearchManager == null) {
            return;
        }
        mSceneSearchManager.moveToCenter(msec, false);
    }

    int getStoredPosition() {
        return mStoredPosition;
    }

    /**
     * Should use this method to determine if video should be playing after scene search.
     * @return true if should be playing.
     */
    boolean shouldPlayAfterSceneSearch() {
        return mShouldPlayAfterSceneSearch;
    }

    /**
     * All three must hold. After start() with a negative position this stays false, so stop() will
     * not act.
     */
    boolean isStarted() {
        return (mSceneSearchManager != null) && mSceneSearchManager.isStarted()
                && (mStoredPosition >= 0);
    }

    private void setSceneInfo(SceneInfo info) {
        if (info == null) {
            throw new IllegalArgumentException("SceneInfo not allowed to be null.");
        }
        mSceneSearchManager.start(info);
    }

}
