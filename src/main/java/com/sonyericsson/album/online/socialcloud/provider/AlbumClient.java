/*
 * Builds the Retrofit HTTP client used by the album's online libraries, backed by an OkHttp client
 * whose TLS trust comes from the bundled raw truststore resource. create builds the SSL context
 * first and only then installs its socket factory and wraps the client in an OkClient. A failed
 * trust store load therefore stops creation with an SSLContextException instead of returning a
 * client.
 */
package com.sonyericsson.album.online.socialcloud.provider;

import android.content.Context;

import com.sonyericsson.album.R;
import com.sonyericsson.album.common.util.IOUtils;
import com.sonyericsson.album.debug.Logger;
import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import retrofit.client.Client;
import retrofit.client.OkClient;

/**
 * Internal HTTP helper to create a {@link Client} to use libraries.
 */
public final class AlbumClient {

    /**
     * Private constructor; the class is used only through the static create method.
     */
    private AlbumClient() {
    }

    /**
     * Creates a {@link Client} to use libraries.
     *
     * @param context the instance of {@link Context}.
     *
     * @return the instance of {@link Client}, OkClient.
     *
     * @throws SSLContextException if the SSL context could not be created from
     *             the bundled trust store.
     */
    public static Client create(Context context) throws SSLContextException {
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setSslSocketFactory(createSSLContext(context).getSocketFactory());
        return new OkClient(okHttpClient);
    }

    private static SSLContext createSSLContext(Context context) throws SSLContextException {
        InputStream resource = null;
        try {
            // The truststore resource is read as a BKS keystore and loaded with a null password.
            KeyStore trustStore = KeyStore.getInstance("BKS");
            resource = context.getResources().openRawResource(R.raw.truststore);
            trustStore.load(resource, null);
            TrustManagerFactory tmf = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trustStore);
            SSLContext sslcontext = SSLContext.getInstance("TLS");
            // No key managers and the default random source are passed, so the context verifies
            // servers but presents no client certificate.
            sslcontext.init(null, tmf.getTrustManagers(), null);
            return sslcontext;
        } catch (KeyStoreException e) {
            // Each checked failure is rethrown as SSLContextException carrying only the message,
            // so callers handle one exception type but do not get the original cause.
            throw new SSLContextException(e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            throw new SSLContextException(e.getMessage());
        } catch (CertificateException e) {
            Logger.w("Any of the certificates in the keystore could not be loaded.", e);
            throw new SSLContextException(e.getMessage());
        } catch (IOException e) {
            throw new SSLContextException(e.getMessage());
        } catch (KeyManagementException e) {
            throw new SSLContextException(e.getMessage());
        } finally {
            // The stream is closed on success and failure alike; it is still null if
            // openRawResource threw.
            IOUtils.closeSilently(resource);
        }
    }
}
