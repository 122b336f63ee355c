/*
 * Lays out the timed-text content of one subtitle region at the current rendered position and
 * fills a caller-supplied Result. It resolves the region rectangle and padding, then turns the
 * content tree into nested Blocks holding Lines, recording each placed text piece as a TextInfo.
 * calculate walks the content depth first: non-span containers open child blocks, and text is
 * buffered until a Br or block boundary, then split, wrapped or clipped against the remaining line
 * width. The root block then measures itself against the region height and is positioned by
 * display and text alignment. Every visibility check also lowers Result's next rendered position,
 * the earliest time the layout may change. Per-call state lives in fields and is reset by clear,
 * so one instance lays out one region at a time.
 */
package com.sonyericsson.album.video.player.subtitle;

import android.graphics.Paint;
import android.graphics.RectF;

import com.sonyericsson.album.video.player.subtitle.model.Br;
import com.sonyericsson.album.video.player.subtitle.model.ContentText;
import com.sonyericsson.album.video.player.subtitle.model.DisplayAlign;
import com.sonyericsson.album.video.player.subtitle.model.NextChangedTimingFinder;
import com.sonyericsson.album.video.player.subtitle.model.Ref;
import com.sonyericsson.album.video.player.subtitle.model.Region;
import com.sonyericsson.album.video.player.subtitle.model.Style;
import com.sonyericsson.album.video.player.subtitle.model.StyleGetter;
import com.sonyericsson.album.video.player.subtitle.model.TextAlign;
import com.sonyericsson.album.video.player.subtitle.model.TimedTextContent;
import com.sonyericsson.album.video.player.subtitle.model.TimedTextContents;
import com.sonyericsson.album.video.player.subtitle.model.TimedTextItem;
import com.sonyericsson.album.video.player.subtitle.util.PaddingF;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

class RegionLayouter {
    /**
     * Output of a layout pass, owned by the caller and filled during calculate; clear resets it so
     * it can be reused.
     */
    public static class Result {
        /**
         * Block opened for each content container that got one, keyed by that container.
         */
        private final Map<TimedTextItem, Block> mBlockMap = new HashMap<TimedTextItem, Block>();
        /**
         * Text pieces per item in the order they were added, one piece per line segment the item
         * occupies.
         */
        private final Map<TimedTextItem, List<TextInfo>> mTextMap =
                new HashMap<TimedTextItem, List<TextInfo>>();
        /**
         * Earliest upcoming position at which some visibility changes; -1 means none was found.
         */
        private int mNextRenderedPosition = -1;

        public Block getBlock(TimedTextItem item) {
            return mBlockMap.get(item);
        }

        /**
         * Null when the item produced no text piece.
         */
        public List<TextInfo> getLines(TimedTextItem item) {
            return mTextMap.get(item);
        }

        public int getNextRenderedPosition() {
            return mNextRenderedPosition;
        }

        public void clear() {
            mBlockMap.clear();
            mTextMap.clear();
            mNextRenderedPosition = -1;
        }
    }

    /**
     * A vertical box holding child blocks and its own lines; when positioned, all child blocks
     * come first, then the lines, stacked top to bottom.
     */
    public static class Block {
        private final Block mParent;

        /**
         * Position is assigned after measurement, by the layouter's calculate(Block, float).
         */
        public float x = 0;
        public float y = 0;
        /**
         * Width and height start at 0, and calculate only adds to them, never resetting them.
         */
        public float w = 0;
        public float h = 0;
        public List<Block> blocks = null;
        public List<Line> lines = null;
        public final TextAlign textAlign;

        public Block(Block parent, TextAlign textAlign) {
            mParent = parent;
            this.textAlign = textAlign;
        }

        /**
         * Child blocks take height first and lines get whatever remains, clamped at 0; hideLines
         * decides whether lines past the limit are marked hidden.
         */
        public void calculate(float maxHeight, boolean hideLines) {
            calculateBlocks(maxHeight, hideLines);
            float restHeight = maxHeight - h;
            if (restHeight < 0) {
                restHeight = 0;
            }
            calculateLines(restHeight, hideLines);
        }

