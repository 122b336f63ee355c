/*
 * Drives the sound-note overlay icon and the sound playback for one fullscreen image node. The
 * constructor builds a SoundPhotoIconController, wraps it in a ControllerFocusManager and attaches
 * the icon's root to the image node; destroy detaches and releases them. A SoundPhotoMediaPlayer
 * is created lazily by getPlayer on the first start or toggle and released by stop or destroy, so
 * the player field is null between sessions. Single clicks on the icon, the Enter key while
 * highlighted and the player's callbacks keep the icon state, the highlight and the TalkBack
 * announcement in step with playback.
 */
package com.sonyericsson.album.fullscreen.imagenode.controller;

import android.content.Context;
import android.widget.Toast;

import com.sonyericsson.album.R;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.fullscreen.FullscreenClickEventFactory;
import com.sonyericsson.album.fullscreen.image.MaterialController;
import com.sonyericsson.album.fullscreen.imagenode.ImageNode;
import com.sonyericsson.album.fullscreen.imagenode.controller.icon.SoundPhotoIconController;
import com.sonyericsson.album.fullscreen.resources.ResourceLoader;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.soundphoto.SoundPhotoMediaPlayer;
import com.sonyericsson.album.soundphoto.SoundPhotoMediaPlayerListener;
import com.sonyericsson.album.soundphoto.SoundPhotoUtils;
import com.sonyericsson.scenic.math.Ray;

/**
 * Controller class for Sound Photos in the fullscreen image view.
 */
public class SoundPhotoController extends BaseMediaTypeController {
    private final Context mContext;
    private final ImageNode mImageNode;
    private final SoundPhotoIconController mIconController;
    /**
     * Null until getPlayer first runs, and null again after stop or destroy; every use other than
     * releasing it goes through getPlayer.
     */
    private SoundPhotoMediaPlayer mSoundPlayer;
    private final ControllerFocusManager mControllerFocusManager;


    /**
     * @param imageNode The ImageNode.
     * @param context The application context.
     * @param resourceLoader The ResourceLoader.
     * @param materialController The MaterialController.
     */
    public SoundPhotoController(ImageNode imageNode, Context context, ResourceLoader resourceLoader,
            MaterialController materialController) {
        mContext = context;
        mImageNode = imageNode;
        mIconController = new SoundPhotoIconController(
                resourceLoader, materialController, context);
        mControllerFocusManager = new ControllerFocusManager(mIconController);
        // The icon is a child of the image node so it is drawn with it; destroy removes this same
        // root.
        mImageNode.addChild(mIconController.getRoot());
    }

    @Override
    public void destroy() {
        // Unlike stop, this also detaches and destroys the icon controller, so it is the final
        // teardown of the controller.
        mImageNode.stopSoundPhotoAnimation();
        mImageNode.removeChild(mIconController.getRoot());
        // Null-checked because the player only exists if start or a toggle has run since the last
        // release.
        if (mSoundPlayer != null) {
            mSoundPlayer.destroy();
            mSoundPlayer = null;
        }
        mIconController.destroy();
    }

    @Override
    public boolean dispatchSingleClickEvent(Ray ray) {
        // Only a click whose ray hits the icon toggles playback; a miss returns false and leaves
        // playback untouched.
        boolean handled = mIconController.isIconPressed(ray);
        if (handled) {
            togglePlaybackState();
        }
        return handled;
    }

    @Override
    public void setDimension(float width, float height, float zTranslation) {
        mIconController.setDimension(width, height, zTranslation);
    }

    @Override
    public void start() {
        AlbumItem item = mImageNode.getItem();
        // Only items that SoundPhotoUtils accepts as local sound photos get the notification icon
        // and automatic playback; any other item is just logged.
        if (SoundPhotoUtils.isLocalSoundPhoto(item)) {
            mIconController.showNotificationIcon();
            // getPlayer creates the player here on first use; this call passes true, while a user
            // toggle passes false.
            getPlayer().play(item.getFileUri(), true);
        } else {
            Logger.e("Item is not a playable sound photo.");
        }
    }

    @Override
    public void stop() {
        mImageNode.stopSoundPhotoAnimation();
        // The player is released rather than paused, so the next start or toggle builds a fresh
        // one through getPlayer.
        if (mSoundPlayer != null) {
            mSoundPlayer.destroy();
            mSoundPlayer = null;
        }
    }

