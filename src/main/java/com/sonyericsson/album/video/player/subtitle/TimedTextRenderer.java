/*
 * Draws Timed Text subtitles onto a SurfaceHolder's canvas. The outer render() locks the canvas,
 * wipes it to transparent, passes the user's subtitle setting to the nested ContentRenderer and
 * unlocks the canvas in a finally block. ContentRenderer walks the subtitle body as a visitor. It
 * paints region and block backgrounds and background images during the walk, but only collects
 * text lines, which it draws once the walk is over, followed by visible regions that no content
 * claimed. It also answers the size, color and scale queries of the layout helpers it owns. Before
 * each walk, RegionRectScaler computes enlarged region rectangles whenever the pen-size scale is
 * not 1, and the layouter uses them as moved regions.
 */
package com.sonyericsson.album.video.player.subtitle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.sonyericsson.album.video.common.Logger;
import com.sonyericsson.album.video.common.SubtitleConstants;
import com.sonyericsson.album.video.common.SubtitleConstants.EdgeType;
import com.sonyericsson.album.video.common.SubtitleConstants.Font;
import com.sonyericsson.album.video.common.SubtitleConstants.Opacity;
import com.sonyericsson.album.video.common.SubtitleConstants.PenSize;
import com.sonyericsson.album.video.common.SubtitleSetting;
import com.sonyericsson.album.video.player.subtitle.model.ContentText;
import com.sonyericsson.album.video.player.subtitle.model.DefaultVisitor;
import com.sonyericsson.album.video.player.subtitle.model.Ref;
import com.sonyericsson.album.video.player.subtitle.model.Region;
import com.sonyericsson.album.video.player.subtitle.model.Style;
import com.sonyericsson.album.video.player.subtitle.model.StyleGetter;
import com.sonyericsson.album.video.player.subtitle.model.TimedTextContents;
import com.sonyericsson.album.video.player.subtitle.model.TimedTextHead;
import com.sonyericsson.album.video.player.subtitle.model.TimedTextRoot;
import com.sonyericsson.album.video.player.subtitle.util.ColorUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * {@link ISubtitleRenderer} implementation for rendering Timed Text subtitle.
 *
 */
public class TimedTextRenderer implements ISubtitleRenderer {
    /**
     * The same Paint instance is handed to ContentRenderer, so both classes draw with one object;
     * render() resets it first so that colors or typefaces from the previous frame do not carry
     * over.
     */
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Filled once from the default display in the constructor; only densityDpi is used, applied to
     * each locked canvas.
     */
    private final DisplayMetrics mMetrics = new DisplayMetrics();
    private final SurfaceHolder mSurface;
    private final ContentRenderer mRenderer;
    /**
     * Passed into every render; when false, text on non-forced tracks is hidden, while forced
     * tracks ignore it (see ContentRenderer.isRendered).
     */
    private boolean mIsEnabled = true;

    /**
     * Constructs a TimedTextRenderer.
     *
     * @param context The context. The context cannot be null.
     * @param surfaceHolder The surfaceHolder to render subtitle. The surfaceHolder cannot be null.
     * @exception IllegalArgumentException If something null parameter is given.
     */
    public TimedTextRenderer(Context context, SurfaceHolder surfaceHolder) {
        // Both are dereferenced right away (the context here, the holder on every render), so
        // failing early gives a clear error instead of a later NullPointerException.
        if (context == null || surfaceHolder == null) {
            throw new IllegalArgumentException("there is null parameter");
        }
        mSurface = surfaceHolder;
        mRenderer = new ContentRenderer(context, mPaint);

        // getMetrics copies the current display metrics into mMetrics; later display changes are
        // not picked up because this runs only in the constructor.
        WindowManager manager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        manager.getDefaultDisplay().getMetrics(mMetrics);
    }

