package com.draratro.snei.np.android.common.net.http;

import com.draratro.snei.np.android.common.NpLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines a basic method for HTTP messages.
 */
public abstract class NpHttpMessage {

    /** HTTP Header list. */
    private final List<NpHttpHeader> mHeaderList;

    /**
     * Constructor.
     */
    protected NpHttpMessage() {
        super();
        // Insertion order is kept and duplicate names are allowed, which is what first/last
        // lookups rely on.
        mHeaderList = new ArrayList<NpHttpHeader>();
    }

    /**
     * Adds specified HTTP header to list.
     * 
     * @param header HTTP header to add.
     */
    public void addHeader(final NpHttpHeader header) {
        // Null is stored as is. Only getLastHeader skips null entries.
        mHeaderList.add(header);
    }

    /**
     * Adds a header with Name-Value pair.
     * 
     * @param name HTTP header key.
     * @param value HTTP header value.
     */
    public void addHeader(final String name, final String value) {
        final NpHttpHeader header = new NpHttpHeader(name, value);
        mHeaderList.add(header);
    }
    
    /**
	 * Adds a DateHeader with Name-Value pair.
	 * 
	 * @param name HTTP header key(EpochTime type).
	 * @param value HTTP header value.
	 * @param epochTime EpochTime of header.
	 */
	public void addHeaderDate(String name, String value, long epochTime) {
		final NpHttpDateHeader header = new NpHttpDateHeader(name, value, epochTime);
		mHeaderList.add(header);
	}

    /**
     * Returns a HTTP header with the given name.
     * <p/>
     * If there is exists more than one header with specified name, only earliest header is returned.
     * 
     * @param name Name of HTTP header to find.
     * @return A HTTP header.
     */
    public NpHttpHeader getFirstHeader(final String name) {
        NpHttpHeader target = null;
        for (final NpHttpHeader header : mHeaderList) {
            // Names match case-insensitively. A null name never matches, so this returns null.
            if (header.getName().equalsIgnoreCase(name)) {
                target = header;
                break;
            }
        }
        return target;
    }

    /**
     * Returns a HTTP header with the given name.
     * <p/>
     * If there is exists more than one header with specified name, only latest header is returned.
     * 
     * @param name Name of HTTP header to find.
     * @return A HTTP header.
     */
    public NpHttpHeader getLastHeader(final String name) {
        NpHttpHeader target = null;
        // The scan runs from the end, so the most recently added match wins.
        for (int i = mHeaderList.size() - 1; i >= 0; --i) {
            final NpHttpHeader header = mHeaderList.get(i);
            if (header != null && header.getName().equalsIgnoreCase(name)) {
                target = header;
                break;
            }
        }
        return target;
    }

    /**
     * Returns all HTTP headers with the given name.
     * 
     * @param name Name of HTTP header to find.
     * @return HTTP headers.
     */
    public List<NpHttpHeader> getHeaders(final String name) {
        // This returns an empty list, never null, when nothing matches.
        final List<NpHttpHeader> list = new ArrayList<NpHttpHeader>();
        for (final NpHttpHeader header : mHeaderList) {
            if (header.getName().equalsIgnoreCase(name)) {
                list.add(header);
            }
        }
        return list;
    }

    /**
     * Returns all HTTP headers.
     * 
     * @return HTTP headers.
     */
    public List<NpHttpHeader> getAllHeaders() {
        // The list is a copy, so adding to or removing from it does not affect this message. The
        // header objects are shared.
        return new ArrayList<NpHttpHeader>(mHeaderList);
    }

    /**
     * Returns a date header with the given name.
     * 
     * @param name Name of date header to find.
     * @param defaultValue Default value returned if cannot find specified header.
     * @return An epoch time of specified date header, or default value if specified date header is
     *         not found.
     */
    public long getHeaderFieldDate(final String name, final long defaultValue) {
        long epochTime = defaultValue;
        // Only the first match counts. If that match is a plain header, defaultValue is returned
        // even when a later date header exists.
        final NpHttpHeader header = getFirstHeader(name);
        if (header instanceof NpHttpDateHeader) {
            epochTime = ((NpHttpDateHeader)header).getEpochTime();
        } else {
            epochTime = defaultValue;
        }
        return epochTime;
    }

    /**
     * Outputs informations of this message as detail logs.
     */
    final void dump() {
        // DETAIL_LOG_ENABLED is a compile-time false, so no dump output is produced.
        if (NpHttpConstants.DETAIL_LOG_ENABLED) {
            dumpInternal("");
        }
    }

    /**
     * Outputs informations of this message as depth indented detail logs. <br>
     * 
     * @param indent Indent string.
     */
    protected void dumpInternal(final String indent) {
        NpLog.trace(NpHttpConstants.TAG, "%sHeaders {", indent);
        final String childIndent = indent + "  ";
        for (final NpHttpHeader header : mHeaderList) {
        	if (header instanceof NpHttpDateHeader) {
        		final NpHttpDateHeader dateHeader = (NpHttpDateHeader) header;
        		NpLog.trace(NpHttpConstants.TAG, "%s%s=%s (epochTime=%d)", childIndent, dateHeader.getName(), dateHeader.getValue(), dateHeader.getEpochTime());
        	} else {
        		NpLog.trace(NpHttpConstants.TAG, "%s%s=%s", childIndent, header.getName(), header.getValue());
        	}
        }
        NpLog.trace(NpHttpConstants.TAG, "%s}", indent);
    }
    
    /**
	 * NpHttpDateHeader class.
	 * For express DateHeader(EpochTime).
	 */
	private static class NpHttpDateHeader extends NpHttpHeader {
		/** EpochTime. */
		private final long mEpochTime;
		
		/**
		 * Constructor.
		 * 
		 * @param name HTTP header name.
		 * @param value HTTP header value.
		 * @param epochTime EpochTime.
		 */
		public NpHttpDateHeader(String name, String value, long epochTime) {
			super(name, value);
			mEpochTime = epochTime;
		}

		/**
		 * Get time.
		 * 
		 * @return EpochTime.
		 */
		public long getEpochTime() {
			return mEpochTime;
		}
	}
}
