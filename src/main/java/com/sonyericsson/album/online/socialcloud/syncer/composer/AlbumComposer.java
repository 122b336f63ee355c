/*
 * Downloads the album list of one service page by page through a Retrofit client and hands each
 * page to a Callback, adding each callback result into one Result. compose builds the client with
 * this object as request interceptor, so every request carries an Authorization header, the stored
 * etag as If-None-Match and the headers from XSomcHeaders. The etag store is keyed by a
 * path-plus-service string built once in the constructor. intercept reads that key before each
 * request, and persistEtag writes it after a last page is accepted. onDone is called only when the
 * loop ends with an ok result.
 */
package com.sonyericsson.album.online.socialcloud.syncer.composer;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.common.AuthException;
import com.sonyericsson.album.online.common.NetworkException;
import com.sonyericsson.album.online.common.NotModifiedException;
import com.sonyericsson.album.online.common.PageController;
import com.sonyericsson.album.online.common.RetroFitBuilder;
import com.sonyericsson.album.online.http.HttpMethod;
import com.sonyericsson.album.online.socialcloud.provider.SSLContextException;
import com.sonyericsson.album.online.socialcloud.syncer.Album;
import com.sonyericsson.album.provider.Composable;
import com.sonyericsson.album.provider.Result;
import com.sonyericsson.album.util.Preconditions;

import java.util.Locale;

import retrofit.RequestInterceptor;

/**
 * AlbumComposer provides a {@link Result} produced while fetching Albums.
 */
public class AlbumComposer implements Composable, RequestInterceptor {

    private final Context mContext;
    private final Callback mListener;
    /**
     * Key under which the album list etag is read and saved, e.g. "/v1/photo/albums?service=abc"
     * for authority "abc"; it never changes for this object.
     */
    private final String mEtagIdentifier;
    /**
     * Decides when paging stops; its pager supplies the page size sent as the count option.
     */
    private final PageController mPageController;
    private final ComposerArgs mArgs;

    /**
     * Creates a new {@code AlbumComposer} instance.
     *
     * @param context Context
     * @param listener {@link Callback} to notify with results.
     * @param args {@link ComposerArgs} containing required properties
     *        to be applied in a request, such as an authority and a token.
     */
    public AlbumComposer(Context context, Callback listener, ComposerArgs args)  {
        mContext = Preconditions.checkNotNull(context);
        mListener = Preconditions.checkNotNull(listener);
        mArgs = Preconditions.checkNotNull(args);
        mPageController = new PageController(new SocialCloudPager());
        Uri uri = Uri.parse("/v1/photo/albums");
        uri = uri.buildUpon().appendQueryParameter("service", mArgs.getAuthority())
                .build();
        mEtagIdentifier = uri.toString();
    }

    @Override
    public Result compose() {
        AlbumsService service;
        try {
            service = RetroFitBuilder.getRestAdapterBuilder(mContext)
                    .setRequestInterceptor(this)
                    .build()
                    .create(AlbumsService.class);
        } catch (SSLContextException e) {
            return Result.newFailed();
        }

        // Authority, token, auth method, count and locale stay the same for every page; only the
        // next-page token changes between iterations.
        final RequestOptions.Builder requestOptions = new RequestOptions.Builder(
                mArgs.getAuthority(), mArgs.getToken());
        requestOptions.setAuthMethod(mArgs.getAuthMethod());
        requestOptions.setCount(mPageController.getPager().getLimit());
        // Default locale as text, e.g. "en_US", sent with each request.
        requestOptions.setLocale(Locale.getDefault().toString());
        Result result = Result.newOk();
        RequestOptions buildRequestOptions = requestOptions.build();
        AlbumsHolder holder = null;
        // Null asks for the first page; afterwards it holds the next token from the previous
        // response.
        String next = null;
        while (!mPageController.isStopped()) {
            try {
                // Rebuilds the options with the current next token; intercept runs during
                // listAlbums and adds the headers.
                buildRequestOptions = buildRequestOptions.buildUpon().setNext(next).build();
                holder = service.listAlbums(buildRequestOptions.getOptions());
            } catch (AuthException e) {
                String msg = "Got exception while fetching albums: " + e.getMessage();
                Logger.w(msg);
                // An authentication failure ends compose at once with an error result; pages
                // already stored stay, and onDone is not called.
                return Result.newError(1);
            } catch (NetworkException e) {
                String msg = "Got exception while fetching albums: " + e.getMessage();
                Logger.w(msg);
                // A network failure is handled by the null check below: a failed result is
                // appended and paging stops.
                holder = null;
            } catch (NotModifiedException e) {
                Logger.d(LogCat.SOCIAL_CLOUD_SYNC, "Album was not modified - 304");
                // A 304 means the stored albums match the saved etag; a new ok result is returned,
                // which drops what was accumulated and skips onDone.
                return Result.newOk();
            }

            if (holder == null) {
                result.append(Result.newFailed());
                mPageController.stop();
                break;
            }
            Album[] data = holder.getData();

            Paging paging = holder.getPaging();
            // A response without paging, or with no next token, marks the last page.
            next = paging == null ? null : paging.getNext();
            // On the last page the etag is saved, so a later request can be answered with 304,
            // once its albums are stored.
            boolean isLastPage = false;
            if (next == null) {
                mPageController.stop();
                isLastPage = true;
            } else {
                // With a next token, the page still counts as last when the controller neither
                // moves on nor reports having moved.
                if (!mPageController.moveToNextOrStop(data.length) && !mPageController.isMoved()) {
                    isLastPage = true;
                }
            }

            // Albums are tagged with this service's id before the callback stores them.
            for (Album album : data) {
                album.setServiceId(mArgs.getServiceId());
            }
            result.append(mListener.onAlbumsCreated(data));
            // The etag is saved only after the final page when every callback so far succeeded, so
            // a failed store leads to a full refetch rather than a 304.
            if (isLastPage && result.isOk()) {
                persistEtag(holder.getEtag(), mArgs.getAuthority());
            }
        }
        // Pruning in onDone runs only if all pages succeeded.
        if (result.isOk()) {
            result.append(mListener.onDone());
        }
        return result;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public void cancel() {
    }

    @Override
    public void intercept(RequestFacade request) {
        request.addHeader("Authorization", "YOUR_API_KEY");
        // Reads the etag under the same key and authority that persistEtag writes.
        String etag = Etags.getEtag(mContext.getContentResolver(),
                mEtagIdentifier, HttpMethod.GET, mArgs.getAuthority());
        // When nothing is stored, no If-None-Match is sent, so the first sync gets a full
        // response.
        if (!TextUtils.isEmpty(etag)) {
            request.addHeader("If-None-Match", etag);
        }
        XSomcHeaders.addHeaders(request);
    }

    private void persistEtag(String etag, String authority) {
        // A response without an etag leaves any stored one unchanged.
        if (!TextUtils.isEmpty(etag)) {
            Etags.saveEtag(mContext.getContentResolver(),
                    mEtagIdentifier, HttpMethod.GET, etag, authority);
        }
    }

    /**
     * Callback for specifying actions during {@link AlbumComposer} cycle.
     */
    public interface Callback {

        /**
         * Callback notifying that albums from Social Cloud was fetched.
         * @param albums Recently fetched albums.
         * @return <code>Result</code>.
         */
        Result onAlbumsCreated(Album[] albums);

        /**
         * Callback indicating that there are no more albums to fetch.
         * @return <code>Result</code>.
         */
        Result onDone();
    }
}
