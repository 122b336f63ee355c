/*
 * Retrofit interface that POSTs the options map as query parameters to the tokeninfo endpoint.
 */
package com.sonyericsson.album.online.socialcloud.picasa;

import java.util.Map;

import retrofit.http.POST;
import retrofit.http.QueryMap;

public interface TokenInfoService {

    @POST("/oauth2/v1/tokeninfo")
    TokenInfo getExpireTime(@QueryMap Map<String, String> options);
}