        /**
         * Width becomes the widest child and height the sum of child heights, and each later child
         * is measured against only what earlier ones left. Example: with 100 available and a first
         * child 60 high, the second child is measured against 40.
         */
        private void calculateBlocks(float restHeight, boolean hideLines) {
            if (blocks == null) {
                return;
            }

            for (Block block : blocks) {
                block.calculate(restHeight, hideLines);
                if (w < block.w) {
                    w = block.w;
                }
                h += block.h;
                restHeight -= block.h;
                if (restHeight < 0) {
                    restHeight = 0;
                }
            }
        }

        private void calculateLines(float restHeight, boolean hideLines) {
            if (lines == null) {
                return;
            }

            boolean reachedMaxHeight = false;
            // Height already taken by child blocks; the line budget is measured from here.
            float startHeight = h;
            for (Line line : lines) {
                if (w < line.w) {
                    w = line.w;
                }
                // A line that received no text, such as one opened by a Br, takes the height
                // computed when it was created.
                if (line.h == 0) {
                    line.h = line.mBrOnlyLineHeight;
                }
                if (!reachedMaxHeight) {
                    if (restHeight < h - startHeight + line.h) {
                        reachedMaxHeight = true;
                        h = startHeight + restHeight;
                    }
                }
                if (!reachedMaxHeight) {
                    h += line.h;
                } else {
                    line.hidden = hideLines;
                }
            }
        }

    }

    /**
     * One row of text within a block; its width and height grow as pieces are appended.
     */
    public static class Line {
        public float w = 0;
        public float h = 0;
        public float x = 0;
        public float y = 0;
        /**
         * Smallest font-metrics top among the pieces on this line, starting from 0.
         */
        public float top = 0;
        /**
         * Fallback height used when the line holds no text.
         */
        private final float mBrOnlyLineHeight;
        public TextAlign textAlign = TextAlign.Start;
        /**
         * Set by Block.calculate when the line falls past the region height and overflow is
         * hidden.
         */
        public boolean hidden = false;

        public Line(float brOnlyLineHeight) {
            mBrOnlyLineHeight = brOnlyLineHeight;
        }
    }

    /**
     * One piece of text on a line; x is its offset from the line start, and y is 0 as created
     * here.
     */
    public static class TextInfo {
        public final String text;
        public final float x;
        public final float y;
        public final Line line;

        public TextInfo(String text, float x, float y, Line line) {
            this.text = text;
            this.x = x;
            this.y = y;
            this.line = line;
        }
    }

    private final RendererInfoGetter mInfoGetter;
    private final FontSizeGetter mFontSizeGetter;
    private final StyleGetter mStyleGetter = new StyleGetter();
    private final NextChangedTimingFinder mTimingFinder = new NextChangedTimingFinder();
    private final Style mRegionStyle = new Style(null);
    private final RectF mRegionRect = new RectF();
    private final PaddingF mPadding = new PaddingF();
    /**
     * Texts buffered between line breaks, so empty ones at either end of a run can be dropped
     * before layout.
     */
    private final List<ContentText> mPendingTexts = new ArrayList<ContentText>();

    /**
     * Optional rectangles overriding a region's own placement, looked up by the sequence's region
     * reference.
     */
    private Map<Ref<Region>, RectF> mMovedRegionMap;

    /**
     * Last text piece placed, read by the space check; reset whenever a new line or block begins.
     */
    private String mLastText = null;
    /**
     * Block that receives new lines and pieces; null outside a layout pass.
     */
    private Block mCurrentBlock = null;

    /**
     * Result being filled during calculate; checkVisibility writes into it, so it must be set
     * before any content is checked.
     */
    private Result mResult = null;

    public RegionLayouter(RendererInfoGetter infoGetter) {
        mInfoGetter = infoGetter;
        mFontSizeGetter = new FontSizeGetter(mInfoGetter);
    }

    public void setMovedRegions(Map<Ref<Region>, RectF> movedRegionMap) {
        mMovedRegionMap = movedRegionMap;
    }

