/*
 * Keeps the id under which the video player service stored a playlist seed, so the seed can later
 * be fetched or removed through the same service; -1 means nothing has been saved. Remote failures
 * are logged and swallowed.
 */
package com.sonyericsson.album.video.player;

import android.os.RemoteException;

import com.sonyericsson.album.video.common.Logger;
import com.sonyericsson.album.video.player.service.IVideoPlayerService;

class SavedPlaylistSeedController {

    private int mSavedPlaylistSeedId;

    SavedPlaylistSeedController() {
        mSavedPlaylistSeedId = -1;
    }

    /**
     * The wrapper is dereferenced only when the service is non-null. On a RemoteException, the
     * previously saved id remains.
     */
    void savePlaylistSeed(IVideoPlayerService videoPlayerService,
            VideoPlayerControllerWrapper videoPlayerControllerWrapper) {
        try {
            if (videoPlayerService != null
                    && videoPlayerControllerWrapper.isVideoPlayerControllerAvailable()) {
                mSavedPlaylistSeedId = videoPlayerService.savePlaylistSeed();
            }
        } catch (RemoteException e) {
            Logger.e("savePlaylistSeed failed");
        }
    }

    /**
     * Returns null when there is no service, nothing has been saved, or the remote call fails.
     */
    PlaylistSeed getSavedPlaylistSeed(IVideoPlayerService videoPlayerService) {
        if ((videoPlayerService != null) && (mSavedPlaylistSeedId != -1)) {
            try {
                return videoPlayerService.getSavedPlaylistSeed(mSavedPlaylistSeedId);
            } catch (RemoteException e) {
                Logger.e("getSavedPlaylistSeed failed");
            }
        }
        return null;
    }

    void removeSavedPlaylistSeed(IVideoPlayerService videoPlayerService) {
        if ((videoPlayerService != null) && (mSavedPlaylistSeedId != -1)) {
            try {
                videoPlayerService.removeSavedPlaylistSeed(mSavedPlaylistSeedId);
            } catch (RemoteException e) {
                Logger.e("removeSavedPlaylistSeed failed");
            }
        }
    }
}
