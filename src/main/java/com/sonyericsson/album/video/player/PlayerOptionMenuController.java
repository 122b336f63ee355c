/*
 * Drives the video player's options menu. onCreateOptionsMenu inflates the menu and caches each
 * MenuItem, updateMenus later shows or hides those cached items, and onOptionsItemSelected sends a
 * chosen item id to a handler that starts an activity, opens a stream dialog or calls back through
 * the listener. Whether an item is visible depends on two layers: the per-mode switch in
 * PlayerOptionMenuSettings, then a runtime check against the Capability, VideoMetadata and
 * StreamMetadata that the caller pushes in through the update methods. The menu must be created
 * before updateMenus has any effect. The open stream selection dialog is kept so that later stream
 * metadata can be forwarded to it.
 */
package com.sonyericsson.album.video.player;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.sonyericsson.album.common.util.SimpleFileProvider;
import com.sonyericsson.album.idd.IddCinemaHelper;
import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.common.DeviceProperty;
import com.sonyericsson.album.video.common.IntentHelper;
import com.sonyericsson.album.video.common.Logger;
import com.sonyericsson.album.video.common.PathUtils;
import com.sonyericsson.album.video.common.ShareManager;
import com.sonyericsson.album.video.common.UserSetting;
import com.sonyericsson.album.video.common.VideoTypeChecker;
import com.sonyericsson.album.video.database.CinemaFlagUpdateTask;
import com.sonyericsson.album.video.metadata.common.StreamMetadata;
import com.sonyericsson.album.video.metadata.common.VideoMetadata;
import com.sonyericsson.mediaproxy.player.IPlayer.StreamType;
import com.velnenor.album.cinema.util.CinemaContentFileHelper;

import java.io.File;

/**
 * A class which hold option menu settings. In this class, we hold menu item which is defined in
 * R.menu.player.
 */

public class PlayerOptionMenuController {

    /**
     * Action listener for something like HQ/PowerSave switching, StreamDialog closing.
     * Activity which use this controller must implement this listener.
     */
    public interface IOptionMenuActionListener {
        /** This function is called when HQ/PowerSave switching occurred. */
        public void onHqSelected();

        /** This function is called when user selects stream in StreamDialog. */
        public void onStreamSelected();

        /** This function is called when user wants launch Delete In Filmstrip. */
        public void onDeleteSelected();

        /** This function is called when user wants launch Details Popup. */
        public void onDetailsSelected();

        /** This function is called when user wants launch Video Editor. */
        public void onVideoEditorSelected();

        /**
         * This function is called when user wants launch Sound Settings.
         * Activity which use this controller can determine whether launch Sound Settings or not.
         */
        public void selectSoundSettings();
    }

    private final Activity mActivity;
    private final IOptionMenuActionListener mListener;
    /**
     * Item references filled by onCreateOptionsMenu. Each stays null before that call, or when the
     * inflated menu has no such id, and updateMenusImpl skips null items.
     */
    private MenuItem mItemDisplaySettings;
    private MenuItem mItemSoundSettings;
    private MenuItem mItemSubtitle;
    private MenuItem mItemAudio;
    private MenuItem mItemEditMovie;
    private MenuItem mItemVideoEditor;
    private MenuItem mItemCinemaFlag;
    private MenuItem mItemDelete;
    private MenuItem mItemShareOption;
    private MenuItem mItemThrowOption;
    private MenuItem mItemSettings;
    private MenuItem mItemDetails;
    /**
     * Latest stream metadata. It is handed to a newly opened stream dialog and forwarded to one
     * that is already open.
     */
    private StreamMetadata mStreamMetadata;
    /**
     * Per-mode visibility table. Its mode is PLAYER_MODE (0) until setMode is called, because the
     * int field starts at zero.
     */
    private final PlayerOptionMenuSettings mSettings;
    /**
     * Set through updateCapability. While it is null, the edit movie, video editor and share
     * checks all return false.
     */
    private Capability mCapability;
    private VideoMetadata mVideoMetadata;
    /**
     * The stream dialog currently shown, or null after release or close.
     */
    private StreamSelectionDialog mStreamSelectionDialog;

