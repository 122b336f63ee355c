/*
 * Downloads the photos of one album page by page through a Retrofit client and passes each page,
 * with the album, to an AlbumPhotoListener it creates itself, adding up the results. Before each
 * request, compose sets mEtagIdentifier to the album's photos URI with the authority as service
 * parameter. intercept, which Retrofit calls during listPhotos, reads the etag under that key and
 * sends it as If-None-Match. After an accepted last page, the response etag is saved under the
 * same key. cancel sets a volatile flag that compose checks when it starts.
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
import com.sonyericsson.album.online.socialcloud.HttpUri;
import com.sonyericsson.album.online.socialcloud.provider.SSLContextException;
import com.sonyericsson.album.online.socialcloud.syncer.Album;
import com.sonyericsson.album.online.socialcloud.syncer.Photo;
import com.sonyericsson.album.provider.Composable;
import com.sonyericsson.album.provider.Result;
import com.sonyericsson.album.util.Preconditions;

import retrofit.RequestInterceptor;

/**
 * AlbumPhotoComposer provides {@link Result} produced while fetching Album photos.
 *
 */
public class AlbumPhotoComposer implements Composable, RequestInterceptor {

    /**
     * Listener for specifying actions during {@link AlbumPhotoComposer} cycle.
     */
    public interface AlbumPhotoComposerListener {

        /**
         * Gives an opportunity to process photos from the response.
         * @param photos Fetched photos from Social Cloud.
         * @param album Album containing the photos.
         * @return <code>Result</code> with an amount of processed elements.
         */
        Result onAlbumPhotosCreated(Photo[] photos, Album album);

        /**
         * Gives an opportunity to perform actions on end of cycle
         * and provide {@link Result} declaring a success for the whole process.
         * @return <code>Result</code>
         */
        Result onDone();
    }

    private final Album mAlbum;
    private final Context mContext;
    private final PageController mPageController;
    private final ComposerArgs mArgs;
    /**
     * Etag key of the request in progress; compose writes it before listPhotos and intercept reads
     * it during that call, so it is null until the first request is prepared.
     */
    private String mEtagIdentifier;
    private final AlbumPhotoComposerListener mListener;
    /**
     * Volatile so that a cancel from another thread is seen by compose.
     */
    private volatile boolean mIsCancelled;

    /**
     * Constructs a new <code>AlbumPhotoComposer</code> instance.
     *
     * @param context Context.
     * @param album Album object. Mustn't be <code>null</code>.
     * @param composerArgs Required arguments. Mustn't be <code>null</code>.
     */
    public AlbumPhotoComposer(Context context, Album album, ComposerArgs composerArgs) {
        mContext = Preconditions.checkNotNull(context);
        mAlbum = Preconditions.checkNotNull(album);
        mArgs = Preconditions.checkNotNull(composerArgs);
        mPageController = new PageController(new SocialCloudPager());
        // The listener keeps state across pages, so each composer gets its own.
        mListener = new AlbumPhotoListener(mContext.getContentResolver());
    }

    @Override
    public Result compose() {
        // Cancellation is only checked here, before any request is made.
        if (mIsCancelled) {
            return Result.newCancelled();
        }
        Result result = Result.newOk();
        PhotoService service;
        try {
            // This object adds the headers to every request the service makes.
            RequestInterceptor interceptor = this;
            service = RetroFitBuilder.getRestAdapterBuilder(mContext)
                    .setRequestInterceptor(interceptor)
                    .build()
                    .create(PhotoService.class);
        } catch (SSLContextException e) {
            return Result.newFailed();
        }
        final RequestOptions.Builder requestOptions = new RequestOptions.Builder(
                mArgs.getAuthority(), mArgs.getToken());
        requestOptions.setAuthMethod(mArgs.getAuthMethod());
        requestOptions.setCount(mPageController.getPager().getLimit());
        PhotosHolder holder = null;
        String next = null;
        RequestOptions buildRequestOptions = requestOptions.build();
        while (!mPageController.isStopped()) {
            try {
                // Specifies the token of the next page
                buildRequestOptions = buildRequestOptions.buildUpon().setNext(next).build();
                // The key is computed before the call because intercept reads mEtagIdentifier
                // while listPhotos runs; it is the same for every page of one album.
                String albumId = mAlbum.getExternalId();
                Uri photosUri = Uri.parse(HttpUri.Photos.getUri(albumId));
                photosUri = photosUri.buildUpon().appendQueryParameter("service",
                        mArgs.getAuthority()).build();
                mEtagIdentifier = photosUri.toString();

                holder = service.listPhotos(albumId, buildRequestOptions.getOptions());
            } catch (AuthException e) {
                String msg = "Got exception while fetching albums: " + e.getMessage();
                Logger.w(msg);
                // An authentication failure returns an error at once; pages already handed to the
                // listener stay stored, and onDone is skipped.
                return Result.newError(1);
            } catch (NetworkException e) {
                String msg = "Got exception while fetching albums: " + e.getMessage();
                Logger.w(msg);
                // A network failure falls through to the null check: a failed result is appended
                // and paging stops.
                holder = null;
            } catch (NotModifiedException e) {
                Logger.d(LogCat.SOCIAL_CLOUD_SYNC, "Album photos was not modified - 304");
                // A 304 returns a new ok result, which drops the accumulated results and skips
                // onDone.
                return Result.newOk();
            }
            if (holder == null) {
                result.append(Result.newFailed());
                mPageController.stop();
                break;
            }
            Photo[] data = holder.getData();

            Paging paging = holder.getPaging();
            // No paging block, or no next token, means this is the last page.
            next = paging == null ? null : paging.getNext();
            // On the last page the etag is saved under the key of the current request, once its
            // photos are stored.
            boolean isLastPage = false;
            if (next == null) {
                mPageController.stop();
                isLastPage = true;
            } else {
                // With a next token, the page is still last when the controller neither moves on
                // nor reports having moved.
                if (!mPageController.moveToNextOrStop(data.length) && !mPageController.isMoved()) {
                    isLastPage = true;
                }
            }
            // Listener results are appended, so one failed page makes the whole compose not ok.
            result.append(mListener.onAlbumPhotosCreated(data, mAlbum));
            // Saving only after a fully successful last page keeps a failed store from being
            // answered with 304 next time.
            if (isLastPage && result.isOk()) {
                persistEtag(holder.getEtag(), mEtagIdentifier, mArgs.getAuthority());
            }
        }
        if (result.isOk()) {
            // onDone, which removes links to photos the server no longer lists, runs only after
            // every page succeeded.
            result.append(mListener.onDone());
        }
        return result;
    }

    @Override
    public boolean isCancelled() {
        return mIsCancelled;
    }

    @Override
    public void cancel() {
        // Takes effect only on a later call to compose; a loop already running is not stopped.
        mIsCancelled = true;
    }

    @Override
    public void intercept(RequestFacade request) {
        request.addHeader("Authorization", "YOUR_API_KEY");
        String etag = Etags.getEtag(mContext.getContentResolver(),
                mEtagIdentifier, HttpMethod.GET, mArgs.getAuthority());
        if (!TextUtils.isEmpty(etag)) {
            // No If-None-Match is sent when no etag is stored under the current key.
            request.addHeader("If-None-Match", etag);
        }
        XSomcHeaders.addHeaders(request);
    }

    private void persistEtag(String etag, String identifier, String authority) {
        // An empty or missing etag leaves the stored one unchanged.
        if (!TextUtils.isEmpty(etag)) {
            Etags.saveEtag(mContext.getContentResolver(), identifier,
                    HttpMethod.GET, etag, authority);
        }
    }
}
