package com.sonyericsson.album.online.http;

import android.content.Context;

import com.sonyericsson.album.online.common.UserAgentUtil;

/**
 * Class for creating a HttpStack instance.
 *
 */
public class HttpStackFactory {

    /**
     * Static factory only; never instantiated.
     */
    private HttpStackFactory() {
    }

    /**
     * Creates a new stack using the application's user-agent.
     *
     * @param context - The application context
     * @return A HttpStack instance.
     */
    public static HttpStack newStack(final Context context) {
        // The user agent is resolved once per stack and then sent with every request that stack
        // performs.
        String userAgent = UserAgentUtil.getUserAgent(context);

        return newStack(userAgent);
    }

    /**
     * Creates a new stack with the given user-agent.
     *
     * @param userAgent - The HTTP user-agent
     * @return A HttpStack instance.
     */
    private static HttpStack newStack(final String userAgent) {
        // Always an HttpUrlConnectionStack.
        return new HttpUrlConnectionStack(userAgent);
    }
}
