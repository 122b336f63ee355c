package com.sonyericsson.album.video.player.subtitle;

import com.sonyericsson.album.video.player.subtitle.model.Style;
import com.sonyericsson.album.video.player.subtitle.model.TimedTextContents;
import com.sonyericsson.album.video.player.subtitle.model.TimedTextItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Resolves the font size of an item in pixels: one cell high at the root, then each container's
 * tts:fontSize from the body down, relative sizes taken against the enclosing size.
 */
class FontSizeGetter {
    private static final String INITIAL_FONT_SIZE = "1c";

    private final RendererInfoGetter mInfoGetter;

    FontSizeGetter(RendererInfoGetter infoGetter) {
        mInfoGetter = infoGetter;
    }

    /**
     * @param item a container, text or line break
     * @return font size in pixels
     */
    float get(TimedTextItem item) {
        List<TimedTextContents> chain = new ArrayList<TimedTextContents>();
        for (TimedTextItem i = item; i != null; i = i.parent) {
            if (i instanceof TimedTextContents) {
                chain.add(0, (TimedTextContents)i);
            }
        }
        float size = RendererUtil.getFontLength(INITIAL_FONT_SIZE, 0f, mInfoGetter);
        int position = mInfoGetter.getRenderedPosition();
        for (TimedTextContents contents : chain) {
            Style style = new Style(null);
            contents.mergeStyle(style, position, true);
            if (style.getFont().size != null) {
                size = RendererUtil.getFontLength(style.getFont().size, size, mInfoGetter);
            }
        }
        return size;
    }
}
