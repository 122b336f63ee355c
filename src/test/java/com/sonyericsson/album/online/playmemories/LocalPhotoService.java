package com.sonyericsson.album.online.playmemories;

import android.content.Context;

import com.sonyericsson.album.online.playmemories.common.PlayMemoriesServer;
import com.sonyericsson.album.online.playmemories.login.AccessTokenData;
import com.sonyericsson.album.online.playmemories.login.TokenStore;

import localserver.photoservice.PhotoServiceServer;

import java.io.IOException;

/**
 * Test set-up shared by the jobs that talk to the service's server: starts the local replacement,
 * points the app's server setting at it, opens an account there and hands its token to the app
 * (the sign-in itself stays a stand-in that refuses).
 */
public final class LocalPhotoService {

    /** The user id of the account opened on the server. */
    public static final String USER_ID = "user-1";

    private LocalPhotoService() {
    }

    /** Starts the server, points the app at it and signs the app in with a token of it. */
    public static PhotoServiceServer startSignedIn(Context context) throws IOException {
        PhotoServiceServer server = PhotoServiceServer.start();
        System.setProperty(PlayMemoriesServer.SERVER_PROPERTY, server.getAddress());
        PlayMemoriesServer.initUrls(context);
        String token = server.addAccount(USER_ID, "owner@example.invalid", "Owner", "One");
        TokenStore.INSTANCE.setToken(context,
                new AccessTokenData(token, "Bearer", System.currentTimeMillis() + 3600000L));
        TokenStore.INSTANCE.setPlayMemoriesEnabled(context, true);
        return server;
    }

    /** Stops the server and puts the app's server setting and token back. */
    public static void stop(Context context, PhotoServiceServer server) {
        server.stop();
        System.clearProperty(PlayMemoriesServer.SERVER_PROPERTY);
        PlayMemoriesServer.initUrls(context);
        TokenStore.INSTANCE.clearToken(context);
        TokenStore.INSTANCE.setPlayMemoriesEnabled(context, false);
    }
}
