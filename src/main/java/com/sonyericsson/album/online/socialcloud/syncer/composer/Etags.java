package com.sonyericsson.album.online.socialcloud.syncer.composer;

import android.content.ContentResolver;

import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.http.HttpMethod;
import com.sonyericsson.album.online.socialcloud.provider.SocialCloudProviderFacade;
import com.sonyericsson.album.online.socialcloud.syncer.HttpRequest;
import com.sonyericsson.album.online.socialcloud.syncer.persister.HttpRequestPersister;
import com.sonyericsson.album.util.Preconditions;

/**
 * Helps retrieving and saving Etags.
 *
 */
public final class Etags {

    private Etags() {
    }

    /**
     * Retrieve Etag.
     *
     * @param resolver the ContentResolver to use
     * @param uri the URI to complete
     * @param method the HTTP method
     * @param authority the authority associated with the Etag
     * @return "etag" value of database http_request
     */
    public static String getEtag(ContentResolver resolver, String uri,
            HttpMethod method, String authority) {
        // The lookup uses URI, method name and authority, so saveEtag must be given the same three
        // values for this to find the stored ETag.
        HttpRequest request = SocialCloudProviderFacade.getRequest(resolver, uri, method.toString(), authority);
        return request.getEtag();
    }

    /**
     * Saving Etag.
     *
     * @param resolver the ContentResolver to use
     * @param url the URL to complete
     * @param method the HTTP method
     * @param etag the Etag
     * @param authority the authority to associate with the Etag
     * @return true if successful, otherwise false
     */
    public static boolean saveEtag(ContentResolver resolver, String url, HttpMethod method, String etag, String authority) {
        // Every argument must be present; an empty etag, URL or authority is rejected here rather
        // than stored.
        Preconditions.checkNotEmpty(etag);
        Preconditions.checkNotEmpty(url);
        Preconditions.checkNotNull(method);
        Preconditions.checkNotNull(resolver);
        Preconditions.checkNotEmpty(authority);
        HttpRequest request = new HttpRequest().setEtag(etag).setUrl(url).setMethod(method.toString()).setAuthority(authority);
        // True only when the insert or update succeeds; a failed persist returns false and logs
        // nothing.
        if (new HttpRequestPersister(resolver, request).insertOrUpdate().isOk()) {
            Logger.d(LogCat.SOCIAL_CLOUD_SYNC, "Persisted new ETag: " + etag + " for url: " + method.toString() + " " + url);
            return true;
        }
        return false;
    }

}
