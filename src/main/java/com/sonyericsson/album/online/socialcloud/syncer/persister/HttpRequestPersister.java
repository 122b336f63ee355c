/*
 * Stores a single HttpRequest in the provider's requests table using direct resolver calls rather
 * than a batch. insertOrUpdate looks up the stored request with the same url, method and
 * authority. It does nothing when that request equals the held one, inserts when the stored one
 * has an empty url, and otherwise updates the row matched by url and method.
 */
package com.sonyericsson.album.online.socialcloud.syncer.persister;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;

import com.sonyericsson.album.online.socialcloud.provider.HttpRequests;
import com.sonyericsson.album.online.socialcloud.provider.SocialCloudProviderFacade;
import com.sonyericsson.album.online.socialcloud.syncer.HttpRequest;
import com.sonyericsson.album.online.socialcloud.syncer.persister.mapper.HttpRequestMapper;
import com.sonyericsson.album.provider.Persister;
import com.sonyericsson.album.provider.Result;

/**
 * A {@link com.sonyericsson.album.provider.Persister} for HttpRequest objects.
 *
 */
public class HttpRequestPersister extends Persister {

    private static final String URI_AND_METHOD_WHERE = "url=? AND method=?";

    private final HttpRequest mRequest;

    /**
     * Constructs an HttpRequestPersister object with a given request.
     *
     * @param resolver ContentResolver used in modifying Albums database.
     * @param request HttpRequest to be persisted.
     */
    public HttpRequestPersister( final ContentResolver resolver, final HttpRequest request )
            throws IllegalArgumentException {
        super( resolver );
        mRequest = request;
    }

    @Override
    public Result insert() {
        ContentValues contentValues = new HttpRequestMapper( mRequest ).toContentValues();
        Uri uri = mResolver.insert( HttpRequests.CONTENT_URI, contentValues );
        // A null URI from the resolver means the row was not inserted, so the result is failed;
        // otherwise the count is 1 and the result carries the new row's URI.
        return (uri != null)
                ? Result.newOk( 1, uri )
                : Result.newFailed();
    }

    @Override
    public Result insertOrUpdate() {
        HttpRequest request = SocialCloudProviderFacade.getRequest( mResolver, mRequest.getUrl(),
                mRequest.getMethod(), mRequest.getAuthority() );
        if ( request.equals( mRequest ) ) {
            return Result.newOk( 0 );
        } else if ( TextUtils.isEmpty( request.getUrl() ) ){
            return insert();
        } else {
            return update();
        }
    }

    @Override
    public Result update() {
        ContentValues contentValues = new HttpRequestMapper( mRequest ).toContentValues();
        String[] selectionArgs = { mRequest.getUrl(), mRequest.getMethod() };
        // ContentResolver.update returns the number of rows changed, and that count is what the
        // result carries.
        int newRecordId = mResolver.update( HttpRequests.CONTENT_URI, contentValues, URI_AND_METHOD_WHERE, selectionArgs );
        return Result.newOk( newRecordId );
    }

}
