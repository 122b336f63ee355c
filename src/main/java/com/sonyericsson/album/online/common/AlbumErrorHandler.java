/*
 * Translates Retrofit failures into the app's own exceptions. Transport failures, found by the
 * type of the underlying cause, become NetworkException with no status code. HTTP failures are
 * sorted by response status into AuthException, NetworkException or NotModifiedException. A
 * failure that matches none of these is returned unchanged as the original RetrofitError.
 */
package com.sonyericsson.album.online.common;

import com.sonyericsson.album.online.http.HttpStatusCode;
import com.sonyericsson.album.online.http.HttpStatusCodeHelper;

import java.io.IOException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Error handler for Retrofit.
 */
public class AlbumErrorHandler implements ErrorHandler {

    /**
     * Status reported for transport failures and for errors that carry no response.
     */
    private static final int NO_STATUS_CODE = -1;

    @Override
    public Throwable handleError(RetrofitError cause) {
        Throwable result = cause;
        // The order of checks matters: every specific cause tested before the IOException branch
        // is itself an IOException, so moving that branch up would give them the generic message.
        if (cause.getCause() instanceof SocketTimeoutException) {
            result = new NetworkException("SocketTimeoutException, you are probably not connected to internet!",
                    NO_STATUS_CODE);
        } else if (cause.getCause() instanceof UnknownHostException) {
            result = new NetworkException("UnknownHostException, you are probably not connected to internet!",
                    NO_STATUS_CODE);
        } else  if (cause.getCause() instanceof SocketException) {
            String message = cause.getMessage();
            result = new NetworkException("SocketException, " + message, NO_STATUS_CODE);
        } else if (cause.getCause() instanceof SSLException) {
            String message = cause.getMessage();
            result = new NetworkException("SSLException, " + message, NO_STATUS_CODE);
        } else if (cause.getCause() instanceof ProtocolException) {
            String message = cause.getMessage();
            result = new NetworkException("ProtocolException, " + message, NO_STATUS_CODE);
        } else if (cause.getCause() instanceof IOException) {
            String message = cause.getMessage();
            result = new NetworkException("IOException, " + message, NO_STATUS_CODE);
        } else {
            // Reached only when the cause is not an IOException; a missing response leaves status
            // at -1 for the checks below.
            Response response = cause.getResponse();
            int status = NO_STATUS_CODE;
            if (response != null) {
                status = response.getStatus();
            }
            // Token errors are tested first, so a token-error status never turns into a plain
            // NetworkException.
            if (HttpStatusCodeHelper.isTokenError(status)) {
                result = new AuthException("Auth error!");
            } else if (HttpStatusCodeHelper.isError(status)) {
                result = new NetworkException("Got error response from server with code:", status);
            } else if (status == HttpStatusCode.NOT_MODIFIED) {
                result = new NotModifiedException();
            }
        }

        return result;
    }
}
