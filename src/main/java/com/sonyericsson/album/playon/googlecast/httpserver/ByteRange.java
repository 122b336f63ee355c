/*
 * Parses an HTTP Range value of the form "bytes=start-end" into a start and an end, with UNSET for
 * a missing side and the suffix form "-N" stored as start -N with no end. The getters resolve that
 * pair against a real content length, clamping to the last byte, to give offsets, a byte count and
 * a Content-Range value.
 */
package com.sonyericsson.album.playon.googlecast.httpserver;

/**
 * ByteRange parses, stores and can generate a header byte range specifier.
 */
public class ByteRange {
    /**
     * Long.MIN_VALUE marks a missing side because negative starts already encode suffix lengths.
     */
    private static final long UNSET = Long.MIN_VALUE;

    private long mStart;
    private long mEnd;

    /**
     * Accepts a start alone (negative for a suffix) or both sides with 0 <= start <= end;
     * "bytes=-" leaves both unset and is rejected here.
     */
    private ByteRange(long start, long end) throws RangeException {
        mStart = start;
        mEnd = end;

        if (mStart == UNSET && mEnd == UNSET) {
            throw new RangeException("Start or end must be set");
        }

        if (mEnd != UNSET && mStart != UNSET) {
            if (mStart < 0) {
                throw new RangeException("Start must be > 0 if there is an end");
            } else if (mEnd < mStart) {
                throw new RangeException("End must be >= start if both are set");
            }
        }

        if (mEnd != UNSET && mStart == UNSET) {
            throw new RangeException("Start cannot be unset if end is set");
        }
    }

    public long getStart(long contentLength) {
        // Suffix case: start -500 with length 1200 gives 700, and with length 300 the max clamps
        // it to 0.
        if (mEnd == UNSET && mStart < 0) {
            return Math.max(0, contentLength + mStart);
        }

        return mStart;
    }

    public long getEnd(long contentLength) {
        // An open end or one past the content clamps to the last byte, e.g. end 5000 with length
        // 1200 gives 1199.
        if (mEnd == UNSET || mEnd >= contentLength) {
            return contentLength - 1;
        }

        return mEnd;
    }

    public long getSize(long contentLength) {
        if (mEnd == UNSET) {
            if (mStart < 0) {
                return Math.min(-mStart, contentLength);
            } else {
                return contentLength - mStart;
            }
        } else if (mEnd >= contentLength) {
            // Agrees with the clamped getEnd: start 100, end 5000, length 1200 gives 1100.
            return contentLength - mStart;
        } else {
            // Both ends are inclusive, so "0-499" gives 500.
            return mEnd - mStart + 1;
        }
    }

    public String getContentRange(long contentLength) {
        return "bytes "
                + getStart(contentLength)
                + "-"
                + getEnd(contentLength)
                + "/"
                + contentLength;
    }

    /**
     * Non-numeric offsets make Long.parseLong throw an unchecked NumberFormatException, not
     * RangeException; "0-1,5-6" fails that way because everything after the first dash is parsed
     * as the end.
     */
    public static ByteRange parse(final String rangeSpecifier) throws RangeException {
        long start;
        long end;

        String trimmed;

        int equals = rangeSpecifier.indexOf('=');
        if (equals < 0) {
            throw new RangeException("Byte range does not follow expected format (equals not found)");
        }

        trimmed = rangeSpecifier.substring(0, equals).trim();
        if (!trimmed.equals("bytes")) {
            throw new RangeException("Byte range unit must be bytes");
        }

        trimmed = rangeSpecifier.substring(equals + 1).trim();

        int dash = trimmed.indexOf('-');
        if (dash < 0) {
            throw new RangeException("Byte range does not follow expected format (dash not found)");
        }

        if (dash > 0) {
            start = Long.parseLong(trimmed.substring(0, dash).trim());
        } else {
            start = UNSET;
        }

        if (dash + 1 < trimmed.length()) {
            end = Long.parseLong(trimmed.substring(dash + 1).trim());
        } else {
            end = UNSET;
        }

        // A missing start means the suffix form: "bytes=-500" becomes start -500 with no end.
        if (start == UNSET && end != UNSET) {
            start = -end;
            end = UNSET;
        }

        return new ByteRange(start, end);
    }

    public static class RangeException extends Exception {
        public RangeException(String message) {
            super(message);
        }
    }
}
