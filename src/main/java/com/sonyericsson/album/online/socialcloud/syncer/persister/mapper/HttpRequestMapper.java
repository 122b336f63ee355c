/*
 * Turns an HttpRequest into a ContentValues row holding its etag, url, method and authority. The
 * constructor rejects incomplete requests up front, so toContentValues can read the first three
 * fields without further checks.
 */
package com.sonyericsson.album.online.socialcloud.syncer.persister.mapper;

import android.content.ContentValues;
import android.text.TextUtils;

import com.sonyericsson.album.online.socialcloud.syncer.HttpRequest;
import com.sonyericsson.album.provider.ContentValuesGenerator;
import com.sonyericsson.album.provider.Mappable;

/**
 * HttpRequestMapper is to map from an HttpRequest object to ContentValues
 */
public class HttpRequestMapper implements Mappable {

    private final HttpRequest mRequest;

    /**
     * Constructor
     *
     * @param request
     *            the request
     */
    public HttpRequestMapper(final HttpRequest request) {
        // A null request, or an empty url, etag or method, fails here. Authority is not checked
        // and may be absent.
        if (request == null || TextUtils.isEmpty(request.getUrl()) || TextUtils.isEmpty(request.getEtag())
                || TextUtils.isEmpty(request.getMethod())) {
            throw new IllegalArgumentException("Request is incomplete: " + request);
        }
        mRequest = request;
    }

    /**
     * Converts the HttpRequestMapper to ContentValues
     *
     * @return The content values
     */
    @Override
    public ContentValues toContentValues() {
        // A new generator is built on every call, so repeated calls share no builder state.
        return new ContentValuesGenerator().putIfNotNull("etag", mRequest.getEtag())
                .putIfNotNull("url", mRequest.getUrl())
                .putIfNotNull("method", mRequest.getMethod())
                .putIfNotNull("authority", mRequest.getAuthority())
                .toContentValues();
    }
}
