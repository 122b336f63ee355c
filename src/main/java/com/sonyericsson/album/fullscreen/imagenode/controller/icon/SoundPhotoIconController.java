package com.sonyericsson.album.fullscreen.imagenode.controller.icon;

import android.content.Context;

import com.sonyericsson.album.fullscreen.image.MaterialController;
import com.sonyericsson.album.fullscreen.resources.ResourceLoader;
import com.sonyericsson.scenic.NodeController;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.math.Ray;

/**
 * Controls the sound photo icon overlays and which one of them is active.
 */
public class SoundPhotoIconController implements AccessibilityEventHandler {

    private static final float ICON_FADE_OUT_DURATION_SEC = 0.25f;

    private static final float ICON_FADE_IN_DURATION_SEC = 0.25f;

    /**
     * Fade animators are attached to this root, and each new fade clears the existing ones, so at
     * most one fade runs at a time.
     */
    private final SceneNode mRoot = new SceneNode("SoundPhotoIconController:Root");

    /**
     * The sound photo icon overlay, shown when the sound is stopped.
     */
    private final IconOverlay mSoundIcon;

    /**
     * The pause icon overlay, shown while the sound is playing.
     */
    private final IconOverlay mPauseIcon;

    /**
     * The play icon overlay, shown when the sound is paused.
     */
    private final IconOverlay mPlayIcon;

    /**
     * The notification icon overlay.
     */
    private final IconOverlay mNoificationIcon;

    /**
     * Null until the first show or sound-state call, and again after destroy. Every forwarding
     * method checks for null.
     */
    private IconOverlay mActiveIcon;

    /**
     * The requested visibility is kept even when no icon is active; changeActiveIcon applies it to
     * the next icon.
     */
    private boolean mActiveIconIsVisible;

    /**
     * Constructs the controller and loads the resources.
     *
     * @param resourceLoader the resource loader.
     * @param controller the {@link MaterialController} for this icon
     * @param context the current context.
     */
    public SoundPhotoIconController(ResourceLoader resourceLoader, MaterialController controller,
            Context context) {
        mSoundIcon = new SoundPhotoIcon(resourceLoader, controller, context);
        mPauseIcon = new PauseIcon(resourceLoader, controller, context);
        mPlayIcon = new VideoIcon(resourceLoader, controller, context);
        mNoificationIcon = new AnimatedNoteIcon(resourceLoader, controller, context);
        mRoot.addChild(mSoundIcon.getRoot());
        mRoot.addChild(mPauseIcon.getRoot());
        mRoot.addChild(mPlayIcon.getRoot());
        mRoot.addChild(mNoificationIcon.getRoot());
    }

    /**
     * Release all rendering resources.
     */
    public void destroy() {
        mActiveIcon = null;
        mSoundIcon.destroy();
        mPauseIcon.destroy();
        mPlayIcon.destroy();
        mNoificationIcon.destroy();
    }

    public SceneNode getRoot() {
        return mRoot;
    }

    public void setDimension(float width, float height, float depth) {
        mPauseIcon.setDimension(width, height, depth);
        mSoundIcon.setDimension(width, height, depth);
        mPlayIcon.setDimension(width, height, depth);
        mNoificationIcon.setDimension(width, height, depth);
    }

    public boolean isIconPressed(Ray ray) {
        // A press counts only on a visible active icon.
        return mActiveIcon != null && mActiveIcon.isVisible() ? mActiveIcon.isIconPressed(ray)
                : false;
    }

    public void onDown(Ray ray) {
        if (mActiveIcon != null) {
            mActiveIcon.onDown(ray);
        }
    }


    public void onUp() {
        if (mActiveIcon != null) {
            mActiveIcon.onUp();
        }
    }


    public void onScrollStarted() {
        if (mActiveIcon != null) {
            mActiveIcon.onScrollStarted();
        }
    }

    /**
     * Makes the notification icon the active icon and fades it in.
     */
    public void showNotificationIcon() {
        // If the notification icon is already active, nothing happens, so no second fade-in
        // restarts it.
        if (mActiveIcon != mNoificationIcon) {
            if (mActiveIcon != null) {
                mActiveIcon.setVisible(false);
            }
            mActiveIcon = mNoificationIcon;
            // The notification icon fades in whatever mActiveIconIsVisible holds.
            fadeInIcon(mActiveIcon);
        }
    }

    /**
     * Sound has started playing, the pause icon becomes active.
     */
    public void onSoundStarted() {
        changeActiveIcon(mPauseIcon);
    }

