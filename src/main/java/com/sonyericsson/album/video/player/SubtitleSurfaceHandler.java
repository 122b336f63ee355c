/*
 * Keeps one overlay SurfaceView for subtitles and one for closed captions inside a given
 * RelativeLayout, and hands each ready surface to the video controller. Each SubtitleGenerator
 * owns one view and listens to its SurfaceHolder. Once the surface exists, the generator passes it
 * to the controller through its own setter and calls notifyPrepared, which fires the Callback only
 * when no generator is still waiting. prepareSurface must run first because it sets the parent
 * that the views are added to. release stops the callbacks and deleteSurface removes the views.
 */
package com.sonyericsson.album.video.player;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.sonyericsson.album.video.player.service.SurfaceHolderWrapper;

/**
 * A class that manages the surfaces for showing subtitle and closed captions.
 */
class SubtitleSurfaceHandler {

    /**
     * There are two slots, one per stream kind, and SUBTITLE_INDEX and CC_INDEX pick the slot.
     */
    private static final int MAX_GENERATOR_NUM = 2;
    private static final int SUBTITLE_INDEX = 0;
    private static final int CC_INDEX = 1;

    /**
     * The constructor fills both slots, so the loops below never meet a null entry. A generator
     * only owns a view after its prepare has run.
     */
    private SubtitleGenerator[] mGeneratorList = new SubtitleGenerator[MAX_GENERATOR_NUM];
    private final VideoPlayerControllerWrapper mController;
    private final Callback mCallback;
    private final boolean mIsScreenCaptureAllowed;
    /**
     * Set by prepareSurface and used by every generator to add and remove its SurfaceView, so
     * prepare and delete depend on it being set first.
     */
    private RelativeLayout mParent;

    interface Callback {
        void onSubtitleViewPrepared();
    }

    SubtitleSurfaceHandler(VideoPlayerControllerWrapper controller, Callback callback,
            boolean isScreenCaptureAllowed) {
        if (controller == null) {
            throw new IllegalArgumentException("VideoPlayerController cannot be null");
        }
        mController = controller;
        mCallback = callback;
        mIsScreenCaptureAllowed = isScreenCaptureAllowed;
        // The two generators differ only in which controller setter receives the surface. The
        // holder is always wrapped, so a null holder reaches the controller as a wrapper around
        // null.
        mGeneratorList[SUBTITLE_INDEX] = new SubtitleGenerator() {
            @Override
            void setToController(SurfaceHolder holder) {
                mController.setSubtitleDisplay(new SurfaceHolderWrapper(holder));
            }
        };
        mGeneratorList[CC_INDEX] = new SubtitleGenerator() {
            @Override
            void setToController(SurfaceHolder holder) {
                mController.setClosedCaptionDisplay(new SurfaceHolderWrapper(holder));
            }
        };
    }

    /**
     * The parent is stored before any prepare call because prepare adds new views to it. A stream
     * whose flag is false gets no view, so it never blocks notifyPrepared.
     */
    void prepareSurface(Context context, RelativeLayout parent,
            boolean hasSubtitle, boolean hasClosedCaption) {
        mParent = parent;
        if (hasSubtitle) {
            mGeneratorList[SUBTITLE_INDEX].prepare(context);
        }
        if (hasClosedCaption) {
            mGeneratorList[CC_INDEX].prepare(context);
        }
    }

    /**
     * Only removes the views from the parent, and holder callbacks stay registered until release.
     * A later prepare then builds a fresh SurfaceView.
     */
    void deleteSurface() {
        for (SubtitleGenerator generator : mGeneratorList) {
            generator.delete();
        }
    }

    /**
     * Stops both generators from forwarding surfaces and detaches them as holder callbacks. The
     * views stay in the parent until deleteSurface.
     */
    void release() {
        for (SubtitleGenerator generator : mGeneratorList) {
            generator.release();
        }
    }

    /**
     * Generators without a view skip the resize.
     */
    void changeViewSize(int width, int height) {
        for (SubtitleGenerator generator : mGeneratorList) {
            generator.changeViewSize(width, height);
        }
    }

    void setVisibility(int visibility) {
        for (SubtitleGenerator generator : mGeneratorList) {
            generator.setVisibility(visibility);
        }
    }

    /**
     * Example: the subtitle surface is valid and closed captions were never prepared, so both
     * generators report false and the callback fires. If the CC view exists but its surface is not
     * created yet, the loop returns early, and the later surfaceCreated for CC calls this again.
     */
    private void notifyPrepared() {
        for (SubtitleGenerator generator : mGeneratorList) {
            if (generator.isWaitingSurface()) {
                return;
            }
        }
        mCallback.onSubtitleViewPrepared();
    }

