package com.draratro.snei.np.android.common.net.http;

import com.draratro.snei.np.android.common.NpLog;

import java.io.IOException;
import java.io.InputStream;

/**
 * Represents an HTTP response.
 */
public class NpHttpResponse extends NpHttpMessage {

    /** HTTP Status code. */
    private final int mStatusCode;

    /** HTTP message of Status code. */
    private final String mStatusReasonPhrase;

    /** Entity of HTTP Response. */
    private final NpHttpEntity mEntity;

    /**
     * Constructor.
     * 
     * @param statusCode HTTP status code.
     * @param reasonPhrase HTTP reason phrase.
     * @param entity an instance of {@link NpHttpEntity}
     */
    NpHttpResponse(final int statusCode, final String reasonPhrase, final NpHttpEntity entity) {
        // This is package-private, so responses are built only inside this package by the client.
        super();
        mStatusCode = statusCode;
        mStatusReasonPhrase = reasonPhrase;
        mEntity = entity;
    }

    /**
     * Returns HTTP status code.
     * 
     * @return HTTP status code.
     */
    public int getStatusCode() {
        return mStatusCode;
    }

    /**
     * Returns HTTP message of Status code.
     * 
     * @return HTTP message of Status code.
     */
    public String getStatusReasonPhrase() {
        return mStatusReasonPhrase;
    }

    /**
     * Returns Entity of this response.
     * 
     * @return Entity of this response.
     */
    public NpHttpEntity getEntity() {
        return mEntity;
    }

    /**
     * Returns a content stream of response.
     * <p>
     * This can be a shorthand for {@link #getEntity()}.{@link NpHttpEntity#getContent()}.
     * 
     * @return a content stream.
     * @throws IOException if an I/O exception occurs.
     */
    public InputStream getInputStream() throws IOException {
        // With a null entity this throws NullPointerException, not IOException.
        return mEntity.getContent();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.draratro.snei.np.android.common.net.http.NpHttpMessage#dumpInternal(java.lang.String)
     */
    @Override
    protected void dumpInternal(String indent) {
        NpLog.trace(NpHttpConstants.TAG, "%sResponse {", indent);
        final String childIndent = indent + "  ";

        // The code is -1 when getResponseCode could not parse a valid status line.
        NpLog.trace(NpHttpConstants.TAG, "%sStatus=%d", childIndent, mStatusCode);
        NpLog.trace(NpHttpConstants.TAG, "%sReasonPhrase=%s", childIndent, mStatusReasonPhrase);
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