    /**
     * Create PlayerOptionMenuController.
     *
     * @param activity A context.
     * @param listener A listener for action.
     */
    public PlayerOptionMenuController(Activity activity, IOptionMenuActionListener listener) {
        // Only the activity is checked. The listener may be null, and every callback below is
        // guarded against that.
        if (activity == null) {
            throw new IllegalArgumentException("parameters must not be null");
        }

        mActivity = activity;
        mListener = listener;
        mSettings = new PlayerOptionMenuSettings();
    }

    /**
     * This function is called in Activity.onCreateOptionsMenu and inflate menu settings.
     *
     * @param menu Menu which inflates menu.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first means a repeated call does not add a second copy of the R.menu.player
        // items.
        menu.clear();
        MenuInflater inflater = mActivity.getMenuInflater();
        inflater.inflate(R.menu.player, menu);

        //get ClearAudio+ name
        int clearaudioNameId = 0;
        // A zero id means the title from the menu resource is kept. Otherwise the sound settings
        // item gets the sound-effect string at the check further down.
        if (DeviceProperty.isClearAudioPlusEnable(mActivity) == true) {
            clearaudioNameId = R.string.mvp_option_sound_effect_txt;
        } else {
            clearaudioNameId = 0;
        }
        //get MenuItem
        mItemThrowOption = menu.findItem(R.id.menu_throw_option);
        mItemSettings = menu.findItem(R.id.menu_settings);
        mItemShareOption = menu.findItem(R.id.menu_share_option);
        mItemSoundSettings = menu.findItem(R.id.menu_sound_settings_option);
        mItemDisplaySettings = menu.findItem(R.id.menu_display_settings_option);
        mItemSubtitle = menu.findItem(R.id.menu_subtitle_option);
        mItemAudio = menu.findItem(R.id.menu_audio_option);
        mItemEditMovie = menu.findItem(R.id.actionbar_edit_movie);
        mItemVideoEditor = menu.findItem(R.id.actionbar_video_editor);
        mItemCinemaFlag = menu.findItem(R.id.actionbar_cinema_flag);
        mItemDelete = menu.findItem(R.id.actionbar_delete);
        mItemDetails = menu.findItem(R.id.menu_details);

        // The title is overridden only when an id was chosen and the inflated menu actually has
        // the sound settings item.
        if (clearaudioNameId != 0 && mItemSoundSettings != null){
            mItemSoundSettings.setTitle(clearaudioNameId);
        }
        // Returning true tells Android to display the menu.
        return true;
    }

    /**
     * This function is called in Activity.onOptions Item Selected
     * and launch other activity by the MenuItem.
     *
     * @param id MenuItem ID of this selected.
     * @param metadata VideoMetadata.
     */
    public boolean onOptionsItemSelected(int id, VideoMetadata metadata, int audioSessionId) {
        // Returns true when the id matches a handled item. Any other id returns false so the
        // caller can fall back to its own handling. The metadata is read only by the share, edit
        // movie and cinema flag handlers. audioSessionId is used only by sound settings.
        if (id == R.id.menu_share_option) {
            startShare(metadata);
        } else if (id == R.id.menu_sound_settings_option) {
            onOptionSoundSettingsSelected(audioSessionId);
        } else if (id == R.id.menu_display_settings_option) {
            onOptionDisplaySettingsSelected();
        } else if (id == R.id.menu_audio_option) {
            onOptionAudioSelected();
        } else if (id == R.id.menu_subtitle_option) {
            onOptionSubtitleSelected();
        } else if (id == R.id.menu_settings) {
            IntentHelper.startSettings(mActivity);
        } else if (id == R.id.actionbar_edit_movie) {
            onOptionEditMovieSelected(metadata);
        } else if (id == R.id.actionbar_video_editor) {
            onOptionVideoEditorSelected();
        } else if (id == R.id.actionbar_cinema_flag) {
            onOptionFavoriteSelected(metadata);
        } else if (id == R.id.actionbar_delete) {
            onOptionDeleteSelected(metadata);
        } else if (id == R.id.menu_details) {
            onOptionDetailsSelected(metadata);
        } else {
            return false;
        }

        return true;
    }