    @Override
    public void onDown(Ray ray) {
        mIconController.onDown(ray);
    }

    @Override
    public void onUp() {
        mIconController.onUp();
    }

    @Override
    public void onScrollStarted() {
        mIconController.onScrollStarted();
    }

    @Override
    public boolean dispatchLongClickEvent(Ray ray) {
        // A long click on the icon is reported as handled but, unlike a single click, does not
        // change playback.
        return mIconController.isIconPressed(ray);
    }

    @Override
    public void onHideOverlayIcon() {
        mIconController.setActiveIconVisibility(false);
    }

    @Override
    public void onShowOverlayIcon() {
        // Visibility is only set when the active icon is not already shown.
        if (!mIconController.isActiveIconVisible()) {
            mIconController.setActiveIconVisibility(true);
        }
    }

    @Override
    public void onFocusedNodeChanged(boolean focused) {
        // The icon controller is told first, then the focus manager that was built around that
        // same icon controller.
        mIconController.onFocusedNodeChanged(focused);
        mControllerFocusManager.handleFocusedNodeChanged();
    }

    @Override
    public void onHoverEnter(Ray ray) {
        // Hover counts as focus only while the pointer ray is over the icon.
        final boolean focused = mIconController.isIconPressed(ray);
        mControllerFocusManager.handleHoverEnter(focused);
    }

    @Override
    public void onHoverExit(Ray ray) {
        mControllerFocusManager.handleHoverExit();
    }

    @Override
    public void setFocused(boolean focused) {
        super.setFocused(focused);
        mControllerFocusManager.setFocused(focused);
    }

    @Override
    public void setAccessibilityFocused(boolean focused) {
        super.setAccessibilityFocused(focused);
        mControllerFocusManager.setAccessibilityFocused(focused);
    }

    @Override
    public boolean dispatchEnterKeyEvent() {
        // Enter toggles playback only while the focus manager reports the highlight enabled;
        // otherwise the key stays unhandled.
        boolean handled = mControllerFocusManager.isHighlightEnabled();
        if (handled) {
            togglePlaybackState();
        }
        return handled;
    }

    private void togglePlaybackState() {
        // Pauses if playing, otherwise plays the current item's file with the false flag; if stop
        // had released the player, getPlayer builds a new one, so this branch then plays.
        if (getPlayer().isPlaying()) {
            getPlayer().pause();
        } else {
            String fileUri = mImageNode.getItem().getFileUri();
            getPlayer().play(fileUri, false);
        }
    }

    @Override
    public FullscreenClickEventFactory.FullScreenClickEvent getClickEvent() {
        return FullscreenClickEventFactory.createOverlayIconClickedEvent();
    }

    /**
     * Lazily creates the player and calls init once, right after creation, with a listener bound
     * to this controller.
     */
    private SoundPhotoMediaPlayer getPlayer() {
        if (mSoundPlayer == null) {
            mSoundPlayer = new SoundPhotoMediaPlayer();
            mSoundPlayer.init(mContext, new MediaPlayerListener());
        }
        return mSoundPlayer;
    }

    /**
     * Each start, pause and stop callback updates the icon state, refreshes the highlight and then
     * announces the icon via TalkBack; an error only shows a long toast.
     */
    private class MediaPlayerListener implements SoundPhotoMediaPlayerListener {
        @Override
        public void onSoundPhotoPlaybackStarted() {
            mIconController.onSoundStarted();
            mControllerFocusManager.updateHighlight();
            mControllerFocusManager.playTalkBackItem();
        }

        @Override
        public void onSoundPhotoPlaybackPaused() {
            mIconController.onSoundPaused();
            mControllerFocusManager.updateHighlight();
            mControllerFocusManager.playTalkBackItem();
        }

        @Override
        public void onSoundPhotoPlaybackStopped() {
            mIconController.onSoundStopped();
            mControllerFocusManager.updateHighlight();
            mControllerFocusManager.playTalkBackItem();
        }

        @Override
        public void onSoundPhotoError() {
            Toast.makeText(mContext, R.string.album_toast_sound_photo_playback_error,
                    Toast.LENGTH_LONG).show();
        }
    }
}
