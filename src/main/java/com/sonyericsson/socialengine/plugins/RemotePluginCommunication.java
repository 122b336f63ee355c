package com.sonyericsson.socialengine.plugins;

import android.content.ContentValues;
import android.net.Uri;

import com.sonyericsson.socialengine.utils.Logging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks JSON over HTTP to the server of the remote plugins. Each call returns a
 * {@link ServerResponse}: success for a 2xx status, with the JSON body as content, or the server's
 * error object ({"error": {"message": ..., "code": ...}}) otherwise.
 */
public class RemotePluginCommunication {

    private static final int TIMEOUT_MS = 30000;

    private static final int BUFFER_SIZE = 1024;

    /**
     * The answer of the server to one call.
     */
    public static class ServerResponse {
        /** True for a 2xx status. */
        public boolean success;
        /** The HTTP status, -1 when no answer came. */
        public int responseCode = -1;
        /** The JSON body, or null. */
        public JSONObject content;
        /** The server's error, or null. */
        public ServerError error;
    }

    /**
     * An error the server reported.
     */
    public static class ServerError {
        /** The error text. */
        public String message;
        /** The error code. */
        public int code;
    }

    /**
     * @param uri the request uri
     * @return the response
     */
    public ServerResponse get(Uri uri) {
        return perform("GET", uri, null);
    }

    /**
     * @param uri the request uri
     * @param values the values sent as JSON body
     * @return the response
     */
    public ServerResponse post(Uri uri, ContentValues values) {
        return perform("POST", uri, values);
    }

    /**
     * @param uri the request uri
     * @param values the values sent as JSON body
     * @return the response
     */
    public ServerResponse put(Uri uri, ContentValues values) {
        return perform("PUT", uri, values);
    }

    /**
     * @param uri the request uri
     * @param values the values, sent as query parameters
     * @return the response
     */
    public ServerResponse delete(Uri uri, ContentValues values) {
        Uri.Builder builder = uri.buildUpon();
        if (values != null) {
            for (Map.Entry<String, Object> entry : values.valueSet()) {
                builder.appendQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        return perform("DELETE", builder.build(), null);
    }

    private ServerResponse perform(String method, Uri uri, ContentValues values) {
        ServerResponse response = new ServerResponse();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("Accept", "application/json");
            if (values != null) {
                byte[] body = toJson(values).toString().getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
            response.responseCode = connection.getResponseCode();
            response.success = response.responseCode >= 200 && response.responseCode < 300;
            InputStream in = response.success ? connection.getInputStream()
                    : connection.getErrorStream();
            String text = in != null ? read(in) : "";
            if (text.length() > 0) {
                JSONObject json = new JSONObject(text);
                if (response.success) {
                    response.content = json;
                } else {
                    JSONObject error = json.optJSONObject("error");
                    if (error != null) {
                        response.error = new ServerError();
                        response.error.message = error.optString("message", null);
                        response.error.code = error.optInt("code", response.responseCode);
                    }
                }
            }
        } catch (IOException e) {
            Logging.logE("Request " + method + " " + uri + " failed: " + e.getMessage());
            response.success = false;
        } catch (JSONException e) {
            Logging.logE("Bad reply to " + method + " " + uri + ": " + e.getMessage());
            response.success = false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return response;
    }

    private static JSONObject toJson(ContentValues values) {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> entry : values.valueSet()) {
            try {
                json.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                Logging.logW("Value not sent: " + entry.getKey());
            }
        }
        return json;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        return out.toString("UTF-8");
    }
}
