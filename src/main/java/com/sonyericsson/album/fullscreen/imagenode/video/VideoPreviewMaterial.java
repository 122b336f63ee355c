/*
 * Shows a still preview texture, cross-fades to a playing video when started, and cross-fades back
 * to the preview when stopped or near the end. The video source delivers its first frame through
 * onTexture, which records the duration, texture matrix and size and reports the material as
 * loaded. After the fade-in, playback is watched through a loop: each onMediaPosition call asks
 * the source for another position report. Long videos play three-second segments spaced ten
 * seconds apart, with a short alpha dip around each seek. The State field is checked in every
 * callback, and mAnimator holds the single running animation, so starting any animation cancels
 * the previous one.
 */
package com.sonyericsson.album.fullscreen.imagenode.video;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;

import com.sonyericsson.album.common.util.Ref;
import com.sonyericsson.album.fullscreen.image.MaterialController;
import com.sonyericsson.album.ui.DefaultStuff;
import com.sonyericsson.album.ui.ShaderResources;
import com.sonyericsson.album.ui.banner.FlowControl;
import com.sonyericsson.album.ui.banner.drawable.material.UiMaterial;
import com.sonyericsson.album.ui.banner.texturesource.MediaPlayerHelper;
import com.sonyericsson.album.ui.banner.texturesource.UiTextureSource;
import com.sonyericsson.album.ui.banner.texturesource.VideoTextureSource;
import com.sonyericsson.album.util.TextureRef;
import com.sonyericsson.scenic.math.Matrix4;
import com.sonyericsson.scenic.shaders.ShaderProgram;
import com.sonyericsson.scenic.texture.Texture;

/**
 * Material that handles the cross fading between video and preview image. Sometimes drives the
 * video playback also.
 */
