/*
 * Builds the composer arrays that SocialCloudComposer runs. A photo sync for one service gets an
 * ALBUMS composer followed by an ALBUM_PHOTOS composer, both sharing one ComposerArgs. A services
 * sync gets a single SERVICES composer.
 */
package com.sonyericsson.album.online.socialcloud.syncer.composer;

import android.content.Context;

import com.sonyericsson.album.online.socialcloud.syncer.Service;
import com.sonyericsson.album.provider.Composable;
import com.sonyericsson.album.util.Preconditions;

public final class SocialCloudComposerHelper {

    private SocialCloudComposerHelper() {
    }

    /**
     * Requires a non-empty token and a service with both an authority and an id; the auth method
     * is looked up from the authority.
     */
    public static Composable[] getPhotoComposers(Context context, Service service, String token) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(service);
        Preconditions.checkNotEmpty(token);
        String authority = Preconditions.checkNotNull(service.getAuthority());
        Long serviceId = Preconditions.checkNotNull(service.getId());
        String authMethod = AuthMethodFactory.getAuthMethod(authority, context);
        ComposerArgs args = new ComposerArgs(authority, serviceId, token, authMethod);
        // Order matters: SocialCloudComposer runs the array in order, so albums are composed
        // before their photos.
        return getComposers(context, args, ComposerId.ALBUMS, ComposerId.ALBUM_PHOTOS);
    }

    public static Composable[] getServicesComposers(Context context) {
        Preconditions.checkNotNull(context);
        // Null args is fine here because the SERVICES branch of the factory does not read them.
        return getComposers(context, null, ComposerId.SERVICES);
    }

    private static Composable[] getComposers(Context context, ComposerArgs args, ComposerId... types) {
        // One composer per id, kept at the same index so the caller's order is preserved.
        Composable[] composers = new Composable[types.length];
        for (int i = 0; i < types.length; i++) {
            composers[i] = SocialCloudComposerFactory.newComposer(context, types[i], args);
        }
        return composers;
    }

}