    /**
     * Computes only the region rectangle without laying out content, returning null when the
     * region is out of time range or not displayed. Timing is tested directly instead of through
     * checkVisibility, so no Result is touched.
     */
    public RectF getContainerRect(TimedTextContents sequence) {
        mRegionStyle.setDefault();
        sequence.mergeStyle(mRegionStyle, mInfoGetter.getRenderedPosition(), true);
        if (!sequence.getTiming().isInRange(mInfoGetter.getRenderedPosition())
                || !mRegionStyle.isDisplayed()) {
            clear();
            return null;
        }
        RectF regionRect = new RectF();
        float fontSize = mFontSizeGetter.get(sequence);

        regionRect.left = RendererUtil.getX(mRegionStyle.rect, fontSize, mInfoGetter);
        regionRect.top = RendererUtil.getY(mRegionStyle.rect, fontSize, mInfoGetter);
        regionRect.right = regionRect.left + RendererUtil.getW(mRegionStyle.rect, fontSize,
                mInfoGetter);
        regionRect.bottom = regionRect.top + RendererUtil.getH(mRegionStyle.rect, fontSize,
                mInfoGetter);

        clear();
        return regionRect;
    }

    /**
     * Lays out sequence into result and returns a copy of the region rectangle, or null when the
     * region is not visible at the current position.
     */
    public RectF calculate(TimedTextContents sequence, Region region, Result result) {
        mResult = result;

        mRegionStyle.setDefault();
        sequence.mergeStyle(mRegionStyle, mInfoGetter.getRenderedPosition(), true);
        if (!checkVisibility(sequence, mRegionStyle)) {
            clear();
            return null;
        }
        float fontSize = mFontSizeGetter.get(sequence);

        Style region2 = mRegionStyle;
        RectF movedRect = null;
        if (mMovedRegionMap != null) {
            movedRect = mMovedRegionMap.get(sequence.regionRef);
        }
        // A moved rectangle replaces the one derived from the region style; padding still comes
        // from the style.
        if (movedRect != null) {
            mRegionRect.set(movedRect);
        } else {
            mRegionRect.left = RendererUtil.getX(region2.rect, fontSize, mInfoGetter);
            mRegionRect.top = RendererUtil.getY(region2.rect, fontSize, mInfoGetter);
            mRegionRect.right = mRegionRect.left + RendererUtil.getW(region2.rect, fontSize,
                    mInfoGetter);
            mRegionRect.bottom = mRegionRect.top + RendererUtil.getH(region2.rect, fontSize,
                    mInfoGetter);
        }
        // Before and after padding are vertical lengths, start and end horizontal ones.
        mPadding.before = RendererUtil.getYLength(region2.padding.before, fontSize, mInfoGetter);
        mPadding.after = RendererUtil.getYLength(region2.padding.after, fontSize, mInfoGetter);
        mPadding.start = RendererUtil.getXLength(region2.padding.start, fontSize, mInfoGetter);
        mPadding.end = RendererUtil.getXLength(region2.padding.end, fontSize, mInfoGetter);

        // The root block collects all content; popping it flushes any text still buffered.
        Block block = pushBlock(sequence);
        calculate(sequence);
        popBlock();
        // Measured against the padded region height; overflow hidden decides whether lines past
        // that height are flagged hidden.
        block.calculate(getRegionHeight(), region2.isOverflowHidden());
        block.x = calculateLeftByTextAlign(block.textAlign, block.w);
        // Only the root is placed by display alignment; its children are then stacked from its
        // top.
        block.y = calculateTopByDisplayAlign(region2.displayAlign, block.h);
        calculate(block, block.y);
        // Copied because clear empties the shared mRegionRect.
        RectF regionRect = new RectF(mRegionRect);

        clear();
        return regionRect;
    }

