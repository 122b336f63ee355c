package com.draratro.snei.np.android.common.net.http;

/**
 * Defines commonly used constants in {@link NpHttpClient} and its related classes.
 */
public class NpHttpConstants {

    /** HTTP Tag. */
    public static final String TAG = "NpHttp";

    /** Output detailed log to LogCat. */
    public static final boolean DETAIL_LOG_ENABLED = false;

    /** HTTP header User-Agent. */
    public static final String HEADER_USER_AGENT = "User-Agent";

    /** HTTP header Content-Type. */
    public static final String HEADER_CONTENT_TYPE = "Content-Type";

    /** HTTP Content type text/plain. */
    public static final String MIME_TYPE_TEXT_PLAIN = "text/plain";

    /** HTTP Content type application/x-www-form-urlencoded. */
    public static final String MIME_TYPE_X_WWW_FORM_URLENCODED = "application/x-www-form-urlencoded";

    /** Parameter name for charset in Content-Type. */
    public static final String CHARSET_PARAM = "; charset=";

    /** Encoding type UTF-8. */
    public static final String ENCODING_TYPE_UTF_8 = "UTF-8";

    /** Encoding type ISO-8859-1. */
    public static final String ENCODING_TYPE_ISO_8859_1 = "ISO-8859-1";

    /** Default encoding for writing request content without charset of Content-Type. */
    public static final String DEFAULT_CONTENT_CHARSET = ENCODING_TYPE_ISO_8859_1;
}