    /** {@inheritDoc} */
    @Override
    public void enable(boolean enable) {
        mIsEnabled = enable;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isEnabled() {
        return mIsEnabled;
    }

    /** {@inheritDoc} */
    @Override
    public int render(SubtitleData subtitleData, int position, SubtitleSetting setting) {
        // The nested renderer reads getTimedTextData() from this object without a null check, so
        // null is rejected here.
        if (subtitleData == null) {
            throw new IllegalArgumentException("data cannot be null!");
        }

        // Clears the style state left by the previous frame before any style is applied to the
        // shared paint.
        mPaint.reset();

        // Stays -1 when no canvas could be locked, so the caller gets the same "nothing next"
        // answer as for data without timed text.
        int nextSubtitlePosition = -1;
        // lockCanvas can return null, for example while the surface is not yet created; that case
        // only logs and draws nothing.
        Canvas canvas = mSurface.lockCanvas();
        if (canvas == null) {
            Logger.e("Canvas is not available!");
        } else {
            try {
                // Sets the canvas density to the display's, which affects how density-tagged
                // bitmaps are scaled when drawn.
                canvas.setDensity(mMetrics.densityDpi);
                // CLEAR mode replaces every pixel with full transparency instead of blending, so
                // the previous subtitle frame disappears even where nothing new is drawn.
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                // Must come before the content render, because font, colors and pen scale are read
                // from the setting during the walk.
                mRenderer.setSubtitleSetting(setting);
                nextSubtitlePosition = mRenderer.render(subtitleData, position, canvas, isEnabled());
            } finally {
                // In a finally block so the surface is unlocked and posted even if rendering
                // throws; otherwise the surface would stay locked.
                mSurface.unlockCanvasAndPost(canvas);
            }
        }
        return nextSubtitlePosition;
    }

    /** {@inheritDoc} */
    @Override
    public void clear() {
        // Same lock, CLEAR, unlock pattern as render(), with no content drawn; a null canvas is
        // only logged.
        Canvas canvas = mSurface.lockCanvas();
        if (canvas == null) {
            Logger.e("Canvas is not available!");
        } else {
            try {
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            } finally {
                mSurface.unlockCanvasAndPost(canvas);
            }
        }
    }

    /**
     * Renderer for Timed Text.
     * Draws Timed Text using {@link Canvas} under conditions in it.
     */
    private static class ContentRenderer extends DefaultVisitor implements RendererInfoGetter {
        /**
         * Builder defaults stand in whenever a null setting is passed, so mSetting is never null.
         */
        private static final SubtitleSetting DEFAULT_SETTING = new SubtitleSetting.Builder()
                .build();
        /**
         * Computes the effective Style of a body node at a given position; the visit methods call
         * it with mPosition.
         */
        private final StyleGetter mStyleGetter = new StyleGetter();
        private final Context mContext;
        private final TextRenderer mTextRenderer;
        private final Paint mPaint;
        /**
         * These helpers get this renderer as their RendererInfoGetter, so their size and scale
         * queries read mCanvas, mSubtitleData and mTimedTextData and are only meaningful during
         * render().
         */
        private final FontSizeGetter mFontSizeGetter = new FontSizeGetter(this);
        private final RegionLayouter mRegionLayouter = new RegionLayouter(this);
        /**
         * Collects blocks, lines and the next position as regions are laid out during the walk;
         * emptied by clear() after the next position is read.
         */
        private final RegionLayouter.Result mResult = new RegionLayouter.Result();
        /**
         * Ids of visible regions whose layout succeeded during the walk; renderUnrenderedRegion
         * skips these so their backgrounds are not painted twice.
         */
        private final Set<String> mRenderedRegions = new HashSet<String>();
        private final RegionRectScaler mRegionScaler = new RegionRectScaler(this);
        private SubtitleData mSubtitleData = null;
        private TimedTextData mTimedTextData = null;
        private boolean mIsForceDisplayTrack;
        private int mPosition = -1;
        private Canvas mCanvas = null;
        private boolean mIsEnabled = true;
        private SubtitleSetting mSetting = DEFAULT_SETTING;
        /**
         * Together with mCustomTypeface this caches the last loaded font, so the typeface is only
         * created from assets again when the chosen font changes. Both persist across renders
         * because clear() does not touch them.
         */
        private Font mCustomFont = Font.DEFAULT;
        private Typeface mCustomTypeface = Typeface.DEFAULT;
        /**
         * Text is gathered here and drawn only after the walk, so every line is painted on top of
         * the block and region backgrounds drawn anywhere in the traversal.
         */
        private final List<RenderItem> mRenderItems = new ArrayList<RenderItem>();

        /**
         * Constructs ContentRenderer.
         *
         * @param context the context.
         * @param paint the paint that draw text.
         */
        public ContentRenderer(Context context, Paint paint) {
            mContext = context;
            mPaint = paint;
            mTextRenderer = new TextRenderer(context);
        }

        /**
         * Sets Subtitle settings.
         *
         * @param setting the SubtitleSetting.
         */
        void setSubtitleSetting(SubtitleSetting setting) {
            // Null falls back to DEFAULT_SETTING rather than keeping the previous setting.
            if (null != setting) {
                mSetting = setting;
            } else {
                mSetting = DEFAULT_SETTING;
            }
            // With user settings off, the typeface is set to null so render(ContentText) keeps the
            // typeface the subtitle style applied. The null also forces a reload the next time
            // settings are turned on, even if the font is unchanged.
            if (!mSetting.isEnabled()) {
                // if this track doesn't have setting, cache default font
                mCustomFont = Font.DEFAULT;
                mCustomTypeface = null;
            } else if (mCustomTypeface == null || !mCustomFont.equals(mSetting.getFont())) {
                // if this track has setting, cache the font of this track
                mCustomFont = mSetting.getFont();
                // The default font needs no asset; any other font is loaded from the file name
                // under the fonts asset folder.
                if (Font.DEFAULT.equals(mCustomFont)) {
                    mCustomTypeface = Typeface.DEFAULT;
                } else {
                    mCustomTypeface = Typeface.createFromAsset(
                            mContext.getAssets(),
                            "fonts/" + mSetting.getFont().mFileName);
                }
            }
        }

        /**
         * Draws subtitle on the canvas.
         *
         * @return the next position to render, or -1.
         */
        public int render(SubtitleData subtitleData, int position,
                Canvas canvas, boolean isEnabled) {
            // The subtitle data is stored before the checks below, because getContentWidth and
            // getContentHeight read it.
            mSubtitleData = subtitleData;
            mTimedTextData = subtitleData.getTimedTextData();
            // Data without timed text, or a root without a body, yields -1 and draws nothing
            // beyond the clear already done by the caller.
            if (mTimedTextData == null) {
                return -1;
            }
            TimedTextRoot root = mTimedTextData.getTimedTextRoot();
            if (root == null || root.body == null) {
                return -1;
            }

            mPosition = position;
            mCanvas = canvas;
            mIsEnabled = isEnabled;
            mIsForceDisplayTrack = subtitleData.isForceDisplay();
            mRenderItems.clear();
            // The scaler returns null when the pen scale is exactly 1, which gives the layouter no
            // moved regions for this frame.
            mRegionLayouter.setMovedRegions(mRegionScaler.calculate(root.body, position));
            // Each visited node is handled by one of the two visit methods below, which draw
            // backgrounds at once and queue text into mRenderItems.
            root.body.acceptDescendant(this);

            // Drawing happens in the order the walk queued the items, so later text lines overlap
            // earlier ones.
            for (final RenderItem item : mRenderItems) {
                RendererUtil.drawText(mCanvas, item, mTextRenderer, this, mPaint);
            }

            // Runs after the walk because it needs mRenderedRegions filled by it.
            renderUnrenderedRegion(root.head, position);
            // Read before clear(), which empties mResult and would lose the value.
            int next = mResult.getNextRenderedPosition();
            // Drops the references to the canvas and data once drawing is done, and resets the
            // per-render flags.
            clear();
            return next;
        }

        /**
         * Draws background.
         *
         * @param contents the contents which have rendering information.
         * @param style the style of text.
         * @param position the position to render.
         */
        private void render(
                TimedTextContents contents, Style style, int position) {
            // Computed first but used only after the region step, so a region is laid out and
            // marked rendered even when its contents are hidden.
            boolean isRendered = isRendered(style);
            float fontScale = mFontSizeGetter.get(contents);
            // The region reference is resolved from the document root; an unresolved reference
            // leaves no block in mResult, and the background step below is then skipped.
            if (contents.regionRef != null) {
                final Region region = contents.regionRef.find(contents.getRoot());
                if (region != null) {
                    render(region, contents, isRendered, position);
                }
            }
            if (!isRendered) {
                return;
            }

            // The block exists only if the region layout above, in this or an earlier visit,
            // stored one for these contents.
            final RegionLayouter.Block block = mResult.getBlock(contents);
            if (block != null) {
                final int color = ColorUtil.get(style.getBgColor(), style.getOpacity());
                // The style's own background color is painted only when user settings are off, and
                // only if it is not fully transparent. The background image is drawn in both
                // cases.
                if (!mSetting.isEnabled() && color != Color.TRANSPARENT) {
                    mPaint.setColor(color);
                    RendererUtil.drawRect(
                            mCanvas, block.x, block.y, block.w, block.h, mPaint);
                }
                drawBgImage(style, fontScale);
            }
        }

        /**
         * Draws text.
         *
         * @param text the contents which have rendering information.
         * @param style the style of text.
         * @param position the position to render.
         */
        private void render(ContentText text, Style style, int position) {
            // Null when the layout produced no lines for this text, for example because its region
            // was not visible.
            final List<RegionLayouter.TextInfo> lines = mResult.getLines(text);
            if (lines == null) {
                return;
            }

            // Multiplies the node's value from FontSizeGetter by the pen-size scale: a value of 24
            // with a pen scale of 1.5 gives 36.
            final float fontScale = mFontSizeGetter.get(text) * getFontScale();
            RendererUtil.setTextStyle(mPaint, style, fontScale);
            // The user's chosen typeface overrides whatever setTextStyle applied from the subtitle
            // style; it is null when settings are off.
            if (null != mCustomTypeface) {
                mPaint.setTypeface(mCustomTypeface);
            }
            // Stores the scaled size in the style so the snapshot taken below carries it.
            style.setFontSize(fontScale);
            // Measured after the style and typeface were applied, so the metrics match the paint
            // the text will be drawn with.
            Paint.FontMetrics fm = mPaint.getFontMetrics();
            for (final RegionLayouter.TextInfo info : lines) {
                final RegionLayouter.Line line = info.line;
                if (!line.hidden && isRendered(style)) {
                    final float x = line.x + info.x;
                    // Shifts the line by the gap between its stored top metric and the current
                    // paint's top. A line top of -20 with fm.top of -30 moves the text up by 10
                    // pixels.
                    final float y = line.y + info.y - (line.top - fm.top);
                    final RectF rect = new RectF(x, y, x + line.w, y + line.h);
                    // Captures the style's render parameters at this point, after the font size
                    // change above, so each item keeps the values in force for its own text.
                    final RenderItem item = new RenderItem(info.text, rect, style
                            .getRenderParamSnapshot());
                    mRenderItems.add(item);
                }
            }
        }

        /**
         * Draws background of the region and marks the region as rendered.
         *
         * @param region the region to render.
         * @param contents the contents in the region.
         * @param isRendered true if the contents in the region are rendered.
         * @param position the position to render.
         */
        private void render(
                Region region, TimedTextContents contents, boolean isRendered, int position) {
            // A fresh default Style merged with the region's style at this position, so no style
            // state is shared between regions.
            final Style style = getRegionStyle(region, position);
            if (mRegionLayouter.checkVisibility(region, style, mResult)) {
                final RectF rect = mRegionLayouter.calculate(contents, region, mResult);
                // A null layout rectangle leaves the region unmarked, so renderUnrenderedRegion
                // may still paint its background later.
                if (rect == null) {
                    return;
                }
                // The region background needs all of these: contents shown, user settings off, a
                // non-null color and a non-transparent result after opacity is applied.
                if (isRendered && !mSetting.isEnabled() && style.getBgColor() != null) {
                    final int color = ColorUtil.get(style.getBgColor(), style.getOpacity());
                    if (color != Color.TRANSPARENT) {
                        mPaint.setColor(color);
                        mCanvas.drawRect(rect, mPaint);
                    }
                }
                // Marked whenever layout succeeded, even if the contents were hidden, which keeps
                // renderUnrenderedRegion from painting this region.
                mRenderedRegions.add(region.id);
            }
        }

        /**
         * Draws background of visible regions which were not rendered with any contents.
         *
         * @param head the head element which has the regions.
         * @param position the position to render.
         */
        private void renderUnrenderedRegion(TimedTextHead head, int position) {
            if (head == null) {
                return;
            }
            // The larger root dimension is used as the base for the cell size.
            final float w = getRootWidth() > getRootHeight()
                    ? getRootWidth()
                    : getRootHeight();
            // Divides that dimension by the row cell resolution and scales by 0.75. A 1920x1080
            // root with 15 rows gives 1920 / 15 * 0.75 = 96.
            final float cellSize = w / getCellResolutionRow() * 0.75F;
            // Only regions declared in the head are considered; content-bearing regions are
            // skipped through mRenderedRegions.
            for (final Region region : head.getRegions()) {
                if (mRenderedRegions.contains(region.id)) {
                    continue;
                }
                final Style style = getRegionStyle(region, position);
                if (!mRegionLayouter.checkVisibility(region, style, mResult)) {
                    continue;
                }
                // Regions that show their background only while active get no background here,
                // because no content is active in them.
                if (style.isShownBgWhenActive()) {
                    continue;
                }
                if (!isRendered(style)) {
                    continue;
                }
                // A null background color counts as transparent, so such regions are skipped.
                int color = Color.TRANSPARENT;
                if (style.getBgColor() != null) {
                    color = ColorUtil.get(style.getBgColor(), style.getOpacity());
                }
                if (color == Color.TRANSPARENT) {
                    continue;
                }
                mPaint.setColor(color);

                // The region's rect is converted to canvas pixels using the cell size computed
                // above.
                final float x = RendererUtil.getX(style.rect, cellSize, this);
                final float y = RendererUtil.getY(style.rect, cellSize, this);
                final float width = RendererUtil.getW(style.rect, cellSize, this);
                final float height = RendererUtil.getH(style.rect, cellSize, this);

                RendererUtil.drawRect(mCanvas, x, y, width, height, mPaint);
            }
        }

        /** Draws the background image of the style. */
        private void drawBgImage(Style style, float fontScale) {
            // The image index is 1-based: index 1 selects bitmap 0, and values outside 1 to
            // getNumOfBitmaps() are ignored.
            if (style.bgImageIndex == null) {
                return;
            }

            final int index = style.bgImageIndex - 1;
            if (index < 0 || index >= mTimedTextData.getNumOfBitmaps()) {
                return;
            }

            // Guards the divisions by content width and height below.
            if (getContentWidth() == 0 || getContentHeight() == 0) {
                return;
            }
            Bitmap bitmap = mTimedTextData.getBitmap(index);

            final float rectX = RendererUtil.getX(style.rect, fontScale, this);
            final float rectY = RendererUtil.getY(style.rect, fontScale, this);
            final float rectW = RendererUtil.getW(style.rect, fontScale, this);
            final float rectH = RendererUtil.getH(style.rect, fontScale, this);
            final float before = RendererUtil
                    .getYLength(style.padding.before, fontScale, this);
            final float after = RendererUtil.getYLength(style.padding.after, fontScale, this);
            final float start = RendererUtil.getXLength(style.padding.start, fontScale, this);
            final float end = RendererUtil.getXLength(style.padding.end, fontScale, this);

            // The image area is the style rect minus the padding on each side, converted with the
            // same scale as the rect.
            final float regionX = rectX + start;
            final float regionY = rectY + before;
            final float regionW = rectW - (start + end);
            final float regionH = rectH - (before + after);

            // Scales the bitmap by the ratio of canvas size to content size. A 100-pixel-wide
            // bitmap with a 960-wide content on a 1920-wide canvas becomes 200 pixels wide.
            final float imgW = (float) bitmap.getWidth() * getRenderedWidth() / getContentWidth();
            final float imgH = (float) bitmap.getHeight() * getRenderedHeight() / getContentHeight();

            float x = regionX;
            final Float horizontalPercentage = RendererUtil
                    .getPercentage(style.bgImageHorizontal);
            // A percentage places the image so that p% of the image lines up with p% of the area:
            // area 400, image 200 and 50% give an offset of 200 - 100 = 100, which centers it.
            if (horizontalPercentage != null) {
                x += (regionW * horizontalPercentage / 100.0F - imgW
                        * horizontalPercentage / 100.0F);
            } else {
                // Otherwise the position value is treated as a length and converted to pixels
                // along the x axis.
                x += RendererUtil.getXLength(style.bgImageHorizontal, fontScale, this);
            }
            float y = regionY;
            final Float verticalPercentage = RendererUtil.getPercentage(style.bgImageVertical);
            if (verticalPercentage != null) {
                y += (regionH * verticalPercentage / 100.0F - imgH
                        * verticalPercentage / 100.0F);
            } else {
                y += RendererUtil.getYLength(style.bgImageVertical, fontScale, this);
            }

            // The whole bitmap is drawn, stretched into the scaled destination rectangle.
            final Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            final RectF dest = new RectF(x, y, x + imgW, y + imgH);
            mCanvas.drawBitmap(bitmap, src, dest, mPaint);
        }

        /** {@inheritDoc} */
        @Override
        public boolean visit(TimedTextContents contents) {
            // Uses the position stored by render(), so the style reflects the timing at the frame
            // being drawn.
            render(contents, mStyleGetter.get(contents, mPosition), mPosition);
            return false;
        }

        /** {@inheritDoc} */
        @Override
        public boolean visit(ContentText text) {
            render(text, mStyleGetter.get(text, mPosition), mPosition);
            return false;
        }

        /** {@inheritDoc} */
        @Override
        public float getRootWidth() {
            // Converts the root's declared width from content units to canvas pixels; if the root
            // declares no usable width, the canvas width is used.
            final int renderedWidth = getRenderedWidth();
            final int contentWidth = getContentWidth();
            final Float width = RendererUtil.getPixelLength(
                    mTimedTextData.getTimedTextRoot().rect.w,
                    renderedWidth,
                    contentWidth);
            if (width != null) {
                return width;
            }
            return mCanvas.getWidth();
        }

        /** {@inheritDoc} */
        @Override
        public float getRootHeight() {
            // Same conversion as getRootWidth, applied to the root's height with a fallback to the
            // canvas height.
            final int renderedHeight = getRenderedHeight();
            final int contentHeight = getContentHeight();
            final Float height = RendererUtil.getPixelLength(
                    mTimedTextData.getTimedTextRoot().rect.h,
                    renderedHeight,
                    contentHeight);
            if (height != null) {
                return height;
            }
            return mCanvas.getHeight();
        }

        /**
         * Returns the width of actual display.
         *
         * @return the width of actual display.
         */
        @Override
        public int getRenderedWidth() {
            return mCanvas.getWidth();
        }

        /**
         * Returns the height of actual display.
         *
         * @return the height of actual display.
         */
        @Override
        public int getRenderedHeight() {
            return mCanvas.getHeight();
        }

        /** {@inheritDoc} */
        @Override
        public int getContentWidth() {
            // The width of the subtitle's own coordinate space, taken from the subtitle data; the
            // rendered size is divided by it in scaling.
            return mSubtitleData.getWidth();
        }

        /** {@inheritDoc} */
        @Override
        public SubtitleConstants.Color getFgColor() {
            // This and the color, opacity and edge getters below return the user's choice only
            // while settings are enabled; otherwise they return null, or NONE for the edge type.
            if (mSetting.isEnabled()) {
                return mSetting.getFgColor();
            }
            return null;
        }

        /** {@inheritDoc} */
        @Override
        public Opacity getFgOpacity() {
            if (mSetting.isEnabled()) {
                return mSetting.getFgOpacity();
            }
            return null;
        }

        /** {@inheritDoc} */
        @Override
        public SubtitleConstants.Color getBgColor() {
            if (mSetting.isEnabled()) {
                return mSetting.getBgColor();
            }
            return null;
        }

        /** {@inheritDoc} */
        @Override
        public Opacity getBgOpacity() {
            if (mSetting.isEnabled()) {
                return mSetting.getBgOpacity();
            }
            return null;
        }

        /** {@inheritDoc} */
        @Override
        public EdgeType getEdgeType() {
            if (mSetting.isEnabled()) {
                return mSetting.getEdgeType();
            }
            return EdgeType.NONE;
        }

        /** {@inheritDoc} */
        @Override
        public SubtitleConstants.Color getEdgeColor() {
            if (mSetting.isEnabled()) {
                return mSetting.getEdgeColor();
            }
            return null;
        }

        /** {@inheritDoc} */
        @Override
        public float getFontScale() {
            // The pen-size scale is also the value RegionRectScaler compares with 1 to decide
            // whether regions must be enlarged.
            if (mSetting.isEnabled()) {
                PenSize size = mSetting.getPenSize();
                return size.mScale;
            }
            // With user settings off, the standard pen size's scale is used.
            return PenSize.STANDARD.mScale;
        }

        /** {@inheritDoc} */
        @Override
        public Typeface getCustomTypeface() {
            // Null while user settings are off, as set in setSubtitleSetting.
            return mCustomTypeface;
        }

        /** {@inheritDoc} */
        @Override
        public int getContentHeight() {
            return mSubtitleData.getHeight();
        }

        /** {@inheritDoc} */
        @Override
        public int getCellResolutionColumn() {
            // Read from the root's profile; like the other getters here, it requires
            // mTimedTextData, which is only set during render().
            return mTimedTextData.getTimedTextRoot().profile.cellResolutionColumn;
        }

        /** {@inheritDoc} */
        @Override
        public int getCellResolutionRow() {
            return mTimedTextData.getTimedTextRoot().profile.cellResolutionRow;
        }

        /** {@inheritDoc} */
        @Override
        public Paint getPaint() {
            return mPaint;
        }

        /** {@inheritDoc} */
        @Override
        public int getRenderedPosition() {
            // -1 outside a render, because clear() resets it.
            return mPosition;
        }

        /**
         * Returns the style of a region.
         *
         * @param region the region to get style.
         * @param position the position to render.
         * @return the Style class.
         */
        private Style getRegionStyle(Region region, int position) {
            // A new Style on every call so that merging one region never affects another; the last
            // argument to mergeStyle is always false here.
            final Style style = new Style(null);
            style.setDefault();
            region.mergeStyle(style, position, false);
            return style;
        }

        /**
         * Returns true if the text is shown.
         *
         * @param style the style of text.
         * @return true if the text is shown.
         */
        private boolean isRendered(Style style) {
            // On a forced-display track, only styles in forced display mode are shown, whatever
            // the enabled flag says; on other tracks the enabled flag decides. The style must be
            // visible in both cases.
            return style.isVisible() &&
                    (mIsForceDisplayTrack ? style.isForcedDisplayMode() : mIsEnabled);
        }

        /**
         * Removes references.
         */
        private void clear() {
            // The setting and the font cache are left as they are, so the next render reuses the
            // loaded typeface.
            mSubtitleData = null;
            mTimedTextData = null;
            mPosition = -1;
            mCanvas = null;
            mIsEnabled = true;
            mResult.clear();
            mRenderedRegions.clear();
        }
    }

    /**
     * The class to hold the rect of region that has moved or scaled.
     */
    private static class RegionRectScaler extends DefaultVisitor {
        /**
         * Collects the container rectangles of visible paragraph regions at one position and
         * enlarges them around their common center by the pen-size scale.
         */
        private final RendererInfoGetter mInfoGetter;
        private final Map<Ref<Region>, RectF> mRenderRegions =
                new HashMap<Ref<Region>, RectF>();
        private final RegionLayouter mRegionLayouter;
        /**
         * A layouter and result separate from ContentRenderer's, so this pre-pass leaves the main
         * layout state untouched.
         */
        private final RegionLayouter.Result mResult = new RegionLayouter.Result();
        private int mPosition;

        RegionRectScaler(RendererInfoGetter infoGetter) {
            super();
            mInfoGetter = infoGetter;
            mRegionLayouter = new RegionLayouter(infoGetter);
        }

        public Map<Ref<Region>, RectF> calculate(TimedTextContents body, int position) {
            mResult.clear();
            mRenderRegions.clear();
            final float fontSizeScale = mInfoGetter.getFontScale();
            // Exact comparison: at a scale of 1 nothing is collected and null is returned, meaning
            // no moved regions.
            if (fontSizeScale == 1.0f) {
                return null;
            }
            mPosition = position;
            body.acceptDescendant(this);

            // regions are scaled around the anchor; a region exceeding the root edge is
            // shifted back inside it and clipped to the root.
            relayoutRegions(getAnchor(), mRenderRegions, fontSizeScale);
            // Returns a new map, so clearing mRenderRegions on the next call leaves the returned
            // map intact; the RectF values themselves are the ones adjusted in place.
            return new HashMap<Ref<Region>, RectF>(mRenderRegions);
        }

        private void relayoutRegions(PointF anchor, Map<Ref<Region>, RectF> regions,
                float fontSizeScale) {
            final Set<Map.Entry<Ref<Region>, RectF>> entrySet = regions.entrySet();
            for (final Map.Entry<Ref<Region>, RectF> entry : entrySet) {
                final RectF value = entry.getValue();
                // Scales each edge's distance from the anchor. With anchor x 500, left 400, right
                // 600 and a scale of 2, the new edges are 300 and 700.
                float left = anchor.x + ((value.left - anchor.x) * fontSizeScale);
                float top = anchor.y + ((value.top - anchor.y) * fontSizeScale);
                float right = anchor.x + ((value.right - anchor.x) * fontSizeScale);
                float bottom = anchor.y + ((value.bottom - anchor.y) * fontSizeScale);

                // A rectangle pushed past the left edge is shifted right by the overflow, keeping
                // its width; left -50 becomes 0 and right grows by 50. Only one side is corrected
                // per axis.
                if (left < 0) {
                    right += Math.abs(left);
                    left = 0;
                } else if (right > mInfoGetter.getRootWidth()) {
                    left -= right - mInfoGetter.getRootWidth();
                    right = mInfoGetter.getRootWidth();
                }

                // The same shift is applied vertically, against the top edge or the root height.
                if (top < 0) {
                    bottom += Math.abs(top);
                    top = 0;
                } else if (bottom > mInfoGetter.getRootHeight()) {
                    top -= bottom - mInfoGetter.getRootHeight();
                    bottom = mInfoGetter.getRootHeight();
                }

                value.set(left, top, right, bottom);
                // Clips whatever still lies outside the root after the shift, for example a
                // rectangle wider than the root.
                value.intersect(0, 0, mInfoGetter.getRootWidth(), mInfoGetter.getRootHeight());
            }
        }

        private PointF getAnchor() {
            // Starts empty; RectF.union copies the first non-empty rectangle instead of widening
            // from (0,0).
            final RectF allRegions = new RectF();
            final Collection<RectF> values = mRenderRegions.values();
            for (final RectF rect : values) {
                allRegions.union(rect);
            }

            // The anchor is the center of the bounding box of all collected regions; with no
            // regions it stays at (0,0), and there is then nothing to move.
            final float anchorX = (allRegions.left + allRegions.right) / 2;
            final float anchorY = (allRegions.top + allRegions.bottom) / 2;

            return new PointF(anchorX, anchorY);
        }

        @Override
        public boolean visit(TimedTextContents contents) {
            // Contents are skipped if they have no region reference, the region cannot be
            // resolved, it is not visible, no container rect exists, or they are not a paragraph.
            if (contents.regionRef == null) {
                return false;
            }

            final Region region = contents.regionRef.find(contents.getRoot());
            if (region == null) {
                return false;
            }

            final Style style = getRegionStyle(region, mPosition);
            if (!mRegionLayouter.checkVisibility(region, style, mResult)) {
                return false;
            }

            final RectF rect = mRegionLayouter.getContainerRect(contents);
            if (rect == null) {
                return false;
            }
            if (!contents.isParagraph()) {
                return false;
            }

            // A later paragraph in the same region replaces an earlier entry with an equal key, so
            // one rectangle is kept per region reference.
            mRenderRegions.put(contents.regionRef, rect);
            return false;
        }

        /**
         * Same construction as ContentRenderer.getRegionStyle: a default Style merged with the
         * region at the given position.
         */
        private Style getRegionStyle(Region region, int position) {
            final Style style = new Style(null);
            style.setDefault();
            region.mergeStyle(style, position, false);
            return style;
        }
    }
}