    /**
     * Each child block and line starts where the previous one ended. Horizontal placement uses
     * each element's own text alignment against the whole padded region, not against the parent
     * block.
     */
    private void calculate(Block block, float y) {
        if (block.blocks != null) {
            for (Block childBlock : block.blocks) {
                childBlock.x = calculateLeftByTextAlign(childBlock.textAlign, childBlock.w);
                childBlock.y = y;
                calculate(childBlock, y);
                y += childBlock.h;
            }
        }

        if (block.lines != null) {
            for (Line line : block.lines) {
                line.x = calculateLeftByTextAlign(line.textAlign, line.w);
                line.y = y;
                y += line.h;
            }
        }
    }

    /**
     * Example: top 100, padding 10 before and after, region height 120 and content 40 give Center
     * 100+10+(100-40)/2 = 140 and After 100+120-10-40 = 170.
     */
    private float calculateTopByDisplayAlign(DisplayAlign displayAlign, float height) {
        switch (displayAlign) {
            case Center:
                return mRegionRect.top + mPadding.before
                        + ((getRegionHeight() - height) / 2);
            case After:
                return mRegionRect.top + mRegionRect.height() - mPadding.after - height;
            case Before:
            default:
                return mRegionRect.top + mPadding.before;
        }
    }

    /**
     * Right and End both align to the right edge minus end padding; Center centres within the
     * padded width.
     */
    private float calculateLeftByTextAlign(TextAlign textAlign, float width) {
        switch (textAlign) {
            case Center:
                return mRegionRect.left + mPadding.start
                        + ((getRegionWidth() - width) / 2);
            case Right:
                return mRegionRect.left + mRegionRect.width() - mPadding.end - width;
            case End:
                return mRegionRect.left + mRegionRect.width() - mPadding.end - width;
            case Start:
            default:
                return mRegionRect.left + mPadding.start;
        }
    }

    private void calculate(TimedTextContents sequence) {
        for (TimedTextContent content : sequence.getChildren()) {
            if (content instanceof TimedTextContents) {
                TimedTextContents sub = (TimedTextContents)content;
                // Contents bound to a region of their own are skipped here.
                if (sub.regionRef != null) {
                    continue;
                }
                if (!checkVisibility(sub, null)) {
                    continue;
                }
                // Non-span containers become child blocks; spans continue inline on the current
                // line.
                if (!sub.isSpan()) {
                    pushBlock(sub);
                    calculate(sub);
                    popBlock();
                } else {
                    calculate(sub);
                }
            } else if (content instanceof ContentText) {
                // Text is only buffered here; it is laid out when a Br or block boundary flushes
                // the buffer.
                ContentText contentText = (ContentText)content;
                addPendingText(contentText);
            } else if (content instanceof Br) {
                Br br = (Br)content;
                calculate(br);
            }
        }
    }

    /**
     * Lays out one buffered text with its own style: the text is split into segments, each placed
     * on the current line, with a new line between segments. first and last mark the ends of the
     * buffered run and go to RendererUtil.getText together with the space mode.
     */
    private void calculate(ContentText contentText, boolean first, boolean last) {
        Paint paint = mInfoGetter.getPaint();
        Style style = mStyleGetter.get(contentText, mInfoGetter.getRenderedPosition());

        // The item's font size is multiplied by the renderer-wide font scale.
        float fontSize = mFontSizeGetter.get(contentText) * mInfoGetter.getFontScale();
        RendererUtil.setTextStyle(paint, style, fontSize);

        // A custom typeface, when set, overrides the one chosen from the style.
        if (mInfoGetter.getCustomTypeface() != null) {
            paint.setTypeface(mInfoGetter.getCustomTypeface());
        }
        // Same as first || isSpaceLast(mLastText): text following a piece that ended in a space or
        // newline is handled as if it began the run.
        first = !first && isSpaceLast(mLastText) ? true : first;
        TimedTextItem.Space space = contentText.getSpace();
        String[] lines = RendererUtil.getText(contentText.text, space, first, last);
        float lineHeight = RendererUtil.getTextHeight(paint);
        lineHeight = getLineHeight(style, fontSize, lineHeight);

        // Ensures getCurrentLine has a line to append to.
        if (getCurrentBlock().lines == null) {
            addLine(lineHeight);
        }
        for (int i = 0; i < lines.length; i++) {
            String text = lines[i];

            if (text.length() != 0) {
                // Place what fits, open a new line for the rest and repeat until nothing remains
                // or nothing more fits.
                if (style.isWrapped()) {
                    do {
                        text = addDividedTextInfo(text, true, contentText, style, fontSize, paint);
                        if (text != null) {
                            addLine(lineHeight);
                        }
                    } while (text != null);
                } else if (!mRegionStyle.isOverflowHidden()) {
                    // Overflow visible: the whole segment goes on the line even when wider than
                    // the region.
                    addTextInfo(text, contentText, style, fontSize, paint);
                } else {
                    // Overflow hidden: only the fitting prefix is kept and the remainder is
                    // dropped.
                    addDividedTextInfo(text, false, contentText, style, fontSize, paint);
                }
            } else if (space == TimedTextItem.Space.Preserve) {
                // An empty segment under preserved spacing still records a piece and sets the
                // line's alignment.
                addTextInfo(text, contentText, style, fontSize, paint);
            }

            // Segments from getText are separate lines, so every segment but the last is followed
            // by a new line.
            if (i < lines.length - 1) {
                addLine(lineHeight);
            }
        }
    }