    private void onOptionSoundSettingsSelected(int audioSessionId) {
        // The listener is told first, but the intent below is started whatever the listener does.
        if(mListener != null){
            mListener.selectSoundSettings();
        }
        Intent intent = new Intent("com.sonyericsson.album.video.action.SOUND_SETTINGS");
        Bundle bundle = new Bundle();
        // The current audio session id travels as an int extra under this key.
        bundle.putInt("key_audio_session_id", audioSessionId);
        intent.putExtras(bundle);
        // The intent goes through the activity's PlayerTransitionManager rather than
        // startActivity. It is dropped without any log when none is returned.
        PlayerTransitionManager transactionManager = PlayerTransitionManagerAccessible.Accessor
                .get(mActivity);
        if (transactionManager != null) {
            transactionManager.start(mActivity, intent);
        }
    }

    private void onOptionDisplaySettingsSelected() {
        Intent intent = new Intent(Settings.ACTION_DISPLAY_SETTINGS);
        // Checking for a matching activity first avoids the ActivityNotFoundException that
        // startActivity throws. When nothing matches, only a warning is logged.
        if (IntentHelper.isIntentAvailable(mActivity, intent)) {
            mActivity.startActivity(intent);
        } else {
            Logger.w("Display setting is not available. May be restricted");
        }
    }

    private void onOptionAudioSelected() {
        startStreamSelection(StreamType.Audio);
    }

    private void onOptionSubtitleSelected() {
        startStreamSelection(StreamType.Subtitle);
    }

    private void onOptionStreamSelected() {
        if (mListener != null) {
            mListener.onStreamSelected();
        }
    }

    private void onOptionEditMovieSelected(VideoMetadata metadata) {
        // Null metadata is ignored. When no editor app accepts the media-store URI and mime type,
        // the failure is only logged.
        if (metadata != null) {
            boolean result = IntentHelper.startEditMovie(
                    mActivity, metadata.getMediaStoreUri(), metadata.getMimeType());
            if (!result) {
                Logger.e("Can't find movie edit app");
            }
        }
    }

    private void onOptionVideoEditorSelected() {
        if (mListener != null) {
            mListener.onVideoEditorSelected();
        }
    }

    private void onOptionFavoriteSelected(VideoMetadata metadata) {
        // The tracking event fires only when the flag is being turned on, that is, while it is
        // still false, and only when the URI resolves to a local file.
        if (!metadata.getCinemaFlagged()) {
            File file = PathUtils.getFile(metadata.getUri());
            if (file != null) {
                IddCinemaHelper.trackFavoriteEventIfNeeded(file.getAbsolutePath(), true);
            }
        }
        // The flag is toggled before the menu refresh so the icon and title show the new state.
        // updateMenusImpl reads mVideoMetadata, not this argument, so the change is visible when
        // both refer to the same object. CinemaFlagUpdateTask then receives the updated metadata.
        metadata.setCinemaFlagged(!metadata.getCinemaFlagged());
        updateMenus();
        new CinemaFlagUpdateTask().execute(metadata);
    }

    private void onOptionDeleteSelected(VideoMetadata metadata) {
        if (mListener != null) {
            mListener.onDeleteSelected();
        }
    }

    private void onOptionDetailsSelected(VideoMetadata metadata) {
        if (mListener != null) {
            mListener.onDetailsSelected();
        }
    }

