/*
 * Fetches the available services through a Retrofit adapter and hands each one to the listener,
 * which persists it. The adapter uses this object as its interceptor, so every request carries the
 * Authorization header, device headers and, once one is stored, an If-None-Match ETag. A 304
 * answer counts as success with nothing persisted. A new ETag is stored only when every listener
 * call succeeded. Cancellation is not supported.
 */
package com.sonyericsson.album.online.socialcloud.syncer.composer;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.common.NetworkException;
import com.sonyericsson.album.online.common.NotModifiedException;
import com.sonyericsson.album.online.common.RetroFitBuilder;
import com.sonyericsson.album.online.http.HttpMethod;
import com.sonyericsson.album.online.socialcloud.provider.SSLContextException;
import com.sonyericsson.album.online.socialcloud.syncer.Service;
import com.sonyericsson.album.provider.Composable;
import com.sonyericsson.album.provider.Result;
import com.sonyericsson.album.util.Preconditions;

import java.util.Locale;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;

public class ServicesComposer implements Composable, RequestInterceptor {
    /**
     * Key for the stored ETag in both compose and intercept; the URI, GET and NOT_SET must match
     * in both places or the saved ETag is never found.
     */
    private static final String URI = "/v1/api/services";
    private static final String NOT_SET = "not_set";
    private static final int FIRST = 0;
    private final Context mContext;
    private final ComposerListener<Service> mListener;

    public ServicesComposer(Context context, ComposerListener<Service> listener) {
        mContext = Preconditions.checkNotNull(context);
        mListener = Preconditions.checkNotNull(listener);
    }

    /**
     * Does nothing, and isCancelled reports false, so a running services fetch cannot be stopped.
     */
    @Override
    public void cancel() {

    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public Result compose() {
        Authorities authorities;
        try {
            RestAdapter restAdapter = RetroFitBuilder.
                getRestAdapterBuilder(mContext).
                setRequestInterceptor(this).
                build();
            authorities = restAdapter.create(Authorities.class);
        } catch (SSLContextException e) {
            return Result.newFailed();
        }
        RequestOptions.Builder builder = new RequestOptions.Builder();
        builder.put("path", "/v1/photo/*");
        TelephonyManager phoneManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM country is preferred; when it is empty the default locale's country is used
        // instead.
        String country = phoneManager.getSimCountryIso();
        builder.setCountry(TextUtils.isEmpty(country) ? Locale.getDefault().getCountry() : country);
        DataResponse response = null;
        try {
            response = authorities.listAuthorities(builder.build().getOptions());
        } catch (NetworkException e) {
            Logger.w("Got exception while fetching albums: " + e.getMessage());
        } catch (NotModifiedException e) {
            // Not modified means the stored services are current, so the listener and the saved
            // ETag are left untouched.
            Logger.d(LogCat.SOCIAL_CLOUD_SYNC, "Services was not modified - 304");
            return Result.newOk();
        }
        if (response == null) {
            return Result.newFailed();
        }
        AuthoritiesHolder<Service>[] holders = (AuthoritiesHolder<Service>[]) response.getData();
        if (holders == null || holders.length == 0) {
            return Result.newFailed();
        }
        // Only the first holder's services are used; any further holders are ignored.
        Service[] services = holders[FIRST].getAuthorities();
        if (services == null) {
            return Result.newFailed();
        }
        Result result = Result.newOk();
        // Every service is handed to the listener even after an earlier one fails; failures
        // accumulate in result.
        for (Service service : services) {
            result.append(mListener.onComposed(service));
        }
        String etag = response.getEtag();
        // If any persist failed, the old ETag is kept, so the next request is not answered with
        // 304 and the services are fetched again.
        if (result.isOk() && !TextUtils.isEmpty(etag)) {
            Etags.saveEtag(mContext.getContentResolver(), URI, HttpMethod.GET, etag, NOT_SET);
        }
        return result;
    }

    @Override
    public void intercept(RequestFacade request) {
        request.addHeader("Authorization", "YOUR_API_KEY");
        // Reads the ETag that compose saved; sending it lets the server answer 304, which compose
        // treats as success.
        String eTag = Etags.getEtag(mContext.getContentResolver(), URI, HttpMethod.GET, NOT_SET);
        if (!TextUtils.isEmpty(eTag)) {
            request.addHeader("If-None-Match", eTag);
        }
        // Adds the device model and build id, plus the app version when it is available.
        XSomcHeaders.addHeaders(request);
    }
}