    /**
     * Sound is paused.
     */
    public void onSoundPaused() {
        changeActiveIcon(mPlayIcon);
    }

    /**
     * Sound is stopped.
     */
    public void onSoundStopped() {
        changeActiveIcon(mSoundIcon);
    }

    /**
     * Set the overlay icons visible or invisible.
     *
     * @param visible is true if the icons shall be visible, false otherwise.
     */
    public void setActiveIconVisibility(boolean visible) {
        mActiveIconIsVisible = visible;
        if (mActiveIcon != null) {
            if (mActiveIconIsVisible) {
                fadeInIcon(mActiveIcon);
            } else {
                fadeOutIcon(mActiveIcon);
            }
        }
    }

    /**
     * The current focused node have changed.
     * @param isFocus <tt>true</tt> if the new focused node is an sound photo.
     */
    public void onFocusedNodeChanged(boolean isFocus) {
        // The focus flag is stored, but it does not decide whether the notification icon shows.
        mActiveIconIsVisible = isFocus;
        showNotificationIcon();
    }

    @Override
    public void setFrameVisibility(boolean visible) {
        // The notification icon never gets a frame.
        if (mActiveIcon != null && mActiveIcon.isVisible()
                && mActiveIcon != mNoificationIcon) {
            mActiveIcon.setFrameVisibility(visible);
        }
    }

    @Override
    public void playTalkBackItem() {
        if (mActiveIcon != null && mActiveIcon.isVisible()) {
            mActiveIcon.playTalkBackItem();
        }
    }

    /**
     * @return true if active icon is visible, false otherwise
     */
    public boolean isActiveIconVisible() {
        return mActiveIconIsVisible;
    }

    /**
     * Hides the current icon and makes the given icon active, with the
     * current active icon visibility.
     *
     * @param icon the icon to be made active.
     */
    private void changeActiveIcon(IconOverlay icon) {
        if (mActiveIcon != null) {
            mActiveIcon.setVisible(false);
        }
        mActiveIcon = icon;
        // The new icon takes the stored visibility at once, without a fade.
        mActiveIcon.setVisible(mActiveIconIsVisible);
    }

    private void fadeOutIcon(final IconOverlay icon) {
        new IconFadeOutAnim(icon, ICON_FADE_OUT_DURATION_SEC) {
            @Override
            protected void onFinished() {
                // The icon is hidden only once the fade completes. Color is reset to 1 so that a
                // later plain setVisible(true) shows it at full color.
                icon.setVisible(false);
                icon.updateColorAmount(1.0f);
            }
        }.start();
    }

    private void fadeInIcon(final IconOverlay icon) {
        // Color is zeroed before the icon is made visible, so no frame shows it at full color.
        icon.updateColorAmount(0f);
        icon.setVisible(true);
        new IconFadeInAnim(icon, ICON_FADE_IN_DURATION_SEC) {
            @Override
            protected void onFinished() {
                icon.updateColorAmount(1.0f);
            }
        }.start();
    }

    private abstract class IconColorAnim implements NodeController {
        private float mElapsed;
        private final float mDuration;
        private final IconOverlay mIcon;

        public IconColorAnim(IconOverlay icon, float duration) {
            mDuration = duration;
            mIcon = icon;
        }

        public NodeController start() {
            // Any fade already on the root is removed here; a fade replaced this way is not driven
            // on to its onFinished.
            mRoot.removeAllControllers();
            mRoot.addController(this);
            return this;
        }

        @Override
        public boolean update(SceneNode node, long currentTimeNanos, float frameTime) {
            // amount = elapsed / duration, so 0.1 s of 0.25 s gives 0.4: color 0.4 when fading in
            // and 0.6 when fading out. On the final frame no color is set, and onFinished sets the
            // end value.
            mElapsed += frameTime;
            if (mElapsed < mDuration) {
                float amount = mElapsed / mDuration;
                mIcon.updateColorAmount(getColorAmount(amount));
                return true;
            }
            onFinished();
            return false;
        }

        protected abstract float getColorAmount(float amount);

        protected abstract void onFinished();

    }

    private abstract class IconFadeOutAnim extends IconColorAnim {
        public IconFadeOutAnim(IconOverlay icon, float duration) {
            super(icon, duration);
        }

        @Override
        protected float getColorAmount(float amount) {
            return 1.0f - amount;
        }
    }

    private abstract class IconFadeInAnim extends IconColorAnim {
        public IconFadeInAnim(IconOverlay icon, float duration) {
            super(icon, duration);
        }

        @Override
        protected float getColorAmount(float amount) {
            return amount;
        }
    }

}
