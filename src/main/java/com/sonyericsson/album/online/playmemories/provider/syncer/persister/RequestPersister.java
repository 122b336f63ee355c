package com.sonyericsson.album.online.playmemories.provider.syncer.persister;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;

import com.sonyericsson.album.online.playmemories.provider.QueryFacade;
import com.sonyericsson.album.online.playmemories.provider.Requests;
import com.sonyericsson.album.online.playmemories.provider.syncer.Request;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.mapper.RequestMapper;
import com.sonyericsson.album.provider.Persister;
import com.sonyericsson.album.provider.Result;

/**
 * A persister that will insert a new request in the database.
 */
public class RequestPersister extends Persister {

    private final Request mRequest;

    /**
     * Requests are identified by url and method together. Both update and the lookup in
     * insertOrUpdate use this pair.
     */
    private static final String URI_AND_METHOD_WHERE = "url=? AND method=?";

    /**
     * Creates a new RequestPersister that will insert a request to the database.
     * @param resolver the ContentResolver to use during the operation
     * @param request the request to insert or update
     */
    public RequestPersister(final ContentResolver resolver, final Request request) throws IllegalArgumentException {
        super(resolver);
        mRequest = request;
    }

    @Override
    public Result insert() {
        //Inserting the request into the database
        ContentValues cv = new RequestMapper(mRequest).toContentValues();
        // A null uri means the provider rejected the insert, which is reported as a failure.
        Uri uri = mResolver.insert(Requests.CONTENT_URI, cv);
        return uri != null
                ? Result.newOk(1, uri)
                : Result.newFailed();
    }

    @Override
    public Result insertOrUpdate() {
        Result result;
        Request persistedRequest = QueryFacade.getRequest(mResolver, mRequest.getUrl(), mRequest.getMethod());
        // An unchanged request writes nothing and reports 0 rows.
        if (!persistedRequest.equals(mRequest)) {
            // An empty url on the looked-up request means no row matched url and method, so a new
            // row is inserted.
            if (TextUtils.isEmpty(persistedRequest.getUrl())) {
                result = insert();
            } else {
                result = update();
            }
        } else {
            result = Result.newOk(0);
        }
        return result;
    }

    @Override
    public Result update() {
        String[] selectionArgs = {
                mRequest.getUrl(), mRequest.getMethod()
        };
        ContentValues cv = new RequestMapper(mRequest).toContentValues();
        int rows = mResolver.update(Requests.CONTENT_URI, cv, URI_AND_METHOD_WHERE, selectionArgs);
        return Result.newOk(rows);
    }

}
