// Stand-in for Amazon login (com.amazon.identity.auth, not served by any registry): a sign-in error.
package com.amazon.identity.auth.device;

/**
 * A sign-in error with its type and the category the type belongs to.
 */
public class AuthError extends Exception {

    /** Broad kinds of sign-in errors. */
    public enum ERROR_CATEGORY {
        /** The network failed. */
        NETWORK,
        /** The user or app must act. */
        ACTION,
        /** A request was malformed. */
        BAD_REQUEST,
        /** The sign-in service failed internally. */
        INTERNAL,
        /** Anything else. */
        UNKNOWN
    }

    /** Sign-in error types, each in one category. */
    public enum ERROR_TYPE {
        /** Reading or writing failed. */
        ERROR_IO(ERROR_CATEGORY.NETWORK),
        /** The token is not valid. */
        ERROR_INVALID_TOKEN(ERROR_CATEGORY.ACTION),
        /** The grant is not valid. */
        ERROR_INVALID_GRANT(ERROR_CATEGORY.ACTION),
        /** The client is not valid. */
        ERROR_INVALID_CLIENT(ERROR_CATEGORY.ACTION),
        /** A scope is not valid. */
        ERROR_INVALID_SCOPE(ERROR_CATEGORY.ACTION),
        /** The client may not sign in. */
        ERROR_UNAUTHORIZED_CLIENT(ERROR_CATEGORY.ACTION),
        /** The device could not register. */
        ERROR_REGISTRATION(ERROR_CATEGORY.ACTION),
        /** The web view refused the connection. */
        ERROR_WEBVIEW_SSL(ERROR_CATEGORY.ACTION),
        /** The device management service failed. */
        ERROR_DCP_DMS(ERROR_CATEGORY.ACTION),
        /** An API was called with a bad parameter. */
        ERROR_BAD_API_PARAM(ERROR_CATEGORY.BAD_REQUEST),
        /** A bad parameter. */
        ERROR_BAD_PARAM(ERROR_CATEGORY.INTERNAL),
        /** Anything else. */
        ERROR_UNKNOWN(ERROR_CATEGORY.UNKNOWN);

        private final ERROR_CATEGORY mCategory;

        ERROR_TYPE(ERROR_CATEGORY category) {
            mCategory = category;
        }

        /** @return the category of this type */
        public ERROR_CATEGORY getCategory() {
            return mCategory;
        }
    }

    private final ERROR_TYPE mType;

    /**
     * @param message the message
     * @param type the error type
     */
    public AuthError(String message, ERROR_TYPE type) {
        super(message);
        mType = type;
    }

    /** @return the error type */
    public ERROR_TYPE getType() {
        return mType;
    }

    /** @return the category of the error type */
    public ERROR_CATEGORY getCategory() {
        return mType.getCategory();
    }
}