    /**
     * This call launch the StreamSelectionDialog.
     *
     * @param streamType StreamType to select
     */
    public void startStreamSelection(StreamType streamType) {
        // Audio and Subtitle each build their own dialog subclass from the current stream
        // metadata, which may be null. Any other type throws before anything is shown or stored.
        if (StreamType.Audio.equals(streamType)) {
            mStreamSelectionDialog = AudioStreamSelectionDialog.newInstance(mStreamMetadata);
        } else if (StreamType.Subtitle.equals(streamType)) {
            mStreamSelectionDialog = SubtitleStreamSelectionDialog.newInstance(mStreamMetadata);
        } else {
            throw new IllegalArgumentException("Invalid streamtype");
        }

        // Every stream dialog is shown under the same tag in the activity's fragment manager. The
        // listener is notified only after the dialog has been shown.
        mStreamSelectionDialog.show(mActivity.getFragmentManager(),
                StreamSelectionDialog.TAG_STREAM_SELECT_DIALOG);
        onOptionStreamSelected();
    }

    /**
     * This call release held data of StreamSelectionDialog.
     * Caller of this class should call this function when StreamSelectionDialog becomes closed.
     */
    public void releaseStreamSelectDialog() {
        // Only the reference is dropped; the dialog itself is not dismissed. Call this after the
        // dialog has already closed.
        mStreamSelectionDialog = null;
    }

    /**
     * This call close StreamSelectionDialog.
     * Caller of this class can close StreamSelectionDialog manually.
     */
    public void closeStreamSelectDialog() {
        if (mStreamSelectionDialog != null) {
            // dismissAllowingStateLoss allows closing even after the activity has saved its state.
            // The reference is then cleared, so a second call does nothing.
            mStreamSelectionDialog.dismissAllowingStateLoss();
            mStreamSelectionDialog = null;
        }
    }

    private void startShare(VideoMetadata metadata) {
        // Nothing is shared for null metadata. Likewise, when neither the preferred URI nor the
        // raw URI is available, the method logs an error and returns.
        if (metadata == null) {
            return;
        }
        boolean isOnline = VideoTypeChecker.isOnlineContent(mActivity, metadata.getUri());
        Uri uri;
        // Online content shares its content URI, and local content shares its media-store URI.
        // When that choice is null, the raw playback URI is used instead.
        if (isOnline) {
            uri = metadata.getContentUri();
        } else {
            uri = metadata.getMediaStoreUri();
        }
        if (uri == null) {
            uri = metadata.getUri();
        }
        if (uri == null) {
            Logger.e("Uri must not be null!");
            return;
        }
        if (metadata.getContentUri().toString().equals("")) {
            uri = SimpleFileProvider.getUriForFile(new File(uri.getEncodedPath()));
        }
        // The file path is passed only when the raw URI maps to a file. Otherwise ShareManager
        // receives null for it.
        File file = PathUtils.getFile(metadata.getUri());
        String filePath = null;
        if (file != null) {
            filePath = file.getAbsolutePath();
        }
        ShareManager.startShare(mActivity, uri, metadata.getMimeType(), filePath, isOnline);
    }

    /**
     * Set mode of this menu.
     *
     * @param mode Applicable mode.
     */
    public void setMode(int mode) {
        // A mode outside 0 to 2 makes the settings throw IllegalArgumentException. A valid change
        // does not touch the items until updateMenus runs.
        mSettings.setMode(mode);
    }

    /**
     * Update media capability.
     *
     * @param capability Media capability.
     */
    public void updateCapability(Capability capability) {
        // Only stored. The menu reflects it after the next updateMenus.
        mCapability = capability;
    }

    /**
     * Update metadata.
     *
     * @param metadata Metadata
     */
    public void updateMetadata(VideoMetadata metadata) {
        mVideoMetadata = metadata;
    }

    /**
     * Update stream metadata.
     *
     * @param streamMetadata Stream Metadata
     */
    public void updateStreamMetadata(StreamMetadata streamMetadata) {
        mStreamMetadata = streamMetadata;
        // An open dialog is updated only with non-null metadata. Passing null clears the stored
        // value but leaves the dialog showing its previous streams.
        if (mStreamSelectionDialog != null && mStreamMetadata != null) {
            mStreamSelectionDialog.updateStreamMetadata(mStreamMetadata);
        }
    }

