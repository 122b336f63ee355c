/*
 * Builds a Retrofit RestAdapter.Builder set up with the album HTTP client, the social cloud base
 * URL as endpoint, the album error handler and a log level. The public method checks the context,
 * creates the client and hands both to the private overload, which does the configuration. The
 * builder is returned unbuilt, so callers still call build().
 */
package com.sonyericsson.album.online.common;

import android.content.Context;

import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.socialcloud.SocialCloudServer;
import com.sonyericsson.album.online.socialcloud.provider.AlbumClient;
import com.sonyericsson.album.online.socialcloud.provider.SSLContextException;
import com.sonyericsson.album.util.Preconditions;

import retrofit.RestAdapter;
import retrofit.client.Client;

/**
 * Class for configuring and creating {@link RestAdapter.Builder} used by Retrofit.
 */
public final class RetroFitBuilder {

    private RetroFitBuilder() {
    }

    /**
     * Creates RestAdapter.Builder used by RetroFit.
     * @param context The Context
     * @return RestAdapter.Builder
     */
    public static RestAdapter.Builder getRestAdapterBuilder(Context context)
            throws SSLContextException {
        // Fails fast on a null context before AlbumClient.create, which can throw
        // SSLContextException.
        Preconditions.checkNotNull(context);
        Client client = AlbumClient.create(context);
        return getRestAdapterBuilder(context, client);
    }

    private static RestAdapter.Builder getRestAdapterBuilder(Context context, Client client) {
        RestAdapter.LogLevel logLevel;
        // Full request and response logging is used only when the RETROFIT_ADAPTER log category is
        // enabled; otherwise logging is off.
        if (Logger.isEnabled(LogCat.RETROFIT_ADAPTER)) {
            logLevel = RestAdapter.LogLevel.FULL;
        } else {
            logLevel = RestAdapter.LogLevel.NONE;
        }
        return new RestAdapter.Builder()
                .setClient(client)
                .setEndpoint(SocialCloudServer.getBaseUrl(context))
                .setErrorHandler(new AlbumErrorHandler())
                .setLogLevel(logLevel);
    }
}
