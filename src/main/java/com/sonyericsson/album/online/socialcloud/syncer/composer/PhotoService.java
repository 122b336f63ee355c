/*
 * Retrofit GET for one album's items: the album id fills the path and the map's entries become
 * query parameters.
 */
package com.sonyericsson.album.online.socialcloud.syncer.composer;

import java.util.Map;

import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.QueryMap;

interface PhotoService {

    @GET("/v1/photo/albums/{album_id}/items")
    PhotosHolder listPhotos(@Path("album_id") String albumId, @QueryMap Map<String, String> options);

}