    /**
     * A visible Br flushes buffered text onto the current line, then opens a new line whose empty
     * height comes from the Br's own style.
     */
    private void calculate(Br br) {
        Style style = mStyleGetter.get(br, mInfoGetter.getRenderedPosition());
        if (!checkVisibility(br, style)) {
            return;
        }
        releasePendingTexts();
        Paint paint = mInfoGetter.getPaint();
        float fontSize = mFontSizeGetter.get(br) * mInfoGetter.getFontScale();
        RendererUtil.setTextStyle(paint, style, fontSize);

        if (mInfoGetter.getCustomTypeface() != null) {
            paint.setTypeface(mInfoGetter.getCustomTypeface());
        }
        float lineHeight = RendererUtil.getTextHeight(paint);
        lineHeight = getLineHeight(style, fontSize, lineHeight);
        addLine(lineHeight);
    }

    private void addPendingText(ContentText content) {
        if (!checkVisibility(content, null)) {
            return;
        }
        // Texts without characters at the start of a run are never buffered.
        if (mPendingTexts.isEmpty() && !content.hasCharacter()) {
            return;
        }
        mPendingTexts.add(content);
    }

    private void releasePendingTexts() {
        // Drop trailing texts without characters before laying out the rest
        ListIterator<ContentText> ite = mPendingTexts.listIterator(mPendingTexts.size());
        while (ite.hasPrevious()) {
            if (ite.previous().hasCharacter()) {
                break;
            }
            ite.remove();
        }
        // Example: buffered [A, " ", B, " "] loses the trailing blank; A is then laid out with
        // first true, the blank with neither flag, and B with last true.
        boolean first = true;
        for (Iterator<ContentText> textIte = mPendingTexts.iterator(); textIte.hasNext();) {
            calculate(textIte.next(), first, !textIte.hasNext());
            first = false;
        }
        mPendingTexts.clear();
    }

    /**
     * True when content is in its time range and displayed; the next timing change is recorded
     * into mResult, so that must be non-null. A null style is looked up for content at the current
     * position.
     */
    private boolean checkVisibility(TimedTextContent content, Style style) {
        int pos = mInfoGetter.getRenderedPosition();
        int next = mTimingFinder.find(content, pos);

        updateNextRenderedPosition(next, mResult);

        if (content.getTiming().isInRange(pos)) {
            if (style == null) {
                style = mStyleGetter.get(content, pos);
            }
            return style.isDisplayed();
        }
        return false;
    }

    /**
     * Region variant that writes into the given result; style must be non-null.
     */
    boolean checkVisibility(Region item, Style style, Result result) {
        int pos = mInfoGetter.getRenderedPosition();
        int next = mTimingFinder.find(item, pos);

        updateNextRenderedPosition(next, result);

        if (item.getTiming().isInRange(pos)) {
            return style.isDisplayed();
        }
        return false;
    }