public class VideoPreviewMaterial extends UiMaterial implements UiTextureSource.Listener,
        FlowControl, MediaPlayerHelper.PositionListener {

    /**
     * Length in milliseconds of each played segment, counted from mCurrentSegmentStart.
     */
    private static final int DISPLAY_TIME = 3000;
    /**
     * Distance between segment starts. For a 25000 ms video, segments start at 0, 10000 and 20000,
     * and each plays for 3000 ms.
     */
    private static final int SKIP_TIME = 10000;
    private static final int FADE_OUT_TIME = 500;
    private static final int FADE_IN_TIME = 500;
    private static final int FADE_BETWEEN_TIME = 400;
    private final VideoTextureSource mSource;
    private final ShaderProgram mShader;
    private final ShaderProgram mExternalShader;
    private final ShaderProgram mExternalDualShader;
    /**
     * Filled from the video texture on its first frame and applied only to the video texture. The
     * preview always uses an identity matrix.
     */
    private final Matrix4 mTextureMatrix = new Matrix4().setIdentity();
    private TextureRef mVideoTexture;
    /**
     * Frames are accepted only in SHOW_PREVIEW, and start() fades in only from this state.
     */
    private State mState = State.SHOW_PREVIEW;
    private UiMaterial.Listener mListener;
    /**
     * Cached so getAlpha returns the last value passed to setAlpha, including values set by the
     * skip animations.
     */
    private float mAlphaValue = 1.0f;
    private final MaterialController mMaterialController;
    private final Texture mPreview;
    /**
     * Stays zero until a frame arrives, so start() and stop() do nothing before then. This also
     * keeps mVideoTexture non-null before it is dereferenced.
     */
    private int mDuration;
    private int mCurrentSegmentStart = 0;
    /**
     * The only animation in flight. startAnim cancels it before replacing it.
     */
    private ValueAnimator mAnimator;

    /**
     * Constructor.
     * @param source the video source.
     * @param defaults the default stuff.
     * @param previewTexture the preview texture.
     */
    public VideoPreviewMaterial(VideoTextureSource source, DefaultStuff defaults,
            Texture previewTexture) {
        mSource = source;
        mPreview = previewTexture;
        // Plain, external and external-dual shaders are used for preview only, video only, and
        // both blended, respectively.
        mShader = defaults.getShaderResources().get(ShaderResources.ShaderId.FULLSCREEN);
        mExternalShader =
                defaults.getShaderResources().get(ShaderResources.ShaderId.FULLSCREEN_EXTERNAL);
        mExternalDualShader =
                defaults.getShaderResources().get(ShaderResources.ShaderId.FULLSCREEN_EXTERNAL_DUAL);

        // The material begins on the plain shader at full alpha with no white, showing the preview
        // before any video frame exists.
        mMaterialController = new MaterialController(mShader);
        mMaterial = mMaterialController.createMaterial();
        mMaterialController.setAlpha(mMaterial, mAlphaValue);
        mMaterialController.setWhite(mMaterial, 0f);

        mMaterialController.setTexture(mMaterial, mPreview);
    }

    /**
     * Sets the material to white (or not).
     * @param value the white level.
     */
    public void setWhite(float value) {
        mMaterialController.setWhite(mMaterial, value);
    }

    @Override
    public void load(UiMaterial.Listener listener) {
        // Stored before loading because onTexture needs it and may be reached from the load call.
        mListener = listener;
        mSource.load(this);
    }

    @Override
    public void onTexture(UiTextureSource source, TextureRef texture) {
        // Frames arriving during or after a fade are ignored. After a fade back to the preview,
        // frames are accepted again and the listener is notified again.
        if (mState == State.SHOW_PREVIEW) {
            mDuration = mSource.getDuration();
            texture.getTextureMatrix(mTextureMatrix);
            // Replaces any texture held from an earlier frame via Ref.assign, so this material
            // keeps one reference.
            mVideoTexture = Ref.assign(mVideoTexture, texture);
            mWidth = texture.get().getWidth();
            mHeight = texture.get().getHeight();
            mListener.onMaterialLoaded(this);
        }
    }

    @Override
    public void cancelRequests() {
        // Set before cancelling so that end callbacks from the cancelled animation fail their
        // state checks. They then neither switch to SHOW_VIDEO nor stop the source.
        mState = State.CANCELLED;
        mSource.cancel();
        cancelAnim();
    }

    @Override
    public void release() {
        cancelRequests();
        // Drops this material's own reference after all work is cancelled. References handed out
        // by getSharedTexture are owned by their callers.
        mVideoTexture = Ref.decRef(mVideoTexture);
    }

    @Override
    public void setAlpha(float alpha) {
        mAlphaValue = alpha;
        mMaterialController.setAlpha(mMaterial, alpha);
    }

    @Override
    public float getAlpha() {
        return mAlphaValue;
    }

    @Override
    public ShaderProgram getShaderProgram() {
        // Returns whichever of the three shaders the current state set, not a fixed one.
        return mMaterial.getShader();
    }

    @Override
    public void start() {
        if (mDuration > 0) {
            crossfadeIn();
        }
    }

    @Override
    public void stop() {
        if (mDuration > 0) {
            crossfadeOut();
        }
    }

    // PositionListener

    @Override
    public void onMediaPosition(MediaPlayerHelper source, int playbackPosition) {
        // Position reports that arrive in any other state end the polling loop.
        if (mState == State.SHOW_VIDEO) {
            // endTime is the milliseconds left in the current segment, capped at the video end.
            // With duration 12000 and segment start 10000, end is 13000, so endTime = 12000 -
            // position.
            int end = mCurrentSegmentStart + DISPLAY_TIME;
            int endTime;
            if (mDuration > end) {
                endTime = end - playbackPosition;
            } else {
                endTime = mDuration - playbackPosition;
            }

            // True only while a whole further segment start lies inside the video. With duration
            // 25000, starts 0 and 10000 can skip, but 20000 (30000 < 25000 is false) cannot.
            boolean canSkip = (mCurrentSegmentStart + SKIP_TIME) < mDuration;
            if (canSkip) {
                // The 200 ms threshold matches the fade-out length of the skip animation. Polling
                // is not renewed here because finishSkipAnimation resumes it.
                if (endTime < 200) {
                    startSkipAnimation();
                } else {
                    mSource.getPosition(this);
                }
            } else {
                // On the last segment the fade back to the preview begins 500 ms before its end.
                // The state change then makes later reports fall through.
                if (endTime < FADE_OUT_TIME) {
                    crossfadeOut();
                }
                mSource.getPosition(this);
            }
        }
    }

    @Override
    public FlowControl getFlowControl() {
        // The methods below satisfy FlowControl, and all except getSharedTexture ignore their
        // input.
        return this;
    }

    // Flow

    @Override
    public void setColorTint(float red, float green, float blue, float white) {
        // Do nothing
    }

    @Override
    public void setPartialFade(float start, float end) {
        // Do nothing
    }

    @Override
    public void setPartialFadeEnabled(boolean enabled) {
        // Do nothing
    }

    @Override
    public void setPartialFadeAmount(float amount) {
        // Do nothing
    }

    @Override
    public void start(Direction direction, boolean onAllItemsMoved) {
        // Do nothing
    }

    @Override
    public TextureRef getSharedTexture() {
        // Adds a reference before returning, so the caller owns one reference and must release it.
        Ref.incRef(mVideoTexture);
        return mVideoTexture;
    }

    /**
     * Fades alpha from 1 to 0 over 200 ms, but only while video is showing. It then seeks to the
     * next segment and fades back in.
     */
    private void startSkipAnimation() {
        ValueAnimator.AnimatorUpdateListener updateListener =
                new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator value) {
                        if (mState == State.SHOW_VIDEO) {
                            float alpha = (Float)value.getAnimatedValue();
                            setAlpha(1 - alpha);
                        }
                    }
                };

        Animator.AnimatorListener listener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                // Advanced even when no seek follows, so a cancelled skip still moves the segment
                // start.
                mCurrentSegmentStart = mCurrentSegmentStart + SKIP_TIME;
                if (mState == State.SHOW_VIDEO && mCurrentSegmentStart < mDuration) {
                    mSource.seek(mCurrentSegmentStart);
                }
                finishSkipAnimation();
            }
        };
        startAnim(200, updateListener, listener);

    }

    /**
     * Restores alpha from 0 to 1 over 200 ms without checking state. The final alpha is set
     * exactly to 1.
     */
    private void finishSkipAnimation() {
        ValueAnimator.AnimatorUpdateListener updateListener =
                new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float alpha = (Float)animation.getAnimatedValue();
                        setAlpha(alpha);
                    }
                };

        Animator.AnimatorListener listener = new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                setAlpha(1.0f);
                if (mState == State.SHOW_VIDEO && mCurrentSegmentStart < mDuration) {
                    // Restarts the position loop that onMediaPosition left open when it began the
                    // skip.
                    mSource.getPosition(VideoPreviewMaterial.this);
                }
            }
        };
        startAnim(200, updateListener, listener);
    }

    private void crossfadeOut() {
        // Can interrupt a fade-in in progress. Setting the state before cancelAnim makes the
        // cancelled fade-in's end callback do nothing.
        if (mState == State.SHOW_VIDEO || mState == State.CROSSFADE_TO_VIDEO) {
            mState = State.CROSSFADE_TO_PREVIEW;
            cancelAnim();
            setShowPreviewAndVideo();
            // Weight 1 means the video (second texture) fully covers the preview, matching where a
            // finished fade-in leaves it.
            setWeight(1.0f);
            ValueAnimator.AnimatorUpdateListener updateListener =
                    new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            float value = (Float)animation.getAnimatedValue();
                            setWeight(1.0f - value);

                        }
                    };

            Animator.AnimatorListener listener = new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (mState == State.CROSSFADE_TO_PREVIEW) {
                        mState = State.SHOW_PREVIEW;
                        // The source is stopped only after the fade completes, so video frames
                        // keep showing while they fade out.
                        mSource.stop();
                        setShowPreview();
                    }
                }
            };
            startAnim(FADE_OUT_TIME, updateListener, listener);
        }
    }

    private void crossfadeIn() {
        if (mState == State.SHOW_PREVIEW) {
            mState = State.CROSSFADE_TO_VIDEO;
            // Each fade-in restarts the segment sequence from the beginning of the video, with
            // looping off.
            mCurrentSegmentStart = 0;
            mSource.setLooping(false);
            mSource.start();
            setShowPreviewAndVideo();
            setWeight(0.0f);
            ValueAnimator.AnimatorUpdateListener updateListener =
                    new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            float value = (Float)animation.getAnimatedValue();
                            setWeight(value);
                        }
                    };

            Animator.AnimatorListener listener = new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (mState == State.CROSSFADE_TO_VIDEO) {
                        mState = State.SHOW_VIDEO;
                        setShowVideo();
                        // Starts the position polling loop that drives segment skipping and the
                        // final fade-out.
                        mSource.getPosition(VideoPreviewMaterial.this);
                    }
                }

            };
            startAnim(FADE_IN_TIME, updateListener, listener);
        }
    }

    /**
     * Sets the blend weight of the second texture, which is the video whenever the dual shader is
     * active.
     */
    private void setWeight(float weight) {
        mMaterialController.setSecondTextureWeight(mMaterial, weight);
    }

    private void cancelAnim() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
    }

    private void startAnim(int duration, ValueAnimator.AnimatorUpdateListener updateListener,
            Animator.AnimatorListener listener) {
        cancelAnim();
        // Every animation runs a float from 0 to 1. Callers map that value to alpha or weight.
        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        if (updateListener != null) {
            mAnimator.addUpdateListener(updateListener);
        }
        if (listener != null) {
            mAnimator.addListener(listener);
        }
        mAnimator.setDuration(duration);
        mAnimator.start();
    }

    private void setShowPreviewAndVideo() {
        // Blended setup: the preview is the first texture with an identity matrix, and the video
        // is the second with its own matrix, starting at weight 0.
        mMaterial.setShader(mExternalDualShader);
        mMaterialController.setTexture(mMaterial, mPreview);
        mMaterialController.setSecondTexture(mMaterial, mVideoTexture.get());
        mMaterialController.setSecondTextureWeight(mMaterial, 0f);
        mMaterialController.setTextureMatrix(mMaterial, new Matrix4().setIdentity());
        mMaterialController.setSecondTextureMatrix(mMaterial, mTextureMatrix);
    }

    private void setShowPreview() {
        mMaterial.setShader(mShader);
        mMaterialController.setTextureMatrix(mMaterial, new Matrix4().setIdentity());
        // Clears the second texture so the plain shader samples only the preview.
        mMaterialController.setSecondTexture(mMaterial, null);
        mMaterialController.setTexture(mMaterial, mPreview);
    }

    private void setShowVideo() {
        mMaterial.setShader(mExternalShader);
        // The video becomes the first texture, so it takes the video matrix here.
        mMaterialController.setTextureMatrix(mMaterial, mTextureMatrix);
        mMaterialController.setSecondTexture(mMaterial, null);
        mMaterialController.setTexture(mMaterial, mVideoTexture.get());
    }

    /**
     * Different states the player can be in.
     */
    enum State {
        SHOW_PREVIEW,
        CROSSFADE_TO_VIDEO,
        SHOW_VIDEO,
        CROSSFADE_TO_PREVIEW,
        VIDEO_RELEASED,
        CANCELLED
    }
}
