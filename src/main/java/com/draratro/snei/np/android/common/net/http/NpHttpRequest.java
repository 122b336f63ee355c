package com.draratro.snei.np.android.common.net.http;

import com.draratro.snei.np.android.common.NpLog;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Represents an HTTP request.
 */
public abstract class NpHttpRequest extends NpHttpMessage {

    /**
     * URL string.
     */
    private final String mUrl;

    /**
     * Entity of HTTP Request.
     */
    private NpHttpEntity mEntity;

    /**
     * Constructor.
     * 
     * @param url URL string.
     */
    protected NpHttpRequest(final String url) {
        super();
        // The URL is not checked here; parsing and the protocol check happen when the client opens
        // the connection.
        mUrl = url;
    }

    /**
     * Returns an URL of this request.
     * 
     * @return URL string.
     */
    public String getUrl() {
        return mUrl;
    }

    /**
     * Set Entity of HTTP Request.
     * 
     * @param entity an instance of {@link NpHttpEntity}
     */
    public void setEntity(final NpHttpEntity entity) {
        mEntity = entity;
    }

    /**
     * Get Entity of HTTP Request.
     * 
     * @return an instance of {@link NpHttpEntity}
     */
    public NpHttpEntity getEntity() {
        return mEntity;
    }

    /**
     * Returns a method string of HTTP request.
     *
     * @return HTTP request method.
     */
    protected abstract String getMethod();

    /**
     * Whether input stream is available, or not.
     * 
     * @return {@code true} if the connection is used for input. Otherwise {@code false}.
     */
    protected abstract boolean doInput();

    /**
     * Whether output stream is available, or not.
     * 
     * @return {@code true} if the connection is used for output. Otherwise {@code false}.
     */
    protected abstract boolean doOutput();

    /**
     * Setup a connection for this request.
     * 
     * @param connection connection to setup.
     * @throws IOException if an I/O exception occurs.
     */
    void setupConnection(final HttpURLConnection connection) throws IOException {
        // The method must be set before connecting; an unknown method makes setRequestMethod throw
        // ProtocolException.
        connection.setRequestMethod(getMethod());
        connection.setDoInput(doInput());
        connection.setDoOutput(doOutput());

        if (mEntity != null) {
            // This runs before the header loop, so an explicit Content-Type header overrides the
            // entity's type.
            connection.setRequestProperty(NpHttpConstants.HEADER_CONTENT_TYPE, mEntity.getContentType());
        }
        for (final NpHttpHeader header : getAllHeaders()) {
            // setRequestProperty replaces earlier values. With duplicate names only the last added
            // header is sent.
            connection.setRequestProperty(header.getName(), header.getValue());
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.draratro.snei.np.android.common.net.http.NpHttpMessage#dumpInternal(java.lang.String)
     */
    @Override
    protected void dumpInternal(String indent) {
        NpLog.trace(NpHttpConstants.TAG, "%sRequest {", indent);
        final String childIndent = indent + "  ";

        NpLog.trace(NpHttpConstants.TAG, "%sMethod=%s", childIndent, getMethod());
        NpLog.trace(NpHttpConstants.TAG, "%sURL=%s", childIndent, mUrl);
        super.dumpInternal(childIndent);

        // A local copy is used for the null check and the reads below.
        final NpHttpEntity entity = mEntity;
        if (entity != null) {
            NpLog.trace(NpHttpConstants.TAG, "%sEntity {", childIndent);
            NpLog.trace(NpHttpConstants.TAG, "%s  ContentType=%s", childIndent, entity.getContentType());
            String contentString = null;
            try {
                contentString = NpHttpUtils.toStringFromEntity(entity);
            } catch (IOException e) {
            	// A read failure is logged in place of the content instead of being thrown from
            	// dump.
            	contentString = String.format("(exception=%s, %s)", e.getClass().getSimpleName(), e.getMessage());
            }
            NpLog.trace(NpHttpConstants.TAG, "%s  content=%s", childIndent, contentString);
            NpLog.trace(NpHttpConstants.TAG, "%s}", childIndent);
        }
        NpLog.trace(NpHttpConstants.TAG, "%s}", indent);
    }
}
