/*
 * Retrofit service definition that fetches the list of services, wrapped in an AuthoritiesHolder
 * inside a DataResponse, using the given query options.
 */
package com.sonyericsson.album.online.socialcloud.syncer.composer;

import com.sonyericsson.album.online.socialcloud.syncer.Service;

import java.util.Map;

import retrofit.http.GET;
import retrofit.http.QueryMap;

interface Authorities {

    @GET("/v1/api/services")
    DataResponse<AuthoritiesHolder<Service>> listAuthorities(
            @QueryMap Map<String, String> requestOptions);
}
