/*
 * Classifies media files as camera feature types by pairing a MIME filter with a full-path regular
 * expression for each constant. Each constant compiles its pattern once, when it is constructed.
 * matches() tests one file against one constant. getSomcFileType() scans the constants in
 * declaration order and returns the type of the first match whose type is not NONE. getFilterSql()
 * turns the same two rules into an SQL condition for a media store query.
 */
package com.sonyericsson.album.common.mediaprovider;

import android.support.v4.content.MimeTypeFilter;

import com.sonyericsson.album.common.util.SqlOps;

import java.util.regex.Pattern;

/**
 * Enum that helps to identify a file is one of the SOMC features based on its content type and
 * path.
 */
public enum SomcFileTypeHelper {

    /**
     * The path must have exactly one subfolder below BURST, in any letter case; for example,
     * .../dcim/xperia/burst/set1/img.JPG matches. A file lying directly in BURST fails here and is
     * left to BURST_SAVED, whose pattern is case-sensitive and whose type is NONE.
     */
    BURST_IMAGE(SomcFileTypes.BURST_IMAGE,
            "image/jpeg",
            "(?i).*/DCIM/XPERIA/BURST/[^/]*/[^/]*\\.[a-z0-9_]*$"), //$NON-NLS-1$

    TIMESHIFT_IMAGE(SomcFileTypes.TIMESHIFT_IMAGE,
            "image/jpeg",
            "(?i).*/DCIM/XPERIA/TIMESHIFT/[^/]*/[^/]*\\.[a-z0-9_]*$"), //$NON-NLS-1$

    INFO_EYE(SomcFileTypes.INFO_EYE,
            "image/jpeg",
            "(?i).*/DCIM/XPERIA/INFO_EYE/[^/]*\\.[a-z0-9_]*$"), //$NON-NLS-1$

    SOCIAL_CAST(SomcFileTypes.SOCIAL_CAST,
            "video/mp4",
            "(?i).*/DCIM/XPERIA/SOCIAL_LIVE/[^/]*\\.[a-z0-9_]*$"), //$NON-NLS-1$

    AR_EFFECT(SomcFileTypes.AR_EFFECT,
            "*/*",
            "(?i).*/DCIM/XPERIA/AR_EFFECT/[^/]*\\.[a-z0-9_]*$"), //$NON-NLS-1$

    CINEMAGRAPH(SomcFileTypes.CINEMAGRAPH,
            "image/gif",
            "(?i).*/DCIM/XPERIA/MOTIONGRAPH/[^/]*\\.[a-z0-9_]*$"), //$NON-NLS-1$

    BACKGROUND_DEFOCUS(SomcFileTypes.BACKGROUND_DEFOCUS,
            "image/jpeg",
            "(?i).*/DCIM/XPERIA/BACKGROUND_DEFOCUS/[^/]*\\.[a-z0-9_]*$"), //$NON-NLS-1$

    WIKITUDE(SomcFileTypes.WIKITUDE,
            "image/jpeg",
            "(?i).*/DCIM/XPERIA/WIKITUDE/[^/]*\\.[a-z0-9_]*$"), //$NON-NLS-1$

    TIMESHIFT_VIDEO_HIGH_FRAME_RATE(SomcFileTypes.TIMESHIFT_VIDEO_HIGH_FRAME_RATE,
            "video/mp4",
            "(?i).*/DCIM/XPERIA/TIMESHIFT_VIDEO/120F/[^/]*\\.[a-z0-9_]*$"), //$NON-NLS-1$

    TIMESHIFT_VIDEO_SLOW_MOTION(SomcFileTypes.TIMESHIFT_VIDEO_SLOW_MOTION,
            "video/mp4",
            "(?i).*/DCIM/XPERIA/TIMESHIFT_VIDEO/[^/]*\\.[a-z0-9_]*$"), //$NON-NLS-1$

    HIGHLIGHT_MOVIE(SomcFileTypes.HIGHLIGHT_MOVIE,
            "video/mp4",
            "(?i).*/DCIM/XPERIA/HIGHLIGHT_MOVIE/[^/]*\\.[a-z0-9_]*$"), //$NON-NLS-1$

