package com.sonyericsson.album.video.player.subtitle;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tag converter for SRT. Converts bold, italic, underline ({b}/{i}/{u} or their HTML forms) and
 * <font color> tags into TTML span tags, and line breaks into <br/>.
 */

class SrtTagConverter {

    private static final String CRLF = "\r\n";

    private static final String EXP_BOLD_OPEN = "(<b>|\\{b\\})";

    private static final String EXP_BOLD_CLOSE = "(</b>|\\{/b\\})";

    private static final String EXP_ITALIC_OPEN = "(<i>|\\{i\\})";

    private static final String EXP_ITALIC_CLOSE = "(</i>|\\{/i\\})";

    private static final String EXP_UNDERLINE_OPEN = "(<u>|\\{u\\})";

    private static final String EXP_UNDERLINE_CLOSE = "(</u>|\\{/u\\})";

    /**
     * Group 2 captures the colour up to a space, quote or '>', and the quotes are optional. Example:
     * <font color="#ff0000"> becomes <span tts:color="#ff0000">.
     */
    private static final String EXP_COLOR_OPEN = "(<font +color=\"?)([^ \\\">]+)(\"? *>)";

    private static final String EXP_COLOR_CLOSE = "</font>";

    private static final String TTML_BOLD_OPEN = "<span tts:fontWeight=\"bold\">";

    private static final String TTML_ITALIC_OPEN = "<span tts:fontStyle=\"italic\">";

    private static final String TTML_UNDERLINE_OPEN = "<span tts:textDecoration=\"underline\">";

    private static final String TTML_COLOR_OPEN = "<span tts:color=\"$2\">";

    private static final String TTML_CLOSE = "</span>";

    private static final String BRTAG = "<br/>";

    /**
     * Traditional \n.
     */
    private static final String LF = "\n";

    private final Pattern mColorPattern = Pattern.compile(EXP_COLOR_OPEN);

    /**
     * Every closing tag maps to the same </span>, so output nesting follows the input's order of
     * tags. Tag matching is case-sensitive.
     */
    String convertContentString(String text) {
        // Replace SrtTags to TtmlTags
        String converted = text
                .replaceAll(EXP_BOLD_OPEN, TTML_BOLD_OPEN)
                .replaceAll(EXP_BOLD_CLOSE, TTML_CLOSE)
                .replaceAll(EXP_ITALIC_OPEN, TTML_ITALIC_OPEN)
                .replaceAll(EXP_ITALIC_CLOSE, TTML_CLOSE)
                .replaceAll(EXP_UNDERLINE_OPEN, TTML_UNDERLINE_OPEN)
                .replaceAll(EXP_UNDERLINE_CLOSE, TTML_CLOSE)
                .replaceAll(EXP_COLOR_CLOSE, TTML_CLOSE);
        Matcher matcher = mColorPattern.matcher(converted);
        converted = matcher.replaceAll(TTML_COLOR_OPEN);
        // Replace CRLF, LF to BR
        if (converted.endsWith(LF + LF)) {
            // Only one line break is removed from a trailing blank line, so the cue's terminator
            // does not become an extra <br/>.
            converted = converted.substring(0, converted.length() - LF.length());
        } else if (converted.endsWith(CRLF + CRLF)) {
            converted = converted.substring(0, converted.length() - CRLF.length());
        }
        // CRLF is replaced before LF so that each CRLF yields exactly one <br/>.
        return converted.replaceAll(CRLF, BRTAG).replaceAll(LF, BRTAG);
    }
}