    /**
     * This class manages a SurfaceView for each subtitle stream.
     */
    private abstract class SubtitleGenerator implements SurfaceHolder.Callback {
        private SurfaceView mSurfaceView;
        private SurfaceHolder mSurfaceHolder;
        /**
         * True from prepare until release. While it is false, surface events still update
         * mSurfaceHolder but nothing is sent to the controller.
         */
        private boolean mShouldNotify;

        /**
         * {@inheritDoc}
         */
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // The holder is stored before the flag check, so isWaitingSurface reflects surface
            // readiness even after release.
            mSurfaceHolder = holder;
            if (!mShouldNotify) {
                return;
            }
            if (mSurfaceView != null) {
                mSurfaceView.setVisibility(View.VISIBLE);
            }
            setToController(mSurfaceHolder);
            // Runs after setToController so the controller already holds this surface when the
            // prepared callback fires.
            notifyPrepared();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if (!mShouldNotify) {
                return;
            }
            // Re-sends the stored holder on each size or format change, but only while
            // notifications are on.
            setToController(mSurfaceHolder);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Not gated by mShouldNotify, so the controller drops the surface whenever it is
            // destroyed. Clearing the holder makes isWaitingSurface true again while the view
            // still exists.
            mSurfaceHolder = null;
            setToController(null);
        }

        /**
         * Create a SurfaceView for showing Subtitle/CC.
         *
         * @param context the current context.
         */
        void prepare(Context context) {
            mShouldNotify = true;
            if (mSurfaceView != null) {
                // The view already exists, so re-use it.
                SurfaceHolder holder = mSurfaceView.getHolder();
                // A surface that is already valid does not raise surfaceCreated for a newly added
                // callback, so the valid case is finished right here.
                holder.addCallback(this);
                if (holder.getSurface().isValid()) {
                    mSurfaceHolder = holder;
                    setToController(mSurfaceHolder);
                    notifyPrepared();
                } else {
                    // Cleared so this generator counts as waiting until surfaceCreated arrives.
                    mSurfaceHolder = null;
                }
            } else {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // Full-size params centred in the parent, so the overlay covers the whole video
                // area.
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                mSurfaceView = new SurfaceView(context);
                // Block screen capture when it is not allowed
                if (!mIsScreenCaptureAllowed) {
                    // setSecure keeps the surface content out of screenshots and non-secure
                    // displays.
                    mSurfaceView.setSecure(true);
                }
                mParent.addView(mSurfaceView, params);
                // Places this surface above the video's media surface. Together with the
                // transparent format set below, only drawn pixels cover the video.
                mSurfaceView.setZOrderMediaOverlay(true);
                SurfaceHolder holder = mSurfaceView.getHolder();
                holder.setFormat(PixelFormat.TRANSPARENT);
                // Setup ends when the new surface is created, and surfaceCreated then forwards it
                // and calls notifyPrepared.
                holder.addCallback(this);
            }
        }

        void delete() {
            if (mSurfaceView != null) {
                mParent.removeView(mSurfaceView);
                // With the view nulled, isWaitingSurface returns false, so a deleted stream no
                // longer blocks notifyPrepared. mSurfaceHolder is left unchanged here.
                mSurfaceView = null;
            }
        }

        /**
         * Stop receiving callbacks.
         */
        void release() {
            mShouldNotify = false;
            // Both holders are tried so the callback is removed even when only one of them
            // remains, for example after delete has cleared the view.
            if (mSurfaceHolder != null) {
                mSurfaceHolder.removeCallback(this);
            }
            if (mSurfaceView != null) {
                mSurfaceView.getHolder().removeCallback(this);
            }
        }

        abstract void setToController(SurfaceHolder holder);

        void changeViewSize(int width, int height) {
            if (mSurfaceView != null) {
                // The existing params are edited in place, so the CENTER_IN_PARENT rule set in
                // prepare survives and the resized view stays centred.
                ViewGroup.LayoutParams layoutParams = mSurfaceView.getLayoutParams();
                layoutParams.width = width;
                layoutParams.height = height;
                mSurfaceView.setLayoutParams(layoutParams);
            }
        }

        void setVisibility(int visibility) {
            if (mSurfaceView != null) {
                mSurfaceView.setVisibility(visibility);
            }
        }

        boolean isWaitingSurface() {
            // False if there is no SurfaceView, or if the Surface is ready.
            // True if the Surface is being made ready.
            if (mSurfaceView == null) {
                return false;
            } else {
                return mSurfaceHolder == null;
            }
        }
    }
}
