/*
 * Maps a ComposerId to a new composer. SERVICES gives a ServicesComposer that persists through a
 * ServiceComposerListener, ALBUM_PHOTOS gives a MultiThreadedAlbumPhotoComposer in MULTI mode, and
 * ALBUMS gives an AlbumComposer with a callback tied to the service id.
 */
package com.sonyericsson.album.online.socialcloud.syncer.composer;

import android.content.ContentResolver;
import android.content.Context;

import com.sonyericsson.album.provider.Composable;

public final class SocialCloudComposerFactory {

    private SocialCloudComposerFactory() {
    }

    public static Composable newComposer(Context context, ComposerId id, ComposerArgs args) {
        ContentResolver resolver = context.getContentResolver();
        switch (id) {
            // This branch never reads args, which is why the services path may pass null.
            case SERVICES: {
                ServiceComposerListener listener = new ServiceComposerListener(resolver);
                return new ServicesComposer(context, listener);
            }
            case ALBUM_PHOTOS:
                return new MultiThreadedAlbumPhotoComposer(context, args, MultiThreadedAlbumPhotoComposer.ExecutionType.MULTI);
            case ALBUMS: {
                // Args must be non-null here, since getServiceId is called on it.
                AlbumComposerCallback callback = new AlbumComposerCallback(resolver, args.getServiceId());
                return new AlbumComposer(context, callback, args);
            }
            default:
                // Any id without a case is rejected instead of returning null.
                throw new IllegalArgumentException("Did not recognize id: " + id);
        }
    }
}
