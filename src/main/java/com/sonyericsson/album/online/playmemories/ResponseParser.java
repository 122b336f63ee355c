package com.sonyericsson.album.online.playmemories;

import android.util.JsonReader;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.http.HttpResponse;
import com.sonyericsson.album.util.Debug;
import com.sonyericsson.album.util.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/**
 * ResponseParser is utility class for parsing HTTP responses.
 */
public class ResponseParser {
    /**
     * Read buffer size, and also the starting capacity of the output buffer when the content
     * length is unknown.
     */
    private static final int CHUNK_SIZE = 1024;

    /**
     * Parse HTTP response data to get the specific string value.
     *
     * @param elementName Key of the string value that to be returned.
     * @param data Source bytes of the parsing. Include key - value pairs.
     * @return The string value with specified element name.
     */
    public static String getResponse(String elementName, byte[] data) {
        // Null data yields null without creating a reader.
        if (data != null) {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            InputStreamReader inputStreamReader = null;
            JsonReader reader = null;
            try {
                inputStreamReader = new InputStreamReader(bais, "UTF-8");
                reader = new JsonReader(inputStreamReader);
                // Only keys of the top-level object are searched; nested objects and arrays are
                // passed over whole by skipValue.
                reader.beginObject();

                while (reader.hasNext()) {
                    String name = reader.nextName();
                    if (elementName.equals(name)) {
                        // The first matching key wins, and a number value comes back in its string
                        // form. The finally block still closes the streams on this early return.
                        return reader.nextString();
                    }
                    reader.skipValue();
                }

                reader.endObject();
            } catch (UnsupportedEncodingException e) {
                Logger.e("Get response failed. " + e.getMessage());
            } catch (IOException e) {
                Logger.e("Get response failed. " + e.getMessage());
            } finally {
                IOUtils.closeSilently(bais);
                IOUtils.closeSilently(inputStreamReader);
                IOUtils.closeSilently(reader);
            }
        }
        // Reached for null data, a missing key, or a failed read.
        return null;
    }

    /**
     * Read all bytes from response data.
     *
     * @param response Http response data after sending HTTP request.
     * @return the HTTP response containing data bytes. Null in case of failure.
     */
    public static byte[] readResponse(HttpResponse response) {
        byte[] result = null;
        InputStream input = null;
        ByteArrayOutputStream out = null;

        try {
            int readSize = response.getContentLength();
            input = response.getResponseAsStream();
            if (input != null) {
                // Presizing to the declared length avoids regrowth; a length of zero or less falls
                // back to CHUNK_SIZE.
                out = new ByteArrayOutputStream(readSize > 0 ? readSize : CHUNK_SIZE);
                final byte[] buffer = new byte[CHUNK_SIZE];
                int count = CHUNK_SIZE;
                // Loops until end of stream (-1); a read of zero bytes writes nothing and reads
                // again.
                do {
                    count = input.read(buffer, 0, CHUNK_SIZE);
                    if (count > 0) {
                        out.write(buffer, 0, count);
                    }
                } while(count != -1);
                // An empty body gives an empty array; null is returned only when there is no
                // stream or reading fails.
                result = out.toByteArray();
            }
        } catch (IOException e) {
            Logger.d(Debug.Log.format(ResponseParser.class, "Read response failed." + e.getMessage()));
        } finally {
            IOUtils.closeSilently(input);
            IOUtils.closeSilently(out);
        }
        return result;
    }

}