    /**
     * Keeps the earliest known change. Example: from -1, next 5000 sets 5000, then 3000 lowers it
     * to 3000, while a later 7000 or -1 leaves it unchanged.
     */
    private static void updateNextRenderedPosition(int next, Result result) {
        if (next != -1
                && (result.mNextRenderedPosition == -1 || next < result.mNextRenderedPosition)) {
            result.mNextRenderedPosition = next;
        }
    }

    /**
     * Places text on the current line up to the remaining width. Returns null when all of it fits,
     * when returnLeft is false (the fitting prefix is added), or when not one character fits;
     * otherwise the splitting overload adds the fitting part and its result is returned.
     */
    private String addDividedTextInfo(String text, boolean returnLeft, TimedTextItem item,
            Style style, float fontSize, Paint paint) {
        // Size and scale are restored after measuring, so later measurements use the settings
        // applied from the style.
        float origSkewX = paint.getTextScaleX();
        float origSize = paint.getTextSize();
        paint.setTextSize(fontSize);
        float restWidth = getRemainedWidth();
        // Count of leading characters whose width fits restWidth at the item's font size.
        int countMax = paint.breakText(text, true, restWidth, null);
        String restText = null;
        countMax = Math.min(countMax, text.length());
        paint.setTextSize(origSize);
        paint.setTextScaleX(origSkewX);

        if (countMax == 0) {
            return null;
        }
        if (countMax == text.length()) {
            addTextInfo(text, item, style, fontSize, paint);
        } else if (!returnLeft) {
            addTextInfo(text.substring(0, countMax), item, style, fontSize, paint);
        } else {
            restText = addDividedTextInfo(text, countMax, item, style, fontSize, paint);
        }
        return restText;
    }

    /**
     * Adds the part of the text that fits on the current line, breaking at the last space
     * or else hyphenating, and returns the remaining text or null.
     */
    private String addDividedTextInfo(String text, int countMax, TimedTextItem item, Style style,
            float fontSize, Paint paint) {
        // Searches backward from countMax for a space so the break falls between words. Example:
        // "hello world" with 8 fitting characters breaks at index 5, adding "hello" and returning
        // "world".
        int space = text.lastIndexOf(" ", countMax);
        String subText;
        String returnText;
        if (space != -1) {
            countMax = space + 1;
            subText = text.substring(0, space);
            returnText = text.substring(countMax);
        } else {
            // No space: shorten one character at a time until the prefix plus a hyphen fits.
            // Example: "abcdefgh" with 5 fitting characters tries "abcd-"; if that fits, it is
            // added and "efgh" is returned.
            int count = countMax;
            String hyphen = "-";
            int countHyphen;
            do {
                count--;
                if (count <= 0) {
                    // When the line already holds text, the whole text is returned so the caller
                    // carries it to a fresh line; on an empty line the countMax characters are
                    // forced onto it without a hyphen.
                    if (getRemainedWidth() != getRegionWidth()) {
                        return text;
                    }
                    addTextInfo(text.substring(0, countMax), item, style, fontSize, paint);
                    return text.substring(countMax);
                }
                subText = text.substring(0, count);
                returnText = text.substring(count);
                subText += hyphen;
                // The loop ends once breakText fits every character of subText.
                countHyphen = paint.breakText(subText, true, getRemainedWidth(), null);
            } while (subText.length() != countHyphen);
        }
        addTextInfo(subText, item, style, fontSize, paint);
        // After a space break countMax points past the space; in the hyphen case it is still below
        // the text length, so the remainder is returned.
        return countMax < text.length() ? returnText : null;
    }

