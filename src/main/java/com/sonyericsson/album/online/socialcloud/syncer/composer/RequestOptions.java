package com.sonyericsson.album.online.socialcloud.syncer.composer;

import android.text.TextUtils;

import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.util.Preconditions;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents a Request Options.
 *
 */
public final class RequestOptions {

    private final Map<String, String> mOptions;

    /**
     * Shares the builder's map rather than copying it, so later changes through that builder show
     * up in this instance.
     */
    private RequestOptions(Builder builder) {
        mOptions = builder.mOptions;
    }

    /**
     * Create a builder that works on the options of this. Changes made through the
     * builder affect the same options map.
     *
     * @return a Builder
     */
    public Builder buildUpon() {
        return new Builder().setOptions(getOptions());
    }

    /**
     * Returns the live map; changes made through it also change this instance and any builder from
     * buildUpon.
     */
    public Map<String, String> getOptions() {
        return mOptions;
    }

    /**
     * Builder for this class.
     *
     */
    public static final class Builder {

        private Map<String, String> mOptions;

        /**
         * Default constructor.
         */
        public Builder() {
            mOptions = new HashMap<String, String>();
        }

        /**
         * Constructor with service and token.
         *
         * @param service the service.
         * @param token the token.
         */
        public Builder(String service, String token) {
            // The service may be empty but not null; the token must be non-empty.
            Preconditions.checkNotNull(service);
            Preconditions.checkNotEmpty(token);
            mOptions = new HashMap<String, String>();
            mOptions.put("service", service);
            mOptions.put("token", token);
        }

        /**
         * Set the authentication method.
         *
         * @param authMethod
         * @return the builder
         */
        public Builder setAuthMethod(String authMethod) {
            return put("auth_method", authMethod);
        }

        /**
         * Set the country.
         *
         * @param country
         * @return the builder
         */
        public Builder setCountry(String country) {
            return put("country", country);
        }

        /**
         * Set the locale.
         *
         * @param locale
         * @return the builder
         */
        public Builder setLocale(String locale) {
            return put("locale", locale);
        }

        /**
         * Set the item count.
         *
         * @param count the item count
         * @return the builder
         */
        public Builder setCount(int count) {
            // Stored as decimal text, e.g. 100 becomes "100".
            return put("count", Integer.toString(count));
        }

        /**
         * Put a key-value pair into the options
         *
         * @param key the key
         * @param value the value
         * @return the builder
         */
        public Builder put(String key, String value) {
            // A repeated key replaces the earlier value; the HashMap also accepts a null value.
            mOptions.put(key, value);
            return this;
        }

        /**
         * Set the next url.
         *
         * @param next the next url information
         * @return the builder
         */
        public Builder setNext(String next) {
            // A null or empty value is only logged, leaving any earlier "next" entry in place.
            if (TextUtils.isEmpty(next)) {
                Logger.d(LogCat.DEFAULT, "Next was empty!");
            } else {
                mOptions.put("next", next);
            }
            return this;
        }

        /**
         * Set the options for this builder.
         *
         * @param options
         * @return the builder
         */
        public Builder setOptions(Map<String, String> options) {
            // Replaces the map outright; entries put earlier on this builder are dropped.
            mOptions = Preconditions.checkNotNull(options);
            return this;
        }

        /**
         * Return an instance of RequestOptions with the Builder.
         *
         * @return the request options.
         */
        public RequestOptions build() {
            Preconditions.checkNotNull(mOptions, IllegalArgumentException.class);
            return new RequestOptions(this);
        }
    }
}
