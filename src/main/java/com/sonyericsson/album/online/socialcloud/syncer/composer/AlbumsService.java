package com.sonyericsson.album.online.socialcloud.syncer.composer;

import java.util.Map;

import retrofit.http.GET;
import retrofit.http.QueryMap;

/**
 * A service handling requests on photo albums.
 */
public interface AlbumsService {
    /**
     * Requests a list of all albums.
     *
     * @param options RequestOptions
     * @return {@link AlbumsHolder}
     */
    @GET("/v1/photo/albums")
    AlbumsHolder listAlbums(@QueryMap Map<String, String> options);
}
