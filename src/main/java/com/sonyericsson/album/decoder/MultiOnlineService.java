/*
 * Routes download requests to a validating HTTP service that it creates and owns. Plain http or
 * https URIs are passed straight through. URIs under the social engine base are first resolved
 * through the content resolver into a photo URL, and that URL is downloaded instead. close and
 * awaitTermination delegate to the wrapped service.
 */
package com.sonyericsson.album.decoder;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.prirevik.onlineservice.OnlineRequest;
import com.prirevik.onlineservice.OnlineRequestListener;
import com.prirevik.onlineservice.OnlineService;
import com.prirevik.onlineservice.http.HttpServiceFactory;
import com.sonyericsson.album.online.SocialEngineUriBuilder;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class MultiOnlineService implements OnlineService {
    private static final int DOWNLOAD_COUNT = 4;
    private static final int MIN_EXPIRE_TIME = 1800;
    private static final int DEFAULT_EXPIRE_TIME = 7200;
    private static final String VALIDATION_DB_PATH = OnlineBitmapDecoder.DOWNLOAD_CACHE_PATH + "/validation"
            + "/validation.db";
    private final OnlineService mHttpService;
    private Context mContext;
    private String[] PHOTO_URL_PROJECTION = new String[] {
        "url"
    };
    private int INDEX_URL = 0;

    public MultiOnlineService(final Context context) {
        mContext = context;
        // The service gets four download slots and a validation database under the shared download
        // cache path. It also gets 7200 and 1800 as its default and minimum expiry values.
        mHttpService = HttpServiceFactory.createStandardValidatingHttpService(
                DOWNLOAD_COUNT, 1, null, VALIDATION_DB_PATH, context,
                DEFAULT_EXPIRE_TIME, MIN_EXPIRE_TIME, 0L);
    }

    @Override
    public void close() throws IOException {
        mHttpService.close();
        // The context is cleared here, so close must come after the last requestDownload of a
        // social engine URI, which needs the context to query.
        mContext = null;
    }

    @Override
    public boolean awaitTermination(final long timeout, final TimeUnit unit) throws InterruptedException {
        return mHttpService.awaitTermination(timeout, unit);
    }

    @Override
    public OnlineRequest requestDownload(final String uriString, final boolean blocking,
            final OnlineRequestListener listener, final Object userData) throws IOException {

        final Uri uri = Uri.parse(uriString);
        if (uri != null && uri.getScheme() != null) {
            // Check for social engine uri
            if (uriString.startsWith(SocialEngineUriBuilder.getBase())) {
                final Cursor c = mContext.getContentResolver().query(uri, PHOTO_URL_PROJECTION, null, null, null);
                if (c != null) {
                    try {
                        // Only the url column of the first row is used. An empty cursor falls
                        // through: the finally block closes it and the IOException below is
                        // thrown.
                        if (c.moveToFirst()) {
                            String s = c.getString(INDEX_URL);
                            return mHttpService.requestDownload(s, blocking, listener, userData);
                        }
                    } finally {
                        c.close();
                    }
                }
            } else if (uri.getScheme().startsWith("http")) {
                return mHttpService.requestDownload(uriString, blocking, listener, userData);
            }
        }
        // Reached for a null or schemeless URI, for any other scheme, and for a social engine URI
        // whose query returns no cursor or no rows.
        throw new IOException("Only URIs with content or http scheme is suppotred");
    }

}
