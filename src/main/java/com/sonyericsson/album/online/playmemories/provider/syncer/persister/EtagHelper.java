package com.sonyericsson.album.online.playmemories.provider.syncer.persister;

import android.content.ContentResolver;

import com.sonyericsson.album.online.http.HttpMethod;
import com.sonyericsson.album.online.playmemories.provider.QueryFacade;
import com.sonyericsson.album.online.playmemories.provider.Requests;
import com.sonyericsson.album.online.playmemories.provider.syncer.Request;
import com.sonyericsson.album.online.playmemories.servercommunication.Response;
import com.sonyericsson.album.provider.Result;

/**
 * Keeps the ETag the server gave for each url and method, so the next request can ask
 * "If-None-Match".
 */
public final class EtagHelper {

    private static final String URL_WHERE = "url=?";

    private EtagHelper() {
    }

    /**
     * Stores the response's ETag for its url and method; a response without ETag stores nothing.
     *
     * @param resolver the content resolver
     * @param response the server's response
     * @return the result of the write
     */
    public static Result persistRequest(ContentResolver resolver, Response response) {
        if (response.getEtag() == null || response.getUrl() == null || response.getMethod() == null) {
            return Result.newOk(0);
        }
        Request request = new Request()
                .setUrl(response.getUrl())
                .setMethod(response.getMethod().name())
                .setEtag(response.getEtag());
        return new RequestPersister(resolver, request).insertOrUpdate();
    }

    /**
     * @param resolver the content resolver
     * @param url the request url
     * @param method the request method
     * @return the stored ETag, or null when none is stored
     */
    public static String getRequest(ContentResolver resolver, String url, HttpMethod method) {
        return QueryFacade.getRequest(resolver, url, method.name()).getEtag();
    }

    /**
     * Forgets the ETags stored for a url, whatever the method.
     *
     * @param resolver the content resolver
     * @param url the request url
     * @return the number of rows removed
     */
    public static int clearRequest(ContentResolver resolver, String url) {
        return resolver.delete(Requests.CONTENT_URI, URL_WHERE, new String[] {url});
    }
}