    /**
     * Get stream metadata.
     *
     * @return Stream Metadata
     */
    public StreamMetadata getStreamMetadata() {
        return mStreamMetadata;
    }

    /**
     * This function syncs the Option Menu display.
     * The displays are controlled by Capability, MediaStoreUri, intent, etc
     */
    public void updateMenus() {
        // Posting to the main looper lets updateMenus be called from any thread. Items therefore
        // change after this call returns, even when it is called on the UI thread.
        Handler uiHandler = new Handler(mActivity.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                updateMenusImpl();
            }
        });
    }

    /**
     * For each cached item, a false mode switch hides it outright. A true switch leaves the
     * decision to the matching runtime check. Display settings, movies settings, delete and
     * details depend on the mode switch alone.
     */
    private void updateMenusImpl() {
        if (mItemEditMovie != null) {
            if (mSettings.isEditMovieEnabled()) {
                mItemEditMovie.setVisible(isMenuEditMovieEnable());
            } else {
                mItemEditMovie.setVisible(false);
            }
        }
        if (mItemVideoEditor != null) {
            if (mSettings.isVideoEditorEnabled()) {
                mItemVideoEditor.setVisible(isMenuVideoEditorEnable());
            } else {
                mItemVideoEditor.setVisible(false);
            }
        }
        if (mItemThrowOption != null) {
            // The throw item also requires the user's network usage agreement. Both conditions
            // must hold before isThrowEnable is consulted.
            boolean agreement = UserSetting.getInstance(mActivity).isNetworkUsageAccepted();
            if (mSettings.isThrowEnabled() && agreement) {
                mItemThrowOption.setVisible(isThrowEnable());
            } else {
                mItemThrowOption.setVisible(false);
            }
        }
        if (mItemShareOption != null) {
            if (mSettings.isShareEnabled()) {
                mItemShareOption.setVisible(isSharable());
            } else {
                mItemShareOption.setVisible(false);
            }
        }
        if (mItemAudio != null) {
            if (mSettings.isAudioTrackEnabled()) {
                mItemAudio.setVisible(isAudioEnable());
            } else {
                mItemAudio.setVisible(false);
            }
        }
        if (mItemSubtitle != null) {
            if (mSettings.isSubtitleTrackEnabled()) {
                mItemSubtitle.setVisible(isSubtitleEnable());
            } else {
                mItemSubtitle.setVisible(false);
            }
        }
        if (mItemSoundSettings != null) {
            if (mSettings.isSoundSettingsEnabled()) {
                mItemSoundSettings.setVisible(isSoundSettingsEnable());
            } else {
                mItemSoundSettings.setVisible(false);
            }
        }
        if (mItemDisplaySettings != null) {
            mItemDisplaySettings.setVisible(mSettings.isDisplaySettingsEnabled());
        }
        if (mItemSettings != null) {
            mItemSettings.setVisible(mSettings.isMoviesSettingsEnabled());
        }
        if (mItemCinemaFlag != null) {
            File file = null;
            if (mVideoMetadata != null) {
                file = PathUtils.getFile(mVideoMetadata.getUri());
            }
            // The flag item shows only when the mode allows it, the metadata URI resolves to a
            // file, and CinemaContentFileHelper returns a split for its path. A non-null file
            // implies mVideoMetadata is non-null, which the flag read below relies on.
            if (mSettings.isCinemaFlagEnabled()
                    && (file != null)
                    && (CinemaContentFileHelper.splitContentPath(file.getAbsolutePath()) != null)) {
                // An unflagged video offers the add action with the empty-flag icon. A flagged
                // video offers the delete action with the filled icon.
                if (!mVideoMetadata.getCinemaFlagged()) {
                    mItemCinemaFlag.setIcon(R.drawable.actionbar_no_flag_icon);
                    mItemCinemaFlag.setTitle(R.string.mv_acbar_add_flag_txt);
                } else {
                    mItemCinemaFlag.setIcon(R.drawable.actionbar_flag_icon);
                    mItemCinemaFlag.setTitle(R.string.mv_acbar_delete_flag_txt);
                }
                mItemCinemaFlag.setVisible(true);
            } else {
                mItemCinemaFlag.setVisible(false);
            }
        }
        if (mItemDelete != null) {
            mItemDelete.setVisible(mSettings.isDeleteEnabled());
        }
        if (mItemDetails != null) {
            mItemDetails.setVisible(mSettings.isDetailsEnabled());
        }
    }

    private boolean isMenuEditMovieEnable() {
        boolean isEnable = false;
        // All gates must pass: metadata and capability present, the capability's edit-movie switch
        // on, camera content, and a media-store URI and mime type that an installed editor
        // accepts. Missing metadata or capability gives false.
        if (mVideoMetadata != null && mCapability != null) {
            if (!mCapability.isEnableEditMovie()) {
                return false;
            }
            if (!mVideoMetadata.isCameraContent()) {
                return false;
            }
            isEnable = (mVideoMetadata.getMediaStoreUri() != null)
                    && (mVideoMetadata.getMimeType() != null)
                    && IntentHelper.isEditAppInstalled(
                            mActivity, mVideoMetadata.getMediaStoreUri(),
                            mVideoMetadata.getMimeType());
        }
        return isEnable;
    }

    private boolean isMenuVideoEditorEnable() {
        // Uses the same gates as isMenuEditMovieEnable, including the capability's edit-movie
        // switch. Only the final check differs: it asks for a video editor app instead of a movie
        // edit app.
        if (null == mVideoMetadata || null == mCapability) {
            return false;
        }
        if (!mCapability.isEnableEditMovie()) {
            return false;
        }
        if (!mVideoMetadata.isCameraContent()) {
            return false;
        }
        if (mVideoMetadata.getMediaStoreUri() == null
                || mVideoMetadata.getMimeType() == null) {
                 return false;
        }
        return IntentHelper.isVideoEditorAppInstalled(
                mActivity, mVideoMetadata.getMediaStoreUri(), mVideoMetadata.getMimeType());
    }

    private boolean isSharable() {
        // A content-scheme URI needs a media-store URI. A URI that VideoTypeChecker marks as not
        // media-store content is rejected. Whatever passes both checks is then checked by
        // ShareManager.
        if (mCapability == null || !mCapability.isSharable()) {
            return false;
        }
        if (mVideoMetadata != null) {
            Uri uri = mVideoMetadata.getUri();
            if (uri == null) {
                return false;
            }
            if ("content".equals(uri.getScheme()) && mVideoMetadata.getMediaStoreUri() == null) {
                return false;
            }
            if (VideoTypeChecker.isNotMediaStoreContent(uri)) {
                return false;
            }
            return ShareManager.isUriSharable(mActivity, uri);
        } else {
            return false;
        }
    }

    private boolean isAudioEnable() {
        // Shown only when stream metadata reports an extra audio track beyond the default one.
        return mStreamMetadata != null && mStreamMetadata.hasExtraAudioTrack();
    }

    private boolean isSubtitleEnable() {
        // Either embedded subtitles or a closed caption file is enough to show the subtitle item.
        return mStreamMetadata != null
                && (mStreamMetadata.hasSubtitles() || mStreamMetadata.hasClosedCaptionFile());
    }

    private boolean isSoundSettingsEnable() {
        // Sound settings visibility depends only on whether the audio effect control panel app is
        // available.
        return IntentHelper.ExternalApp.AUDIO_EFFECT_CONTROL_PANEL.isAvailable(mActivity);
    }

    private boolean isThrowEnable() {
        // Returning false keeps the throw item hidden in every mode, whether or not the agreement
        // is accepted.
        return false;
    }

    /**
     * This function check whether the HQ button is displayed or not.
     *
     * @return true If HQ button is displayed.
     * @return false If HQ button is not displayed.
     */
    public boolean isHqButtonEnabled() {
        return false;
    }
}
