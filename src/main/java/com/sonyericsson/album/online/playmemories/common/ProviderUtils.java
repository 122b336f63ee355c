package com.sonyericsson.album.online.playmemories.common;

import android.content.Context;
import android.net.Uri;

import com.sonyericsson.album.R;
import com.sonyericsson.album.online.playmemories.common.PlayMemoriesServerApi.QueryParameters;
import com.sonyericsson.album.online.playmemories.common.PlayMemoriesServerApi.QueryPaths;
import com.sonyericsson.album.util.DeviceLocationUtil;

/**
 * The utility class for provider.
 */
public class ProviderUtils {

    /**
     * Gets the Xperia Account type string.
     *
     * @param context The context.
     * @return The account type string.
     */
    public static final String getXperiaAccountType(Context context) {
        // Read from resources, so the value can vary with the resource configuration.
        return context.getResources().getString(R.string.xperia_account_type);
    }

    /**
     * Gets the Snei Account type string.
     *
     * @param context The context.
     * @return The account type string.
     */
    public static final String getSneiAccountType(Context context) {
        return context.getResources().getString(R.string.snei_account_type);
    }

    /**
     * Gets the show-service api's url.
     * Returns null if the country code is unknown.
     *
     * @param context The context will be used internally.
     * @return The url.
     */
    public static String getServiceUrl(Context context) {
        String serviceUrl = null;
        // The device country code fills both the language and the country parameter.
        String countryCode = DeviceLocationUtil.getCountryCode(context);
        if (countryCode != null) {
            serviceUrl = Uri.parse(PlayMemoriesServer.getApiUrl(context)).buildUpon()
                    .appendPath(QueryPaths.SERVICE)
                    .appendQueryParameter(QueryParameters.LANGUAGE, countryCode)
                    .appendQueryParameter(QueryParameters.COUNTRY, countryCode)
                    .build()
                    .toString();
        }

        return serviceUrl;
    }

}
