package com.sonyericsson.album.online.playmemories.provider.syncer.persister.mapper;

import android.content.ContentValues;
import android.text.TextUtils;

import com.sonyericsson.album.online.playmemories.provider.syncer.Request;
import com.sonyericsson.album.provider.ContentValuesGenerator;
import com.sonyericsson.album.provider.Mappable;

/**
 * Maps {@link Request} into {@link ContentValues} for the request table.
 */
public class RequestMapper implements Mappable {

    private final Request mRequest;

    /**
     * Creates a new instance.
     * @param request the request to map.
     * @throws IllegalArgumentException Thrown if the request variable is null or incomplete.
     */
    public RequestMapper(Request request) {
        // TextUtils.isEmpty is true for both null and "", so every mapper built here holds a
        // non-empty url, etag and method.
        if (request == null || TextUtils.isEmpty(request.getUrl())
                || TextUtils.isEmpty(request.getEtag())
                || TextUtils.isEmpty(request.getMethod())) {
            // For a null request the message reads "Request is incomplete: null".
            throw new IllegalArgumentException("Request is incomplete: " + request);
        }
        mRequest = request;
    }

    @Override
    public ContentValues toContentValues() {
        return new ContentValuesGenerator()
                .putIfNotNull("etag", mRequest.getEtag())
                .putIfNotNull("url", mRequest.getUrl())
                .putIfNotNull("method", mRequest.getMethod())
                .toContentValues();
    }
}
