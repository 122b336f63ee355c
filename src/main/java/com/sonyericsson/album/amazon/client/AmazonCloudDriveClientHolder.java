package com.sonyericsson.album.amazon.client;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.VisibleForTesting;

import com.amazon.clouddrive.AmazonCloudDrive;
import com.amazon.clouddrive.AmazonCloudDriveClient;
import com.amazon.clouddrive.auth.AmazonAuthorizationConnectionFactory;
import com.amazon.clouddrive.configuration.AccountConfiguration;
import com.amazon.clouddrive.configuration.AlbumEndpointsCache;
import com.amazon.clouddrive.configuration.ClientConfiguration;
import com.amazon.identity.auth.device.authorization.api.AlbumAmazonAuthorizationManager;
import com.sonyericsson.album.amazon.AmazonDriveConstants;

/**
 * Simple static holder of the Amazon Cloud Drive client.
 *
 * Only one client is created.
 */
public class AmazonCloudDriveClientHolder {

    private static AmazonCloudDrive sInstance = null;

    private static AlbumEndpointsCache sEndpointsCache = null;

    /**
     * Get a valid instance of the Amazon Cloud Drive client.
     *
     * The first call will require a valid context, subsequent calls will not really need a valid
     * context since they will just get the one that was created last time.
     *
     * @param context A valid context to the application context will be used for the client.
     * @return A valid {@link AmazonCloudDrive} instance ready to be used.
     */
    public static synchronized AmazonCloudDrive get(final Context context) {
        // The context is only used when no client exists yet; later calls ignore it.
        initialize(context);
        return sInstance;
    }

    /**
     * Gets the endpoints cache used with a previously created client.
     *
     * @param context A valid context to the application context will be used for the client.
     * @return The endpoint cache.
     */
    public static synchronized AlbumEndpointsCache getEndpointsCache(final Context context) {
        initialize(context);
        return sEndpointsCache;
    }

    /**
     * sInstance alone guards creation, so the client and the endpoints cache are always built
     * together. All methods lock on the class, so concurrent first calls build only one client.
     */
    private static synchronized void initialize(final Context context) {
        if (sInstance == null) {
            // The application context is used so the static client does not hold an Activity.
            Context applicationContext = context.getApplicationContext();
            sEndpointsCache = new AlbumEndpointsCache();
            AmazonAuthorizationConnectionFactory connectionFactory = new AmazonAuthorizationConnectionFactory(
                    new AlbumAmazonAuthorizationManager(
                            applicationContext, Bundle.EMPTY),
                    AmazonDriveConstants.getAuthScopeNames());
            AccountConfiguration accountConfiguration = new AccountConfiguration(connectionFactory);
            ClientConfiguration clientConfiguration = new ClientConfiguration(
                    AmazonDriveConstants.getUserAgent(applicationContext));
            sInstance = new AmazonCloudDriveClient(accountConfiguration, clientConfiguration);
        }
    }

    /**
     *  Reset the client so that a new one will be created on next get() call.
     */
    public static synchronized void reset() {
        // Both are cleared together, so the next get() or getEndpointsCache() builds a new client
        // and a new cache.
        sEndpointsCache = null;
        sInstance = null;
    }

    /**
     * Set the client and the endpoints cache if a mock is needed (only used for testing).
     *
     * @param instance The instance to be be used as client.
     * @param endpointsCache The endpoints cache to used with the client.
     */
    @VisibleForTesting()
    public static synchronized void set(AmazonCloudDrive instance, AlbumEndpointsCache endpointsCache) {
        // With a non-null instance, initialize() replaces neither value, so a null cache passed
        // here stays null.
        sEndpointsCache = endpointsCache;
        sInstance = instance;
    }
}
