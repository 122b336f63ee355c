// Stand-in for Google Play services cast (not served by any registry): the cast API. Play services are missing here, so every
// call answers that the client is not connected.
package com.google.android.gms.cast;

import android.os.Bundle;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

/**
 * The cast API.
 */
public final class Cast {
    /** Extra of a connection hint: the receiver application is no longer running. */
    public static final String EXTRA_APP_NO_LONGER_RUNNING =
            "com.google.android.gms.cast.EXTRA_APP_NO_LONGER_RUNNING";

    /** The cast API, to add to a GoogleApiClient. */
    public static final Api<CastOptions> API = new Api<CastOptions>("Cast.API");

    /** The calls of the cast API. */
    public static final CastApi CastApi = new CastApi.CastApiImpl();

    private Cast() {
    }

    /**
     * The calls of the cast API.
     */
    public interface CastApi {
        /** Launches a receiver application. */
        PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client,
                String applicationId, LaunchOptions options);

        /** Joins a running receiver application. */
        PendingResult<ApplicationConnectionResult> joinApplication(GoogleApiClient client,
                String applicationId, String sessionId);

        /** Stops the receiver application. */
        PendingResult<Status> stopApplication(GoogleApiClient client, String sessionId);

        /** @return the metadata of the running receiver application, or null */
        ApplicationMetadata getApplicationMetadata(GoogleApiClient client);

        /** Sets the callbacks of a message namespace. */
        void setMessageReceivedCallbacks(GoogleApiClient client, String namespace,
                MessageReceivedCallback callbacks) throws IOException;

        /**
         * The calls as a client without Play services answers them.
         */
        final class CastApiImpl implements CastApi {
            @Override
            public PendingResult<ApplicationConnectionResult> launchApplication(
                    GoogleApiClient client, String applicationId, LaunchOptions options) {
                return new PendingResult<ApplicationConnectionResult>(
                        new NotConnectedResult());
            }

            @Override
            public PendingResult<ApplicationConnectionResult> joinApplication(
                    GoogleApiClient client, String applicationId, String sessionId) {
                return new PendingResult<ApplicationConnectionResult>(
                        new NotConnectedResult());
            }

            @Override
            public PendingResult<Status> stopApplication(GoogleApiClient client,
                    String sessionId) {
                return new PendingResult<Status>(new Status(Status.API_NOT_CONNECTED));
            }

            @Override
            public ApplicationMetadata getApplicationMetadata(GoogleApiClient client) {
                return null;
            }

            @Override
            public void setMessageReceivedCallbacks(GoogleApiClient client, String namespace,
                    MessageReceivedCallback callbacks) throws IOException {
                throw new IOException("Not connected to a cast device");
            }
        }
    }

    /**
     * The result of launching or joining a receiver application.
     */
    public interface ApplicationConnectionResult extends Result {
        /** @return the session id, or null */
        String getSessionId();

        /** @return the metadata of the application, or null */
        ApplicationMetadata getApplicationMetadata();
    }

    private static final class NotConnectedResult implements ApplicationConnectionResult {
        @Override
        public Status getStatus() {
            return new Status(Status.API_NOT_CONNECTED);
        }

        @Override
        public String getSessionId() {
            return null;
        }

        @Override
        public ApplicationMetadata getApplicationMetadata() {
            return null;
        }
    }

    /**
     * Told of messages on a namespace.
     */
    public interface MessageReceivedCallback {
        /** A message arrived. */
        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }

    /**
     * Told of the state of the receiver application.
     */
    public static class Listener {
        /** The status of the application changed. */
        public void onApplicationStatusChanged() {
        }

        /** The volume changed. */
        public void onVolumeChanged() {
        }

        /** The metadata of the application changed. */
        public void onApplicationMetadataChanged(ApplicationMetadata applicationMetadata) {
        }

        /** The application disconnected. */
        public void onApplicationDisconnected(int statusCode) {
        }
    }

    /**
     * The options of the cast API.
     */
    public static final class CastOptions {
        private final CastDevice mCastDevice;
        private final Listener mListener;
        private final boolean mVerboseLogging;

        private CastOptions(Builder builder) {
            mCastDevice = builder.mCastDevice;
            mListener = builder.mListener;
            mVerboseLogging = builder.mVerboseLogging;
        }

        /**
         * @param castDevice the device
         * @param listener told of the application
         * @return a builder
         */
        public static Builder builder(CastDevice castDevice, Listener listener) {
            return new Builder(castDevice, listener);
        }

        /**
         * Builds {@link CastOptions}.
         */
        public static final class Builder {
            private final CastDevice mCastDevice;
            private final Listener mListener;
            private boolean mVerboseLogging;

            private Builder(CastDevice castDevice, Listener listener) {
                mCastDevice = castDevice;
                mListener = listener;
            }

            /** @return this builder */
            public Builder setVerboseLoggingEnabled(boolean enabled) {
                mVerboseLogging = enabled;
                return this;
            }

            /** @return the options */
            public CastOptions build() {
                return new CastOptions(this);
            }
        }
    }
}
