package com.sonyericsson.album.online.common;

import retrofit.RequestInterceptor;

/**
 * Adds the authorization header to outgoing requests.
 */
public class AlbumInterceptor implements RequestInterceptor {
    @Override
    public void intercept(RequestFacade request) {
        // The same fixed value is sent on every outgoing request.
        request.addHeader("Authorization",
                "YOUR_AUTHORIZATION_CODE");
    }
}
