package com.sonyericsson.album.video.player.subtitle;

import android.content.Context;
import android.view.SurfaceHolder;

import com.sonyericsson.album.video.common.Logger;
import com.sonyericsson.album.video.common.UserSetting;

/**
 * A handler utility for subtitle rendering.
 */
public class SubtitleHandler {
    private final Context mContext;
    private final UserSetting mUserSetting;

    private ISubtitleAdapter mSubtitleAdapter;
    private ISubtitleRenderer mRenderer;

    private SubtitleData mSubtitleData;
    /**
     * Both positions are -1 when nothing is displayed. Otherwise they hold the position last
     * rendered and the time the renderer reported for the next redraw.
     */
    private int mCurrentStartPosition = INVALID_TIME;
    private int mNextUpdatePosition = INVALID_TIME;

    private static final int INVALID_TIME = -1;

    private boolean mIsSeeking;

    /**
     * Creates SubtitleHandler instance.
     *
     * @param context the Context.
     */
    public SubtitleHandler(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context not allowed to be null");
        }
        mContext = context;
        // Settings are loaded once here because every render reads them.
        mUserSetting = UserSetting.getInstance(mContext);
        mUserSetting.ensureLoaded();
    }

    /**
     * Returns whether or not SurfaceHolder is prepared.
     *
     * @return true if SurfaceHolder is prepared
     */
    public boolean isPrepared() {
        return (mRenderer != null);
    }

    /**
     * Prepares SurfaceHolder and SubtitleAdapter.
     *
     * @param surface SurfaceHolder for the subtitle rendering
     * @param isEnabled true if subtitle should be enabled
     * @param adapter adapter which manages subtitles
     */
    public void prepare(SurfaceHolder surface, boolean isEnabled, ISubtitleAdapter adapter) {
        if (surface == null) {
            throw new IllegalArgumentException("SurfaceHolder not allowed to be null");
        }
        if (adapter == null) {
            throw new IllegalArgumentException("ISubtitleAdapter not allowed to be null");
        }

        // The old renderer's surface is cleared before it is replaced, so its content does not
        // linger.
        if (isPrepared()) {
            mRenderer.clear();
        }
        mSubtitleAdapter = adapter;
        mRenderer = createSubtitleRenderer(mContext, surface, mSubtitleAdapter.getDataType());
        mRenderer.enable(isEnabled);

        // The new surface is cleared, and cached data is redrawn only if its type matches the
        // adapter. Data of the other type is dropped because this renderer cannot draw it.
        mRenderer.clear();

        // Render for the correct display type
        if (mSubtitleData != null) {
            boolean matchesAdapter = mSubtitleData.getDataType().equals(adapter.getDataType());
            if (mCurrentStartPosition != INVALID_TIME && matchesAdapter) {
                mRenderer.render(mSubtitleData, mCurrentStartPosition, mUserSetting
                        .getSubtitleSetting());
            }
            if (!matchesAdapter) {
                mSubtitleData = null;
            }
        }
    }

    /**
     * Releases the renderer.
     */
    public void release() {
        // Does not clear the surface. Afterwards render logs and returns, while enable and
        // isEnabled throw.
        mRenderer = null;
    }

    /**
     * Clears current text/subtitle image and SubtitleAdapter.
     */
    public void clear() {
        if (mRenderer != null) {
            mRenderer.clear();
        }

        if (mSubtitleAdapter != null) {
            mSubtitleAdapter.clear();
            mSubtitleAdapter = null;
        }

        mSubtitleData = null;
        clearPositionInfo();
    }

    /**
     * Clears current SubtitleData.
     */
    public void clearCurrentData() {
        mSubtitleData = null;
    }

    /**
     * Renders subtitle for target startPosition.
     *
     * @param startPosition the offset from the beginning of the data source, in milliseconds.
     */
    public void render(int startPosition) {
        if (startPosition < 0) {
            throw new IllegalArgumentException(
                    "Invalid startPosition.");
        } else if (mRenderer == null) {
            Logger.e("Render is ignored since Renderer is not set yet.");
            return;
        } else if (mSubtitleAdapter == null) {
            return;
        }

        SubtitleData sData = mSubtitleAdapter.getSubtitleData(startPosition);
        // A change is detected by start time alone, so new content with the same start time counts
        // as unchanged.
        boolean changed = isSubtitleDataChanged(sData);

        // Skip this process when startPosition is still active and the data has not changed
        if (!needToRender(startPosition) && !changed) {
            return;
        }
        if (changed) {
            mSubtitleData = sData;
        }

        if (mSubtitleData != null) {
            mNextUpdatePosition = mRenderer.render(mSubtitleData, startPosition,
                    mUserSetting.getSubtitleSetting());
            // -1 means the position is out of range or there was no canvas. The data is dropped so
            // the next call fetches and draws again.
            if (mNextUpdatePosition != INVALID_TIME) {
                mCurrentStartPosition = startPosition;
            } else {
                mCurrentStartPosition = INVALID_TIME;
                mSubtitleData = null;
            }
        } else {
            mRenderer.clear();
        }
    }

    /**
     * Enables subtitle.
     *
     * @param isEnabled if true, enables subtitle
     */
    public void enable(boolean isEnabled) {
        if (mRenderer == null) {
            throw new IllegalStateException("Not prepared SurfaceHolder.");
        }
        mRenderer.enable(isEnabled);
        // Position info is reset so the next render call redraws with the new enabled state.
        clearPositionInfo();
    }

    /**
     * Returns whether or not subtitle is enabled.
     *
     * @return true if the subtitle is enabled
     */
    public boolean isEnabled() {
        if (mRenderer == null) {
            throw new IllegalStateException("Not prepared SurfaceHolder.");
        }
        return mRenderer.isEnabled();
    }

    /**
     * Called when seek started.
     */
    public void onSeekStarted() {
        mIsSeeking = true;
    }

    /**
     * Called when seeking is stopped.
     */
    public void onSeekStopped() {
        mIsSeeking = false;
    }

    /**
     * Clears current subtitle when seeking position and subtitle rendering position have no shared time range.
     *
     * @param curPosition seek position
     */
    public void clear(int curPosition) {
        // Only acts while a seek is in progress.
        if (!isPrepared() || !mIsSeeking || mSubtitleData == null) {
            return;
        }

        // Timed text is always cleared while seeking.
        if (mSubtitleData.getDataType() == SubtitleData.Type.TIMED_TEXT
                || curPosition < mSubtitleData.getStartTime()
                || curPosition >= mSubtitleData.getEndTime()) {
            mRenderer.clear();
            mSubtitleData = null;
            clearPositionInfo();
        }
    }

    /**
     * Determines if subtitle must be redrawn.
     *
     * @param startPosition render position
     * @return true if subtitle must be redrawn
     */
    private boolean needToRender(int startPosition) {
        // Example: current 1000 and next 3500 skip positions 1000 to 3499; 999 or 3500 triggers a
        // redraw.
        return mCurrentStartPosition == INVALID_TIME
                || startPosition < mCurrentStartPosition
                || startPosition >= mNextUpdatePosition;
    }

    /**
     * Clears position information for current subtitle.
     */
    private void clearPositionInfo() {
        mCurrentStartPosition = INVALID_TIME;
        mNextUpdatePosition = INVALID_TIME;
    }

    /**
     * Determine if subtitle has changed.
     *
     * @param newSub new subtitle to be checked
     * @return true if subtitle has changed
     */
    private boolean isSubtitleDataChanged(SubtitleData newSub) {
        // Two nulls count as unchanged.
        if (newSub == null) {
            return mSubtitleData != null;
        } else {
            if (mSubtitleData == null) {
                return true;
            }
            return mSubtitleData.getStartTime() != newSub.getStartTime();
        }
    }

    /**
     * Create SubtitleRenderer with the specified Type.
     *
     * @param context the Context.
     * @param surface SurfaceHolder for subtitle displaying.
     * @param dataType The specified SubtitleData type.
     * @return the new SubtitleRenderer.
     */
    private static ISubtitleRenderer createSubtitleRenderer(Context context, SurfaceHolder surface,
            SubtitleData.Type dataType) {
        ISubtitleRenderer ret;
        // An unknown or null type throws IllegalArgumentException.
        if (SubtitleData.Type.TIMED_TEXT.equals(dataType)) {
            ret = new TimedTextRenderer(context, surface);
        } else if (SubtitleData.Type.SUBTITLE_IMAGE.equals(dataType)) {
            ret = new SubtitleRenderer(context, surface);
        } else {
            throw new IllegalArgumentException("Invalid SubtitleData.Type.");
        }
        return ret;
    }
}