    /**
     * These patterns have no (?i) flag, so only the extension letters ignore case. The folder and
     * the MOV_SM_960F_ prefix must match exactly, followed by exactly fourteen digits, as in
     * .../MOV_SM_960F_12345678901234.Mp4.
     */
    VIDEO_SUPER_SLOW_ONESHOT(SomcFileTypes.VIDEO_SUPER_SLOW_ONESHOT,
            "video/mp4",
            ".*/MOV_SM_960F_\\d{14}\\.([mM][pP]4)$"), //$NON-NLS-1$

    VIDEO_SUPER_SLOW_MOTION(SomcFileTypes.VIDEO_SUPER_SLOW_MOTION,
            "video/mp4",
            ".*/MOV_SM_P960F_\\d{14}\\.([mM][pP]4)$"), //$NON-NLS-1$

    VIDEO_SLOW_MOTION(SomcFileTypes.VIDEO_SLOW_MOTION,
            "video/mp4",
            ".*/MOV_SM_P120F_\\d{14}\\.([mM][pP]4)$"), //$NON-NLS-1$

    VIDEO_HIGH_FRAME_RATE_120F(SomcFileTypes.VIDEO_HIGH_FRAME_RATE_120F,
            "video/mp4",
            ".*/MOV_HFR_120F_\\d{14}\\.([mM][pP]4)$"), //$NON-NLS-1$

    /**
     * getSomcFileType never returns constants typed NONE, so they classify files only through
     * matches(), getFilterSql() or the public fields.
     */
    _3D_STICKER(SomcFileTypes.NONE,
            "image/gif",
            ".*/3D_STICKER/3D_STICKER_\\d{14}\\.([gG][iI][fF])$"), //$NON-NLS-1$

    /**
     * Matches any file, at any depth and of any MIME type, under a DCIM folder whose name is a
     * number from 100 to 999 followed by ANDRO.
     */
    XXXANDRO(SomcFileTypes.NONE,
            "*/*",
            ".*/DCIM/[1-9][0-9][0-9]ANDRO/.*"), //$NON-NLS-1$

    BURST_SAVED(SomcFileTypes.NONE,
            "image/*",
            ".*/DCIM/XPERIA/BURST/[^/]*$"), //$NON-NLS-1$

    PDC_SAVED(SomcFileTypes.NONE,
            "image/*",
            ".*/DCIM/XPERIA/PREDICTIVE_CAPTURE/[^/]*$"), //$NON-NLS-1$

    PORTRAIT_SELFIE(SomcFileTypes.NONE,
            "image/jpeg",
            ".*/DCIM/XPERIA/PORTRAIT/DSC_PRT_\\d{17}\\.([jJ][pP][gG])$"), //$NON-NLS-1$

    MONO(SomcFileTypes.NONE,
            "image/jpeg",
            ".*/DCIM/XPERIA/MONO/DSC_MON_\\d{17}\\.([jJ][pP][gG])$"), //$NON-NLS-1$

    BOKEH(SomcFileTypes.NONE,
            "image/jpeg",
            ".*/DCIM/XPERIA/BOKEH/DSC_BOK_\\d{17}\\.([jJ][pP][gG])$"); //$NON-NLS-1$

    public final int type;
    public final String mimeType;
    public final String regex;
    /**
     * The pattern is compiled once here so that every call to matches() reuses it; the raw regex
     * is kept as text for getFilterSql().
     */
    public final Pattern mPattern;

    SomcFileTypeHelper(int type, String mimeType, String regex) {
        this.type = type;
        this.mimeType = mimeType;
        this.regex = regex;
        mPattern = Pattern.compile(regex);
    }

    /**
     * Both checks must pass, and the regex must match the whole path, not just a part of it.
     */
    public boolean matches(String path, String fileMimeType) {
        return MimeTypeFilter.matches(fileMimeType, mimeType)
                && mPattern.matcher(path).matches();
    }

    public String getFilterSql() {
        return SqlOps.and("mime_type LIKE " + SqlOps.quote(mimeType.replaceAll("\\*", "%")),
                "_data REGEXP " + SqlOps.quote(regex));
    }

    public static int getSomcFileType(String path, String fileMimeType) {
        for (SomcFileTypeHelper somcFileType : values()) {
            if (somcFileType.type != SomcFileTypes.NONE
                    && somcFileType.matches(path, fileMimeType)) {
                return somcFileType.type;
            }
        }
        return SomcFileTypes.NONE;
    }
}