    /**
     * Appends text at the end of the current line: the piece's x is the line width before it, then
     * the line widens by the text width and keeps the larger of its height and this text's line
     * height. The style's alignment overwrites the line's, so the last piece on a line decides its
     * alignment.
     */
    private void addTextInfo(String text, TimedTextItem item, Style style, float fontSize,
            Paint paint) {
        Line line = getCurrentLine();
        addTextInfo(item, new TextInfo(text, line.w, 0, line));
        RendererUtil.Size size = RendererUtil.getTextSize(text, paint);
        float lineHeight = getLineHeight(style, fontSize, size.h);
        line.w += size.w;
        if (line.h < lineHeight) {
            line.h = lineHeight;
        }
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        if (line.top > fontMetrics.top) {
            line.top = fontMetrics.top;
        }
        line.textAlign = style.textAlign;
    }

    /**
     * Pieces are grouped per item in insertion order; the last piece's text feeds the space check.
     */
    private void addTextInfo(TimedTextItem item, TextInfo textInfo) {
        List<TextInfo> textInfoList = mResult.mTextMap.get(item);
        if (textInfoList == null) {
            textInfoList = new ArrayList<TextInfo>();
            mResult.mTextMap.put(item, textInfoList);
        }
        textInfoList.add(textInfo);
        mLastText = textInfo.text;
    }

    /**
     * Without a style line height the measured text height is used; otherwise the style value is
     * resolved relative to that height.
     */
    private float getLineHeight(Style style, float fontSize, float textHeight) {
        if (style.lineHeight != null) {
            textHeight = RendererUtil.getFontLength(style.lineHeight, textHeight, mInfoGetter);
        }
        return textHeight;
    }

    /**
     * Opens a child of the current block for sequence and makes it current, or the root when there
     * is no current block. Pending text is flushed first so it stays in the enclosing block, and
     * mLastText is reset so the new block starts fresh.
     */
    private Block pushBlock(TimedTextContents sequence) {
        releasePendingTexts();
        Style style = mStyleGetter.get(sequence, mInfoGetter.getRenderedPosition());
        Block parent = getCurrentBlock();
        mCurrentBlock = new Block(parent, style.textAlign);
        if (parent != null) {
            if (parent.blocks == null) {
                parent.blocks = new ArrayList<Block>();
            }
            parent.blocks.add(mCurrentBlock);
        }
        mLastText = null;
        mResult.mBlockMap.put(sequence, mCurrentBlock);
        return mCurrentBlock;
    }

    /**
     * Flushes pending text into the closing block, then returns to its parent.
     */
    private void popBlock() {
        releasePendingTexts();
        mCurrentBlock = mCurrentBlock.mParent;
        mLastText = null;
    }

    private Block getCurrentBlock() {
        return mCurrentBlock;
    }

    /**
     * A new line starts with zero width and height; the given height is its fallback when no text
     * is added.
     */
    private void addLine(float height) {
        Block currentBlock = getCurrentBlock();
        if (currentBlock.lines == null) {
            currentBlock.lines = new ArrayList<Line>();
        }
        currentBlock.lines.add(new Line(height));
        mLastText = null;
    }

    /**
     * Last line of the current block; callers make sure at least one exists.
     */
    private Line getCurrentLine() {
        List<Line> lines = getCurrentBlock().lines;
        return lines.listIterator(lines.size()).previous();
    }

    /**
     * Padded region width minus what the current line already uses.
     */
    private float getRemainedWidth() {
        Line currentLine = getCurrentLine();
        return getRegionWidth() - currentLine.w;
    }

    private float getRegionWidth() {
        return mRegionRect.width() - mPadding.start - mPadding.end;
    }

    private float getRegionHeight() {
        return mRegionRect.height() - mPadding.before - mPadding.after;
    }

    /**
     * True when text ends with a space (code 32) or a newline; null or empty text gives false.
     */
    private boolean isSpaceLast(String text) {
        if (text == null || text.length() == 0) {
            return false;
        }
        char lastChar = text.charAt(text.length() - 1);
        return lastChar == 32 || lastChar == '\n';
    }

    /**
     * Resets all per-call state, including the reference to the caller's Result, which itself
     * stays as filled.
     */
    private void clear() {
        mRegionStyle.setDefault();
        mRegionRect.setEmpty();
        mPadding.setEmpty();
        mResult = null;

        mCurrentBlock = null;
        mLastText = null;
        mPendingTexts.clear();
    }
}
