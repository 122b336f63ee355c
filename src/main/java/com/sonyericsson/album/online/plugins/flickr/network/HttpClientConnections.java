package com.sonyericsson.album.online.plugins.flickr.network;

import com.sonyericsson.album.online.plugins.flickr.utils.FlickrConstants;
import com.sonyericsson.album.online.plugins.flickr.utils.FlickrUtils;
import com.sonyericsson.album.online.plugins.flickr.utils.Parameter;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Holds a HttpClient and abstracts the GET and POST methods. The request method is assigned at the constructor and the
 * logic to trigger a GET or POST method, is implemented in the execute() methods.
 */
public class HttpClientConnections {

    public static final int GET_METHOD = 1;
    public static final int POST_METHOD = 2;

    private HttpClient mHttpClient;
    private HttpGet mGet;
    private String mUrl;
    private HttpURLConnection mConn;

    /**
     * GET_METHOD builds the HttpClient and HttpGet. Any other value only stores the URL. So
     * execute() needs a GET_METHOD instance and executePost() needs a non-GET one, because each
     * path sets only its own fields.
     */
    public HttpClientConnections(String url, int requestMethod) {
        if (requestMethod == GET_METHOD) {
            mHttpClient = new DefaultHttpClient();
            mGet = new HttpGet(url);
        } else {
            mUrl = url;
        }
    }

    /**
     * Executes a GET http request
     *
     * @return HttpResponse object
     */
    public HttpResponse execute() {
        // Stays null if the request throws a protocol or I/O error, so callers must check for null
        // and not expect an exception.
        HttpResponse response = null;
        try {
            response = mHttpClient.execute(mGet);
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        }
        return response;
    }

    /**
     * Executes a POST http request
     *
     * @param urlParameters List of {@link Parameter} which will be used to create the POST BODY
     * @return HTTP Response code
     * @throws IOException
     */
    public int executePost(List<Parameter> urlParameters) throws IOException {
        int responseCode;

        URL url = new URL(mUrl);
        mConn = (HttpURLConnection) url.openConnection();
        mConn.setRequestMethod(FlickrConstants.REQUEST_METHOD_POST);
        // The body is turned into bytes using the charset named by BASE64_ENCODING (UTF-8).
        // Content-Length is set from the byte count, not the string length, so multibyte
        // characters are counted correctly.
        byte[] encParams = FlickrUtils.encodePostParameters(urlParameters).getBytes(
                FlickrConstants.BASE64_ENCODING);
        mConn.setRequestProperty("Content-Length", Integer.toString(encParams.length));
        mConn.addRequestProperty(FlickrConstants.CONTENT_TYPE_PROPERTY,
                "application/x-www-form-urlencoded");

        mConn.addRequestProperty("Cache-Control", "no-cache,max-age=0");
        mConn.addRequestProperty("Pragma", "no-cache");
        mConn.setUseCaches(false);
        mConn.setDoOutput(true);
        mConn.setDoInput(true);
        // All request properties and flags must be set before connect(); HttpURLConnection rejects
        // header changes once connected.
        mConn.connect();

        DataOutputStream wr = new DataOutputStream(mConn.getOutputStream());
        wr.write(encParams);
        wr.flush();
        wr.close();
        // Read only after the body is written and the stream closed; this call waits for the
        // server's reply.
        responseCode = mConn.getResponseCode();
        return responseCode;
    }

    /**
     * Returns null until executePost has opened a connection. After a POST it yields that
     * response's body.
     */
    public InputStream getResponseStream() throws IOException {
        return (mConn != null) ? mConn.getInputStream() : null;
    }
}
