/*
 * Builds the list of service authorities that can be synced right now. Each service known to the
 * social cloud provider is kept only when sync is enabled for its authority and its token handler
 * holds a non-null token. The class has no state and cannot be instantiated.
 */
package com.sonyericsson.album.online;

import android.content.Context;

import com.sonyericsson.album.online.common.ServiceTokenHandler;
import com.sonyericsson.album.online.common.ServiceTokenHandlerFactory;
import com.sonyericsson.album.online.socialcloud.provider.SocialCloudProviderFacade;
import com.sonyericsson.album.online.socialcloud.syncer.Service;
import com.sonyericsson.album.util.OnlineUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for social cloud synchronization.
 */
public final class SyncHelper {

    private SyncHelper() {
        // Purposely left blank.
    }

    /**
     * Retrieves a list of the syncable authorities.
     *
     * @param context The context.
     * @return The {@link List} containing the syncable authorities.
     */
    public static List<String> getSyncableServices(Context context) {
        List<String> authorities = new ArrayList<String>();
        Service[] services = SocialCloudProviderFacade.getServices(context.getContentResolver());
        for (Service service : services) {
            String authority = service.getAuthority();
            // A service with sync disabled is skipped before any token handler is created for it.
            boolean isSyncEnabled = OnlineUtils.isSyncEnabled(authority, context);
            if (isSyncEnabled) {
                ServiceTokenHandler tokenHandler = ServiceTokenHandlerFactory.create(authority, context);
                String token = tokenHandler.getToken();
                // Only a null token excludes the service, so an empty token string still counts as
                // syncable.
                if (token != null) {
                    authorities.add(authority);
                }
            }
        }
        return authorities;
    }
}
