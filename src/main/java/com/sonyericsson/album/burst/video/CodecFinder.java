/*
 * Finds the platform's media codecs that accept a given MIME type together with a given color
 * format. The outer class is a chaining facade. At construction it picks a helper by SDK level and
 * delegates every call to it. Both helpers walk the whole codec list and keep each codec that
 * passes the shared match filter. That filter applies the optional encoder-only and name-prefix
 * exclusions before it checks type and color format. Because the filter reads the options when
 * find() runs, they must be set before that call.
 */
package com.sonyericsson.album.burst.video;

import android.annotation.TargetApi;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class CodecFinder {

    /**
     * Chosen once in the constructor; it also holds the filter options that the chaining methods
     * below set.
     */
    private CodecFinderCompat mCodecFinder;

    public CodecFinder(String mimeType, int colorFormat) {
        mCodecFinder = createCodecFinderCompat(mimeType, colorFormat);
    }

    /**
     * The instance-based MediaCodecList API exists only from Lollipop, so older devices get the
     * helper that uses the static index-based calls.
     */
    private CodecFinderCompat createCodecFinderCompat(String mimeType, int colorFormat) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new CodecFinderLollipop(mimeType, colorFormat);
        }
        return new CodecFinderFallback(mimeType, colorFormat);
    }

    /**
     * When true, match rejects every codec that is not an encoder; the default is false. Returns
     * this so calls can be chained.
     */
    public CodecFinder excludeDecoder(boolean exclude) {
        mCodecFinder.excludeDecoder(exclude);
        return this;
    }

    /**
     * A null or empty argument keeps any pattern set earlier; otherwise the new prefixes replace
     * it.
     */
    public CodecFinder setExcludedNamePrefixes(String... excludedNamePrefixes) {
        mCodecFinder.setExcludedNamePrefixes(excludedNamePrefixes);
        return this;
    }

    /**
     * Finds all available codecs that supported specified MIME type and color format. If no codec
     * is found, returned list will be empty.
     *
     * @return list of found codec.
     */
    public List<MediaCodecInfo> find() {
        return mCodecFinder.find();
    }

    private static abstract class CodecFinderCompat {

        private final String mMimeType;

        private final int mColorFormat;

        private boolean mExcludeDecoder = false;

        /**
         * Null means no codec is excluded by name.
         */
        private Pattern mExcludedNamePrefixes;

        protected CodecFinderCompat(String mimeType, int colorFormat) {
            mMimeType = mimeType;
            mColorFormat = colorFormat;
        }

        public CodecFinderCompat excludeDecoder(boolean exclude) {
            mExcludeDecoder = exclude;
            return this;
        }

        public CodecFinderCompat setExcludedNamePrefixes(String... excludedNamePrefixes) {
            if (excludedNamePrefixes == null) {
                return this;
            }
            int prefixCount = excludedNamePrefixes.length;
            if (prefixCount == 0) {
                return this;
            }

            // Builds one start-anchored alternation; for example, prefixes "A" and "B" give
            // "^(A|B).+$". Because ".+" needs at least one more character, "AB" is excluded but a
            // name exactly "A" is not.
            StringBuilder regex = new StringBuilder();
            regex.append("^(");
            for (int i = 0; i < prefixCount; i++) {
                regex.append(excludedNamePrefixes[i]);
                if (i < prefixCount - 1) {
                    regex.append("|");
                }
            }
            regex.append(").+$");
            mExcludedNamePrefixes = Pattern.compile(regex.toString());
            return this;
        }

        /**
         * Finds all available codecs that supported specified MIME and color format. If no codec
         * is found, returned list will be empty.
         *
         * @return list of found MediaCodecInfo.
         */
        abstract List<MediaCodecInfo> find();

        /**
         * Checks run cheapest first: encoder flag, then name, then supported types. Returns true
         * on the first color format equal to the requested one.
         */
        protected boolean match(@NonNull MediaCodecInfo codecInfo) {
            if (mExcludeDecoder && !codecInfo.isEncoder()) {
                return false;
            }

            // Skip codecs whose name starts with one of the excluded prefixes.
            if (mExcludedNamePrefixes != null) {
                String codecName = codecInfo.getName();
                Matcher matcher = mExcludedNamePrefixes.matcher(codecName);
                if (matcher.find()) {
                    return  false;
                }
            }

            // The type comparison ignores case, but capabilities are then looked up with the
            // configured MIME string as given.
            String[] types = codecInfo.getSupportedTypes();
            for (int i = 0; i < types.length; i++) {
                if (types[i].equalsIgnoreCase(mMimeType)) {
                    MediaCodecInfo.CodecCapabilities capabilities
                            = codecInfo.getCapabilitiesForType(mMimeType);
                    for (int j = 0; j < capabilities.colorFormats.length; j++) {
                        int colorFormat = capabilities.colorFormats[j];
                        if (mColorFormat == colorFormat) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    }

    /**
     * Finder for the device with api version less than Lollipop.
     */
    private static class CodecFinderFallback extends CodecFinderCompat {

        protected CodecFinderFallback(String mimeType, int colorFormat) {
            super(mimeType, colorFormat);
        }

        @Override
        @SuppressWarnings("deprecation")
        List<MediaCodecInfo> find() {
            List<MediaCodecInfo> result = new ArrayList<MediaCodecInfo>();

            // Codecs before Lollipop are only reachable by index from 0 to getCodecCount() - 1.
            int codecCount = MediaCodecList.getCodecCount();
            for (int i = 0; i < codecCount; i++) {
                MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
                if (match(codecInfo)) {
                    result.add(codecInfo);
                }
            }
            return result;
        }
    }

    /**
     * Finder for the device with api version 21 and later.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static class CodecFinderLollipop extends CodecFinderCompat {

        protected CodecFinderLollipop(String mimeType, int colorFormat) {
            super(mimeType, colorFormat);
        }

        @Override
        List<MediaCodecInfo> find() {
            List<MediaCodecInfo> result = new ArrayList<MediaCodecInfo>();

            // ALL_CODECS lists every codec, not just the REGULAR_CODECS subset.
            MediaCodecList codecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
            for (MediaCodecInfo codecInfo : codecList.getCodecInfos()) {
                if (match(codecInfo)) {
                    result.add(codecInfo);
                }
            }
            return result;
        }
    }
}
