package com.sonyericsson.album.online.common;

import android.content.Context;
import android.content.res.Resources;

import com.sonyericsson.album.R;
import com.sonyericsson.album.online.socialcloud.facebook.FacebookTokenHandler;
import com.sonyericsson.album.online.socialcloud.flickr.FlickrTokenHandler;
import com.sonyericsson.album.online.socialcloud.picasa.PicasaTokenHandler;

/**
 * Factory class for creating services token handlers.
 */
public final class ServiceTokenHandlerFactory {

    private ServiceTokenHandlerFactory() {
    }

    /**
     * Create a token handler for a specific service: Facebook, Flickr or Picasa.
     * @param service A string with the specific service.
     * @param context A context
     * @return Token handler for the service.
     */
    public static ServiceTokenHandler create(String service, Context context) {
        Resources resources = context.getResources();

        // Compared with a resource string, so callers must pass that same string. Null or any
        // other value ends in the exception, never a null return.
        if (service != null && service.equals(resources.getString(R.string.facebook))) {
            return new FacebookTokenHandler(context);
        } else if (service != null && service.equals(resources.getString(R.string.flickr))) {
            return new FlickrTokenHandler(context);
        } else if (service != null && service.equals(resources.getString(R.string.picasa))) {
            return new PicasaTokenHandler(context);
        }

        throw new IllegalArgumentException(
                "There's no tokenhandler for the specified service " + service + " !");
    }

}
